// Stand-in for the Tooltip library: a PopupWindow with a TextView, shown below its anchor view.
package com.tooltip;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {
    private final PopupWindow popupWindow;
    private OnDismissListener onDismissListener;

    private Tooltip(Builder builder) {
        TextView textView = new TextView(builder.anchor.getContext());
        textView.setText(builder.text);
        textView.setTextColor(builder.textColor);
        textView.setLineSpacing(builder.lineSpacingExtra, builder.lineSpacingMultiplier);
        int padding = Math.round(builder.padding);
        textView.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(builder.backgroundColor);
        background.setCornerRadius(builder.cornerRadius);
        textView.setBackground(background);

        popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(builder.cancelable);
        popupWindow.setOnDismissListener(() -> {
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        });
        final OnClickListener onClickListener = builder.onClickListener;
        final boolean dismissOnClick = builder.dismissOnClick;
        textView.setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onClick(this);
            }
            if (dismissOnClick) {
                dismiss();
            }
        });
    }

    public Tooltip setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
        return this;
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public static class Builder {
        private final View anchor;
        private CharSequence text;
        private int textColor = Color.WHITE;
        private int backgroundColor = Color.DKGRAY;
        private float cornerRadius;
        private float padding;
        private float lineSpacingExtra;
        private float lineSpacingMultiplier = 1f;
        private boolean cancelable;
        private boolean dismissOnClick;
        private OnClickListener onClickListener;

        public Builder(View anchor) {
            this.anchor = anchor;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setCornerRadius(float cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Builder setPadding(float padding) {
            this.padding = padding;
            return this;
        }

        public Builder setLineSpacing(float extra, float multiplier) {
            this.lineSpacingExtra = extra;
            this.lineSpacingMultiplier = multiplier;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
            return this;
        }

        public Builder setOnClickListener(OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

        public Tooltip show() {
            Tooltip tooltip = new Tooltip(this);
            // The popup always drops below the anchor with no arrow. The real library places it by
            // its gravity setting and draws an arrow toward the anchor.
            tooltip.popupWindow.showAsDropDown(anchor);
            return tooltip;
        }
    }
}

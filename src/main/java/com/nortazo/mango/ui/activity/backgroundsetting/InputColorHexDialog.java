/*
 * Shows a dialog with one text field and a send button. The button is enabled only while the field
 * holds non-blank text, and sending runs the trimmed text through toColorJson, then posts the
 * result and closes. A single colour that cannot be parsed raises a warning toast and leaves the
 * dialog open for correction. onCreateDialog removes the title and makes the window full width,
 * centred and transparent, so the inflated layout supplies the whole look.
 */
package com.nortazo.mango.ui.activity.backgroundsetting;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.R;
import com.nortazo.mango.model.BackgroundSettingToExport;
import com.nortazo.mango.model.event.OnNewInputColorHexEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.rejowan.cutetoast.CuteToast;

import org.apache.commons.lang3.StringUtils;

/**
 * Lets the user type or paste a background colour and posts it as OnNewInputColorHexEvent, which
 * BackgroundSettingActivity adds to its colour list and applies. The text is either the colour
 * JSON that the background screen copies to the clipboard, passed on as is, or a single colour
 * ("#RRGGBB" / "#AARRGGBB"), sent as that JSON with the colour in all four places.
 */
public class InputColorHexDialog extends BaseDialogFragment {

    private Activity activity;
    private View root;
    private LinearLayout layoutClose;
    private LinearLayout layoutSend;
    private TextInputLayout txtColorHex;

    /**
     * Used when the system recreates the fragment.
     */
    public InputColorHexDialog() {
    }

    public InputColorHexDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated before init, which looks up its views and wires them.
        root = inflater.inflate(R.layout.dialog_input_color_hex, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Window.requestFeature must run before the window content is set, which DialogFragment
        // does only after onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // Transparent so that only the inflated layout's own background is drawn, not the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root) {
        try {
            layoutClose = root.findViewById(R.id.layoutClose);
            layoutSend = root.findViewById(R.id.layoutSend);
            txtColorHex = root.findViewById(R.id.txtColorHex);

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    dismiss();
                }
            });

            // Only afterTextChanged is used. It re-evaluates the button after every edit,
            // including a paste.
            txtColorHex.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    checkButtonStatus();
                }
            });

            layoutSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    // Trimmed so that spaces or line breaks around pasted text do not break the
                    // "#" check or the parse.
                    String text = txtColorHex.getEditText().getText().toString().trim();
                    String colorJson = toColorJson(text);
                    // Null comes only from text that starts with "#" but does not parse.
                    if (colorJson == null) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_background_setting_color_hex_invalid", CuteToast.WARN));
                        return;
                    }
                    EventBusUtils.post(new OnNewInputColorHexEvent(colorJson));
                    dismiss();
                }
            });
            // After the listener, which makes the button clickable again.
            checkButtonStatus();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * JSON input is passed on unchanged (the background screen reports it if it cannot read it);
     * a single colour that Color.parseColor rejects gives null.
     */
    private static String toColorJson(String text) {
        // Any text not starting with "#" is handed on unchanged as the JSON form; it is not
        // checked here.
        if (!text.startsWith("#")) {
            return text;
        }
        try {
            // Color.parseColor accepts "#RRGGBB" and "#AARRGGBB" and throws
            // IllegalArgumentException on anything else, which the catch turns into null.
            int color = Color.parseColor(text);
            // Example: "#ff8800" parses to 0xFFFF8800, with full alpha added, and formats as
            // "#FFFF8800". Every accepted input therefore becomes eight upper-case hex digits.
            String hex = String.format("#%08X", color);
            BackgroundSettingToExport export = new BackgroundSettingToExport();
            export.setColor1(hex);
            export.setColor2(hex);
            export.setColor3(hex);
            export.setColor4(hex);
            // With the gradient off, the swatch draws color1 alone, so the four equal colours give
            // one flat colour.
            export.setColorGradient(false);
            return JsonUtils.objectToJson(export);
        } catch (Exception e) {
            return null;
        }
    }

    private void checkButtonStatus() {
        // isBlank treats whitespace-only text as empty, which matches the trim applied on send.
        if (StringUtils.isBlank(txtColorHex.getEditText().getText().toString())) {
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }
    }
}

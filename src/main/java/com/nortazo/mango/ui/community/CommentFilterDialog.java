/*
 * Dialog for choosing how comment lists are filtered. When the view is built, init copies the
 * three static fields into the radio groups. Apply writes the checked buttons back into those
 * fields, dismisses the dialog, and after a delay calls onFilterApply on whichever of the given
 * fragment and activity implements CategoryFilterDismissListener. The fields outlive the dialog,
 * so the last choice is both the preselection next time and what lists read when they fetch.
 */
package com.nortazo.mango.ui.community;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.R;
import com.nortazo.mango.model.CommentType;
import com.nortazo.mango.model.SearchOwnerType;
import com.nortazo.mango.model.SearchSortType;
import com.nortazo.mango.ui.activity.bookrelated.CategoryFilterDismissListener;
import com.nortazo.mango.utils.AlphaAnimationUtils;

/**
 * Dialog picking the comment filter: comment type, time order and (when shown) whose comments.
 * The choice is kept in the static fields, which the comment lists read when they fetch; the
 * fragment and activity given are told through onFilterApply() 500 ms after apply.
 */
public class CommentFilterDialog extends BaseDialogFragment {

    /**
     * Comment types to filter by; ALL applies no type filter.
     */
    public enum CommentTypeFilter {
        ALL(null),
        NORMAL(CommentType.normal),
        QUOTE(CommentType.quote),
        REVIEW(CommentType.review);

        private final CommentType type;

        CommentTypeFilter(CommentType type) {
            this.type = type;
        }

        /**
         * The stored comment type name, or null for all types.
         */
        public String getTypeAsString() {
            return type == null ? null : type.name();
        }
    }

    /**
     * These fields are process-wide: one choice applies to every list that reads them. The
     * defaults are all types, newest first, and everyone's comments.
     */
    public static CommentTypeFilter searchType = CommentTypeFilter.ALL;
    public static SearchSortType searchSortType = SearchSortType.BY_TIME_DESC;
    public static SearchOwnerType searchOwnerType = SearchOwnerType.ALL;

    private Activity activity;
    private Fragment fragment;
    private boolean showOwnerFilter;

    /**
     * This constructor leaves activity and fragment null, so apply notifies nobody, and
     * showOwnerFilter stays false.
     */
    public CommentFilterDialog() {
    }

    /**
     * Either activity or fragment may be null or may not be a listener. Each is checked separately
     * on apply.
     */
    public CommentFilterDialog(Activity activity, Fragment fragment, boolean showOwnerFilter) {
        this.activity = activity;
        this.fragment = fragment;
        this.showOwnerFilter = showOwnerFilter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_comment_filter, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature only takes effect before content is added to the window, which has not
        // happened yet while the dialog is being built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root) {
        RadioGroup groupType = root.findViewById(R.id.groupCommentType);
        RadioGroup groupSort = root.findViewById(R.id.groupSort);
        RadioGroup groupOwner = root.findViewById(R.id.groupOwner);
        LinearLayout layoutOwner = root.findViewById(R.id.layoutOwner);
        LinearLayout layoutClose = root.findViewById(R.id.layoutClose);
        LinearLayout layoutApply = root.findViewById(R.id.layoutApply);

        // Any value other than the three listed types checks All.
        switch (searchType) {
            case NORMAL:
                groupType.check(R.id.radioTypeNormal);
                break;
            case QUOTE:
                groupType.check(R.id.radioTypeQuote);
                break;
            case REVIEW:
                groupType.check(R.id.radioTypeReview);
                break;
            default:
                groupType.check(R.id.radioTypeAll);
        }
        // Any sort other than BY_TIME_DESC is shown as Oldest, and any owner other than MINE is
        // shown as All.
        groupSort.check(SearchSortType.BY_TIME_DESC == searchSortType ? R.id.radioSortNewest : R.id.radioSortOldest);
        groupOwner.check(SearchOwnerType.MINE == searchOwnerType ? R.id.radioOwnerMine : R.id.radioOwnerAll);
        // When the owner group is hidden it is still checked from the stored value, but apply
        // never reads it.
        layoutOwner.setVisibility(showOwnerFilter ? View.VISIBLE : View.GONE);

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        layoutApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    int typeId = groupType.getCheckedRadioButtonId();
                    if (typeId == R.id.radioTypeNormal) {
                        searchType = CommentTypeFilter.NORMAL;
                    } else if (typeId == R.id.radioTypeQuote) {
                        searchType = CommentTypeFilter.QUOTE;
                    } else if (typeId == R.id.radioTypeReview) {
                        searchType = CommentTypeFilter.REVIEW;
                    } else {
                        searchType = CommentTypeFilter.ALL;
                    }
                    // Only the Oldest button selects BY_TIME. No checked button (-1) gives
                    // BY_TIME_DESC.
                    searchSortType = groupSort.getCheckedRadioButtonId() == R.id.radioSortOldest
                            ? SearchSortType.BY_TIME : SearchSortType.BY_TIME_DESC;
                    // Skipping this while the owner filter is hidden keeps the stored owner choice
                    // instead of resetting it to ALL.
                    if (showOwnerFilter) {
                        searchOwnerType = groupOwner.getCheckedRadioButtonId() == R.id.radioOwnerMine
                                ? SearchOwnerType.MINE : SearchOwnerType.ALL;
                    }
                    // The static fields are updated before dismiss, so the listeners called later
                    // read the new filter.
                    dismiss();

                    // The callback runs on the main looper 500 ms later. The fragment is called
                    // before the activity, and an exception from the fragment's call skips the
                    // activity's call.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            if (fragment instanceof CategoryFilterDismissListener) {
                                ((CategoryFilterDismissListener) fragment).onFilterApply();
                            }
                            if (activity instanceof CategoryFilterDismissListener) {
                                ((CategoryFilterDismissListener) activity).onFilterApply();
                            }
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }, 500);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }
}

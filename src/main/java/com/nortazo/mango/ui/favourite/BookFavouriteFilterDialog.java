/*
 * Shows three radio groups preset from the static filter fields and, on apply, writes the checked
 * buttons back into those fields before telling the host fragment. Each enum-to-button mapping is
 * written once as a switch (bookTypeButtonId, langButtonId), and the reverse lookups (bookTypeOf,
 * langOf) scan the enum values through that same switch, so adding a button means editing only the
 * switch. The host is notified from a main-thread Handler half a second after dismiss, by calling
 * onFilterApply when the host implements BookFilterDismissListener.
 */
package com.nortazo.mango.ui.favourite;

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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.R;
import com.nortazo.mango.model.SearchBookLang;
import com.nortazo.mango.model.SearchBookTypeMode;
import com.nortazo.mango.model.SearchSortType;
import com.nortazo.mango.utils.AlphaAnimationUtils;

/**
 * Filter of the favourite book list: book type, language and time order. The choice is kept in the
 * static fields, which FavouriteFragment reads on every query, so it lasts for the process. It is
 * committed only by the apply button; closing the dialog keeps the previous filter.
 */
public class BookFavouriteFilterDialog extends BaseDialogFragment {

    /**
     * Both filters start at ALL, which checks the All buttons; any value the switches below do not
     * list also maps to an All button.
     */
    public static SearchBookTypeMode searchBookTypeMode = SearchBookTypeMode.ALL;
    public static SearchBookLang searchLang = SearchBookLang.ALL;
    /**
     * BY_TIME_DESC lists the newest favourites first, BY_TIME the oldest first.
     */
    public static SearchSortType searchSortType = SearchSortType.BY_TIME_DESC;

    /**
     * Host notified after apply; it stays null with the no-argument constructor, and then the
     * instanceof check skips the notification.
     */
    private Fragment fragment;

    private RadioGroup radioGroupBookType;
    private RadioGroup radioGroupLang;
    private RadioGroup radioGroupSort;

    /**
     * The fragment framework recreates dialogs through a public no-argument constructor, which
     * leaves the host fragment unset.
     */
    public BookFavouriteFilterDialog() {
    }

    /**
     * The fragment is told through BookFilterDismissListener when a filter is applied.
     */
    public BookFavouriteFilterDialog(FragmentActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_book_favourite_filter, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removing the title must happen before the content view is attached, which DialogFragment
        // does after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // With a transparent window background, only the inflated layout's own background is
        // drawn, at full width and content height.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root) {
        radioGroupBookType = root.findViewById(R.id.radioGroupBookType);
        radioGroupLang = root.findViewById(R.id.radioGroupLang);
        radioGroupSort = root.findViewById(R.id.radioGroupSort);
        LinearLayout layoutClose = root.findViewById(R.id.layoutClose);
        LinearLayout layoutApply = root.findViewById(R.id.layoutApply);

        // Preset from the current filter, so reopening shows the last applied choice rather than
        // the defaults.
        radioGroupBookType.check(bookTypeButtonId(searchBookTypeMode));
        radioGroupLang.check(langButtonId(searchLang));
        // Every sort value other than BY_TIME checks Newest.
        radioGroupSort.check(searchSortType == SearchSortType.BY_TIME ? R.id.btnSortOldest : R.id.btnSortNewest);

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
                    // If a group has no checked button, getCheckedRadioButtonId returns -1, which
                    // no mapping matches, so the lookup falls back to ALL.
                    searchBookTypeMode = bookTypeOf(radioGroupBookType.getCheckedRadioButtonId());
                    searchLang = langOf(radioGroupLang.getCheckedRadioButtonId());
                    searchSortType = radioGroupSort.getCheckedRadioButtonId() == R.id.btnSortOldest
                            ? SearchSortType.BY_TIME : SearchSortType.BY_TIME_DESC;
                    // Dismissed before the delayed callback is posted, so the host reloads after
                    // the dialog has started closing.
                    dismiss();

                    // Called after the dialog is gone, so the list reloads behind a closed dialog.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            // The instanceof test is also false for a null fragment, so no
                            // notification is sent then.
                            if (fragment instanceof BookFilterDismissListener) {
                                ((BookFilterDismissListener) fragment).onFilterApply();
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

    private static int bookTypeButtonId(SearchBookTypeMode mode) {
        switch (mode) {
            case EBOOK:
                return R.id.btnTypeEbook;
            case SUMMARY:
                return R.id.btnTypeSummary;
            case STORY:
                return R.id.btnTypeStory;
            case AUDIO:
                return R.id.btnTypeAudio;
            case COMIC:
                return R.id.btnTypeComic;
            case POEM:
                return R.id.btnTypePoem;
            case ALL:
            default:
                return R.id.btnTypeAll;
        }
    }

    /**
     * Reverse of bookTypeButtonId: returns the first enum value whose button id matches, e.g.
     * btnTypeStory gives STORY; an unmatched id gives ALL.
     */
    private static SearchBookTypeMode bookTypeOf(int buttonId) {
        for (SearchBookTypeMode mode : SearchBookTypeMode.values()) {
            if (bookTypeButtonId(mode) == buttonId) {
                return mode;
            }
        }
        return SearchBookTypeMode.ALL;
    }

    private static int langButtonId(SearchBookLang lang) {
        switch (lang) {
            case VI:
                return R.id.btnLangVi;
            case EN:
                return R.id.btnLangEn;
            case EN_VI:
                return R.id.btnLangEnVi;
            case ALL:
            default:
                return R.id.btnLangAll;
        }
    }

    /**
     * Reverse of langButtonId by the same scan, e.g. btnLangEnVi gives EN_VI; an unmatched id
     * gives ALL.
     */
    private static SearchBookLang langOf(int buttonId) {
        for (SearchBookLang lang : SearchBookLang.values()) {
            if (langButtonId(lang) == buttonId) {
                return lang;
            }
        }
        return SearchBookLang.ALL;
    }
}

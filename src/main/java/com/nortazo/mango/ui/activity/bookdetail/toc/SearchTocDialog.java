/*
 * Filters a chapter list handed in by the caller against the text in a search box and shows the
 * matches in a one-column list built by TocItemAdapter. init wires the close button, the list and
 * the search box, then calls filter(null) so the whole list shows first. Each query change or
 * submit reruns filter, which refills dataList in place so the adapter keeps working on the same
 * list object. The dialog listens on the event bus only between onStart and onStop, and dismisses
 * itself when a CloseTocDialogEvent arrives.
 */
package com.nortazo.mango.ui.activity.bookdetail.toc;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.model.event.CloseTocDialogEvent;
import com.nortazo.mango.ui.activity.bookdetail.toc.listview.TocItemAdapter;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.Normalizer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Dialog searching a table of contents by chapter name (accents and case ignored). Picking a
 * chapter posts OnOpenChapterEvent and CloseTocDialogEvent, which closes this dialog.
 */
public class SearchTocDialog extends BaseDialogFragment {

    private Activity activity;
    private Book book;
    /**
     * The caller's list, only read here; TocFragment passes its own dataList, so the Chapter
     * objects and their lastOpened flags are shared with the fragment.
     */
    private List<Chapter> chapters;
    /**
     * Copied into the adapter once in init, so it only takes effect if set before onCreateView
     * runs.
     */
    private boolean localToc;

    /**
     * The filtered rows; the adapter holds this same object, so filter clears and refills it
     * instead of replacing it.
     */
    private final List<Chapter> dataList = new ArrayList<>();
    private TocItemAdapter recyclerViewAdapter;
    private TextView txtNoData;

    /**
     * Leaves chapters null, which makes onCreateView dismiss the dialog at once.
     */
    public SearchTocDialog() {
    }

    public SearchTocDialog(Activity activity, Book book, List<Chapter> chapters) {
        this.activity = activity;
        this.book = book;
        this.chapters = chapters;
    }

    public void setLocalToc(boolean localToc) {
        this.localToc = localToc;
    }

    @Override
    public int getTheme() {
        return R.style.NoMarginsDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_search_toc, container, false);
        if (chapters == null) {
            // Recreated by the system through the no-argument constructor: the chapters are gone.
            dismiss();
            // init is skipped on this path, so the adapter and txtNoData stay unset and filter
            // never runs.
            return root;
        }
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Without a title bar, full screen and with a transparent window background,
        // dialog_search_toc fills the whole screen.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_background);
        return dialog;
    }

    private void init(View root) {
        txtNoData = root.findViewById(R.id.txtNoData);
        ((LinearLayout) root.findViewById(R.id.layoutClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, 1));
        // Falls back to epub when there is no book or the book has no type.
        BookType bookType = book != null && book.getBookType() != null ? book.getBookType() : BookType.epub;
        recyclerViewAdapter = new TocItemAdapter(activity, book, dataList, bookType);
        recyclerViewAdapter.setLocalToc(localToc);
        recyclerView.setAdapter(recyclerViewAdapter);

        SearchView searchView = root.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                filter(s);
                // Returning false leaves the SearchView's default handling in place after the list
                // is filtered.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filter(s);
                return false;
            }
        });
        // A null keyword counts as blank, so the dialog opens with every chapter listed.
        filter(null);
    }

    private void filter(String keyword) {
        try {
            dataList.clear();
            if (chapters != null) {
                // isBlank also covers empty and whitespace-only text, so a query of spaces lists
                // every chapter.
                if (StringUtils.isBlank(keyword)) {
                    dataList.addAll(chapters);
                } else {
                    // The keyword and each name go through the same normalization, and contains
                    // matches anywhere in the name, not just at its start.
                    String kw = Normalizer.normalizeWithoutDiacritics(keyword);
                    for (Chapter chapter : chapters) {
                        // Chapters without a name never match a non-blank query, but they are
                        // listed when the query is blank.
                        if (chapter.getName() != null && Normalizer.normalizeWithoutDiacritics(chapter.getName()).contains(kw)) {
                            dataList.add(chapter);
                        }
                    }
                }
            }
            recyclerViewAdapter.notifyDataSetChanged();
            txtNoData.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            // Errors are logged, not rethrown, so the list shows whatever dataList held when the
            // failure happened.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CloseTocDialogEvent event) {
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so a stopped dialog does not react to close events.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }
}

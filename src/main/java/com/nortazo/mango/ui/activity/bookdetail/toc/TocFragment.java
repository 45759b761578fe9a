/*
 * Shows a book's chapters in a one-column list and keeps track of the last read chapter per book.
 * onCreateView prefers the book from saved state over the one from the constructor, then init
 * builds the adapter over dataList and passes book.getChapters() to showChapters. showChapters
 * copies and sorts the chapters, reads the stored last read chapter id under LAST_READ_CHAPTER_
 * plus the book id, flags that row and scrolls to it. Bus events, received only between onStart
 * and onStop, store a newly opened chapter under the same key, reload the list when this book's
 * chapters are updated, and mark downloaded chapters as offline. The search button opens
 * SearchTocDialog over the same dataList.
 */
package com.nortazo.mango.ui.activity.bookdetail.toc;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.event.OnDownloadedFileReadyEvent;
import com.nortazo.mango.model.event.OnOpenChapterEvent;
import com.nortazo.mango.model.event.OnUpdateChapterEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.activity.bookdetail.toc.listview.TocItemAdapter;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.ViewStateUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Table of contents of a book split into chapter files (audio books, comics), taken from the
 * book's chapter list in weight order, with the last read chapter marked.
 */
public class TocFragment extends Fragment {

    private TocViewModel viewModel;
    private Book book;
    private Activity activity;
    private RecyclerView recyclerView;
    private TocItemAdapter recyclerViewAdapter;
    private TextView txtNoData;
    /**
     * The single list shared with the adapter and with SearchTocDialog; showChapters refills it in
     * place so both keep seeing the current rows.
     */
    private final List<Chapter> dataList = new ArrayList<>();

    public TocFragment() {
    }

    public TocFragment(Book book) {
        this.book = book;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(TocViewModel.class);
        View root = inflater.inflate(R.layout.fragment_book_toc_local, container, false);
        // A book from saved state replaces the one from the constructor, so it survives recreation
        // through the no-argument constructor.
        Optional<Book> bookOptional = ViewStateUtils.restoreBook(savedInstanceState);
        if (bookOptional.isPresent()) {
            book = bookOptional.get();
        }
        activity = getActivity();
        init(root);
        return root;
    }

    private void init(View root) {
        root.findViewById(R.id.layoutBookLocalTocNote).setVisibility(View.GONE);
        txtNoData = root.findViewById(R.id.txtNoData);
        recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, 1));
        BookType bookType = book.getBookType() != null ? book.getBookType() : BookType.epub;
        recyclerViewAdapter = new TocItemAdapter(activity, book, dataList, bookType);
        // Rows here are never treated as a local table of contents, so the adapter may show the
        // downloaded mark.
        recyclerViewAdapter.setLocalToc(false);
        recyclerView.setAdapter(recyclerViewAdapter);

        FloatingActionButton btnSearchToc = root.findViewById(R.id.btnSearchToc);
        btnSearchToc.setOnClickListener(v -> {
            // The dialog filters this same list, so its rows keep the current sort order and the
            // lastOpened marks.
            SearchTocDialog searchTocDialog = new SearchTocDialog(activity, book, dataList);
            // Back and outside taps do not close it; the dialog's close button or a chapter tap
            // does.
            searchTocDialog.setCancelable(false);
            searchTocDialog.setLocalToc(false);
            searchTocDialog.show(getChildFragmentManager(), "searchTocDialog");
        });
        ((FloatingActionButton) root.findViewById(R.id.btnMoveToTop)).setOnClickListener(v -> recyclerView.scrollToPosition(0));
        ((FloatingActionButton) root.findViewById(R.id.btnMoveToBottom)).setOnClickListener(v -> {
            // Skips the scroll on an empty list, where the last index would be -1.
            if (!dataList.isEmpty()) {
                recyclerView.scrollToPosition(dataList.size() - 1);
            }
        });
        showChapters(book.getChapters());
    }

    /**
     * Sorts by weight, marks the stored last read chapter and scrolls to it.
     */
    private void showChapters(List<Chapter> chapters) {
        try {
            dataList.clear();
            if (chapters != null) {
                dataList.addAll(chapters);
            }
            // Chapters with a null weight go to the end, e.g. weights 3, null, 1 become 1, 3,
            // null; the sort is stable, so equal weights keep their incoming order.
            dataList.sort(Comparator.comparing(Chapter::getWeight, Comparator.nullsLast(Comparator.naturalOrder())));
            StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String lastReadKey = "LAST_READ_CHAPTER_" + book.getId();
            // With no stored id the value is null, which matches no chapter, so every lastOpened
            // flag is cleared.
            String lastReadId = repository.isExists(lastReadKey) ? repository.getValueById(lastReadKey) : null;
            int lastReadIdx = markLastOpened(lastReadId);
            recyclerViewAdapter.notifyDataSetChanged();
            txtNoData.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
            // Index 0 is already at the top and -1 means no stored chapter, so only a later row
            // causes a scroll.
            if (lastReadIdx > 0) {
                recyclerView.scrollToPosition(lastReadIdx);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Sets the flag on every row, true only where the id equals chapterId, and returns the index
     * of the last match, or -1 when none matches or chapterId is null.
     */
    private int markLastOpened(String chapterId) {
        int idx = -1;
        for (int i = 0; i < dataList.size(); i++) {
            Chapter chapter = dataList.get(i);
            boolean opened = chapter.getId() != null && chapter.getId().equals(chapterId);
            chapter.setLastOpened(opened);
            if (opened) {
                idx = i;
            }
        }
        return idx;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenChapterEvent event) {
        try {
            Chapter chapter = event.getChapter();
            new StateRepository(MyApplication.getAppContext().getApplicationContext())
                    .save(new RealmState("LAST_READ_CHAPTER_" + book.getId(), chapter.getId()));
            // Re-marks the rows in place without sorting again or reading the repository back.
            markLastOpened(chapter.getId());
            recyclerViewAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateChapterEvent event) {
        // Book ids are compared case-insensitively; updates for other books are ignored.
        if (book.getId().equalsIgnoreCase(event.getBookId())) {
            // Replaces the rows, sorts them again and marks the stored last read chapter once
            // more.
            showChapters(event.getChapters());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadedFileReadyEvent event) {
        try {
            for (int i = 0; i < dataList.size(); i++) {
                Chapter chapter = dataList.get(i);
                // The loop does not stop at the first match; every chapter with this id is
                // flagged, and only the changed rows are rebound.
                if (event.getChapterId() != null && event.getChapterId().equals(chapter.getId())) {
                    chapter.setOffline(true);
                    recyclerViewAdapter.notifyItemChanged(i);
                }
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with ViewStateUtils.restoreBook in onCreateView.
        ViewStateUtils.saveBook(outState, book);
    }
}

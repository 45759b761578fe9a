/*
 * Shows a centered dialog listing the current user's collections, read on a background thread and
 * handed to the UI thread before the adapter is told. Each row's check comes from whether the
 * collection's book set contains this book. Toggling it updates that set in memory, so rebinding
 * keeps the new state, and posts the matching event followed by a success toast event.
 */
package com.nortazo.mango.ui.activity.bookdetail.collection;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.Const;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.UserCollection;
import com.nortazo.mango.model.UserCollectionBook;
import com.nortazo.mango.model.event.OnAddBookToCollectionEvent;
import com.nortazo.mango.model.event.OnDeleteBookToCollectionEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.BookCoverUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the signed-in user's collections with a check per collection holding the book.
 * Checking or unchecking posts OnAddBookToCollectionEvent / OnDeleteBookToCollectionEvent, which
 * the book detail screen saves.
 */
public class AddCollectionDialog extends BaseDialogFragment {

    private Activity activity;
    private Book book;
    /**
     * Filled only on the UI thread in init and read by the adapter; final so the adapter keeps
     * seeing the same list object.
     */
    private final List<UserCollection> dataList = new ArrayList<>();

    public AddCollectionDialog() {
    }

    /**
     * The only constructor that sets book; onCreateView dismisses at once without it.
     */
    public AddCollectionDialog(Activity activity, Book book) {
        this.activity = activity;
        this.book = book;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_add_collection, container, false);
        if (book == null) {
            // Recreated by the system through the no-argument constructor: the book is gone.
            dismiss();
            return root;
        }
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No title bar, full width with wrap-content height, centered, and a transparent
        // background so the layout's own shape shows. requestFeature has to run before the dialog
        // gets its content, which is why it happens here right after the dialog is created.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root) {
        ((LinearLayout) root.findViewById(R.id.layoutClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });
        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        ProgressBar progressSearchResult = root.findViewById(R.id.progressSearchResult);
        TextView txtNoData = root.findViewById(R.id.txtNoData);
        // A one-column grid lays the collections out as a plain vertical list.
        recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, 1));
        CollectionAdapter adapter = new CollectionAdapter();
        recyclerView.setAdapter(adapter);

        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                // Newest collections of the signed-in uid, page 1, at most Const.PAGE_SIZE_50
                // rows, so collections past that are not listed. The call returns its rows
                // directly, which is why it runs on this worker thread.
                List<UserCollection> rows = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                        .searchUserCollectionNewest(null, FirebaseAuth.getInstance().getUid(), null, 1, Const.PAGE_SIZE_50, null)
                        .getRows();
                // The list and the adapter change only on the UI thread, keeping them in step for
                // RecyclerView.
                activity.runOnUiThread(() -> {
                    dataList.clear();
                    dataList.addAll(rows);
                    adapter.notifyDataSetChanged();
                    txtNoData.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            } finally {
                // Hidden in finally, so the spinner also goes away when the query fails; the
                // no-data text then stays hidden.
                activity.runOnUiThread(() -> progressSearchResult.setVisibility(View.GONE));
            }
        }).start();
    }

    /**
     * A collection with no book set counts as not holding the book. Otherwise membership is tested
     * with a probe carrying only the book id, so a match depends on how UserCollectionBook defines
     * equality for an entry with just the id set.
     */
    private boolean containsBook(UserCollection collection) {
        if (collection.getCollectionBooks() == null) {
            return false;
        }
        UserCollectionBook collectionBook = new UserCollectionBook();
        collectionBook.setId(book.getId());
        return collection.getCollectionBooks().contains(collectionBook);
    }

    private class CollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_check_item, parent, false);
            // Anonymous holder: the checkbox is looked up on each bind rather than cached.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            UserCollection collection = dataList.get(position);
            CheckBox chkCollection = holder.itemView.findViewById(R.id.chkCollection);
            // The listener is removed before setChecked so that setting a recycled checkbox to
            // this row's state does not fire the previous row's listener and post an add or remove
            // the user never made.
            chkCollection.setOnCheckedChangeListener(null);
            chkCollection.setText(collection.getName() != null ? collection.getName() : "");
            chkCollection.setChecked(containsBook(collection));
            chkCollection.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    // The cover URL is sent in both the add and the delete event.
                    String coverUrl = BookCoverUtils.getCoverUrlOnline(book);
                    UserCollectionBook collectionBook = new UserCollectionBook();
                    collectionBook.setId(book.getId());
                    // The new entry carries the current time; removal uses the same id-only probe
                    // as containsBook, so it depends on the same equality.
                    collectionBook.setTime(System.currentTimeMillis());
                    // A collection without a set gets an empty HashSet, so the change is kept in
                    // memory and later rebinds show the new check state.
                    if (collection.getCollectionBooks() == null) {
                        collection.setCollectionBooks(new java.util.HashSet<>());
                    }
                    if (isChecked) {
                        collection.getCollectionBooks().add(collectionBook);
                        EventBusUtils.post(new OnAddBookToCollectionEvent(collection.getId(), book.getId(), coverUrl));
                    } else {
                        collection.getCollectionBooks().remove(collectionBook);
                        EventBusUtils.post(new OnDeleteBookToCollectionEvent(collection.getId(), book.getId(), coverUrl));
                    }
                    // The success toast event is posted as soon as the change event is, without
                    // waiting for any result.
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_collection_update_success", CuteToast.SUCCESS));
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            });
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }
}

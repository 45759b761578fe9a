/*
 * Binds each Chapter of the list it is given to a toc_item row: the name, or empty text when it is
 * null, a colour and marker taken from lastOpened, and an offline mark. The list is kept by
 * reference and never changed here, so callers refill their own list and then call a notify
 * method. A tap fills in a missing book id from the adapter's book and then posts the close and
 * open events on the bus.
 */
package com.nortazo.mango.ui.activity.bookdetail.toc.listview;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.model.event.CloseTocDialogEvent;
import com.nortazo.mango.model.event.OnOpenChapterEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;

import java.util.List;

/**
 * Rows of a table of contents. The last read chapter is highlighted; in the online table of
 * contents (chapter files of audio books and comics) a downloaded chapter shows the downloaded
 * mark. A tap posts OnOpenChapterEvent and closes an open search dialog.
 */
public class TocItemAdapter extends RecyclerView.Adapter<TocItemAdapter.TocItemViewHolder> {

    private Activity activity;
    private Book book;
    /**
     * Held by reference, not copied; the adapter only reads it.
     */
    private List<Chapter> dataList;
    private BookType bookType;
    /**
     * False unless setLocalToc is called; while true, the offline mark is never shown.
     */
    private boolean localToc;

    public TocItemAdapter(Activity activity, Book book, List<Chapter> dataList, BookType bookType) {
        this.activity = activity;
        this.book = book;
        this.dataList = dataList;
        this.bookType = bookType;
    }

    /**
     * Swaps the reference only; the caller must notify the adapter afterwards.
     */
    public void setDataList(List<Chapter> dataList) {
        this.dataList = dataList;
    }

    public void setLocalToc(boolean localToc) {
        this.localToc = localToc;
    }

    @NonNull
    @Override
    public TocItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.toc_item, parent, false);
        return new TocItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TocItemViewHolder holder, int position) {
        try {
            Chapter chapter = dataList.get(position);
            holder.txtChapterName.setText(chapter.getName() != null ? chapter.getName() : "");
            int color = activity.getResources().getColor(chapter.isLastOpened() ? R.color.colorTextHighlight : R.color.colorText, null);
            holder.txtChapterName.setTextColor(color);
            // INVISIBLE keeps the marker's space so names stay aligned; the offline icon below
            // uses GONE and gives its space up.
            holder.imgLastOpened.setVisibility(chapter.isLastOpened() ? View.VISIBLE : View.INVISIBLE);
            // Only chapter files (audio, comics) are downloaded one by one.
            boolean showOffline = !localToc && BookType.canNotCalcSizeChapter(bookType) && chapter.isOffline();
            holder.imgOffline.setVisibility(showOffline ? View.VISIBLE : View.GONE);

            // The listener is set again on every bind and captures this position's chapter, so a
            // recycled row never opens the chapter it showed before.
            holder.layoutChapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // Writes the book id onto the shared Chapter object, so the handlers of
                        // OnOpenChapterEvent get a book id even for chapters that lacked one.
                        if (chapter.getBookId() == null && book != null) {
                            chapter.setBookId(book.getId());
                        }
                        // The close event is posted first, so an open SearchTocDialog is asked to
                        // close before the chapter is opened.
                        EventBusUtils.post(new CloseTocDialogEvent());
                        EventBusUtils.post(new OnOpenChapterEvent(chapter));
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return dataList == null ? 0 : dataList.size();
    }

    public static class TocItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutChapter;
        public TextView txtChapterName;
        public ImageView imgLastOpened;
        public ImageView imgOffline;

        public TocItemViewHolder(View itemView) {
            super(itemView);
            layoutChapter = itemView.findViewById(R.id.layoutChapter);
            txtChapterName = itemView.findViewById(R.id.txtChapterName);
            imgLastOpened = itemView.findViewById(R.id.imgLastOpened);
            imgOffline = itemView.findViewById(R.id.imgOffline);
        }
    }
}

/*
 * Binds books to the pages of a ViewPager2 carousel and handles taps on them. Each page shows the
 * cover through Glide, the title, the author, the HTML description and two labels. A tap on a page
 * that is not the current item only moves the pager there; a tap on the current page calls
 * openBook on a new thread. openBook either shows the quick-view sheet, or saves the book as the
 * last one navigated to and starts BookDetailActivity with its id. The list is shared by reference
 * with the caller.
 */
package com.nortazo.mango.ui.home.all.highlight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.nortazo.mango.BookDetailActivity;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.HomeSettingService;
import com.nortazo.mango.ui.activity.bookdetail.BookQuickViewBottomDialog;
import com.nortazo.mango.ui.activity.bookdetail.BookQuickViewBottomDialogService;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LabelBookTypeUtils;
import com.nortazo.mango.utils.LabelHotUtils;

import java.util.List;

/**
 * Pages of the home highlight carousel. Tapping a side page brings it to the front; tapping the
 * front page opens the book (quick view when that setting is on, as in the other home rows).
 */
public class HighlightAdapter extends RecyclerView.Adapter<HighlightAdapter.HighlightViewHolder> {

    private Activity activity;
    private List<Book> dataList;
    private ViewPager2 viewPager;

    /**
     * The list is kept by reference, not copied. viewPager may be null, in which case every tap
     * opens the book directly.
     */
    public HighlightAdapter(Activity activity, List<Book> dataList, ViewPager2 viewPager) {
        this.activity = activity;
        this.dataList = dataList;
        this.viewPager = viewPager;
    }

    @NonNull
    @Override
    public HighlightViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.highlight_item, parent, false);
        return new HighlightViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final HighlightViewHolder holder, int position) {
        // Any failure while binding is logged, which leaves the page partly bound instead of
        // ending the app.
        try {
            final Book book = dataList.get(position);
            holder.txtTitle.setText(book.getName() != null ? book.getName() : "");
            // The author's name is read only when an author object exists.
            holder.txtAuthor.setText(book.getAuthor() != null ? book.getAuthor().getName() : "");
            if (book.getDescription() != null) {
                // FROM_HTML_MODE_COMPACT renders the description's markup with single line breaks
                // between blocks.
                holder.txtContent.setText(Html.fromHtml(book.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.txtContent.setText("");
            }

            // Has its own try, so a failed image request does not skip the labels and the click
            // listener below.
            try {
                Glide.with(activity)
                        .load(BookCoverUtils.getCoverUrl(book))
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(holder.imgCover);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

            LabelHotUtils.customizeLabelBookHighlight(book, holder.layoutLabelHot);
            LabelBookTypeUtils.customizeLabelBookHighlight(book, holder.layoutIconType);

            holder.layoutBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, not taken from the bind, so it stays
                    // correct after items move. NO_POSITION (-1) skips the page change and opens
                    // the book.
                    int adapterPosition = holder.getAdapterPosition();
                    // E.g. with item 2 current, a tap on page 3 only scrolls the pager to 3; a
                    // second tap on page 3 opens that book.
                    if (viewPager != null && adapterPosition != RecyclerView.NO_POSITION
                            && viewPager.getCurrentItem() != adapterPosition) {
                        viewPager.setCurrentItem(adapterPosition);
                        return;
                    }
                    AlphaAnimationUtils.start(holder.layoutBook);
                    openBook(book);
                }
            });
        } catch (Exception e) {
            Log.e("MANGO", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Runs off the main thread: the book is saved under LAST_BOOK_NAVIGATE before the detail screen
     * starts. In review mode the detail screen always opens.
     */
    private void openBook(Book book) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) && HomeSettingService.getEnableQuickView()) {
                        // The dialog is handed to BookQuickViewBottomDialogService to show; the
                        // book is not saved under LAST_BOOK_NAVIGATE on this path.
                        BookQuickViewBottomDialog dialog = new BookQuickViewBottomDialog(activity, book);
                        BookQuickViewBottomDialogService.getInstance().show(activity, dialog);
                        return;
                    }

                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    // The whole book is stored as JSON before the activity starts, while only its
                    // id goes into the extras.
                    stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                    Bundle bundle = new Bundle();
                    bundle.putString("bookId", book.getId());
                    Intent intent = new Intent(activity, BookDetailActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Does not notify; the caller refreshes after swapping lists.
     */
    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero pages.
        return dataList == null ? 0 : dataList.size();
    }

    public static class HighlightViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutBook;
        public ImageView imgCover;
        public TextView txtTitle;
        public TextView txtAuthor;
        public TextView txtContent;
        public CardView layoutLabelHot;
        public CardView layoutIconType;

        public HighlightViewHolder(View itemView) {
            super(itemView);
            layoutBook = itemView.findViewById(R.id.layoutBook);
            imgCover = itemView.findViewById(R.id.imgCover);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtAuthor = itemView.findViewById(R.id.txtAuthor);
            txtContent = itemView.findViewById(R.id.txtContent);
            layoutLabelHot = itemView.findViewById(R.id.layoutLabelHot);
            layoutIconType = itemView.findViewById(R.id.layoutIconType);
        }
    }
}

/*
 * Binds a list of books into selectable grid cells, each showing title, author, cover, labels and
 * a checkbox that mirrors the book's selected flag. Tapping a cell flips that flag on the Book
 * object itself and posts an OnSelectBookEvent. If the tap would select one more book than
 * Const.MAX_PORTFOLIO_BOOK_SIZE allows, a warning toast event is posted instead. Cell size is
 * recomputed on every bind from the screen width, the tablet flag and sizeType. The list from the
 * constructor or setDataList is held by reference, so selection state lives in the caller's Book
 * objects.
 */
package com.nortazo.mango.ui.userdetail.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.mango.Const;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.ListItemSizeTypeEnum;
import com.nortazo.mango.model.event.OnSelectBookEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.favourite.mycollection.listview.FavouriteSelectionViewHolder;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.LabelBookTypeUtils;
import com.nortazo.mango.utils.LabelHotUtils;
import com.nortazo.mango.utils.LabelStatusUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.UIUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

public class PortfolioBookSelectionAdapter
        extends RecyclerView.Adapter<FavouriteSelectionViewHolder> {

    private LayoutInflater mInflater;
    private Context context;
    private List<Book> dataList;
    /**
     * Used when the two-argument constructor is called; phones then show three cells across and
     * tablets six.
     */
    private ListItemSizeTypeEnum sizeType = ListItemSizeTypeEnum.SCREEN_1_3;
    private AlertDialog progressDialog;

    // data is passed into the constructor
    public PortfolioBookSelectionAdapter(Context context, List<Book> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
    }

    public PortfolioBookSelectionAdapter(Context context, List<Book> data, ListItemSizeTypeEnum sizeType) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;

        this.sizeType = sizeType;
    }

    // inflates the row layout from xml when needed
    @Override
    public FavouriteSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context rather than the stored mInflater.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.book_item_favourite_selection , parent, false);

        return new FavouriteSelectionViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(final FavouriteSelectionViewHolder holder, int position) {
        // Any failure while binding is only logged, so a bad book leaves a partly filled row
        // instead of crashing the list.
        try {
            final Book book  = dataList.get(position);
            // Null names and authors are set to empty text because recycled holders would
            // otherwise keep the previous book's text.
            if(book.getName() != null) {
                holder.txtTitle.setText(book.getName());
            } else {
                holder.txtTitle.setText("");
            }
            if(book.getAuthor() != null) {
                holder.txtAuthor.setText(book.getAuthor().getName());
            } else {
                holder.txtAuthor.setText("");
            }
            try {
                // The same default image covers loading, errors and a null URL; a failure to start
                // the load is only logged.
                Glide.with(context).load(
                        BookCoverUtils.getCoverUrl(book))
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(holder.imgCover);
            } catch (Exception ex) {
                Log.w("MANGO","Unexpected error: " + ex.getMessage(),ex);
            }
            resize(holder);
            // The checkbox is restored from the model on each bind, since a recycled holder keeps
            // the last book's tick.
            holder.checkboxSelect.setChecked(book.isSelected());

            // The listener captures this bind's book and holder and replaces any listener from an
            // earlier bind.
            View.OnClickListener bookListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBookParent);
                    try {
                        // The limit applies only when selecting, and deselecting is always
                        // allowed; with a limit of 5 and 5 already selected, 5 + 1 > 5 blocks the
                        // tap.
                        if (!book.isSelected() && (countSelected() + 1) > Const.MAX_PORTFOLIO_BOOK_SIZE) {
                            EventBusUtils.post(OnShowToastEvent.fromMsg(
                                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_portfolio_book_exceed_size"),
                                    CuteToast.WARN));
                            return;
                        }
                        // The model is flipped first so the checkbox and the posted event both
                        // carry the new state.
                        book.setSelected(!book.isSelected());
                        holder.checkboxSelect.setChecked(book.isSelected());

                        boolean isSelected = book.isSelected();
                        EventBusUtils.post(new OnSelectBookEvent(book, isSelected));
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            };
            holder.layoutBook.setOnClickListener(bookListener);

            //Customize labels
            LabelHotUtils.customizeLabelBookItemSelection(book, holder.layoutLabelHot);
            LabelStatusUtils.customizeLabelBookItemSelection(book, holder.layoutLabelStatus);
            LabelBookTypeUtils.customizeLabelBookItemSelection(book, holder.layoutIconType);
        } catch (Exception ex) {
            Log.e("MANGO", "Unexpected error: " + ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    // total number of rows
    public int getItemCount() {
        // A null list counts as zero rows.
        return (dataList == null) ? 0 : dataList.size();
    }

    /**
     * The cast needs a context that is an Activity; otherwise the ClassCastException is caught and
     * logged in onBindViewHolder.
     */
    private void resize( FavouriteSelectionViewHolder holder) {
        int screenWidth = UIUtils.getScreenWidth((Activity) context);

        // Three cells share the width less 30 px, with height at a 14.5:20.5 ratio; a 1080 px
        // screen gives 350 wide and 494 high.
        int width = (screenWidth - 30) / 3;
        int height = (int) ((width * 20.5) / 14.5);

        if (context.getResources().getBoolean(R.bool.isTablet)) {
            if (sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {//Tablet: 6 books
                width = (screenWidth - 30) / 6;
                height = (int) ((width * 20.5) / 14.5);
            } else if (sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                // This is 16% of the screen less 10, so a 2000 px tablet gives 310 wide.
                width = (int) ((screenWidth * 1.6) / 10) - 10;
                height = (int) ((width * 20.5) / 14.5);
            }
        } else {//Smartphone
            if (sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                //Keep the default size: 3 books
            } else if (sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                // This is 32% of the screen less 10, so 1080 px gives 345 − 10 = 335 wide.
                width = (int) ((screenWidth * 3.2) / 10) - 10;
                height = (int) ((width * 20.5) / 14.5);
            }
        }

        holder.layoutImage.getLayoutParams().width = width;
        holder.layoutImage.getLayoutParams().height = height;
        holder.layoutImage.requestLayout();

        holder.layoutBookParent.getLayoutParams().width = width;
        // The outer cell is kept 70 px taller than the image area.
        holder.layoutBookParent.getLayoutParams().height = height + 70;
        holder.layoutBookParent.requestLayout();
    }

    /**
     * Only the reference is swapped, and the list redraws only when the caller notifies the
     * adapter.
     */
    public void setDataList(List<Book> dataList) { this.dataList = dataList; }

    /**
     * Scans the whole list on each tap, so the count covers selected books that are scrolled off
     * screen.
     */
    private int countSelected() {
        int numberSelected = 0;
        for (Book bk : dataList) {
            numberSelected = numberSelected + (bk.isSelected() ? 1 : 0);
        }
        return numberSelected;
    }
}

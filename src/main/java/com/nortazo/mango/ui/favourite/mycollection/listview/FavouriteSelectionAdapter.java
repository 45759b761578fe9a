package com.nortazo.mango.ui.favourite.mycollection.listview;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.ListItemSizeTypeEnum;
import com.nortazo.mango.model.event.OnSelectBookEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.userdetail.listview.PortfolioBookSelectionAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

/**
 * Book picker of a user collection. Cells, sizing, labels and the selected flags kept on the Book
 * objects are those of PortfolioBookSelectionAdapter; only the cap differs: a collection holds up
 * to Const.MAX_COLLECTION_SIZE books instead of the portfolio's single book.
 */
public class FavouriteSelectionAdapter extends PortfolioBookSelectionAdapter {

    private List<Book> dataList;

    public FavouriteSelectionAdapter(Context context, List<Book> data, ListItemSizeTypeEnum sizeType) {
        super(context, data, sizeType);
        this.dataList = data;
    }

    @Override
    public void onBindViewHolder(final FavouriteSelectionViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        try {
            final Book book = dataList.get(position);
            // Replaces the portfolio listener set by the parent bind.
            holder.layoutBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBookParent);
                    try {
                        // Only adding is capped; deselecting is always allowed.
                        if (!book.isSelected() && (countSelected() + 1) > Const.MAX_COLLECTION_SIZE) {
                            EventBusUtils.post(OnShowToastEvent.fromMsg(
                                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_portfolio_book_exceed_size"),
                                    CuteToast.WARN));
                            return;
                        }
                        book.setSelected(!book.isSelected());
                        holder.checkboxSelect.setChecked(book.isSelected());

                        EventBusUtils.post(new OnSelectBookEvent(book, book.isSelected()));
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Does not notify the adapter; the caller refreshes the view.
     */
    @Override
    public void setDataList(List<Book> dataList) {
        super.setDataList(dataList);
        this.dataList = dataList;
    }

    private int countSelected() {
        int numberSelected = 0;
        for (Book bk : dataList) {
            numberSelected = numberSelected + (bk.isSelected() ? 1 : 0);
        }
        return numberSelected;
    }
}

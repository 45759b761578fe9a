package com.nortazo.mango.ui.home.continuousreading.listview.full;

import android.app.Activity;
import android.content.Context;

import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.event.OnDeleteOneReadBookWithDataEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.home.continuousreading.listview.ContinuousReadingAdapter;
import com.nortazo.mango.utils.UIUtils;

import java.util.List;

/**
 * Whole reading history as a wrapping grid (BookReadingHistoryActivity). Same rows and actions as
 * the home row, with full columns and the history screen's delete event.
 */
public class ContinuousReadingFullAdapter extends ContinuousReadingAdapter {

    public ContinuousReadingFullAdapter(Context context, Activity activity, List<Book> dataList) {
        super(activity, dataList);
    }

    @Override
    protected void resize(ContinuousReadingViewHolder holder) {
        applySize(holder, (UIUtils.getScreenWidth(activity) - 30) / UIUtils.calcNumOfItemsFavourite(activity));
    }

    /**
     * The history screen refreshes its empty state and the home row; the cached reading list drops
     * the book.
     */
    @Override
    protected void onReadBookDeleted(Book book) {
        EventBusUtils.post(new OnDeleteOneReadBookWithDataEvent(book));
    }
}

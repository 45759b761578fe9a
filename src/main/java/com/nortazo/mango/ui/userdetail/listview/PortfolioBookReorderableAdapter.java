/*
 * Shows a portfolio's books as ranked rows that can be reordered. Binding follows the tile
 * adapter, adding a rank label taken from each book's weight. Row sizing combines a width
 * calculation with resource-defined layout weights for rank, image and info. onItemMove swaps two
 * books' weights and list positions and saves both books on background threads. It then notifies
 * the move, posts an order-changed event, and empties the static list and adapter held by
 * PrivateUserDetailFragment. The context is cast to Activity to read the screen width.
 */
package com.nortazo.mango.ui.userdetail.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.R;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.UserPortfolio;
import com.nortazo.mango.model.UserPortfolioBook;
import com.nortazo.mango.model.event.OnUpdatePortfolioOrderEvent;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.userdetail.PrivateUserDetailFragment;
import com.nortazo.mango.utils.UIUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PortfolioBookReorderableAdapter extends RecyclerView.Adapter<PortfolioBookReorderableViewHolder> {

    /**
     * List order is the display order; onItemMove keeps each book's weight swapped in step with
     * its position.
     */
    private List<UserPortfolioBook> dataList;

    private Context context;
    private LayoutInflater mInflater;
    private UserPortfolio portfolio;

    private AlertDialog progressDialog;

    public PortfolioBookReorderableAdapter(Context context, UserPortfolio portfolio, List<UserPortfolioBook> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.portfolio = portfolio;
        this.dataList = dataList;
    }

    @Override
    public PortfolioBookReorderableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.portfolio_book_reorderable_item, parent, false);
        return new PortfolioBookReorderableViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PortfolioBookReorderableViewHolder holder, int position) {
        try {
            // The rank comes from weight + 1, so weight 0 reads "1". It is not taken from the
            // adapter position.
            final UserPortfolioBook portfolioBook = dataList.get(position);

            // Portfolio Book Rank
            holder.txtRank.setText(String.valueOf(portfolioBook.getWeight() + 1));

            if (portfolioBook.getTitle() != null) {
                holder.txtTitle.setText(portfolioBook.getTitle());
            } else {
                holder.txtTitle.setText("");
            }

            // There is no public mode here, so a blank or null id always shows the empty card with
            // the add icon.
            if (StringUtils.isNotBlank(portfolioBook.getBookId())) {
                String cover = "";
                Map<String, Object> extras = portfolioBook.getExtras();
                if (extras != null && extras.containsKey("BOOK_COVER")) {
                    cover = (String) extras.get("BOOK_COVER");
                }
                try {
                    Glide
                            .with(context)
                            .load(cover)
                            .diskCacheStrategy(GlideConst.defaultDiskCacheStrategy())
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgCover);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
                holder.cardViewImage.setVisibility(View.VISIBLE);
                holder.cardViewImageEmpty.setVisibility(View.GONE);
            } else {
                try {
                    // Loading into imgCover anyway replaces any cover or request left over from
                    // the holder's previous book.
                    Glide
                            .with(context)
                            .load("")
                            .diskCacheStrategy(GlideConst.defaultDiskCacheStrategy())
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgCover);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
                holder.cardViewImage.setVisibility(View.GONE);
                holder.cardViewImageEmpty.setVisibility(View.VISIBLE);
                holder.imageViewEmptyIcon.setImageResource(R.drawable.baseline_add_empty_portfolio_book_24);
            }
            // resize sizes the cover card; resizeLayout then replaces the weights of the three row
            // sections.
            resize(holder, portfolioBook);
            resizeLayout(holder);
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * The width depends on device type and orientation, and the height keeps a 14.5:20.5 ratio.
     * Example, phone in portrait, width 1080: (int)(1010 * 2.9 / 10) = 292 wide, (int)(292 * 20.5
     * / 14.5) = 412 high. The tablet-landscape case uses integer division, so width 2560 gives
     * 254.
     */
    private void resize(PortfolioBookReorderableViewHolder holder, UserPortfolioBook book) {
        int width = UIUtils.getScreenWidth((Activity) context);
        int imageWidth;
        if (UIUtils.isTablet(context)) {
            if (UIUtils.isLandscape(context)) {
                imageWidth = (width - 20) * 1 / 10;
            } else {
                imageWidth = (int) ((width - 20) * 1.45 / 10);

            }
        } else {
            if (UIUtils.isLandscape(context)) {
                imageWidth = (int) ((width - 20) * 1.45 / 10);
            } else {
                imageWidth = (int) ((width - 70) * 2.9 / 10);
            }
        }
        int imageHeight = (int) (imageWidth * 20.5 / 14.5);
        // Only the card made visible in bind is resized, using the same id test bind used.
        if (StringUtils.isNotBlank(book.getBookId())) {
            holder.cardViewImage.getLayoutParams().width = imageWidth;
            holder.cardViewImage.getLayoutParams().height = imageHeight;
            holder.cardViewImage.requestLayout();
        } else {
            holder.cardViewImageEmpty.getLayoutParams().width = imageWidth;
            holder.cardViewImageEmpty.getLayoutParams().height = imageHeight;
            holder.cardViewImageEmpty.requestLayout();
        }
    }

    /**
     * New weighted LayoutParams are built on every bind from integer resources chosen by
     * orientation. Rotating therefore changes the split between rank, image and info.
     */
    private void resizeLayout(PortfolioBookReorderableViewHolder holder) {
        LinearLayout.LayoutParams llRank;
        LinearLayout.LayoutParams llImage;
        LinearLayout.LayoutParams llInfo;
        if (UIUtils.isLandscape(context)) {
            llRank = UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_rank_weight_landscape));
            llImage = UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_image_weight_landscape));
            llInfo = UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_info_weight_landscape));
        } else {
            llRank = UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_rank_weight));
            llImage = UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_image_weight));
            llInfo = UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_info_weight));
        }
        holder.layoutRank.setLayoutParams(llRank);
        holder.layoutImage.setLayoutParams(llImage);
        holder.layoutInfo.setLayoutParams(llInfo);
    }

    /**
     * Replaces the list without notifying the RecyclerView of any change.
     */
    public void setDataList(List<UserPortfolioBook> dataList) {
        this.dataList = dataList;
    }

    /**
     * Positions are adapter indices. Out-of-range indices throw at get and are logged, and nothing
     * changes. Weights are swapped and saved before the list swap, so later steps that fail leave
     * the stored order already changed.
     */
    public void onItemMove(int fromPosition, int toPosition) {
        try {
            final UserPortfolioBook fromItem = dataList.get(fromPosition);
            final UserPortfolioBook toItem = dataList.get(toPosition);
            int fromWeight = fromItem.getWeight();
            int toWeight = toItem.getWeight();
            fromItem.setWeight(toWeight);
            toItem.setWeight(fromWeight);
            // Two independent threads are started, with no ordering between them and no waiting
            // for their results.
            updatePortfolioItemWeight(portfolio.getId(), fromItem);
            updatePortfolioItemWeight(portfolio.getId(), toItem);
            // Collections.swap exchanges only the two entries; the items between them stay where
            // they are.
            Collections.swap(dataList, fromPosition, toPosition);
            // RecyclerView reads a move as remove-then-insert, which shifts the items in between.
            // Example, from 0 to 2 over [A, B, C]: the list becomes [C, B, A], but the first move
            // implies [B, C, A]. The second move, 1 to 0, brings C back to the front.
            notifyItemMoved(fromPosition, toPosition);
            if (Math.abs(toPosition - fromPosition) > 1) {
                notifyItemMoved(toPosition + (fromPosition < toPosition ? -1 : 1), fromPosition);
            }
            // Both rows are rebound so their rank labels show the swapped weights.
            notifyItemChanged(fromPosition);
            notifyItemChanged(toPosition);
            EventBusUtils.post(new OnUpdatePortfolioOrderEvent());

            // These are static fields of the fragment. If either is null, the exception reaches
            // the catch below after the event has already been posted.
            PrivateUserDetailFragment.dataList.clear();
            PrivateUserDetailFragment.recyclerViewAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Each call writes one book through the service's addPortfolioBook under the given portfolio
     * id, on its own new thread. A failure is only logged, and the local list keeps the new order.
     */
    private void updatePortfolioItemWeight(String id, UserPortfolioBook portfolioBook) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addPortfolioBook(id, portfolioBook);
                } catch (Exception e) {
                    Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
                }
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (dataList == null) ? 0 : dataList.size();
    }

}

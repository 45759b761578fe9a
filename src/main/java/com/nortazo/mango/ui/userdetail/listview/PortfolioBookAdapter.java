/*
 * Binds a list of portfolio books into cover tiles for a RecyclerView. Each bind sets the title
 * and then branches on the book id. A book with an id gets its cover URL from the extras loaded
 * through Glide. A book without one gets the empty card. The bind then attaches a click handler
 * and sizes the tile from the screen width. The isPublic flag fixed at construction picks the
 * empty-slot icon and what a tap does: open the book, or open the edit dialog for it. The context
 * is cast to Activity when sizing and to FragmentActivity for the dialog.
 */
package com.nortazo.mango.ui.userdetail.listview;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.R;
import com.nortazo.mango.model.UserPortfolio;
import com.nortazo.mango.model.UserPortfolioBook;
import com.nortazo.mango.service.OpenBookService;
import com.nortazo.mango.ui.userdetail.EditPortfolioBookDialog;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.UIUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PortfolioBookAdapter extends RecyclerView.Adapter<PortfolioBookViewHolder> {

    /**
     * Read on every bind; setDataList swaps it out without sending any change notification to the
     * RecyclerView.
     */
    private List<UserPortfolioBook> dataList;

    private Context context;
    private LayoutInflater mInflater;
    /**
     * Handed to the edit dialog together with the tapped book; setPortfolio replaces it for later
     * taps.
     */
    private UserPortfolio portfolio;

    /**
     * When true, tiles open the book and empty slots show the question icon. When false, tiles
     * open the edit dialog and empty slots show the add icon.
     */
    private boolean isPublic;

    public PortfolioBookAdapter(Context context, UserPortfolio portfolio, List<UserPortfolioBook> dataList,
                                boolean isPublic) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.portfolio = portfolio;
        this.dataList = dataList;
        this.isPublic = isPublic;
    }

    @Override
    public PortfolioBookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.portfolio_book_item, parent, false);
        return new PortfolioBookViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PortfolioBookViewHolder holder, int position) {
        // The whole bind is wrapped so that one bad item only logs. In that case the holder may
        // keep whatever views were set before the failure.
        try {
            final UserPortfolioBook portfolioBook = dataList.get(position);

            if (portfolioBook.getTitle() != null) {
                holder.txtTitle.setText(portfolioBook.getTitle());
            } else {
                holder.txtTitle.setText("");
            }

            // isNotBlank is false for null, empty and whitespace-only ids, so all of those take
            // the empty-card branch below.
            if (StringUtils.isNotBlank(portfolioBook.getBookId())) {
                String cover = "";
                Map<String, Object> extras = portfolioBook.getExtras();
                if (extras != null && extras.containsKey("BOOK_COVER")) {
                    // This cast sits outside the inner try. A non-String value throws to the outer
                    // catch, which skips visibility, listener and sizing for this row.
                    cover = (String) extras.get("BOOK_COVER");
                }
                try {
                    // default_image is set as placeholder, error and fallback, so every load
                    // outcome other than a loaded cover shows that image.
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
                // Exactly one of the two cards is visible; the else branch sets the opposite pair.
                holder.cardViewImage.setVisibility(View.VISIBLE);
                holder.cardViewImageEmpty.setVisibility(View.GONE);
            } else {
                try {
                    // A load is still issued into imgCover so that a recycled holder drops the
                    // request and image it had for its previous book.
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
                if (isPublic) {
                    holder.imageViewEmptyIcon.setImageResource(R.drawable.baseline_question_empty_portfolio_book_24);
                } else {
                    holder.imageViewEmptyIcon.setImageResource(R.drawable.baseline_add_empty_portfolio_book_24);
                }
            }
            // Listeners are set on every bind because holders are reused across positions. Each
            // listener captures this bind's portfolioBook.
            if (isPublic) {
                holder.layoutBookParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AlphaAnimationUtils.start(v);
                            // In public mode a tap on an empty slot only plays the animation.
                            if (StringUtils.isNotBlank(portfolioBook.getBookId())) {
                                OpenBookService.getInstance().openBook(context, portfolioBook.getBookId());
                            }
                        } catch (Exception e) {
                            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
                        }
                    }
                });
            } else {
                holder.layoutBookParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AlphaAnimationUtils.start(v);
                            // Both casts require the context to be a FragmentActivity. Any other
                            // context throws, the catch below logs it, and no dialog appears.
                            EditPortfolioBookDialog dialog = new EditPortfolioBookDialog((Activity) context,
                                    portfolio, portfolioBook);
                            // With cancelable false, back presses and outside touches do not
                            // dismiss the dialog.
                            dialog.setCancelable(false);
                            dialog.show(((FragmentActivity) context).getSupportFragmentManager(),
                                    "editPortfolioBookDialog");
                        } catch (Exception e) {
                            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
                        }
                    }
                });
            }
            // Sizing runs on every bind so the tile follows the current orientation and screen
            // width.
            resize(holder);
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Sets the tile width and height from the screen width with a 14.5:20.5 cover ratio. Example,
     * phone in portrait, width 1080: imageWidth = (int)(356.4) - 10 = 346, imageHeight =
     * (int)(489.17) = 489, parent height 489 + 72 = 561.
     */
    private void resize(PortfolioBookViewHolder holder) {
        int width = UIUtils.getScreenWidth((Activity) context);
        int layoutWidth = (width - 30) / 3;
        int imageWidth;
        if (UIUtils.isTablet(context)) {
            if (UIUtils.isLandscape(context)) {
                imageWidth = (int) (width * 1.25 / 10) - 10;
            } else {
                imageWidth = (int) (width * 1.9 / 10) - 10;
            }
        } else {
            if (UIUtils.isLandscape(context)) {
                imageWidth = (int) (width * 1.6 / 10) - 10;
            } else {
                imageWidth = (int) (width * 3.3 / 10) - 10;
            }
        }
        int imageHeight = (int) (imageWidth * 20.5 / 14.5);
        // The cover card and the image layout get the same height. requestLayout is called because
        // editing LayoutParams in place does not trigger a new layout pass.
        holder.cardViewImage.getLayoutParams().height = imageHeight;
        holder.cardViewImage.requestLayout();
        holder.layoutImage.getLayoutParams().height = imageHeight;
        holder.layoutImage.requestLayout();
        holder.layoutBookParent.getLayoutParams().width = imageWidth;
        // Only the parent's width is set; its height is the image height plus a fixed 72.
        holder.layoutBookParent.getLayoutParams().height = imageHeight + 72;
        holder.layoutBookParent.requestLayout();
    }

    public void setDataList(List<UserPortfolioBook> dataList) {
        this.dataList = dataList;
    }

    public void setPortfolio(UserPortfolio portfolio) {
        this.portfolio = portfolio;
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero items rather than throwing.
        return (dataList == null) ? 0 : dataList.size();
    }

    @Override
    public void onViewRecycled(PortfolioBookViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Clearing the Glide request stops a pending cover load from landing in a view that
            // has since been bound to another book.
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }
}

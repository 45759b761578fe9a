/*
 * Binds a list of authors into cards that share the screen width in a fixed number of columns,
 * loads each author's photo with Glide, and on a tap saves the author and opens the detail screen
 * from a worker thread. onBindViewHolder fills the name and date of birth, starts the photo load,
 * calls resize to size the card, and installs the click listener. onViewRecycled cancels the photo
 * request of a holder that is about to be reused. The list is shared by binding and getItemCount
 * and can be swapped through setDataList.
 */
package com.nortazo.mango.ui.activity.authorpage.listview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import com.bumptech.glide.Glide;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Author;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AuthorCoverUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.UIUtils;

import java.util.List;

/**
 * Large author cards for the authors page (a wrapping flexbox). A tap opens the author detail
 * screen; as elsewhere, the author travels as JSON under LAST_AUTHOR_NAVIGATE and only the id goes
 * into the extras.
 */
public class AuthorLargeAdapter extends RecyclerView.Adapter<AuthorLargeAdapter.AuthorLargeViewHolder> {

    /**
     * Context is used for Glide and for the tablet and landscape checks. Activity is used for the
     * screen width and to start the detail screen.
     */
    private Context context;
    private Activity activity;
    /**
     * May be null, in which case getItemCount reports 0 and nothing is bound.
     */
    private List<Author> dataList;

    public AuthorLargeAdapter(Context context, Activity activity, List<Author> dataList) {
        this.context = context;
        this.activity = activity;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public AuthorLargeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself; the parent is
        // still passed so the layout's params are read.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.author_large_item, parent, false);
        return new AuthorLargeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AuthorLargeViewHolder holder, int position) {
        try {
            // Any failure in this block, including an out-of-range position, is caught by the
            // outer handler and logged. The holder then keeps whatever it showed before.
            final Author author = dataList.get(position);
            // A null name or date is written as an empty string so that a reused holder does not
            // keep the previous author's text.
            holder.txtTitle.setText(author.getName() != null ? author.getName() : "");
            holder.txtDob.setText(author.getDob() != null ? author.getDob() : "");

            try {
                // The user drawable covers three cases: while the photo loads, when the load
                // fails, and when the URL is null (fallback). A failure while setting up the
                // request is logged, so the text and the click listener are still bound.
                Glide.with(context)
                        .load(AuthorCoverUtils.getCoverUrl(author))
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.user)
                        .error(R.drawable.user)
                        .fallback(R.drawable.user)
                        .into(holder.imgCover);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

            // Sizing is redone on every bind from the current configuration and screen width.
            resize(holder);

            holder.layoutAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutAuthorParent);
                    // The state write happens on this thread before startActivity, so the saved
                    // author record exists by the time the detail screen starts.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                stateRepository.save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));

                                Bundle bundle = new Bundle();
                                // Only the id goes in the extras; the full author is in the saved
                                // state.
                                bundle.putString("authorId", author.getId());
                                Intent intent = new Intent(activity, AuthorDetailActivity.class);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                }
            });
        } catch (Exception e) {
            Log.e("MANGO", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Cards are laid out in equal columns: 2 on a phone in portrait, 4 on a phone in landscape or a
     * tablet in portrait, 6 on a tablet in landscape. The photo is square.
     */
    private void resize(AuthorLargeViewHolder holder) {
        int columns;
        if (UIUtils.isTablet(context)) {
            columns = UIUtils.isLandscape(context) ? 6 : 4;
        } else {
            columns = UIUtils.isLandscape(context) ? 4 : 2;
        }
        // Example: on a phone in portrait with a 1080 px screen, (1080 - 20) / 2 = 530 px per
        // card. Integer division drops any remainder.
        int width = (UIUtils.getScreenWidth(activity) - 20) / columns;

        holder.layoutAuthorParent.getLayoutParams().width = width;
        holder.layoutAuthorParent.requestLayout();
        // The card is the width minus the 4dp padding on both sides.
        int imageSize = width - UIUtils.dpiToPixel(context, 8);
        // Only the height is set here. If dpiToPixel(8) gives 24 px (a density of 3), a 530 px
        // card gets 530 - 24 = 506 px.
        holder.cardViewImage.getLayoutParams().height = imageSize;
        holder.cardViewImage.requestLayout();
    }

    /**
     * Does not notify; the caller refreshes after swapping lists.
     */
    public void setDataList(List<Author> dataList) {
        // A null list is accepted and shows as empty.
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public void onViewRecycled(@NonNull AuthorLargeViewHolder holder) {
        super.onViewRecycled(holder);
        try {
            // Clearing cancels any pending load for this ImageView, so a slow request cannot later
            // draw one author's photo into a card reused for another author.
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * The views are looked up once per holder and reused on every bind.
     */
    public static class AuthorLargeViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutAuthorParent;
        public LinearLayout layoutAuthor;
        public CardView cardViewImage;
        public ImageView imgCover;
        public TextView txtTitle;
        public TextView txtDob;

        public AuthorLargeViewHolder(View itemView) {
            super(itemView);
            layoutAuthorParent = itemView.findViewById(R.id.layoutAuthorParent);
            layoutAuthor = itemView.findViewById(R.id.layoutAuthor);
            cardViewImage = itemView.findViewById(R.id.cardViewImage);
            imgCover = itemView.findViewById(R.id.imgCover);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtDob = itemView.findViewById(R.id.txtDob);
        }
    }
}

/*
 * Binds a list of user collections to cards in a RecyclerView. Each bind fills the title, owner
 * name, relative time and favourite count. It draws the owner avatar from a photo URL or a colored
 * initial, and shows up to four cover images sized from the screen width. Because holders are
 * reused, most fields are set or reset on each bind, and recycled holders have their pending cover
 * loads cleared. Tapping the book area serializes the collection to JSON and opens the viewer
 * activity with it, and the context must be an Activity because the resize helpers cast it.
 */
package com.nortazo.mango.ui.activity.publiccollection.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.UserCollectionViewerActivity;
import com.nortazo.mango.model.UserCollection;
import com.nortazo.mango.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LabelHotUtils;
import com.nortazo.mango.utils.NumberUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserCollectionAdapter extends RecyclerView.Adapter<UserCollectionViewHolder> {
    private LayoutInflater mInflater;
    private List<UserCollection> dataList;
    private Context context;
    private AlertDialog progressDialog;

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show after the
     * adapter is notified.
     */
    public UserCollectionAdapter(Context context, List<UserCollection> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
    }

    @Override
    public UserCollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_collection_item_public, parent, false);
        return new UserCollectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final UserCollectionViewHolder holder, int position) {
        // Any exception ends binding for this row and is logged, leaving the remaining views as
        // the previous bind left them.
        try {
            final UserCollection userCollection = dataList.get(position);
            // The text fields each have an else branch that resets them, so a reused holder does
            // not show the previous row's text.
            if (userCollection.getName() != null) {
                holder.txtTitle.setText(userCollection.getName());
            } else {
                holder.txtTitle.setText("");
            }

            if (userCollection.getUser() != null) {
                holder.txtUserName.setText(userCollection.getUser().getName());
                // One listener serves both the user row and the time row, opening that owner's
                // public profile.
                View.OnClickListener callback = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PublicUserDetailHelper.openUserDetail(context, userCollection.getUser());
                    }
                };
                holder.layoutUser.setOnClickListener(callback);
                holder.layoutTime.setOnClickListener(callback);
            } else {
                // With no owner, the click targets are removed and any pending avatar load is
                // cancelled before the default image is set, so a late load cannot replace it.
                holder.txtUserName.setText("N/A");
                holder.layoutUser.setOnClickListener(null);
                holder.layoutTime.setOnClickListener(null);
                Glide.with(context).clear(holder.imgUserAvatar);
                holder.imgUserAvatar.setImageResource(R.drawable.default_image);
            }

            if (userCollection.getTime() != null) {
                // The time is read as epoch milliseconds and shown relative to now, e.g. "5
                // minutes ago".
                CharSequence timeValue = DateUtils.getRelativeTimeSpanString((long) userCollection.getTime());
                holder.txtTime.setText(timeValue);
            } else {
                holder.txtTime.setText("");
            }

            // Both the statistic object and its count may be missing; either case shows 0.
            if (userCollection.getStatistic() != null && userCollection.getStatistic().getFavoriteCount() != null) {
                holder.txtFavourite.setText(NumberUtils.formatViewCount(userCollection.getStatistic().getFavoriteCount()));
            } else {
                holder.txtFavourite.setText("0");
            }

            if (userCollection.getUser() != null) {
                // A non-blank photo URL is loaded with a circular crop, with the default image on
                // error or null; otherwise a round letter avatar is drawn.
                if (!StringUtils.isBlank(userCollection.getUser().getPhotoUrl())) {
                    try {
                        Glide.with(context)
                                .load(userCollection.getUser().getPhotoUrl())
                                .transform(new CircleCrop())
                                .apply(GlideConst.defaultRequestOptions())
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(holder.imgUserAvatar);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                } else {
                    try {
                        // The initial is the name's first character and the color is derived from
                        // the user id, so the same id gets the same color; an empty or null name
                        // throws here and is only logged.
                        String firstCharacter = String.valueOf(userCollection.getUser().getName().charAt(0));
                        int color = ColorGenerator.MATERIAL.getColor(userCollection.getUser().getId());

                        TextDrawable drawable = TextDrawable.builder()
                                .buildRound(firstCharacter, color);
                        holder.imgUserAvatar.setImageDrawable(drawable);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }

            // All four slots are hidden first, and only those with a cover are shown again; e.g.
            // three covers show slots one to three and leave the fourth gone.
            holder.imgCover.setVisibility(View.GONE);
            holder.imgCover2.setVisibility(View.GONE);
            holder.imgCover3.setVisibility(View.GONE);
            holder.imgCover4.setVisibility(View.GONE);
            if (!CollectionUtils.isEmpty(userCollection.getCovers())) {
                try {
                    holder.imgCover.setVisibility(View.VISIBLE);
                    // The first cover is taken by iteration and the later ones by index from a
                    // list copy, so their order follows the collection's iteration order.
                    String covers = userCollection.getCovers().iterator().next();
                    Glide.with(context)
                            .load(covers)
                            .apply(GlideConst.defaultRequestOptions())
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgCover);
                    resize(holder.imgCover);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }

                if (userCollection.getCovers().size() > 1) {
                    List<String> urls = new ArrayList<>(userCollection.getCovers());
                    holder.imgCover2.setVisibility(View.VISIBLE);
                    // A failed load or resize for covers two to four is ignored silently.
                    try {
                        String url2 = urls.get(1);
                        Glide.with(context)
                                .load(url2)
                                .apply(GlideConst.defaultRequestOptions())
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(holder.imgCover2);
                        resize(holder.imgCover2);
                    } catch (Exception ex) {
                    }

                    if (userCollection.getCovers().size() > 2) {
                        holder.imgCover3.setVisibility(View.VISIBLE);
                        try {
                            String url3 = urls.get(2);
                            Glide.with(context)
                                    .load(url3)
                                    .apply(GlideConst.defaultRequestOptions())
                                    .error(R.drawable.default_image)
                                    .fallback(R.drawable.default_image)
                                    .into(holder.imgCover3);
                            resize(holder.imgCover3);
                        } catch (Exception ex) {
                        }
                    } else {
                        holder.imgCover3.setVisibility(View.GONE);
                    }

                    if (userCollection.getCovers().size() > 3) {
                        holder.imgCover4.setVisibility(View.VISIBLE);
                        try {
                            String url4 = urls.get(3);
                            Glide.with(context)
                                    .load(url4)
                                    .apply(GlideConst.defaultRequestOptions())
                                    .error(R.drawable.default_image)
                                    .fallback(R.drawable.default_image)
                                    .into(holder.imgCover4);
                            resize(holder.imgCover4);
                        } catch (Exception ex) {
                        }
                    } else {
                        holder.imgCover4.setVisibility(View.GONE);
                    }
                } else {
                    // With exactly one cover only the first slot stays visible.
                    holder.imgCover2.setVisibility(View.GONE);
                }
            }

            // Opens the viewer for this collection; the animation runs on the parent layout while
            // the launch happens on a new thread.
            View.OnClickListener onSelected = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBookParent);

                    progressDialog = new MySpotsDialog(context, R.style.Custom);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                // The whole collection goes to the viewer as a JSON string under
                                // the key "collection".
                                bundle.putString("collection", JsonUtils.objectToJson(userCollection));

                                Intent intent = new Intent(context, UserCollectionViewerActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();

                }
            };

            holder.layoutBook.setOnClickListener(onSelected);

            // The title card color comes from LabelHotUtils using the static MainActivity instance
            // rather than this adapter's context.
            holder.layoutTitle.setCardBackgroundColor(LabelHotUtils.randomBackgroundId(MainActivity.mainActivityInstance));
            // The image card is made twice the cover size tall.
            resize(holder.cardViewImage);
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Makes a cover square: a quarter of the screen width minus 20 on phones, an eighth on
     * tablets. For a width of 1080, (1080 − 20) × 2.5 / 10 = 265 on a phone and 132 on a tablet
     * after truncation.
     */
    private void resize(ImageView layout) {
        // Throws ClassCastException if the adapter was built with a non-Activity context.
        double screenWidth = UIUtils.getScreenWidth((Activity) context) - 20;

        int size = (int) (screenWidth * 2.5 / 10);
        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            size = (int) (screenWidth * 1.25 / 10);
        }
        layout.getLayoutParams().width = size;
        layout.getLayoutParams().height = size;
        layout.requestLayout();
    }

    /**
     * Same size rule as the cover version, but only the height is set, to twice the size, e.g. 530
     * for a phone width of 1080.
     */
    private void resize(CardView layout) {
        double screenWidth = UIUtils.getScreenWidth((Activity) context) - 20;

        int size = (int) (screenWidth * 2.5 / 10);
        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            size = (int) (screenWidth * 1.25 / 10);
        }
        layout.getLayoutParams().height = size * 2;
        layout.requestLayout();
    }

    /**
     * Only swaps the reference; the caller must notify the adapter for rows to change.
     */
    public void setDataList(List<UserCollection> dataList) {
        this.dataList = dataList;
    }

    public List<UserCollection> getDataList() {
        return this.dataList;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if (this.dataList == null) {
            return 0;
        }
        return this.dataList.size();
    }

    @Override
    public void onViewRecycled(UserCollectionViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Cancels pending cover loads so a finished request cannot draw into a holder that now
            // shows another row.
            Glide.with(context).clear(holder.imgCover);
            Glide.with(context).clear(holder.imgCover2);
            Glide.with(context).clear(holder.imgCover3);
            Glide.with(context).clear(holder.imgCover4);
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }
}

/*
 * Binds Author objects into cells, each with a circle-cropped cover loaded by Glide and the name.
 * A tap calls openAuthor, which builds the Intent on a background thread and picks the screen by
 * whether the description is blank. Glide requests are cleared when a holder is recycled, so a
 * reused cell does not show the previous author's image. The list is held by reference, and a null
 * list counts as empty.
 */
package com.nortazo.mango.ui.search.author.listview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.mango.BookRelatedActivity;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Author;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AuthorCoverUtils;
import com.nortazo.mango.utils.JsonUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Authors found by the search screen, as avatar and name cells. A tap opens the author the way the
 * book detail screen does: the author page when the author has a description, otherwise the list
 * of the author's books.
 */
public class AuthorAdapter extends RecyclerView.Adapter<AuthorAdapter.AuthorViewHolder> {

    /**
     * Used both as the Glide scope and as the Context that starts the next screen.
     */
    private Activity activity;
    private List<Author> dataList;

    public AuthorAdapter(Activity activity, List<Author> data) {
        this.activity = activity;
        this.dataList = data;
    }

    @Override
    public AuthorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.author_item, parent, false);
        return new AuthorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AuthorViewHolder holder, int position) {
        try {
            final Author author = dataList.get(position);
            holder.txtName.setText(author.getName() != null ? author.getName() : "");
            // A separate try, so a failed image load still lets the click listener below be
            // attached.
            try {
                // default_image appears while loading, on a load error, and as the fallback when
                // the cover URL is null.
                Glide.with(activity)
                        .load(AuthorCoverUtils.getCoverUrl(author))
                        .transform(new CircleCrop())
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(holder.imgCover);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
            holder.layoutAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // author is captured at bind time, so the tap opens the author shown in the
                    // cell even after the holder is reused.
                    AlphaAnimationUtils.start(v);
                    openAuthor(author);
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The state write runs off the main thread, as in BookDetailActivity.
     */
    private void openAuthor(final Author author) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    Intent intent;
                    // isBlank treats a null, empty or whitespace-only description as none. That
                    // author goes to the related-books screen, with the single id wrapped in a
                    // list and serialized by JsonUtils as relatedId.
                    if (StringUtils.isBlank(author.getDescription())) {
                        bundle.putString("relatedType", RelatedTypeEnum.AUTHOR.name());
                        bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(author.getId())));
                        bundle.putString("relatedNote", author.getName());
                        intent = new Intent(activity, BookRelatedActivity.class);
                    } else {
                        bundle.putString("authorId", author.getId());
                        // Before AuthorDetailActivity starts, the whole author is stored as JSON
                        // under LAST_AUTHOR_NAVIGATE. Only the id travels in the extras.
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));
                        intent = new Intent(activity, AuthorDetailActivity.class);
                    }
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        // A null list renders no cells.
        return (dataList == null) ? 0 : dataList.size();
    }

    /**
     * Only the reference is replaced; the caller notifies the adapter.
     */
    public void setDataList(List<Author> dataList) {
        this.dataList = dataList;
    }

    @Override
    public void onViewRecycled(AuthorViewHolder holder) {
        super.onViewRecycled(holder);
        try {
            Glide.with(activity).clear(holder.imgCover);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    static class AuthorViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layoutAuthor;
        ImageView imgCover;
        TextView txtName;

        AuthorViewHolder(View itemView) {
            super(itemView);
            layoutAuthor = itemView.findViewById(R.id.layoutAuthor);
            imgCover = itemView.findViewById(R.id.imgCover);
            txtName = itemView.findViewById(R.id.txtName);
        }
    }
}

/*
 * Shows the caller's list of Book entries as cover cards: each bind sets the title, loads the
 * cover through Glide and sizes the card from the screen width. A tap saves the book as a state
 * record on a worker thread and then starts BookDetailActivity with the book id. A long press
 * opens a popup whose delete item asks for confirmation. A confirmed delete removes the book in
 * the repository on a worker thread, then on the UI thread removes it from the list, refreshes the
 * adapter and calls onReadBookDeleted, which a subclass can override along with resize to change
 * the events and the width.
 */
package com.nortazo.mango.ui.home.continuousreading.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.mango.BookDetailActivity;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.event.OnDeleteOneReadBookEvent;
import com.nortazo.mango.model.event.OnFetchRecentBookEvent;
import com.nortazo.mango.model.event.realmtime.OnDeleteRealtimeReadingProgressEvent;
import com.nortazo.mango.repository.ReadingBookRepository;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.UIUtils;

import java.util.List;

/**
 * Horizontal row of the books last read (home "continue reading"). A tap opens the book detail;
 * a long press offers to remove the book from the reading history.
 */
public class ContinuousReadingAdapter extends RecyclerView.Adapter<ContinuousReadingAdapter.ContinuousReadingViewHolder> {

    /**
     * Used for Glide, the popup, the dialog, the intents, runOnUiThread and the screen
     * measurements, so it must be the activity hosting the list.
     */
    protected Activity activity;
    /**
     * Held by reference, so the deletion in deleteReadBook removes the book from the caller's list
     * as well.
     */
    protected List<Book> dataList;

    public ContinuousReadingAdapter(Activity activity, List<Book> dataList) {
        this.activity = activity;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public ContinuousReadingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.continuous_reading_item, parent, false);
        return new ContinuousReadingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ContinuousReadingViewHolder holder, int position) {
        // Any exception while binding is only logged, and the row keeps whatever was set before
        // the failure.
        try {
            final Book book = dataList.get(position);
            // A null name is bound as empty text, so a reused holder does not keep the previous
            // book's title.
            holder.txtTitle.setText(book.getName() != null ? book.getName() : "");

            // Cover loading has its own try, so a Glide failure still lets the size and the
            // listeners be set.
            try {
                // The default image shows while loading, when the load fails, and when the cover
                // URL is null (Glide's fallback case).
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

            // Size is applied on every bind, so each reused holder gets the width for the current
            // screen.
            resize(holder);

            // The listeners capture this bind's book object, not its position, so a later change
            // to the list cannot make a tap act on another book.
            holder.layoutBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutBookParent);
                    openBook(book);
                }
            });

            // Returning true consumes the long press, so the click listener does not also open the
            // book.
            holder.layoutBook.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        PopupMenu popup = new PopupMenu(activity, holder.layoutBook);
                        popup.getMenuInflater().inflate(R.menu.continuous_reading_options_menu, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Any other menu item only closes the popup; returning true marks
                                // every item as handled.
                                if (item.getItemId() == R.id.btnDelete) {
                                    newAskOption(book).show();
                                }
                                return true;
                            }
                        });
                        popup.show();
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MANGO", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Items keep the 14.5:20.5 cover ratio. The row shows numOfItems + 0.5 covers, so the cut
     * cover at the edge hints that the row scrolls.
     */
    protected void resize(ContinuousReadingViewHolder holder) {
        // Example: with a screen width of 1080 and 3 items, (1080 - 30) / 3.5 = 300, so three full
        // cards and half of a fourth fit in the row.
        int width = (int) ((UIUtils.getScreenWidth(activity) - 30) / (UIUtils.calcNumOfItemsFavourite(activity) + 0.5));
        applySize(holder, width);
    }

    protected void applySize(ContinuousReadingViewHolder holder, int width) {
        // The width goes on the outer parent, and the image card below is derived from it.
        holder.layoutBookParent.getLayoutParams().width = width;
        holder.layoutBookParent.requestLayout();
        // The image is 8dp narrower than the card. If 8dp is 24 px, a 300 px card gives an image
        // 276 px wide and 276 * 20.5 / 14.5 ≈ 390 px high.
        int imageWidth = width - UIUtils.dpiToPixel(activity, 8);
        holder.cardViewImage.getLayoutParams().height = (int) (imageWidth * 20.5 / 14.5);
        holder.cardViewImage.requestLayout();
    }

    /**
     * Each tap starts a new thread. Saving the state and starting the screen share one try, so if
     * saving fails the detail screen is not opened.
     */
    private void openBook(Book book) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The repository gets the application context, not the activity.
                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                    Bundle bundle = new Bundle();
                    // The detail screen receives only the id, under the key "bookId".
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

    private AlertDialog newAskOption(Book book) {
        // Dialog texts are looked up by resource name through the static MainActivity instance,
        // while the dialog itself belongs to this adapter's activity.
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        AlertDialog dialog = new MyAlertDialog(activity);
        dialog.setMessage(langUtils.getStringResourceByName("title_ask_for_delete"));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, langUtils.getStringResourceByName("title_ask_for_delete_yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The positive button deletes and then dismisses; the negative button only
                // dismisses.
                deleteReadBook(book);
                d.dismiss();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, langUtils.getStringResourceByName("title_ask_for_delete_no"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Removes the book from the local reading history (and its synced progress), then from the
     * shown list, and lets the other screens refresh.
     */
    private void deleteReadBook(Book book) {
        // The repository delete and the progress event run off the main thread; the list change
        // below is posted back to the UI thread, where RecyclerView reads the data.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new ReadingBookRepository(MyApplication.getAppContext().getApplicationContext()).delete(book.getId());
                    EventBusUtils.post(new OnDeleteRealtimeReadingProgressEvent(book.getId()));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // remove matches by Book.equals. If the book is no longer in the
                                // list, nothing is removed, but the refresh and the hook still
                                // run.
                                dataList.remove(book);
                                notifyDataSetChanged();
                                onReadBookDeleted(book);
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Home row: drops the book from the cached reading list, then reloads the row from it.
     */
    protected void onReadBookDeleted(Book book) {
        // The delete event is posted before the reload request, so the reload sees the list
        // without the book.
        EventBusUtils.post(new OnDeleteOneReadBookEvent(book.getId()));
        EventBusUtils.post(new OnFetchRecentBookEvent());
    }

    /**
     * Does not notify; the caller refreshes after swapping lists.
     */
    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty row instead of failing.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public void onViewRecycled(@NonNull ContinuousReadingViewHolder holder) {
        // Clearing the Glide target cancels a pending load, so an old cover cannot appear in the
        // holder after it is reused.
        super.onViewRecycled(holder);
        try {
            Glide.with(activity).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Views are found once per holder, and the bind code reads them from the public fields.
     */
    public static class ContinuousReadingViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutBookParent;
        public LinearLayout layoutBook;
        public CardView cardViewImage;
        public ImageView imgCover;
        public TextView txtTitle;

        public ContinuousReadingViewHolder(View itemView) {
            super(itemView);
            layoutBookParent = itemView.findViewById(R.id.layoutBookParent);
            layoutBook = itemView.findViewById(R.id.layoutBook);
            cardViewImage = itemView.findViewById(R.id.cardViewImage);
            imgCover = itemView.findViewById(R.id.imgCover);
            txtTitle = itemView.findViewById(R.id.txtTitle);
        }
    }
}

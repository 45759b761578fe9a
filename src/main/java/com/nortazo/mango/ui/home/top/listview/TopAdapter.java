/*
 * Binds a list of Book items into book_item cards in a RecyclerView, filling title, author, cover,
 * category chips, labels, favourite count and time, and sizing each cover from the screen width
 * and orientation. Tapping a card saves the book as JSON in StateRepository and opens
 * BookDetailActivity from a worker thread. After setInFavouriteScreen(true), a long press opens a
 * popup that deletes the book or changes its reading status. Deletion goes through a confirm
 * dialog whose buttons send CONFIRM or CANCEL to a ConfirmDeletedItem handler, which removes the
 * item from dataList on the UI thread once the remote delete returns. dataList, showTime,
 * showFavourite and isInFavouriteScreen are read at bind time, and the setters do not notify, so
 * changes show only on the next bind.
 */
package com.nortazo.mango.ui.home.top.listview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.mango.BookDetailActivity;
import com.nortazo.mango.Const;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.ReadingStatus;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.event.OnChangeFavouriteBookReadingStatusEvent;
import com.nortazo.mango.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.bookdetail.category.flex.MiniFlexCategoryAdapter;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LabelBookTypeUtils;
import com.nortazo.mango.utils.LabelHotUtils;
import com.nortazo.mango.utils.LabelStatusUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.NumberUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.rejowan.cutetoast.CuteToast;
import com.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class TopAdapter extends RecyclerView.Adapter<TopViewHolder> {

    /**
     * Caps the category chips per card; prepareCategoryList cuts, for example, five categories
     * down to the first three.
     */
    public static final int MAX_CATEGORY_SIZE = 3;

    /**
     * These are the message codes sent by the confirm dialog's buttons; ConfirmDeletedItem acts on
     * CONFIRM, and CANCEL falls through with no effect.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;
    /**
     * May be null, in which case getItemCount reports 0. The delete handler removes items from
     * this same list, and setDataList swaps the reference without notifying.
     */
    private List<Book> dataList;
    private LayoutInflater mInflater;
    /**
     * Must be an Activity, because resize casts it. A ClassCastException there is caught by
     * onBindViewHolder, which then skips every later bind step.
     */
    private Context context;
    private boolean showTime = false;
    private boolean showFavourite = true;
    private boolean isInFavouriteScreen = false;
    /**
     * Gets a new MySpotsDialog on each card tap.
     */
    private AlertDialog progressDialog;

    /**
     * Uses the field defaults: time hidden and favourite count shown.
     */
    public TopAdapter(Context context, List<Book> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        dataList = data;
    }

    public TopAdapter(Context context, List<Book> data, boolean showTime, boolean showFavourite) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        dataList = data;
        this.showTime = showTime;
        this.showFavourite = showFavourite;
    }

    @NonNull
    @Override
    public TopViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.book_item, parent, false);

        return new TopViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final TopViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // The whole bind runs inside one try. An exception logs and leaves the remaining steps
        // unapplied, so a reused holder can keep values from its previous item for those fields.
        try {
            // Load data
            final Book book = dataList.get(position);

            // Set title
            if (book.getName() != null) {
                holder.txtTitle.setText(book.getName());
            } else {
                // Holders are reused, so a missing value is set explicitly to empty rather than
                // left showing the last item's text; the author, favourite and time fields follow
                // the same rule.
                holder.txtTitle.setText("");
            }

            // Set author
            if (book.getAuthor() != null) {
                holder.txtAuthor.setText(book.getAuthor().getName());
            } else {
                holder.txtAuthor.setText("");
            }

            // Init category
            initCategory(holder, book);

            // Use external lib Glide for caching images
            try {
                // The cover load has its own try so that a Glide failure does not stop the rest of
                // the bind. The fallback drawable is used when the URL is null, and the error
                // drawable when loading fails.
                Glide.with(context)
                        .load(BookCoverUtils.getCoverUrl(book))
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(holder.imgCover);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

            // Check full
            if (BookType.story_epub == book.getBookType()) {
                if ("Full".equalsIgnoreCase(book.getStatus())) {
                    holder.imgFullLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.imgFullLabel.setVisibility(View.GONE);
                }
            }
            // Not available case
            else {
                holder.imgFullLabel.setVisibility(View.GONE);
            }

            // Set favourite
            if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                // The count passes through NumberUtils.formatViewCount as a long. A null statistic
                // or a null count shows "0".
                holder.txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount().longValue()));
            } else {
                holder.txtFavourite.setText("0");
            }

            // Set time
            if (book.getTime() != null) {
                // Formatted with the Const.YYYYMMDDHHSS pattern.
                holder.txtTime.setText(DateTimeUtils.formatTime(book.getTime(), Const.YYYYMMDDHHSS));
            } else {
                holder.txtTime.setText("");
            }

            // Open book detail
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(holder.layoutBook);

                    progressDialog = new MySpotsDialog(context, R.style.Custom);
                    // The save and the navigation run on a new thread, so the JSON serialisation
                    // and the repository write stay off the UI thread. Any exception is only
                    // logged, and the detail screen is not opened.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("bookId", book.getId());

                                // Cache book for last use case
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext()
                                        .getApplicationContext());
                                // Saved before the intent is built, so if the save throws,
                                // BookDetailActivity is not started.
                                stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                                // Only the book id travels in the extras, under "bookId".
                                Intent intent = new Intent(context, BookDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                }
            };
            holder.layoutBook.setOnClickListener(clickListener);

            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        // The tag holds the adapter position set during binding, and only when
                        // this listener is attached. After a delete, notifyItemRangeChanged
                        // rebinds the shifted items, which refreshes their tags.
                        int selectedPosition = (int) v.getTag();
                        Object selectedItem = dataList.get(selectedPosition);

                        // Show popup menu
                        PopupMenu popup = new PopupMenu(context, holder.layoutBook);
                        popup.getMenuInflater().inflate(R.menu.book_favourite_options_menu, popup.getMenu());

                        // Adjust menu items by reading status
                        adjustPopupMenu(popup, book);

                        // Handle menu actions
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.btnDelete:
                                        // Show confirm popup
                                        Handler handler = new ConfirmDeletedItem(selectedItem, selectedPosition);
                                        AlertDialog alertDialog = newAskOption(handler);
                                        alertDialog.show();
                                        break;
                                    case R.id.btnMarkAsRead:
                                        // Each mark method starts its own thread and returns at
                                        // once. The menu callback still returns true to consume
                                        // the click.
                                        markAsRead(popup, book);
                                        break;
                                    case R.id.btnMarkAsUnRead:
                                        markAsUnread(popup, book);
                                        break;
                                    case R.id.btnMarkAsReading:
                                        markAsReading(popup, book);
                                        break;
                                    default:
                                }
                                return true;
                            }
                        });

                        // Show popup menu
                        popup.show();
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }

                    // Returning true consumes the long press, so the view's click listener does
                    // not fire when the touch ends.
                    return true;
                }
            };
            // The long-press menu and its position tag exist only in the favourites list.
            if (this.isInFavouriteScreen) {
                holder.layoutBook.setOnLongClickListener(longClickListener);
                holder.layoutBook.setTag(position);
            }

            // Check duplicate
            checkDuplicate(holder, book);

            // Resize
            resize(holder);

            // Resize layout
            resizeLayout(holder);

            // Custom label hot
            LabelHotUtils.customizeLabelBookItem(book, holder.layoutLabelHot);
            // The status and type labels are applied by their util classes into their own layouts,
            // just as the hot label is.
            LabelStatusUtils.customizeLabelBookItem(book, holder.layoutLabelStatus);
            LabelBookTypeUtils.customizeLabelBookItem(book, holder.layoutIconType);

            // Toggle favourite count
            if (showFavourite == false) {
                holder.layoutFavourite.setVisibility(View.GONE);
            } else {
                holder.layoutFavourite.setVisibility(View.VISIBLE);
            }

            // Toggle time
            if (showTime == false) {
                holder.layoutTime.setVisibility(View.GONE);
            } else {
                holder.layoutTime.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e("MANGO", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Reads the status name from extras under READING_STATUS, defaulting to ALL, which shows all
     * three options. For example, READ hides "mark as read" and keeps the other two. An unknown
     * name makes valueOf throw IllegalArgumentException, which is logged, and the menu keeps its
     * inflated visibility.
     */
    private void adjustPopupMenu(PopupMenu popup, Book book) {
        try {
            // MapUtils.getString returns the default when the key is absent, and a null extras map
            // is replaced by an empty one, so both cases give ALL.
            String readingStatusName = MapUtils.getString(book.getExtras() == null ? new HashMap<>()
                    : book.getExtras(), "READING_STATUS", ReadingStatus.ALL.name());
            ReadingStatus readingStatus = ReadingStatus.valueOf(readingStatusName);

            MenuItem btnMarkAsRead = popup.getMenu().findItem(R.id.btnMarkAsRead);
            MenuItem btnMarkAsUnRead = popup.getMenu().findItem(R.id.btnMarkAsUnRead);
            MenuItem btnMarkAsReading = popup.getMenu().findItem(R.id.btnMarkAsReading);

            switch (readingStatus) {
                case ALL:
                    btnMarkAsRead.setVisible(true);
                    btnMarkAsUnRead.setVisible(true);
                    btnMarkAsReading.setVisible(true);
                    break;
                case READ:
                    btnMarkAsRead.setVisible(false);
                    btnMarkAsUnRead.setVisible(true);
                    btnMarkAsReading.setVisible(true);
                    break;
                case READING:
                    btnMarkAsRead.setVisible(true);
                    btnMarkAsUnRead.setVisible(true);
                    btnMarkAsReading.setVisible(false);
                    break;
                case UNREAD:
                    btnMarkAsRead.setVisible(true);
                    btnMarkAsUnRead.setVisible(false);
                    btnMarkAsReading.setVisible(true);
                    break;
            }
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * A new FlexboxLayoutManager and a new adapter are made on every bind. WRAP lets the chips
     * flow onto further lines instead of overflowing one row.
     */
    private void initCategory(TopViewHolder holder, Book book) {
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        holder.recyclerViewCategory.setLayoutManager(flexboxLayoutManager);

        // Prepare data
        prepareCategoryList(holder, book);

        // Init adapter
        holder.recyclerViewAdapterCategory = new MiniFlexCategoryAdapter(context, holder.dataListCategory);
        holder.recyclerViewCategory.setAdapter(holder.recyclerViewAdapterCategory);
    }

    private void prepareCategoryList(TopViewHolder holder, Book book) {
        // Use merged categories
        List mergedCategoryList = new ArrayList<>();
        // story_epub, summary_epub, audio and comic use the supplement category list, and any
        // other type uses the single getCategory. addAll on a null list throws
        // NullPointerException, which is caught by onBindViewHolder. The result is trimmed with
        // subList, a view of the merged list: five entries give the first three, and two stay as
        // two.
        if (BookType.story_epub == book.getBookType()) {
            // Return sub categories
            mergedCategoryList.addAll(book.getSupplementCategories());
        } else if (BookType.summary_epub == book.getBookType()) {
            // Return sub categories
            mergedCategoryList.addAll(book.getSupplementCategories());
        } else if (BookType.audio == book.getBookType()) {
            // Return sub categories
            mergedCategoryList.addAll(book.getSupplementCategories());
        } else if (BookType.comic == book.getBookType()) {
            // Return sub categories
            mergedCategoryList.addAll(book.getSupplementCategories());
        } else {
            // Not available case
            mergedCategoryList.add(book.getCategory());
        }

        // Limit size
        holder.dataListCategory = mergedCategoryList.size() > MAX_CATEGORY_SIZE ? mergedCategoryList.subList(0, MAX_CATEGORY_SIZE) : mergedCategoryList;
    }

    /**
     * Shows the duplicate badge only for books flagged isDuplicate. Tapping the badge opens a
     * cancellable tooltip whose text comes from LangUtils through
     * MainActivity.mainActivityInstance.
     */
    private void checkDuplicate(TopViewHolder holder, Book book) {
        try {
            if (book.isDuplicate()) {
                holder.layoutDuplicate.setVisibility(View.VISIBLE);

                // The listener is set on every duplicate bind. For non-duplicates the badge is
                // hidden, so an old listener cannot be tapped.
                holder.layoutDuplicate.setOnClickListener(view -> {
                    try {
                        int background = context.getResources().getColor(R.color.colorSearchTooltip, null);
                        int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);
                        final String message = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_duplicate_note");
                        new Tooltip.Builder(holder.layoutDuplicate)
                                .setText(message)
                                .setTextColor(textColor)
                                .setBackgroundColor(background)
                                .setCornerRadius(16f)
                                .setPadding(14f)
                                .setCancelable(true)
                                .setDismissOnClick(true)
                                .show();
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                });
            } else {
                holder.layoutDuplicate.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Sizes the cover from the screen width minus 30. It divides by 10 on tablet landscape, 6 on
     * tablet portrait, 5 on phone landscape and 3 on phone portrait. For example, a phone in
     * portrait with a width of 1080 gives 1050 / 3 = 350 wide, 350 × 20.5 / 14.5 ≈ 494 high, and a
     * hot-label max width of 290.
     */
    private void resize(TopViewHolder holder) {
        int width;
        int height;

        // Throws ClassCastException if the adapter was built with a non-Activity context.
        int screenWidth = UIUtils.getScreenWidth((Activity) context);

        int availableWidth = screenWidth - 30;

        if (UIUtils.isTablet(context)) {
            if (UIUtils.isLandscape(context)) { // Tablet landscape
                width = availableWidth / 10;
            } else {  // Tablet portrait
                width = availableWidth / 6;
            }
        } else {
            if (UIUtils.isLandscape(context)) {  // Phone landscape
                width = availableWidth / 5;
            } else {  // Phone portrait
                width = availableWidth / 3;
            }
        }

        // Cover aspect ratio is 14.5 : 20.5
        height = (int) (width * 20.5 / 14.5);

        // Set card cover height width
        holder.cardViewImage.getLayoutParams().width = width;
        holder.cardViewImage.getLayoutParams().height = height;
        // The layout params were changed in place, so a layout request is needed for the new size
        // to apply.
        holder.cardViewImage.requestLayout();

        holder.txtLabelHot.setMaxWidth(width - 60);
        holder.txtLabelHot.requestLayout();
    }

    /**
     * Sets the image and info column weights from integer resources, using the landscape pair when
     * UIUtils reports landscape and the portrait pair otherwise.
     */
    private void resizeLayout(TopViewHolder holder) {
        LinearLayout layoutImage;
        LinearLayout layoutInfo;
        layoutImage = holder.layoutImage;
        layoutInfo = holder.layoutInfo;

        if (UIUtils.isLandscape(context)) {
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_image_weight_landscape)));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_info_weight_landscape)));
        } else {
            layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_image_weight)));
            layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_item_layout_info_weight)));
        }
    }

    // Dialog asking to confirm the deletion
    private AlertDialog newAskOption(Handler handler) {
        // The texts come from LangUtils using MainActivity.mainActivityInstance, not this
        // adapter's context.
        final String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        final String title_ask_for_delete_yes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        final String title_ask_for_delete_no = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");

        AlertDialog exitDialog = new MyAlertDialog(context);
        exitDialog.setMessage(title);
        // Each button sends its code to the handler and then dismisses, so the handler decides
        // what happens and the dialog only reports the choice.
        exitDialog.setButton(AlertDialog.BUTTON_POSITIVE, title_ask_for_delete_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(CONFIRM);
                dialog.dismiss();
            }
        });

        exitDialog.setButton(AlertDialog.BUTTON_NEGATIVE, title_ask_for_delete_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(CANCEL);
                dialog.dismiss();
            }
        });

        return exitDialog;
    }

    /**
     * Holds the item and position captured at long-press time, and deletes that item when it
     * receives CONFIRM.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any other code, CANCEL included, is ignored.
            if (msg.what == CONFIRM) {
                // The remote delete runs on a new thread, and the local list changes only after
                // that call returns. If it throws, the error is logged and the list and UI stay as
                // they were.
                try {
                    // Delete on UI
                    Book book = (Book) this.object;

                    // Do on thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Delete on firebase
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .deleteFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId());

                                // Update the UI
                                MainActivity.mainActivityInstance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // List.remove(Object) removes the first element equal to
                                        // the book. It runs on the UI thread together with
                                        // notifyItemRemoved, only after the remote call returns
                                        // without throwing.
                                        dataList.remove(book);
                                        // Uses the position captured at long press. The range
                                        // change then rebinds from that position so the shifted
                                        // items get fresh tags. For example, removing index 2 from
                                        // ten items notifies removal at 2, then a change of (2,
                                        // 9).
                                        notifyItemRemoved(position);
                                        notifyItemRangeChanged(position, dataList.size());

                                        // Update another screen
                                        EventBusUtils.post(new OnDeleteBookFavouriteEvent(book.getId()));
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
                }
            }
        }
    }

    /**
     * Replaces the reference only; the caller must notify the adapter for the list to redraw.
     */
    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public void setShowFavourite(boolean showFavourite) {
        this.showFavourite = showFavourite;
    }

    /**
     * A null list counts as empty instead of throwing.
     */
    @Override
    public int getItemCount() {
        if (dataList == null) {
            return 0;
        } else {
            return dataList.size();
        }
    }

    /**
     * Runs on a new thread in a fixed order: the remote status update, a success toast event, a
     * change event for other screens, the local extras update, and a menu refresh. If the remote
     * call throws, none of the later steps run and the error is only logged.
     */
    private void markAsRead(PopupMenu popup, Book book) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Update Firebase
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .updateReadingStatusFavouriteBook(UserService.getInstance().getCurrentUser().getId(),
                                        book.getId(), ReadingStatus.READ.name());

                        // Display success
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_reading_status_change_to_read",
                                CuteToast.SUCCESS));

                        // Notify to other fragment
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());

                        // Update in memory, without reload from Firebase
                        Map<String, String> bookData = book.getExtras() == null ? new HashMap<>() : book.getExtras();
                        bookData.put("READING_STATUS", ReadingStatus.READ.name());

                        // Refresh menu
                        adjustPopupMenu(popup, book);
                    } catch (Exception e) {
                        Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Same sequence as markAsRead, with UNREAD as the status and the unread toast message.
     */
    private void markAsUnread(PopupMenu popup, Book book) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Update Firebase
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .updateReadingStatusFavouriteBook(UserService.getInstance().getCurrentUser().getId(),
                                        book.getId(), ReadingStatus.UNREAD.name());

                        // Display success
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_reading_status_change_to_unread",
                                CuteToast.SUCCESS));

                        // Notify to other fragment
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());

                        // Update in memory, without reload from Firebase
                        Map<String, String> bookData = book.getExtras() == null ? new HashMap<>() : book.getExtras();
                        bookData.put("READING_STATUS", ReadingStatus.UNREAD.name());

                        // Refresh menu
                        adjustPopupMenu(popup, book);
                    } catch (Exception e) {
                        Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Same sequence as markAsRead, with READING as the status and the reading toast message.
     */
    private void markAsReading(PopupMenu popup, Book book) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Update Firebase
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .updateReadingStatusFavouriteBook(UserService.getInstance().getCurrentUser().getId(),
                                        book.getId(), ReadingStatus.READING.name());

                        // Display success
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_reading_status_change_to_reading",
                                CuteToast.SUCCESS));

                        // Notify to other fragment
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());

                        // Update in memory, without reload from Firebase
                        Map<String, String> bookData = book.getExtras() == null ? new HashMap<>() : book.getExtras();
                        bookData.put("READING_STATUS", ReadingStatus.READING.name());

                        // Refresh menu
                        adjustPopupMenu(popup, book);
                    } catch (Exception e) {
                        Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Read during binding, so it must be set before items are bound for the long-press menu to
     * appear; already bound cards change only when rebound.
     */
    public void setInFavouriteScreen(boolean inFavouriteScreen) {
        isInFavouriteScreen = inFavouriteScreen;
    }

    /**
     * Clearing the Glide target cancels any pending cover load, so a late image cannot land in a
     * holder reused for another book.
     */
    @Override
    public void onViewRecycled(@NonNull TopViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }
}

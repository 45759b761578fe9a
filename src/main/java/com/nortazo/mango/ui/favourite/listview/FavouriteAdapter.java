/*
 * Binds a list of Book objects into cards for a RecyclerView: rows whose view type is 1 show a
 * book card, and any other view type shows a native ad template filled by an AdLoader. For book
 * rows, onBindViewHolder fills the title, author and cover, sizes the card through resize, can
 * schedule a delayed reading-progress lookup, and wires a click that opens the detail screen or a
 * quick-view dialog. When the favourite-screen flag is set, a long click opens a popup whose items
 * adjustPopupMenu filters by the book's READING_STATUS extra. The mark methods push a new status
 * on worker threads, and delete goes through a confirm dialog whose Handler removes the row after
 * the server call. dataList is the shared state: setDataList replaces it and the delete path
 * shrinks it on the UI thread.
 */
package com.nortazo.mango.ui.favourite.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.mango.BookDetailActivity;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.ListItemSizeTypeEnum;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.ReadingStatus;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.event.OnChangeFavouriteBookReadingStatusEvent;
import com.nortazo.mango.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.r23.R23Helper;
import com.nortazo.mango.r23.R23ServerHolder;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.HomeSettingService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.bookdetail.BookQuickViewBottomDialog;
import com.nortazo.mango.ui.activity.bookdetail.BookQuickViewBottomDialogService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LabelBookTypeUtils;
import com.nortazo.mango.utils.LabelHotUtils;
import com.nortazo.mango.utils.LabelStatusUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.NativeAdsUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.rejowan.cutetoast.CuteToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.readium.r2.testapp.bookshelf.BookUtils;

public class FavouriteAdapter extends RecyclerView.Adapter<FavouriteViewHolder> {
    private LayoutInflater mInflater;
    private Context context;

    /**
     * Held by reference, not copied, so the delete path's remove also shrinks the caller's list; a
     * null list counts as zero items in getItemCount.
     */
    private List<Book> dataList;

    private AlertDialog progressDialog;

    /**
     * Chooses the width formula in resize; only the second constructor changes it, and every other
     * path keeps SCREEN_1_3.
     */
    private ListItemSizeTypeEnum sizeType = ListItemSizeTypeEnum.SCREEN_1_3;

    /**
     * When false, every book row hides its circular progress; only the third constructor sets it,
     * so no constructor sets both this and sizeType.
     */
    private boolean showCurrentProgress = false;

    /**
     * Each overload sets context and list plus at most one optional setting; the favourite-screen
     * flag is set separately through setInFavouriteScreen.
     */
    public FavouriteAdapter(Context context, List<Book> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
    }

    public FavouriteAdapter(Context context, List<Book> data, ListItemSizeTypeEnum sizeType) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
        this.sizeType = sizeType;
    }

    public FavouriteAdapter(Context context, List<Book> data, boolean showCurrentProgress) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
        this.showCurrentProgress = showCurrentProgress;
    }

    @Override
    public FavouriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FavouriteViewHolder vh;
        // Both view types inflate the same layout, which holds both the book card and the ad
        // template, so binding only has to toggle visibility.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_item_favourite, parent, false);

        vh = new FavouriteViewHolder(view);
        // The view type is kept on the holder because onBindViewHolder branches on it instead of
        // asking the adapter again.
        vh.viewType = viewType;
        return vh;
    }

    @Override
    public void onBindViewHolder(final FavouriteViewHolder holder, int position) {
        try {
            // An out-of-range position throws here, and the outer catch only logs, so the holder
            // keeps whatever it showed before.
            final Book book = dataList.get(position);

            if (holder.viewType == 1) {
                // The card and ad visibilities are set here only while the ads setting is on; with
                // ads off the layout's own defaults stay in place.
                if (ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_BOOK_ITEM")) {
                    //Display book item
                    holder.cardViewBook.setVisibility(View.VISIBLE);
                    holder.nativeAdsTemplateViewBookItem.setVisibility(View.GONE);
                }

                // Update title
                if (book.getName() != null) {
                    holder.txtTitle.setText(book.getName());
                } else {
                    holder.txtTitle.setText("");
                }

                // Update author info
                if (book.getAuthor() != null) {
                    holder.txtAuthor.setText(book.getAuthor().getName());
                } else {
                    holder.txtAuthor.setText("");
                }

                // Update book cover
                try {
                    // Placeholder, error and fallback all use default_image, so a loading, failed
                    // or null cover URL still shows an image; a thrown exception is logged and the
                    // rest of the row is still bound.
                    Glide.with(context)
                            .load(BookCoverUtils.getCoverUrl(book))
                            .diskCacheStrategy(GlideConst.defaultDiskCacheStrategy())
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgCover);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }

                // Runs on every bind because the size depends on the current orientation and
                // device class, which can differ between binds.
                resize(holder);

                //Show/hide full label
                if (BookType.story_epub == book.getBookType()) {
                    if ("Full".equalsIgnoreCase(book.getStatus())) {
                        holder.imgFullLabel.setVisibility(View.VISIBLE);
                    } else {
                        holder.imgFullLabel.setVisibility(View.GONE);
                    }
                } else {
                    holder.imgFullLabel.setVisibility(View.GONE);
                }

                //Sync progress
                if(!showCurrentProgress){
                    holder.circularProgressLayout.setVisibility(View.GONE);
                } else {
                    // Posted to the main looper with a one second delay, so the progress lookup
                    // runs on the UI thread after the row has been laid out.
                    Runnable runnable = new Runnable() {
                        public void run() {
                            try {
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                // The file hash is read from the state store under
                                // "BOOK_FILE_HASH_CODE_" plus the book id; if it is null or not
                                // numeric, Long.valueOf throws and the catch below hides the
                                // progress.
                                String fileHash = stateRepository.getValueById("BOOK_FILE_HASH_CODE_" + book.getId());
                                // The context must be a LifecycleOwner; any other context throws
                                // ClassCastException, which also ends in the hidden progress
                                // layout.
                                BookUtils bookUtils = new BookUtils((LifecycleOwner) context, R23ServerHolder.getInstance().getR23App(), R23Helper.getInstance().getResultLauncher());
                                // This Handler is built while the runnable runs on the main
                                // thread, so the progression result is delivered on the UI thread,
                                // where touching the views is allowed.
                                bookUtils.getProgression(Long.valueOf(fileHash), new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        // During the delay and the lookup the holder may have been
                                        // recycled for another book, so a stale result is consumed
                                        // without touching the views.
                                        if (!isBoundTo(holder, book)) {
                                            return true;
                                        }
                                        try {
                                            // The result is a fraction; for example, 0.375 becomes
                                            // 37.5 and is drawn as 37.5 out of 100, while zero or
                                            // a negative value hides the ring.
                                            if (message.what == 0 && message.obj != null) {
                                                Double percent = (Double) message.obj;
                                                percent = percent * 100;
                                                if (percent > 0) {
                                                    holder.circularProgressLayout.setVisibility(View.VISIBLE);
                                                    holder.circularProgress.setProgress(percent, 100D);
                                                } else {
                                                    holder.circularProgressLayout.setVisibility(View.GONE);
                                                }
                                                return true;
                                            }
                                        } catch (Exception ex) {
                                            holder.circularProgressLayout.setVisibility(View.GONE);
                                            Log.e("MANGO", ex.getLocalizedMessage(), ex);
                                        }
                                        // Returning false for other messages lets the Handler fall
                                        // through to its own handleMessage, leaving the ring as it
                                        // was.
                                        return false;
                                    }
                                }));
                            } catch (Exception e) {
                                holder.circularProgressLayout.setVisibility(View.GONE);
                            }
                        }
                    };

                    Handler handler = new Handler(Looper.getMainLooper());
                    // Each bind schedules a new runnable, and none is cancelled, so a recycled row
                    // relies on isBoundTo to ignore results for earlier books.
                    handler.postDelayed(runnable, 1000);
                }

                // Handle book click
                View.OnClickListener clickListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        AlphaAnimationUtils.start(holder.layoutBookParent);

                        progressDialog = new MySpotsDialog(context, R.style.Custom);
                        // The routing runs on a new worker thread, including the config lookup,
                        // the state save and startActivity.
                        Runnable runnable = new Runnable() {
                            public void run() {
                                try {
                                    boolean isFilterCopyright = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());

                                    if (isFilterCopyright || isInFavouriteScreen) {
                                        //Active Book Detail Activity
                                        Bundle bundle = new Bundle();
                                        bundle.putString("bookId", book.getId());

                                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                        // The book is stored as JSON under LAST_BOOK_NAVIGATE
                                        // before startActivity is called, alongside the bookId
                                        // extra in the intent.
                                        stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                                        Intent intent = new Intent(context, BookDetailActivity.class);
                                        intent.putExtras(bundle);

                                        context.startActivity(intent);
                                    } else {
                                        //Check quick view enable
                                        if(HomeSettingService.getEnableQuickView()){
                                            //Quick view
                                            BookQuickViewBottomDialog dialog = new BookQuickViewBottomDialog(context, book);
                                            BookQuickViewBottomDialogService dialogService = BookQuickViewBottomDialogService.getInstance();
                                            dialogService.show(context, dialog);
                                        } else {
                                            //Active Book Detail Activity
                                            Bundle bundle = new Bundle();
                                            bundle.putString("bookId", book.getId());

                                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                            stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                                            Intent intent = new Intent(context, BookDetailActivity.class);
                                            intent.putExtras(bundle);

                                            context.startActivity(intent);
                                        }
                                    }
                                } catch (Exception e){
                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        };
                        new Thread(runnable).start();
                    }
                };
                holder.layoutBook.setOnClickListener(clickListener);

                View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            //convert the tag to integer and use it as a position
                            final int id = (Integer) v.getTag();

                            //get the object at that position
                            final Object deletedObject = dataList.get(id);

                            // The popup is anchored to the book layout and inflated fresh on each
                            // long click, so adjustPopupMenu always starts from the full menu.
                            PopupMenu popup = new PopupMenu(context, holder.layoutBook);
                            popup.getMenuInflater().inflate(R.menu.book_favourite_options_menu, popup.getMenu());

                            //Check reading status
                            adjustPopupMenu(popup, book);

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.btnDelete:
                                            // The confirm handler receives the book and its
                                            // bind-time position, which it later uses both for
                                            // removal and for the adapter notifications.
                                            final AlertDialog dialog = newAskOption(new ConfirmDeletedItem(deletedObject, id));
                                            dialog.show();
                                            break;
                                        case R.id.btnMarkAsRead:
                                            markAsRead(popup, book);
                                           break;
                                        case R.id.btnMarkAsUnRead:
                                            markAsUnread(popup, book);
                                            break;
                                        case R.id.btnMarkAsReading:
                                            markAsReading(popup, book);
                                            break;
                                    }
                                    // Every item click is reported as consumed, including ids not
                                    // handled by the switch.
                                    return true;
                                }
                            });

                            popup.show();
                        } catch (Exception e){
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                        // Returning true consumes the long click even when building the menu
                        // failed, so no normal click fires afterwards.
                        return true;
                    }
                };
                // Outside the favourite screen no long-click listener or position tag is set here.
                if(isInFavouriteScreen){
                    holder.layoutBook.setOnLongClickListener(longClickListener);
                    holder.layoutBook.setTag(position);
                }

                //Handle hot
                LabelHotUtils.customizeLabel(book, holder.layoutLabelHot);

                // Handle Finished
                LabelStatusUtils.customizeLabelBookFavourite(book, holder.layoutLabelStatus);

                //Handle book type
                LabelBookTypeUtils.customizeLabelBookFavourite(book, holder.layoutIconType);
            } else {
                //Display native ads
                holder.cardViewBook.setVisibility(View.GONE);
                // An ad row hides the book card and starts a fresh ad load on every bind, using
                // the ad unit id returned by NativeAdsUtils.randomAdsId.
                holder.nativeAdsTemplateViewBookItem.setVisibility(View.VISIBLE);
                new AdLoader.Builder(MyApplication.getAppContext(), NativeAdsUtils.randomAdsId(context))
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd nativeAd) {
                                try {
                                    ColorDrawable colorDrawable
                                            = new ColorDrawable(MyApplication.getAppContext().getColor(R.color.colorForeground));
                                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                                            .withMainBackgroundColor(colorDrawable)
                                            .build();

                                    // Show the ad.
                                    TemplateView templateView = holder.nativeAdsTemplateViewBookItem;
                                    // Styles are applied before the ad is set, so the template
                                    // renders it with the colorForeground background.
                                    templateView.setStyles(styles);
                                    templateView.setNativeAd(nativeAd);
                                } catch (Exception e){
                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        })
                        .build()
                        .loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception e){
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Missing extras are treated as empty, so the status defaults to ALL and all three mark items
     * stay visible. Each other status hides only its own item; for example, READ hides Mark as
     * read. A stored string that is not a ReadingStatus name makes valueOf throw, and the menu is
     * left as inflated.
     */
    private void adjustPopupMenu(PopupMenu popup, Book book){
        try {
            Map<String, Object> extras = book.getExtras();
            if(extras == null){
                extras = new HashMap<>();
            }
            //Get the status
            ReadingStatus readingStatusEnum = ReadingStatus.valueOf(MapUtils.getString(extras, "READING_STATUS", ReadingStatus.ALL.name()));
            MenuItem markAsReadItem = popup.getMenu().findItem(R.id.btnMarkAsRead);
            MenuItem markAsUnReadItem = popup.getMenu().findItem(R.id.btnMarkAsUnRead);
            MenuItem markAsReading = popup.getMenu().findItem(R.id.btnMarkAsReading);
            switch (readingStatusEnum){
                case ALL:
                    markAsReadItem.setVisible(true);
                    markAsUnReadItem.setVisible(true);
                    markAsReading.setVisible(true);
                    break;
                case READ:
                    markAsReadItem.setVisible(false);
                    markAsUnReadItem.setVisible(true);
                    markAsReading.setVisible(true);
                    break;
                case READING:
                    markAsReadItem.setVisible(true);
                    markAsUnReadItem.setVisible(true);
                    markAsReading.setVisible(false);
                    break;
                case UNREAD:
                    markAsReadItem.setVisible(true);
                    markAsUnReadItem.setVisible(false);
                    markAsReading.setVisible(true);
                    break;
            }
        } catch (Exception e){
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * A holder counts as bound only if its current position is valid, inside the list, and holds
     * this exact instance; the == identity check means an equal Book from a replaced list does not
     * match.
     */
    private boolean isBoundTo(FavouriteViewHolder holder, Book book) {
        int current = holder.getAdapterPosition();
        return current != RecyclerView.NO_POSITION && current < dataList.size() && dataList.get(current) == book;
    }

    /**
     * With the phone, portrait, SCREEN_1_3 case and a screen width of 1080, the usable width is
     * 1050, the item width is 350 and the height is 494. With a tablet in landscape, SCREEN_1_3
     * and a width of 2000, the width is 2400/10 - 10 = 230. Any other sizeType keeps the default
     * of a third of the usable width. Casting the context to Activity throws for other contexts,
     * and the bind catch logs it.
     */
    private void resize(FavouriteViewHolder holder) {
        int itemHeight = 0;
        int screenWidth = UIUtils.getScreenWidth((Activity) context);
        // The margin of 15 on each side is subtracted in the same units that getScreenWidth
        // returns.
        int withoutMargin = screenWidth - 15 * 2;
        int itemWidth = withoutMargin / 3;

        if (UIUtils.isTablet(context)) {
            // Tablet layout
            if (UIUtils.isLandscape(context)) {
                // Landscape mode
                if (this.sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                    itemWidth = ((int)(screenWidth*1.20)/10)-10;
                } else if (this.sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                    itemWidth = ((int)(screenWidth*1.25)/10)-10;
                }
            } else {
                // Portrait mode
                if (this.sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                    itemWidth = ((int)(screenWidth*1.85)/10)-10;
                } else if (this.sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                    itemWidth = ((int)(screenWidth*1.9)/10)-10;
                }
            }
        } else {
            // Phone layout
            if (UIUtils.isLandscape(context)) {
                //Landscape mode
                if (this.sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                    itemWidth = withoutMargin / 6;
                } else if (this.sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                    itemWidth = ((int)(screenWidth*1.60)/10)-10;
                }
            } else {
                // Portrait mode
                if (this.sizeType == ListItemSizeTypeEnum.SCREEN_1_3) {
                    itemWidth = withoutMargin / 3;
                } else if (this.sizeType == ListItemSizeTypeEnum.SCREEN_2_7_10) {
                    itemWidth = ((int)(screenWidth*3.20)/10)-10;
                }
            }
        }

        // The height keeps a 14.5 by 20.5 cover proportion and is truncated to int; for example,
        // 350 gives 7175/14.5 = 494.8, which becomes 494.
        itemHeight = (int) (itemWidth * 20.5 / 14.5);

        //book cover
        holder.layoutImage.getLayoutParams().width = itemWidth;
        holder.layoutImage.getLayoutParams().height = itemHeight;
        holder.layoutImage.requestLayout();

        holder.layoutBookParent.getLayoutParams().width = itemWidth;
        // The parent is 70 units taller than the cover, so with the 494 example it becomes 564.
        holder.layoutBookParent.getLayoutParams().height = itemHeight + 70;
        holder.layoutBookParent.requestLayout();
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // The type comes from each book's own viewType, so the list builder decides where ads
            // appear; any exception, such as a null list or a bad position, falls back to a book
            // row.
            return dataList.get(position).getViewType();
        } catch (Exception e){
            return 1;
        }
    }

    // Calculates the item view type for a position: 1 for a book, 0 for native ads
    public static int calcItemType(int position) {
        try {
            if (!ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_BOOK_ITEM")) {
                // Always return type item if ads is off
                return 1;
            }

            // With a step of 15, positions 15, 30 and 45 become ad rows, while position 0 is never
            // an ad; turning ads off or any exception yields 1.
            if (position != 0 && position % ADS_ITEMS_STEP == 0) {
                return 0;
            } else {
                return 1;
            }
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * All three strings are looked up through the static MainActivity instance. The positive
     * button sends CONFIRM (0) and the negative sends CANCEL (1) to the handler, and each button
     * dismisses the dialog after sending.
     */
    private AlertDialog newAskOption(Handler handler){
        String message = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String okTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String cancelTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");

        AlertDialog adb = new MyAlertDialog(context);
        adb.setMessage(message);
        adb.setButton(DialogInterface.BUTTON_POSITIVE, okTitle,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Notification for handler with id
                handler.sendEmptyMessage(CONFIRM);
                dialog.dismiss();
            }
        });

        adb.setButton(DialogInterface.BUTTON_NEGATIVE, cancelTitle,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(CANCEL);
                dialog.dismiss();
            }
        });

        return adb;
    }

    /**
     * Runs on a worker thread. After the server update succeeds, it posts the toast and change
     * events, records READ in the book's extras, and re-filters the popup; if the server call
     * throws, nothing local changes and no events are posted. The other two mark methods follow
     * the same steps with their own status and message key.
     */
    private void markAsRead(PopupMenu popupMenu, Book book){
        try {
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        // The update is keyed by the current user id and the book id, with the
                        // status sent as the enum name.
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updateReadingStatusFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId(), ReadingStatus.READ.name());
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_reading_status_change_to_read", CuteToast.SUCCESS));
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());

                        //Update object
                        Map<String, Object> extras = book.getExtras();
                        if(extras == null){
                            extras = new HashMap<>();
                        }
                        extras.put("READING_STATUS", ReadingStatus.READ.name());

                        //Reload status
                        adjustPopupMenu(popupMenu, book);
                    } catch (Exception e){
                        Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
                    }
                }
            };
            new Thread(runnable).start();
        } catch (Exception e){
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Same sequence as markAsRead, storing UNREAD, so a reopened popup hides Mark as unread.
     */
    private void markAsUnread(PopupMenu popupMenu, Book book){
        try {
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updateReadingStatusFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId(), ReadingStatus.UNREAD.name());
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_reading_status_change_to_unread", CuteToast.SUCCESS));
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());

                        //Update object
                        Map<String, Object> extras = book.getExtras();
                        if(extras == null){
                            extras = new HashMap<>();
                        }
                        extras.put("READING_STATUS", ReadingStatus.UNREAD.name());

                        //Reload status
                        adjustPopupMenu(popupMenu, book);
                    } catch (Exception e){
                        Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
                    }
                }
            };
            new Thread(runnable).start();
        } catch (Exception e){
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }
    
    /**
     * Same sequence as markAsRead, storing READING, so a reopened popup hides Mark as reading.
     */
    private void markAsReading(PopupMenu popupMenu, Book book){
        try {
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).updateReadingStatusFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId(), ReadingStatus.READING.name());
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_reading_status_change_to_reading", CuteToast.SUCCESS));
                        EventBusUtils.post(new OnChangeFavouriteBookReadingStatusEvent());

                        //Update object
                        Map<String, Object> extras = book.getExtras();
                        if(extras == null){
                            extras = new HashMap<>();
                        }
                        extras.put("READING_STATUS", ReadingStatus.READING.name());

                        //Reload status
                        adjustPopupMenu(popupMenu, book);
                    } catch (Exception e){
                        Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
                    }
                }
            };
            new Thread(runnable).start();
        } catch (Exception e){
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Created from the popup click on the UI thread, so its messages are handled there. It keeps
     * the book and the position captured at long-click time until the user answers.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(final Object object, final Integer position){
            this.object = object;
            this.position = position;
        }

        public void handleMessage(Message msg) {
            //Handle confirm
            if (msg.what == 0) {
                try {
                    //Delete item from list
                    final Book book = (Book) this.object;

                    // The row leaves the list and the adapter is notified on the UI thread only
                    // after deleteFavouriteBook returns without throwing.

                    //Delete item from server
                    Runnable runnable = new Runnable() {
                        public void run() {
                            try {
                                // The server delete runs on a worker thread; the list and the
                                // adapter are changed only afterwards, through runOnUiThread on
                                // the static MainActivity instance.
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).deleteFavouriteBook(UserService.getInstance().getCurrentUser().getId(), book.getId());

                                //Notify adapter change
                                MainActivity.mainActivityInstance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Notify adapter change
                                        dataList.remove(book);
                                        notifyItemRemoved(position);
                                        // Rows after the removed one are rebound, so their
                                        // long-click tags pick up their new, shifted positions.
                                        notifyItemRangeChanged(position, dataList.size());
                                        // Posted after the list change, carrying only the book id.
                                        EventBusUtils.post(new OnDeleteBookFavouriteEvent(book.getId()));
                                    }
                                });
                            } catch (Exception e){
                                Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
                            }
                        }
                    };
                    new Thread(runnable).start();

                } catch (Exception e){
                    Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
                }
            }
        }
    }

    /**
     * Replaces the list reference without notifying observers, so the caller has to trigger a
     * refresh itself.
     */
    public void setDataList(List<Book> dataList){
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        if(dataList == null){
            // A null list shows as empty instead of throwing.
            return Integer.valueOf(0);
        }
        return dataList.size();
    }

    /**
     * When true, clicks always open the detail screen, and long clicks open the status and delete
     * menu.
     */
    private boolean isInFavouriteScreen = false;
    public void setInFavouriteScreen(boolean inFavouriteScreen) {
        isInFavouriteScreen = inFavouriteScreen;
    }

    @Override
    public void onViewRecycled(FavouriteViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Clearing the Glide request keeps a slow cover load from landing in an image view
            // that has been reused for another book.
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e){
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns 3 for position 0 and 1 for every other position, so only the first row can span
     * three columns.
     */
    public static int getItemSpanSize(int position) {
        if (position == 0) {
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * The interval used by calcItemType: every position that is a nonzero multiple of 15 becomes
     * an ad.
     */
    public static final int ADS_ITEMS_STEP = 15;
    /**
     * Message codes sent by the delete dialog; ConfirmDeletedItem compares against the literal 0,
     * which equals CONFIRM.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;
}

/*
 * Binds a list of Book objects to full-page snap rows, one book per page, and wires each page's
 * buttons for closing, opening the book or author, favouriting, commenting and sharing. Each bind
 * sizes the page by orientation, screen height and tablet check, then paints a background from
 * BookSnapActivity's static color cache. It then fills title, author, HTML description, cover,
 * counts and a flexbox strip of category chips. Slow work such as favourite lookups and writes,
 * navigation saves and building share text runs on new threads, and UI changes come back through
 * main-looper Handlers. State is shared through BookSnapActivity's static caches (colors, per-book
 * chip heights, one-row height) and through StateRepository keys for favourites, star throttling,
 * review counts and last-navigated items.
 */
package com.nortazo.mango.ui.activity.booksnap.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.nortazo.mango.BookDetailActivity;
import com.nortazo.mango.BookRelatedActivity;
import com.nortazo.mango.Const;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.LoginActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Author;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.ColorSettingInReel;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.ReadingStatus;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.model.UserFavouriteBook;
import com.nortazo.mango.model.dynamiclinks.PathEnum;
import com.nortazo.mango.model.event.OnAddFavouriteBookEvent;
import com.nortazo.mango.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.mango.ui.activity.bookdetail.BookNameDialog;
import com.nortazo.mango.ui.activity.bookdetail.comment.BookCommentBottomDialog;
import com.nortazo.mango.ui.activity.booksnap.BookSnapActivity;
import com.nortazo.mango.ui.activity.booksnap.colorcategory.ColorCategoryAdapter;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.HtmlUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.Normalizer;
import com.nortazo.mango.utils.NumberUtils;
import com.nortazo.mango.utils.UIConst;
import com.nortazo.mango.utils.UINavBottomUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.firebase.auth.FirebaseAuth;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Holders are recycled, so onBindViewHolder reassigns every click listener on each bind, and a
 * reused view therefore acts on the book at its new position.
 */
public class BookSnapAdapter extends RecyclerView.Adapter<BookSnapViewHolder> {

    /**
     * Chip limit for screens taller than the H1280 threshold; because prepareCategoryList trims to
     * this size, the "size >= 5" floors in calcCategoryHeightCache mean exactly five chips.
     */
    public static final int MAX_CATEGORY_SIZE = 5;
    /**
     * Chip limit at or below the H1280 height; with a single chip neither height floor in
     * calcCategoryHeightCache ever applies.
     */
    public static final int MAX_CATEGORY_SIZE_SMALL_DEVICE = 1;
    /**
     * Used for orientation and size checks, Glide and starting screens, including from worker
     * threads in openBook and checkShare.
     */
    private Context context;
    /**
     * Needed wherever an Activity is required: finishing, runOnUiThread, resources for action
     * weights and dialogs, which also need it to be a FragmentActivity.
     */
    private Activity activity;
    /**
     * Read by position on every bind; only the reference is kept, so changes to this list show on
     * the next bind.
     */
    private List<Book> dataList;
    private ViewPager2 viewPager;
    /**
     * Holds the waiting dialog of the latest share tap so the share thread can dismiss it in its
     * finally block.
     */
    private AlertDialog progressDialog;

    /**
     * Keeps references only; nothing is measured or loaded until holders are created and bound.
     */
    public BookSnapAdapter(Context context, Activity activity, List<Book> dataList, ViewPager2 viewPager) {
        this.context = context;
        this.activity = activity;
        this.dataList = dataList;
        this.viewPager = viewPager;
    }

    @Override
    public BookSnapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Orientation is read when a holder is created, so a holder keeps the layout of the
        // orientation it was inflated in.
        int layoutId = UIUtils.isLandscape(context) ? R.layout.book_snap_item_landscape : R.layout.book_snap_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new BookSnapViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookSnapViewHolder holder, int position) {
        // One try covers the whole bind: an exception at any step is logged and the later steps
        // are skipped, so the row can keep values from its previous book.
        try {
            final Book book = dataList.get(position);
            adjustMarginBottom(holder);
            randomBackground(holder, position);
            // Max lines must be set before the title text, because the ellipsis check below reads
            // the laid-out line count that maxLines limits.
            resizeLayout(holder);
            resizeLayoutAction(holder);
            checkFavourite(holder, book);
            checkComment(holder, book);
            checkShare(holder, book);
            holder.layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    // The activity finishes first and the slide animation then replaces the
                    // default exit transition; a failure in the animation is only logged.
                    activity.finish();
                    try {
                        // Then set your custom animation for leaving the current Activity:
                        final Animatoo animatoo = Animatoo.INSTANCE;
                        animatoo.animateSlideRight(activity);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
            // A recycled holder may still carry the previous book's name dialog.
            holder.txtTitle.setOnClickListener(null);
            if (book.getName() != null) {
                // Example: name "Dune" with alt name "Arrakis" gives two lines, "Dune" then
                // "(Arrakis)"; a blank alt name leaves the name alone.
                String bookTitle = "";
                bookTitle += book.getName();
                if (StringUtils.isNotBlank(book.getAltName())) {
                    bookTitle += "\n" + "(" + book.getAltName() + ")";
                }
                holder.txtTitle.setText(bookTitle);
                // Ellipsis is only known after layout, so the check runs once, in the first global
                // layout callback that has a layout. A positive ellipsis count on the last visible
                // line means maxLines cut the title, and only then does tapping the title open the
                // full-name dialog.
                holder.txtTitle.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                try {
                                    Layout layout = holder.txtTitle.getLayout();
                                    if (layout != null) {
                                        // Removed only once a layout exists, so the listener keeps
                                        // waiting through passes where the text is not laid out
                                        // yet, and stops firing on later layouts of the page.
                                        holder.txtTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        int lines = layout.getLineCount();
                                        if (lines > 0) {
                                            // Example: with maxLines 3 and a title needing five
                                            // lines, the layout holds three lines and line index 2
                                            // reports a positive ellipsis count.
                                            int ellipsisCount = layout.getEllipsisCount(lines - 1);
                                            if (ellipsisCount > 0) {
                                                holder.txtTitle.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        AlphaAnimationUtils.start(v);
                                                        BookNameDialog bookNameDialog = new BookNameDialog(activity, book);
                                                        // The host activity has to be a FragmentActivity to
                                                        // supply the fragment manager for the dialog.
                                                        bookNameDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "bookNameDialog");
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        });
            } else {
                // A null name clears the title, and the listener removed above stays removed, so
                // tapping it does nothing.
                holder.txtTitle.setText("");
            }

            // Tapping this layout opens the detail screen for the book bound to this row.
            holder.layoutDocSach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    openBook(book);
                }
            });
            // Author text is cleared when absent so a recycled row does not show the previous
            // book's author.
            if (book.getAuthor() != null) {
                holder.txtAuthor.setText(book.getAuthor().getName());
            } else {
                holder.txtAuthor.setText("");
            }
            holder.txtAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    openAuthor(book.getAuthor());
                }
            });
            if (book.getDescription() != null) {
                String content = book.getDescription();
                // The description is parsed as HTML; compact mode separates block elements with
                // single line breaks.
                holder.txtContent.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.txtContent.setText("");
            }

            try {
                // The cover URL comes from BookCoverUtils; the default image shows while loading,
                // on error, and as fallback when the model is null.
                RequestBuilder rb = Glide.with(context)
                        .load(BookCoverUtils.getCoverUrl(book))
                        .apply(GlideConst.defaultRequestOptions())
                        .centerCrop()
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image);
                rb.into(holder.imgCover);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
            // Counts are formatted by NumberUtils; a missing statistic or count shows "0".
            if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                holder.txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
            } else {
                holder.txtFavourite.setText("0");
            }
            if (book.getStatistic() != null && book.getStatistic().getReviewCount() != null) {
                holder.txtComment.setText(NumberUtils.formatViewCount(book.getStatistic().getReviewCount()));
                // The statistic count shows at once, then two seconds later it is replaced by the
                // value stored under BOOK_REVIEW_COUNT_<bookId>, only if that entry exists and is
                // younger than Const.TWO_DAY.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        String key = "BOOK_REVIEW_COUNT_" + book.getId();
                        if (stateRepository.isExistsWithExpiration(key, Const.TWO_DAY)) {
                            // The stored value has to parse as a Long; otherwise the catch logs
                            // and the statistic count stays on screen.
                            Long reviewCountInRealm = Long.valueOf(stateRepository.getValueById(key));
                            holder.txtComment.setText(NumberUtils.formatViewCount(reviewCountInRealm));
                        }
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 2000);
            } else {
                // With no review count there is no delayed lookup, so "0" stays.
                holder.txtComment.setText("0");
            }

            // Rebuilds the chip list, its adapter and the strip height for this book on every
            // bind.
            initCategory(holder, book);

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void adjustMarginBottom(BookSnapViewHolder holder) {
        // Height is the bottom navigation margin when known, else 0; requestLayout makes the
        // changed params take effect.
        holder.layoutNavPadding.getLayoutParams().height = UINavBottomUtils.marginBottom.isPresent() ? UINavBottomUtils.marginBottom.get() : 0;
        holder.layoutNavPadding.requestLayout();
    }


    /**
     * The background is picked by position, not at random: the color entry cycles with COLOR_SIZE
     * and the orientation changes every five positions. Gradient entries use four color stops;
     * plain entries repeat color1 to get a solid fill through the same drawable.
     */
    private void randomBackground(BookSnapViewHolder holder, int position) {
        try {
            // For a COLOR_SIZE of 10, position 23 uses cache entry 3; colorCache needs at least
            // COLOR_SIZE entries, or get throws and the catch logs with the old background left in
            // place.
            int cacheIndex = position % BookSnapActivity.COLOR_SIZE;
            ColorSettingInReel color = BookSnapActivity.colorCache.get(cacheIndex);
            if (color.isColorGradient()) {
                int[] colors = {color.getColor1(), color.getColor2(), color.getColor3(), color.getColor4()};
                GradientDrawable gd = new GradientDrawable(randomGradientOrientation(position), colors);
                float[] corners = new float[8];
                for (int pos = 0; pos < 8; pos++) {
                    corners[pos] = 30.0f;
                }
                gd.setCornerRadii(corners);
                gd.setCornerRadius(0.0f);
                holder.layoutBackground.setBackground(gd);
            } else {
                int[] colors = {color.getColor1(), color.getColor1()};
                GradientDrawable gd = new GradientDrawable(randomGradientOrientation(position), colors);
                holder.layoutBackground.setBackground(gd);
            }
            // Alpha applies to the whole background layout, dimming the gradient to about a third
            // of its strength.
            holder.layoutBackground.setAlpha(0.33f);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Each block of five consecutive positions shares one orientation, and the eight orientations
     * repeat every 40 positions. Example: position 12 gives 12 / 5 = 2 and 2 % 8 = 2, RIGHT_LEFT;
     * position 43 gives 8 % 8 = 0, TOP_BOTTOM. A negative position gives a negative remainder,
     * matches no case and falls to TOP_BOTTOM.
     */
    public static GradientDrawable.Orientation randomGradientOrientation(int position) {
        int raw = position / 5;
        int gradientType = raw % 8;
        switch (gradientType) {
            case 0:
                return GradientDrawable.Orientation.TOP_BOTTOM;
            case 1:
                return GradientDrawable.Orientation.TR_BL;
            case 2:
                return GradientDrawable.Orientation.RIGHT_LEFT;
            case 3:
                return GradientDrawable.Orientation.BR_TL;
            case 4:
                return GradientDrawable.Orientation.BOTTOM_TOP;
            case 5:
                return GradientDrawable.Orientation.BL_TR;
            case 6:
                return GradientDrawable.Orientation.LEFT_RIGHT;
            case 7:
                return GradientDrawable.Orientation.TL_BR;
        }
        return GradientDrawable.Orientation.TOP_BOTTOM;
    }

    private void initCategory(BookSnapViewHolder holder, Book book) {
        // A new FlexboxLayoutManager per bind wraps chips onto extra rows and centers them on both
        // axes.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setAlignItems(AlignItems.CENTER);
        layoutManager.setJustifyContent(JustifyContent.CENTER);
        holder.recyclerViewCategory.setLayoutManager(layoutManager);
        // Must run before the adapter is built, since the adapter takes holder.dataListCategory
        // and the height step reads its size.
        prepareCategoryList(holder, book);
        holder.recyclerViewAdapterCategory = new ColorCategoryAdapter(context, holder.dataListCategory);
        holder.recyclerViewCategory.setAdapter(holder.recyclerViewAdapterCategory);
        calcCategoryHeightCache(holder, book);
    }

    /**
     * Sets the chip strip height from a per-book cache, raising it to a floor based on the one-row
     * height: three rows for five or more chips, two rows for three or four. Example: with a
     * one-row height of 40 and a cached 60, five chips get 120 and three chips get 80; two chips
     * keep 60.
     */
    private void calcCategoryHeightCache(BookSnapViewHolder holder, Book book) {
        try {
            // The cache is static on BookSnapActivity and keyed by book id, so a height measured
            // once is reused on later binds of that book across adapters.
            if (BookSnapActivity.categoryHeightCache.containsKey(book.getId())) {
                int height = BookSnapActivity.categoryHeightCache.get(book.getId());
                if (null != holder.dataListCategory && BookSnapActivity.categoryHeightOneLine.isPresent()) {
                    if (holder.dataListCategory.size() >= 5 && height < BookSnapActivity.categoryHeightOneLine.get() * 3) {
                        height = BookSnapActivity.categoryHeightOneLine.get() * 3;
                    } else if (holder.dataListCategory.size() >= 3 && height < BookSnapActivity.categoryHeightOneLine.get() * 2) {
                        height = BookSnapActivity.categoryHeightOneLine.get() * 2;
                    }
                }
                holder.recyclerViewCategory.getLayoutParams().height = height;
                holder.recyclerViewCategory.requestLayout();
            } else {
                // With no cached value, the first layout pass measures the strip and stores the
                // raw measured height, before any floor, and then applies the floor.
                holder.recyclerViewCategory.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                try {
                                    holder.recyclerViewCategory.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    int height = holder.recyclerViewCategory.getMeasuredHeight();
                                    BookSnapActivity.categoryHeightCache.put(book.getId(), height);
                                    // The one-row height is learned only from a book with exactly
                                    // one chip and is set just once here; until then no floor is
                                    // applied.
                                    if (!BookSnapActivity.categoryHeightOneLine.isPresent()) {
                                        if (null != holder.dataListCategory && holder.dataListCategory.size() == 1) {
                                            BookSnapActivity.categoryHeightOneLine = Optional.of(height);
                                        }
                                    }
                                    // The same floors as the cached path, applied only when they
                                    // raise the measured height.
                                    if (null != holder.dataListCategory && BookSnapActivity.categoryHeightOneLine.isPresent()) {
                                        if (holder.dataListCategory.size() >= 5 && height < BookSnapActivity.categoryHeightOneLine.get() * 3) {
                                            height = BookSnapActivity.categoryHeightOneLine.get() * 3;
                                            holder.recyclerViewCategory.getLayoutParams().height = height;
                                            holder.recyclerViewCategory.requestLayout();
                                        } else if (holder.dataListCategory.size() >= 3 && height < BookSnapActivity.categoryHeightOneLine.get() * 2) {
                                            height = BookSnapActivity.categoryHeightOneLine.get() * 2;
                                            holder.recyclerViewCategory.getLayoutParams().height = height;
                                            holder.recyclerViewCategory.requestLayout();
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        }
                );
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void prepareCategoryList(BookSnapViewHolder holder, Book book) {
        List categoryList = new ArrayList<>();
        // The four listed book types show their supplement categories; any other type shows only
        // the main category, and a null main category is added as a null element.
        if (BookType.story_epub == book.getBookType()) {
            categoryList.addAll(book.getSupplementCategories());
        } else if (BookType.summary_epub == book.getBookType()) {
            categoryList.addAll(book.getSupplementCategories());
        } else if (BookType.audio == book.getBookType()) {
            categoryList.addAll(book.getSupplementCategories());
        } else if (BookType.comic == book.getBookType()) {
            categoryList.addAll(book.getSupplementCategories());
        } else {
            categoryList.add(book.getCategory());
        }
        // Example: a screen at or below the H1280 height keeps one chip; a taller screen with
        // seven supplement categories keeps the first five.
        int maxCategorySize = UIUtils.getScreenHeight(context) <= UIConst.ScreenHeight.H1280.getValue()
                ? MAX_CATEGORY_SIZE_SMALL_DEVICE : MAX_CATEGORY_SIZE;
        List limitList = categoryList.size() > maxCategorySize ? categoryList.subList(0, maxCategorySize) : categoryList;
        // Copying the subList gives the holder its own list, separate from the temporary list
        // built here.
        holder.dataListCategory = new ArrayList<>(limitList);
    }

    /**
     * Max lines and the padded image area depend on orientation, the tablet check and the H1280
     * height threshold; a tablet value overrides the small-screen value wherever both apply.
     */
    private void resizeLayout(BookSnapViewHolder holder) {
        boolean isSmallDevice = UIUtils.getScreenHeight(context) <= UIConst.ScreenHeight.H1280.getValue();
        boolean isShowContent = true;
        if (UIUtils.isLandscape(context)) {
            isShowContent = UIUtils.isTablet(context);
            // Landscape numbers: content 4 lines on small screens, 8 otherwise, 12 on tablets;
            // title 2, or 4 on tablets; the padded image area shows only on tablets.
            int maxLineContentLandscape = isSmallDevice ? 4 : 8;
            maxLineContentLandscape = UIUtils.isTablet(context) ? 12 : maxLineContentLandscape;
            int maxLineTitleLandscape = UIUtils.isTablet(context) ? 4 : 2;
            holder.txtContent.setMaxLines(maxLineContentLandscape);
            holder.txtContent.requestLayout();
            holder.txtTitle.setMaxLines(maxLineTitleLandscape);
            holder.txtTitle.requestLayout();
        } else {
            // In portrait only the height test decides visibility, so a small-height tablet also
            // hides the padded image area.
            isShowContent = !isSmallDevice;
            // Portrait numbers: content 5, 10 or 14 lines and title 2, 3 or 4 lines, for small
            // screen, normal screen and tablet.
            int maxLineContentPortrait = isSmallDevice ? 5 : 10;
            maxLineContentPortrait = UIUtils.isTablet(context) ? 14 : maxLineContentPortrait;
            int maxLineTitlePortrait = isSmallDevice ? 2 : 3;
            maxLineTitlePortrait = UIUtils.isTablet(context) ? 4 : maxLineTitlePortrait;
            holder.txtContent.setMaxLines(maxLineContentPortrait);
            holder.txtContent.requestLayout();
            holder.txtTitle.setMaxLines(maxLineTitlePortrait);
            holder.txtTitle.requestLayout();
        }

        if (isShowContent) {
            holder.layoutImageParentPadding.setVisibility(View.VISIBLE);
        } else {
            holder.layoutImageParentPadding.setVisibility(View.GONE);
        }
    }

    /**
     * Only landscape gets new action-column weights, read from integer resources for tablet or
     * phone; portrait keeps the params from the inflated layout.
     */
    private void resizeLayoutAction(BookSnapViewHolder holder) {
        if (UIUtils.isLandscape(context)) {
            if (UIUtils.isTablet(context)) {
                holder.layoutAction.setLayoutParams(UIUtils.createWeightVerticalLayout(activity.getResources().getInteger(R.integer.book_snap_landscape_action_weight_tablet)));
            } else {
                holder.layoutAction.setLayoutParams(UIUtils.createWeightVerticalLayout(activity.getResources().getInteger(R.integer.book_snap_landscape_action_weight)));
            }
        }
    }

    /**
     * Runs on a worker thread so the state save does not block the tap; BookDetailActivity
     * receives only the bookId extra.
     */
    private void openBook(Book book) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("bookId", book.getId());
                    StateRepository ri = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    // The book JSON is saved under LAST_BOOK_NAVIGATE before the start call, so
                    // the entry exists by the time the new screen launches.
                    ri.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));
                    Intent intentDescription = new Intent(context, BookDetailActivity.class);
                    intentDescription.putExtras(bundle);
                    context.startActivity(intentDescription);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Chooses the screen by the author's description: blank sends to BookRelatedActivity with
     * AUTHOR as the related type, otherwise to AuthorDetailActivity.
     */
    private void openAuthor(Author author) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (StringUtils.isBlank(author.getDescription())) {
                        Bundle bundle = new Bundle();
                        bundle.putString("relatedType", RelatedTypeEnum.AUTHOR.name());

                        // relatedId is a JSON array even for one author, so an id a17 becomes
                        // ["a17"].
                        bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(author.getId())));

                        bundle.putString("relatedNote", author.getName());
                        Intent intentDescription = new Intent(activity, BookRelatedActivity.class);
                        intentDescription.putExtras(bundle);
                        activity.startActivity(intentDescription);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("authorId", author.getId());

                        StateRepository ri = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        // The author JSON is saved under LAST_AUTHOR_NAVIGATE before the detail
                        // screen starts; the related-books branch saves nothing.
                        ri.save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));
                        Intent intentDescription = new Intent(activity, AuthorDetailActivity.class);
                        intentDescription.putExtras(bundle);
                        activity.startActivity(intentDescription);
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Two sign-in checks guard the favourite button: a FirebaseAuth user leads to the remote
     * check, which also needs UserService to hold a user; failing either gives the ask-login
     * button.
     */
    private void checkFavourite(BookSnapViewHolder holder, Book book) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            checkFavouriteRemote(holder, book);
        } else {
            checkFavouriteLocalAskLogin(holder);
        }
    }

    /**
     * Shows the empty heart, and each tap then posts a sign-in toast and opens LoginActivity.
     */
    private void checkFavouriteLocalAskLogin(BookSnapViewHolder holder) {
        final LinearLayout layoutBtnFavourite = holder.layoutBtnFavourite;
        final ImageButton btnFavourite = holder.btnFavourite;
        btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_white_border);
        layoutBtnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(layoutBtnFavourite);
                askLogin(holder);
            }
        });
    }

    private void askLogin(BookSnapViewHolder holder) {

        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
            Bundle bundle = new Bundle();
            // The bundle is empty, so LoginActivity receives no extras from here.
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } catch (Exception e) {
            // A failure to start the login screen is logged and shown as an error toast instead.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    /**
     * Looks up the remote favourite state on a worker thread, mirrors it into
     * HAD_FAVOURITE_BOOK_<bookId> and sets the heart. The click handler then decides add or remove
     * from that local key, not from a fresh lookup. From the start of each lookup or toggle until
     * its finally block, the button is unclickable, so a second tap cannot start a parallel
     * request.
     */
    private void checkFavouriteRemote(BookSnapViewHolder holder, Book book) {
        if (UserService.getInstance().getCurrentUser() == null) {
            checkFavouriteLocalAskLogin(holder);
            return;
        }
        final LinearLayout layoutBtnFavourite = holder.layoutBtnFavourite;
        final ImageButton btnFavourite = holder.btnFavourite;
        // One service instance serves the lookup and every later tap on this row.
        final INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

        // Applied directly on the main thread before the lookup thread starts.
        layoutBtnFavourite.setClickable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String favouriteId = searchService.isFavouriteBook(book.getId(), FirebaseAuth.getInstance().getUid());
                    StateRepository ri = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    String hadFavoriteKey = "HAD_FAVOURITE_BOOK_" + book.getId();
                    if (StringUtils.isNotBlank(favouriteId)) {
                        // Stores the string "true" when a favourite id comes back and deletes the
                        // key when it is blank, so the key's presence alone means favourited.
                        ri.save(new RealmState(hadFavoriteKey, Boolean.valueOf(StringUtils.isNotBlank(favouriteId)).toString()));
                    } else {
                        ri.delete(hadFavoriteKey);
                    }
                    new Handler(Looper.getMainLooper())
                            .post(() -> {
                                if (StringUtils.isNotBlank(favouriteId)) {
                                    btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_red);
                                } else {
                                    btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_white_border);
                                }
                            });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs whether or not the lookup failed, so an exception cannot leave the
                    // button disabled.
                    new Handler(Looper.getMainLooper())
                            .post(() -> {
                                layoutBtnFavourite.setClickable(true);
                            });
                }
            }
        }).start();

        layoutBtnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(layoutBtnFavourite);
                try {

                    // Posted rather than applied at once, so the disable takes effect after this
                    // click handler returns.
                    new Handler(Looper.getMainLooper())
                            .post(() -> {
                                layoutBtnFavourite.setClickable(false);
                            });

                    StateRepository ri = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    String hadFavoriteKey = "HAD_FAVOURITE_BOOK_" + book.getId();
                    // A present key means the row is favourited and this tap removes it; an absent
                    // key means this tap adds it.
                    if (ri.isExists(hadFavoriteKey)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The user is read again at tap time; if it is null now, the
                                    // thread throws, the catch logs and finally re-enables the
                                    // button.
                                    String userId = UserService.getInstance().getCurrentUser().getId();
                                    searchService.deleteFavouriteBook(userId, book.getId());
                                    new Handler(Looper.getMainLooper())
                                            .post(() -> {
                                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_white_border);
                                            });
                                    EventBusUtils.post(new OnDeleteBookFavouriteEvent(book.getId()));
                                    EventBusUtils.post(new OnShowToastEvent("title_book_favourite_deleted", CuteToast.DELETE));
                                    // Lowers the in-memory count by one; the text update is posted
                                    // from inside updateFavouriteCount.
                                    updateFavouriteCount(holder, book, -1);
                                } catch (Exception e) {
                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                } finally {
                                    new Handler(Looper.getMainLooper())
                                            .post(() -> {
                                                layoutBtnFavourite.setClickable(true);
                                            });
                                }
                            }
                        }).start();
                    } else {
                        // onClick already runs on the main thread, so this runnable runs at once
                        // and finishes before the add thread below starts; its early return skips
                        // only the star updates, never the favourite add.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    StateRepository ri = new StateRepository(MainActivity.mainActivityInstance);
                                    String key = "LAST_ADD_FAVOURITE_TIME_" + book.getId();
                                    // Stars are added at most once a day per book
                                    if (ri.isExists(key)) {
                                        Long lastRunTime = Long.valueOf(ri.getValueById(key));
                                        // Example: a stored time 10 hours old is under ONE_DAY, so
                                        // no stars are added; one 25 hours old passes and the
                                        // stored time is reset to now.
                                        if ((System.currentTimeMillis() - lastRunTime) < Const.ONE_DAY) {
                                            return;
                                        }
                                    }
                                    ri.save(new RealmState(key, String.valueOf(System.currentTimeMillis())));

                                    // The book's current favourite count goes with the star, and a
                                    // null count sends 0; a null statistic throws here and the
                                    // outer catch skips all stars.
                                    final long avrearReview = book.getStatistic().getFavoriteCount() == null ? 0L : Long.valueOf(book.getStatistic().getFavoriteCount()).longValue();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                searchService.addStar(book.getId(), avrearReview, 1);
                                            } catch (Exception e) {
                                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                            }
                                        }
                                    }).start();

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Five ranking keys get one star each: the current
                                                // day, week, month and year buckets from
                                                // DateTimeUtils plus a lifetime key; a failure stops
                                                // the remaining calls in order.
                                                searchService.addStar("top_day_" + DateTimeUtils.currentDay(), book.getId(), 1);
                                                searchService.addStar("top_week_" + DateTimeUtils.currentWeek(), book.getId(), 1);
                                                searchService.addStar("top_month_" + DateTimeUtils.currentMonth(), book.getId(), 1);
                                                searchService.addStar("top_year_" + DateTimeUtils.currentYear(), book.getId(), 1);
                                                searchService.addStar("top_lifetime", book.getId(), 1);
                                            } catch (Exception e) {
                                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                            }
                                        }
                                    }).start();
                                } catch (Exception e) {
                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        });
                        // Builds the favourite record: a random UUID id, search keywords from
                        // "<name> <author>" via Normalizer, the current user, the time, and extras
                        // with book type, language, status, author name and an UNREAD reading
                        // status.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UserFavouriteBook userFavourite = new UserFavouriteBook();
                                    userFavourite.setId(UUID.randomUUID().toString());
                                    userFavourite.setBookId(book.getId());
                                    // A book with no author throws here; the catch logs and
                                    // finally re-enables the button, with no record written.
                                    String authorName = book.getAuthor().getName();
                                    userFavourite.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(book.getName() + " " + authorName)));
                                    userFavourite.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(book.getName() + " " + authorName)));
                                    userFavourite.setUser(UserService.getInstance().getCurrentUser());
                                    userFavourite.setTime(System.currentTimeMillis());
                                    final Map<String, Object> extras = new HashMap<String, Object>();
                                    extras.put("BOOK_TYPE", book.getBookType().name());
                                    extras.put("LANG", book.getLang());
                                    extras.put("STATUS", book.getStatus());
                                    extras.put("AUTHOR_NAME", authorName);
                                    extras.put("READING_STATUS", ReadingStatus.UNREAD.name());
                                    userFavourite.setExtras(extras);
                                    searchService.addFavouriteBook(userFavourite);
                                    new Handler(Looper.getMainLooper())
                                            .post(() -> {
                                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_30_red);
                                            });
                                    // The count rises only after addFavouriteBook returns, so a
                                    // failed write leaves both count and heart unchanged.
                                    updateFavouriteCount(holder, book, 1);
                                    EventBusUtils.post(new OnAddFavouriteBookEvent(book.getId()));
                                    EventBusUtils.post(new OnShowToastEvent("title_book_favourite_added", CuteToast.SAVE));
                                } catch (Exception e) {
                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                } finally {
                                    new Handler(Looper.getMainLooper())
                                            .post(() -> {
                                                layoutBtnFavourite.setClickable(true);
                                            });
                                }
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * The comment sheet opens through the host activity's fragment manager; a cast or show failure
     * is only logged.
     */
    private void checkComment(BookSnapViewHolder holder, Book book) {
        holder.layoutBtnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    BookCommentBottomDialog dialog = new BookCommentBottomDialog(activity, book);
                    dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "bookCommentBottomDialog");
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * tuning is the delta, +1 or -1 from the callers. The Book's statistic is changed in place, so
     * a later rebind of the same object shows the new number; e.g. 12 with -1 becomes 11. The text
     * is posted because callers run on worker threads. A missing statistic or count shows "0" and
     * creates nothing.
     */
    private void updateFavouriteCount(BookSnapViewHolder holder, Book book, int tuning) {
        try {
            if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
                book.getStatistic().setFavoriteCount(book.getStatistic().getFavoriteCount() + tuning);
                new Handler(Looper.getMainLooper())
                        .post(() -> {
                            holder.txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
                        });
            } else {
                new Handler(Looper.getMainLooper())
                        .post(() -> {
                            holder.txtFavourite.setText("0");
                        });
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Each tap shows a non-cancelable waiting dialog, builds the share text on a worker thread and
     * opens the system chooser; the finally block dismisses the dialog whatever happened.
     */
    private void checkShare(BookSnapViewHolder holder, Book book) {
        holder.layoutBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    progressDialog = new MySpotsDialog(activity, R.style.CustomWaiting);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The link is the link-base string resource, then /books/ and the
                                // book id, e.g. <base>/books/b42.
                                Uri deepLinkUri = Uri.parse(
                                        new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("cloudflare_links_uri")
                                                + "/"
                                                + PathEnum.books.name()
                                                + "/"
                                                + book.getId()
                                );
                                String shareSubjectTo = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                                String shareDescriptionTo = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name_description");
                                String titleBook = book.getName();
                                // The description is reduced to plain text and capped at 200
                                // characters plus "...", so 350 characters become 203.
                                String content = HtmlUtils.htmlToText(book.getDescription());
                                if (content.length() > 200) {
                                    content = content.substring(0, 200) + "...";
                                }
                                // Create the text message with a string.
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, titleBook);
                                // Body order: title, excerpt, app name, app description and link,
                                // separated by blank lines.
                                sendIntent.putExtra(Intent.EXTRA_TEXT, titleBook + "\n\n" + content + "\n\n" + shareSubjectTo + "\n\n" + shareDescriptionTo + "\n\n" + deepLinkUri);

                                // Try to invoke the intent.
                                try {
                                    context.startActivity(Intent.createChooser(sendIntent, "Share"));
                                } catch (ActivityNotFoundException e) {
                                    // No app can handle the share intent.
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                                }
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    // Reached only if creating or showing the dialog or starting the thread fails;
                    // errors inside the thread are handled there.
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // dataList must be non-null, since its size is read directly.
        return this.dataList.size();
    }

    /**
     * Swaps only the list reference and sends no change notice; the caller has to trigger a
     * refresh for the RecyclerView to pick it up.
     */
    public void setDataList(List<Book> dataList) {
        this.dataList = dataList;
    }

    @Override
    public void onViewRecycled(BookSnapViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Cancels any pending cover load so a request for the old book cannot finish into the
            // reused ImageView.
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getLocalizedMessage(), e);
        }
    }
}

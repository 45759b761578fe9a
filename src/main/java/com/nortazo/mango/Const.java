/*
 * Holds app-wide settings as static fields: a log tag, page and size limits, cache lifetimes,
 * date-format patterns, time spans in milliseconds, and assorted intervals. The final fields are
 * compile-time constants. The others are plain statics that any code could reassign at runtime.
 */
package com.nortazo.mango;

public final class Const {

    /**
     * The same literal is used as the log tag by both category activities.
     */
    public static String TAG_NAME = "MANGO";

    public static int MAX_RETRY_DOWNLOAD = 5;

    public static int PAGE_SIZE_50 = 50;
    public static int PAGE_SIZE_40 = 40;
    public static int PAGE_SIZE_25 = 25;
    public static int PAGE_SIZE_20 = 20;
    public static int PAGE_SIZE_16 = 16;
    public static int PAGE_SIZE_15 = 15;
    public static int PAGE_SIZE_14 = 14;
    public static int PAGE_SIZE_12 = 12;
    /**
     * Same value as PAGE_SIZE. CategoryGroupActivity uses it when wrapping fetched rows in a Page.
     */
    public static int PAGE_SIZE_10 = 10;
    public static int PAGE_SIZE_8 = 8;
    public static int PAGE_SIZE_5 = 5;
    public static int PAGE_SIZE_4 = 4;
    public static int PAGE_SIZE_3 = 3;
    public static int PAGE_SIZE = 10;
    /**
     * CategoryDetailActivity uses this as the size of its single page when querying child
     * categories.
     */
    public static int PAGE_SIZE_1000 = 1000;
    public static int MAX_COLLECTION_SIZE = 50;
    public static int MAX_DOWNLOADED_SIZE = 100;
    public static int MAX_PORTFOLIO_BOOK_SIZE = 1;
    public static int MAX_CATEGORY_DRAWER_SIZE = 10;
    public static int MAX_USER_PORTFOLIO_SIZE = 64;

    /**
     * Result codes for completion callbacks: 0 means success and 1 means failure.
     */
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;

    /**
     * 240 hours is ten days, against 24 hours for book data.
     */
    public static final int MAX_AUTHOR_CACHE_TIME_IN_HOURS = 240;
    public static final int MAX_BOOK_CACHE_TIME_IN_HOURS = 24;        //24 hours

    /**
     * A fixed desktop browser user-agent string for HTTP requests.
     */
    public static String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.152 Safari/537.36";

    /**
     * Despite its name, the pattern gives hour:minute followed by day/month/year.
     */
    public static String YYYYMMDDHHSS = "HH:mm dd/MM/yyyy";
    public static String YYYYMMDD = "yyyyMMdd";
    public static String YYYY__MM__DD = "yyyy-MM-dd";
    /**
     * Despite its name, this is a day-first, slash-separated date.
     */
    public static String YYYY_MM_DD = "dd/MM/yyyy";
    public static String YYYY__MM__DD__HH__MM = "yyyy-MM-dd HH:mm";
    public static String HHMMSS = "HH:mm:ss";

    /**
     * 1000 × 60 × 60 = 3,600,000 ms. This fits in int arithmetic before being widened to long.
     */
    public static long _1_HOUR = 1000 * 60 * 60;
    public static long _1_MINUTES = 1000 * 60;
    public static long _15_MINUTES = _1_MINUTES * 15;
    public static long _5_MINUTES = _1_MINUTES * 5;
    public static long _2_MINUTES = _1_MINUTES * 2;
    /**
     * 86,400,000 ms, still within int range before widening.
     */
    public static long ONE_DAY = 1000 * 60 * 60 * 24;     //1 day
    public static long TWO_DAY = 2 * ONE_DAY;
    public static long SEVEN_DAY = 7 * ONE_DAY;
    public static int READ_CUSTOM_HOME_HINT_MAX_DAYS = 5;
    public static int READ_SEARCH_HINT_MAX_DAYS = 5;
    public static int SEARCH_AUTO_COMPLETE_MIN_LENGHT = 2;
    /**
     * Multiplying by the long ONE_DAY gives 2,592,000,000 ms. That exceeds the int maximum of
     * 2,147,483,647, so the long arithmetic is needed.
     */
    public static long ONE_MONTH = 30 * ONE_DAY;

    public static final int HOME_MENU_ITEM_MIN_WIDTH_TABLET = 180;

    public static int CHAPTER_SIZE_TO_SMOOTH_SCROLL = 20;
    public static int SEARCH_AUTO_COMPLETE_MIN_PRESS_DURATION_MILLIS = 300;
    public static final String LOCAL_PREFIX = "local_";
    public static final int MAX_PROGRESS = 100;

    public static final int COVER_CACHE_INTERVAL_IN_MINUTES = 1;
    public static int RESUME_ADS_SHOWING_INTERVAL_IN_MINUTES = 5;
    public static final String MAX_AD_CONTENT_RATING = "max_ad_content_rating";


    public static final int MAX_CHART_SIZE = 10000;

    public static final int MAX_COMMENT_SIZE = 100;
    public static final int MAX_COMMENT_SIZE_FOR_UPDATE = 1000;
    public static final int MAX_USER_COLLECTION_SIZE_FOR_UPDATE = 1000;

    public static final int MAX_ALPHA = 100;

    public static final int BACKUP_AUTO_REPEAT_INTERVAL_IN_MINUTES = 10;
    public static final int BACKUP_AUTO_DELAY_IN_MINUTES = 2;

    public static int MAX_EXTEND_CONFIG_SIZE = 1000;
    public static int _1000_STAR = 1000;
}

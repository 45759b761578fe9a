package com.nortazo.mango.service.impl;

import android.util.Log;

import com.nortazo.mango.Const;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.exception.IMaintenanceException;
import com.nortazo.mango.exception.ISearchException;
import com.nortazo.mango.model.Author;
import com.nortazo.mango.model.AuthorSortType;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookHighlight;
import com.nortazo.mango.model.BookStatistic;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.Collection;
import com.nortazo.mango.model.CollectionStatistic;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.Config;
import com.nortazo.mango.model.ErrorLog;
import com.nortazo.mango.model.ErrorReport;
import com.nortazo.mango.model.ExtendBookConfig;
import com.nortazo.mango.model.KeywordTypeEnum;
import com.nortazo.mango.model.Notification;
import com.nortazo.mango.model.NotificationTypeEnum;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.PublicAccessEnum;
import com.nortazo.mango.model.Quotations;
import com.nortazo.mango.model.QuotationsAlphabet;
import com.nortazo.mango.model.ReadingStatus;
import com.nortazo.mango.model.Review;
import com.nortazo.mango.model.SearchMode;
import com.nortazo.mango.model.UnreadNotification;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserBackup;
import com.nortazo.mango.model.UserBlockedItem;
import com.nortazo.mango.model.UserBlockedList;
import com.nortazo.mango.model.UserBookmarkComment;
import com.nortazo.mango.model.UserCollection;
import com.nortazo.mango.model.UserFavouriteBook;
import com.nortazo.mango.model.UserFavouriteCollection;
import com.nortazo.mango.model.UserFavouriteQuotations;
import com.nortazo.mango.model.UserKeyword;
import com.nortazo.mango.model.UserKeywordFailed;
import com.nortazo.mango.model.UserPortfolio;
import com.nortazo.mango.model.UserPortfolioBook;
import com.nortazo.mango.model.UserProfile;
import com.nortazo.mango.model.UserPurchaseHistory;
import com.nortazo.mango.model.UserSubscriptionPlanWhitelist;
import com.nortazo.mango.model.realtime.ActivityLog;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.UserBlockListService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.home.category.CategoryFragment;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.DeviceUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.Normalizer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.AggregateQuerySnapshot;
import com.google.firebase.firestore.AggregateSource;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.MemoryCacheSettings;
import com.google.firebase.firestore.MemoryLruGcSettings;
import com.google.firebase.firestore.PersistentCacheSettings;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.Query.Direction;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every public method that reaches Firestore waits with Tasks.await. That call blocks the calling
 * thread and throws IllegalStateException on the Android main thread, so callers must run these
 * methods on a background thread. Failures are logged under the MANGO tag. Most methods then
 * rethrow them wrapped in ISearchException. Some lookup, count and mapping methods instead return
 * 0, false, null, an empty result or their input unchanged, so callers cannot tell a failure from
 * an empty answer.
 */
public class TamarindFirebaseNewsSearchServiceImpl implements INewsSearchService {
    /**
     * Firestore field paths used in filters, ordering and updates. A dotted path such as
     * statistic.favorite_count names the favorite_count entry inside the statistic map. An update
     * on it changes only that nested value and leaves the rest of the map in place.
     */
    private static final String ID_COLUMN = "id";
    private static final String AUTHOR_ID_COLUMN = "author.id";
    private static final String CATEGORY_ID_COLUMN = "category.id";
    private static final String PARENT_CATEGORY_ID_COLUMN = "category.parent_id";
    private static final String PARENT_ID_COLUMN = "parent_id";
    /**
     * Several constants here share the value "type". The keyword searches filter on
     * CATEGORY_TYPE_COLUMN, not KEYWORD_TYPE, so changing the value of one of these constants
     * changes queries that look unrelated by name.
     */
    private static final String CATEGORY_TYPE_COLUMN = "type";
    private static final String ALPHABET_COLUMN = "alphabet";
    private static final String COVER_COLUMN = "cover";
    private static final String KEYWORDS_COLUMN = "keywords";
    /**
     * Books, authors, categories and quotations are matched on exact_keywords in the non-ALMOST
     * search mode. The two user-collection searches read the camel-case exactKeywords variant
     * instead, so the field name depends on which collection is searched.
     */
    private static final String EXACT_KEYWORDS_COLUMN = "exact_keywords";
    private static final String EXACT_KEYWORDS_CAMEL_COLUMN = "exactKeywords";
    private static final String FILE_TYPE_COLUMN = "book_file.ext";
    private static final String DOWNLOAD_COUNT_COLUMN = "statistic.download_count";
    private static final String FAVOURITE_COUNT_COLUMN = "statistic.favorite_count";
    private static final String REVIEW_COUNT_COLUMN = "statistic.review_count";
    private static final String DESCRIPTION_COLUMN = "description";
    private static final String WEIGHT_COLUMN = "weight";
    private static final String CATEGORY_FILTER_TYPE_COLUMN = "filter_type";
    private static final String NAME_COLUMN = "name";
    private static final String KEY_COLUMN = "key";
    private static final String NOTIFICATION_TYPE = "type";
    private static final String KEYWORD_TYPE = "type";
    private static final String TIME_COLUMN = "time";
    private static final String COPYRIGHT_COLUMN = "copyright";
    /**
     * Field read on user collections and comments. Some queries compare it with a PublicAccessEnum
     * value and others with the enum's name(), depending on the method.
     */
    private static final String PUBLIC_ACCESS_COLUMN = "publicAccess";
    private static final String BLOCKEDLIST_COLUMN = "blockedList";
    public static final String BOOK_HIGHLIGHT_COLLECTION = "book_highlight";
    public static final String BOOK_HIGHLIGHT_COLLECTION_FILTER_COPYRIGHT = "book_highlight_filter_copyright";
    public static final String USER_COMMENT_BOOKMARK_COLLECTION = "user_comment_bookmark";
    public static final String USER_BLOCKED_LIST_COLLECTION = "user_blocked_list";
    public static final String USER_KEYWORD_COLLECTION = "user_keyword";
    public static final String USER_KEYWORD_FAILED_COLLECTION = "user_keyword_failed";
    public static final String USER_COLLECTION_COLLECTION = "user_collection";
    public static final String USER_BACKUP_COLLECTION = "user_backup";
    private static final String BOOK_COLLECTION = "book";

    /**
     * searchUserBackup filters backups on this top-level userId field. Most other user-owned
     * collections are filtered on the nested user.id.
     */
    private static final String USER_ID_UNCAMEL_COLUMN = "userId";
    private static final String ERROR_REPORT_COLLECTION = "error_report";

    private static final String AUTHOR_COLLECTION = "author";
    private static final String CATEGORY_COLLECTION = "category";
    public static final String CATEGORY_FILTER_COLLECTION = "category_filter";
    private static final String COLLECTION_COLLECTION = "collection";
    /**
     * Ranking collection names. searchTop takes a complete collection name as its type argument
     * and orders that collection by statistic.favorite_count.
     */
    public static final String TOP_YEAR_COLLECTION = "top_year_";
    public static final String TOP_MONTH_COLLECTION = "top_month_";
    public static final String TOP_WEEK_COLLECTION = "top_week_";
    public static final String TOP_DAY_COLLECTION = "top_day_";
    private static final String BOOK_SERIES_COLUMN = "book_series";
    public static final String TOP_LIFETIME_COLLECTION = "top_lifetime";
    public static final String TOP_LIFETIME_QUOTATIONS_COLLECTION = "top_lifetime_quotations";

    /**
     * user.id is a field nested in an embedded user map. user_id is a top-level field, and only
     * the notification search filters on it.
     */
    private static final String USER_ID_COLUMN = "user.id";
    private static final String USER_ID_CAMEL_COLUMN = "user_id";
    private static final String USER_EMAIL_COLUMN = "user.email";
    private static final String BOOK_ID_COLUMN = "bookId";
    private static final String COLLECTION_ID_COLUMN = "collectionId";
    private static final String QUOTATIONS_ID_COLUMN = "quotationsId";
    private static final String COMMENT_ID_COLUMN = "commentId";
    private static final String REF_ID_COLUMN = "ref_id";
    private static final String EXTRAS = "extras";
    private static final String EMAIL_COLUMN = "email";
    private static final String EXPIRED_TIME_COLUMN = "expired_time";
    private static final String CREATED_TIME_COLUMN = "created_time";
    private static final String PURCHASE_TOKEN_COLUMN = "purchaseToken";

    /**
     * Keys inside the extras map of favourite-book documents. Filters address them as
     * extras.BOOK_TYPE, extras.LANG and extras.READING_STATUS. Book documents instead use the
     * lower-case top-level fields book_type and lang.
     */
    private static final String BOOK_TYPE_COLUMN_UPPER_CASE = "BOOK_TYPE";
    private static final String READING_STATUS_COLUMN_UPPER_CASE = "READING_STATUS";
    private static final String LANG_COLUMN_UPPER_CASE = "LANG";
    private static final String BOOK_TYPE_COLUMN = "book_type";
    private static final String LANG_COLUMN = "lang";
    private static final String ADMINCOMMENTS_COLUMN = "adminComments";
    private static final String USERCOMMENTS_COLUMN = "userComments";
    private static final String COMMENT_TYPE_COLUMN = "type";
    private static final String COMMENT_PUBLIC_ACCESS_COLUMN = "publicAccess";
    /**
     * Array of category ids on a book or quotation. The searches match it with
     * whereArrayContainsAny, so a document passes when it shares at least one id with the
     * requested list.
     */
    private static final String ALL_CATEGORY_ID_COLUMN = "all_category_ids";
    private static final String ALL_CATEGORY_MAP_COLUMN = "all_category_map";
    private static final String STATISTIC = "statistic";
    private static final String PORTFOLIOBOOKS_COLUMN = "portfolioBooks";
    public static final long MAX_SIZE = 1000;
    /**
     * getRandomDoc reduces a number parsed from the current time, formatted with Const.YYYYMMDD,
     * modulo this value to get its start cursor.
     */
    public static final long DOC_SIZE_BASE = 6000;

    private static final String QUOTATIONS_ALPHABET_COLLECTION = "quotations_alphabet";
    private static final String EXTEND_BOOK_CONFIG_COLLECTION = "extend_book_config";
    private static final String QUOTATIONS_COLLECTION = "quotations";

    public static final String USER_PROFILE = "user_profile";
    public static final String USER_PROFILE_COLLECTION = "user_profile";
    private static final String USER_FAVOURITE_COLLECTION_COLLECTION = "user_favourite_collection";
    private static final String USER_FAVOURITE_QUOTATIONS_COLLECTION = "user_favourite_quotations";
    private static final String USER_FAVOURITE_COLLECTION = "user_favourite";
    private static final String USER_REVIEW_COLLECTION = "user_review";
    public static final String USER_TOKEN_COLLECTION = "user_token";
    public static final String USER_SUBSCRIPTION_PLAN_WHITELIST = "user_subscription_plan_whitelist";
    public static final String USER_PURCHASE_HISTORY_COLLECTION = "user_purchase_history";
    private static final String USER_COMMENT_COLLECTION = "user_comment";
    public static final String USER_PORTFOLIO_COLLECTION = "user_portfolio";
    private static final String ERROR_LOG_COLLECTION = "error_log";
    private static final String CONFIG_COLLECTION = "config";
    private static final String NOTIFICATION_COLLECTION = "notification";

    /**
     * Shared by every instance of this service. It is volatile so that a thread passing the
     * unsynchronized null check in getInstance sees the fully configured object and never a partly
     * published one.
     */
    private volatile static FirebaseFirestore INSTANCE;

    /**
     * Creates the shared Firestore instance on first call using double-checked locking. The outer
     * check avoids taking the lock on every call. The inner check stops two threads that both saw
     * null from configuring and publishing twice.
     */
    private FirebaseFirestore getInstance() {
        if (INSTANCE == null) {
            synchronized (TamarindFirebaseNewsSearchServiceImpl.class) {
                if (INSTANCE == null) {
                    FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                    FirebaseFirestoreSettings.Builder builder = new FirebaseFirestoreSettings.Builder();
                    // The cache mode is chosen once per process, from two checks made by
                    // DeviceUtils. A device can therefore get the disk cache in its main process
                    // and the memory cache in another process.
                    if (DeviceUtils.isMainProcess(MyApplication.getAppContext()) && DeviceUtils.hasEnoughRam(MyApplication.getAppContext())) {
                        // Persistent disk cache for the main process on devices with enough RAM
                        builder.setLocalCacheSettings(PersistentCacheSettings.newBuilder().build());
                    } else {
                        // 10MB in-memory cache for other processes and devices with low memory
                        long cacheSize = 10 * 1024 * 1024;
                        builder.setLocalCacheSettings(MemoryCacheSettings.newBuilder()
                                .setGcSettings(MemoryLruGcSettings.newBuilder()
                                        .setSizeBytes(cacheSize)
                                        .build())
                                .build());
                    }
                    // Settings must be applied before the instance serves any read or write,
                    // because Firestore rejects setFirestoreSettings once it has started. INSTANCE
                    // is assigned only after this line, so no other thread can obtain the instance
                    // unconfigured.
                    firestore.setFirestoreSettings(builder.build());
                    INSTANCE = firestore;
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Exceptions thrown by the call are logged and swallowed. Callers get no signal whether the
     * local cache was actually cleared.
     */
    @Override
    public void clearPersistence() {
        try {
            getInstance().clearPersistence();
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
        }
    }

    /**
     * Reads one document by its document id. A missing document and any failure, including a
     * network error or interruption, both give Optional.empty, so callers cannot tell the two
     * apart.
     */
    @Override
    public Optional<DocumentSnapshot> getDocumentSnapshot(String collectionName, String documentID) {
        try {
            Task<DocumentSnapshot> getFuture = getInstance().collection(collectionName).document(documentID).get();
            DocumentSnapshot document = Tasks.await(getFuture);
            if (!document.exists()) {
                return Optional.empty();
            }
            return Optional.of(document);
        } catch (Exception e1) {
            return Optional.empty();
        }
    }

    /**
     * update requires the document to exist, so a missing documentId fails and surfaces as
     * ISearchException. Keys in fields may be dotted paths that reach into nested maps; for
     * example, "statistic.review_count" changes only that nested value.
     */
    @Override
    public void updateDocumentByFields(String collectionName, String documentId, Map<String, Object> fields) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(getInstance().collection(collectionName).document(documentId).update(fields));
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    @Override
    public String getUserCommentCollectionName() {
        return USER_COMMENT_COLLECTION;
    }

    @Override
    public String getUserCollectionCollectionName() {
        return USER_COLLECTION_COLLECTION;
    }

    @Override
    public String getUserBackupCollectionName() {
        return USER_BACKUP_COLLECTION;
    }

    @Override
    public void upsertUserKeyword(String keywordName, KeywordTypeEnum keywordTypeEnum) throws ISearchException, IMaintenanceException {
        try {
            // The document id is the MD5 of the type and the name joined by an underscore. The
            // same name under the same type always lands on one document, while the same name
            // under another type gets a separate document.
            String id = DataUtils.MD5Hash(keywordTypeEnum + "_" + keywordName);
            UserKeyword keyword = new UserKeyword();
            keyword.setId(id);
            keyword.setName(keywordName);
            keyword.setType(keywordTypeEnum);
            keyword.setTime(System.currentTimeMillis());

            // This statistic reaches Firestore only when the document is new, and it starts the
            // counter at 1. For an existing keyword the map built here is not written.
            CollectionStatistic statistic = new CollectionStatistic();
            statistic.setFavoriteCount(1L);
            statistic.setId(keyword.getId());

            keyword.setStatistic(statistic);
            FirebaseFirestore instance = getInstance();
            Map<String, Object> keywordMap = JsonUtils.objectToMap(keyword);
            Task<DocumentSnapshot> getKeyword = instance.collection(USER_KEYWORD_COLLECTION).document(keyword.getId()).get();
            DocumentSnapshot keywordSnapshot = Tasks.await(getKeyword);
            // The first occurrence writes the whole document. Later occurrences leave name and
            // type alone, add 1 to statistic.favorite_count and move time to now. A keyword
            // upserted three times therefore ends with count 3 and the time of the last call.
            if (!keywordSnapshot.exists()) {
                Tasks.await(instance.collection(USER_KEYWORD_COLLECTION).document(keyword.getId()).set(keywordMap));
            } else {
                Tasks.await(instance.collection(USER_KEYWORD_COLLECTION).document(id).update(FAVOURITE_COUNT_COLUMN, FieldValue.increment(1)));
                Tasks.await(instance.collection(USER_KEYWORD_COLLECTION).document(id).update(TIME_COLUMN, keyword.getTime()));
            }

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    @Override
    public void upsertUserKeywordFailed(String keywordName, KeywordTypeEnum keywordTypeEnum, Map<String, Object> extras) throws ISearchException, IMaintenanceException {
        try {
            String id = DataUtils.MD5Hash(keywordTypeEnum + "_" + keywordName);
            UserKeywordFailed keyword = new UserKeywordFailed();
            keyword.setId(id);
            keyword.setName(keywordName);
            keyword.setType(keywordTypeEnum);
            keyword.setExtras(extras);
            keyword.setTime(System.currentTimeMillis());

            FirebaseFirestore instance = getInstance();
            Map<String, Object> keywordMap = JsonUtils.objectToMap(keyword);
            // Only the first call for a given type and name stores a document. Repeats are
            // ignored, so the extras kept are those from the first call.
            Task<DocumentSnapshot> getKeyword = instance.collection(USER_KEYWORD_FAILED_COLLECTION).document(keyword.getId()).get();
            DocumentSnapshot keywordSnapshot = Tasks.await(getKeyword);
            if (!keywordSnapshot.exists()) {
                Tasks.await(instance.collection(USER_KEYWORD_FAILED_COLLECTION).document(keyword.getId()).set(keywordMap));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    /**
     * Upserts a user collection under its own id. A new collection is written whole, which
     * includes its statistic.
     */
    @Override
    public void addUserCollection(UserCollection item) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore instance = getInstance();
            Map<String, Object> dataMap = JsonUtils.objectToMap(item);
            Task<DocumentSnapshot> getStar = instance.collection(USER_COLLECTION_COLLECTION).document(item.getId()).get();
            DocumentSnapshot starSnapshot = Tasks.await(getStar);
            if (!starSnapshot.exists()) {
                Tasks.await(instance.collection(USER_COLLECTION_COLLECTION).document(item.getId()).set(dataMap));
            } else {
                // For an existing document the statistic map is dropped before the merge write.
                // Counters kept up to date by addCollectionStar are then not overwritten by the
                // caller's local copy, while every other field sent is replaced.
                dataMap.remove(STATISTIC);
                Tasks.await(instance.collection(USER_COLLECTION_COLLECTION).document(item.getId()).set(dataMap, SetOptions.merge()));
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    @Override
    public void deleteUserCollection(String collectionId) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(getInstance().collection(USER_COLLECTION_COLLECTION).document(collectionId).delete());
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Works on any collection and document id. A missing document is first created empty, because
     * update fails on absent documents. The increment then creates statistic.favorite_count if
     * needed, so value 1 on a brand-new document gives a count of 1.
     */
    @Override
    public void addStar(String collectionName, String id, int value) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore instance = getInstance();
            Task<DocumentSnapshot> getFuture = instance.collection(collectionName).document(id).get();
            DocumentSnapshot snapshot = Tasks.await(getFuture);
            if (!snapshot.exists()) {
                Tasks.await(instance.collection(collectionName).document(id).set(new HashMap<>()));
            }
            instance.collection(collectionName).document(id).update(FAVOURITE_COUNT_COLUMN, FieldValue.increment(value));
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * The returned number is computed locally from the caller's start value and clamped at zero,
     * so start 2 with value -3 returns 0. It is not read back from the server, where the book's
     * counter changes only through the atomic increment. The book document must exist.
     */
    @Override
    public long addStar(String bookId, long start, int value) throws ISearchException, IMaintenanceException {
        long result = start + value;
        if (result <= 0) {
            result = 0;
        }
        try {
            Tasks.await(getInstance().collection(BOOK_COLLECTION).document(bookId).update(FAVOURITE_COUNT_COLUMN, FieldValue.increment(value)));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    /**
     * Adjusts statistic.review_count of a book by value, which may be negative to undo an earlier
     * addition. update fails with ISearchException when the book document is missing.
     */
    @Override
    public void addBookCommentCount(String bookId, int value) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(getInstance().collection(BOOK_COLLECTION).document(bookId).update(REVIEW_COUNT_COLUMN, FieldValue.increment(value)));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
    }

    /**
     * Same local start + value calculation, clamped at zero, as addStar, here for a user
     * collection's favourite counter. The result is the caller's new local count; for example,
     * start 0 with value 1 returns 1.
     */
    @Override
    public long addCollectionStar(String collectionId, long start, int value) throws ISearchException, IMaintenanceException {
        long result = start + value;
        if (result <= 0) {
            result = 0;
        }
        try {
            Tasks.await(getInstance().collection(USER_COLLECTION_COLLECTION).document(collectionId).update(FAVOURITE_COUNT_COLUMN, FieldValue.increment(value)));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    /**
     * Changes statistic.favorite_count of a quotation. It returns the clamped local total, so
     * start 5 with value -1 returns 4, independent of what the server now holds.
     */
    @Override
    public long addQuotationsStar(String quotationsId, long start, int value) throws ISearchException, IMaintenanceException {
        long result = start + value;
        if (result <= 0) {
            result = 0;
        }
        try {
            Tasks.await(getInstance().collection(QUOTATIONS_COLLECTION).document(quotationsId).update(FAVOURITE_COUNT_COLUMN, FieldValue.increment(value)));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    /**
     * A view is recorded by incrementing statistic.download_count of the book document. The return
     * value follows the same start + value clamp at zero as the star methods.
     */
    @Override
    public long addView(String bookId, long start, int value) throws ISearchException, IMaintenanceException {
        long result = start + value;
        if (result <= 0) {
            result = 0;
        }
        try {
            Tasks.await(getInstance().collection(BOOK_COLLECTION).document(bookId).update(DOWNLOAD_COUNT_COLUMN, FieldValue.increment(value)));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    @Override
    public void addError(ErrorReport item) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(getInstance().collection(ERROR_REPORT_COLLECTION).add(item));
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    @Override
    public void addErrorLog(ErrorLog item) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(getInstance().collection(ERROR_LOG_COLLECTION).add(item));
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Looks up the report by its stored id field, not by document id, then deletes the first match
     * using the match's document id. When nothing matches, nothing happens.
     */
    @Override
    public void deleteError(String id) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot result = Tasks.await(firestore.collection(ERROR_REPORT_COLLECTION).whereEqualTo(ID_COLUMN, id).limit(1).get());

            if (!result.isEmpty()) {
                List<DocumentSnapshot> documents = result.getDocuments();
                DocumentSnapshot document = documents.get(0);
                String commentId = document.getId();
                Tasks.await(firestore.collection(ERROR_REPORT_COLLECTION).document(commentId).delete());
            }

        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    @Override
    public String addFavouriteBook(UserFavouriteBook bean) throws ISearchException, IMaintenanceException {
        try {
            Task<DocumentReference> getFuture = getInstance().collection(USER_FAVOURITE_COLLECTION).add(bean);
            DocumentReference doc = Tasks.await(getFuture);
            return doc.getId();
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    @Override
    public long countFavouriteBook(String userId, String keyword, String bookType, String lang, String readingStatus) {
        try {
            if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                Query query = getInstance().collection(USER_FAVOURITE_COLLECTION)
                        .whereEqualTo(USER_ID_COLUMN, userId);
                if (StringUtils.isNotBlank(keyword)) {
                    keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                    query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
                }
                if (StringUtils.isNotBlank(bookType)) {
                    query = query.whereEqualTo(EXTRAS + "." + BOOK_TYPE_COLUMN_UPPER_CASE, bookType);
                }

                if (StringUtils.isNotBlank(lang)) {
                    query = query.whereEqualTo(EXTRAS + "." + LANG_COLUMN_UPPER_CASE, lang);
                }
                // A readingStatus equal to the name of ReadingStatus.ALL means no reading-status
                // filter, so the count covers every status.
                if (StringUtils.isNotBlank(readingStatus) && !ReadingStatus.ALL.name().equals(readingStatus)) {
                    query = query.whereEqualTo(EXTRAS + "." + READING_STATUS_COLUMN_UPPER_CASE, readingStatus);
                }
                Task<AggregateQuerySnapshot> future = query.count().get(AggregateSource.SERVER);

                AggregateQuerySnapshot snapshot = Tasks.await(future);
                return snapshot.getCount();
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
        }
        return 0;
    }

    @Override
    public String addFavouriteCollection(UserFavouriteCollection bean) throws ISearchException, IMaintenanceException {
        try {
            Task<DocumentReference> getFuture = getInstance().collection(USER_FAVOURITE_COLLECTION_COLLECTION).add(bean);
            DocumentReference doc = Tasks.await(getFuture);
            return doc.getId();
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    @Override
    public String addFavouriteQuotations(UserFavouriteQuotations bean) throws ISearchException, IMaintenanceException {
        try {
            Task<DocumentReference> getFuture = getInstance().collection(USER_FAVOURITE_QUOTATIONS_COLLECTION).add(bean);
            DocumentReference doc = Tasks.await(getFuture);
            return doc.getId();
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    @Override
    public void deleteFavouriteBook(String id) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(getInstance().collection(USER_FAVOURITE_COLLECTION).document(id).delete());
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Matches on user.id and bookId and deletes only the first hit. If duplicate favourites of one
     * book exist, one of them remains after each call.
     */
    @Override
    public void deleteFavouriteBook(String userId, String id) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot result = Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION)
                    .whereEqualTo(USER_ID_COLUMN, userId)
                    .whereEqualTo(BOOK_ID_COLUMN, id).limit(1).get());

            if (!result.isEmpty()) {
                List<DocumentSnapshot> documents = result.getDocuments();
                DocumentSnapshot document = documents.get(0);
                String commentId = document.getId();
                Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION).document(commentId).delete());
            }

        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Writes the new status into extras.READING_STATUS, the field that countFavouriteBook and the
     * filtered searchFavouriteBook compare against. Only the first favourite matching user and
     * book is changed, and no match does nothing.
     */
    @Override
    public void updateReadingStatusFavouriteBook(String userId, String id, String readingStatus) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot result = Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION)
                    .whereEqualTo(USER_ID_COLUMN, userId)
                    .whereEqualTo(BOOK_ID_COLUMN, id).limit(1).get());

            if (!result.isEmpty()) {
                List<DocumentSnapshot> documents = result.getDocuments();
                DocumentSnapshot document = documents.get(0);
                String commentId = document.getId();
                Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION).document(commentId)
                        .update(EXTRAS + "." + READING_STATUS_COLUMN_UPPER_CASE, readingStatus));
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    @Override
    public void deleteFavouriteCollection(String id) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(getInstance().collection(USER_FAVOURITE_COLLECTION_COLLECTION).document(id).delete());
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    @Override
    public void deleteFavouriteQuotations(String id) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(getInstance().collection(USER_FAVOURITE_QUOTATIONS_COLLECTION).document(id).delete());
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Stamps createdTime with the device clock before serialising, then merge-writes under the
     * comment's own id. That id is also the return value, so the caller must set it before
     * calling.
     */
    @Override
    public String addComment(Comment item) throws ISearchException, IMaintenanceException {
        try {
            item.setCreatedTime(System.currentTimeMillis());
            Map<String, Object> dataMap = JsonUtils.objectToMap(item);
            Task<Void> future = getInstance().collection(USER_COMMENT_COLLECTION).document(item.getId()).set(dataMap, SetOptions.merge());
            Tasks.await(future);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return item.getId();
    }

    @Override
    public String updateComment(Comment item) throws ISearchException, IMaintenanceException {
        try {
            Map<String, Object> dataMap = JsonUtils.objectToMap(item);
            // statistic, adminComments and created_time are removed so that the merge write keeps
            // the stored counters, admin replies and original creation time. The user's editable
            // fields are still replaced.
            dataMap.remove(STATISTIC);
            dataMap.remove(ADMINCOMMENTS_COLUMN);
            dataMap.remove(CREATED_TIME_COLUMN);

            Task<Void> future = getInstance().collection(USER_COMMENT_COLLECTION).document(item.getId()).set(dataMap, SetOptions.merge());
            Tasks.await(future);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return item.getId();
    }

    @Override
    public void deleteComment(String id) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(getInstance().collection(USER_COMMENT_COLLECTION).document(id).delete());
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Stores the reply inside the parent comment's userComments map, keyed by the reply id. The
     * string path is split on dots, so a reply id containing a dot would nest deeper. update also
     * fails when the parent comment does not exist.
     */
    @Override
    public void addChildComment(String id, Comment item) throws ISearchException, IMaintenanceException {
        try {
            item.setCreatedTime(System.currentTimeMillis());
            Map<String, Object> dataMap = JsonUtils.objectToMap(item);
            Task<Void> future = getInstance().collection(USER_COMMENT_COLLECTION).document(id).update(USERCOMMENTS_COLUMN + "." + item.getId(), dataMap);
            Tasks.await(future);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * FieldValue.delete removes just that reply entry from the userComments map. The parent
     * comment and its other replies stay untouched.
     */
    @Override
    public void deleteChildComment(String id, String childId) throws ISearchException, IMaintenanceException {
        try {
            Task<Void> future = getInstance().collection(USER_COMMENT_COLLECTION).document(id).update(USERCOMMENTS_COLUMN + "." + childId, FieldValue.delete());
            Tasks.await(future);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Returns currentValue + value floored at 0, so 0 and -1 give 0. The server counter at
     * statistic.favorite_count is changed by the same value atomically.
     */
    @Override
    public long addCommentStar(String commentId, long currentValue, int value) throws ISearchException, IMaintenanceException {
        long result = currentValue + value;
        if (result <= 0) {
            result = 0;
        }
        try {
            Tasks.await(getInstance().collection(USER_COMMENT_COLLECTION).document(commentId).update(FAVOURITE_COUNT_COLUMN, FieldValue.increment(value)));
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    @Override
    public long addChildCommentStar(String commentId, String childCommentId, long currentValue, int value) throws ISearchException, IMaintenanceException {
        long result = currentValue + value;
        if (result <= 0) {
            result = 0;
        }
        try {
            // The path userComments.<childCommentId>.statistic.favorite_count reaches into the
            // reply's own statistic map. The parent comment's counter is not touched.
            Tasks.await(getInstance().collection(USER_COMMENT_COLLECTION).document(commentId).update(USERCOMMENTS_COLUMN + "." + childCommentId + "." + FAVOURITE_COUNT_COLUMN, FieldValue.increment(value)));
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Bumps statistic.review_count and then refreshes the time field, awaiting each update in
     * turn. searchComment orders by time, so a comment whose count changes moves to the top of
     * newest-first lists.
     */
    @Override
    public long addCommentCount(String commentId, long currentValue, int value) throws ISearchException, IMaintenanceException {
        long result = currentValue + value;
        if (result <= 0) {
            result = 0;
        }
        try {
            FirebaseFirestore instance = getInstance();
            Tasks.await(instance.collection(USER_COMMENT_COLLECTION).document(commentId).update(REVIEW_COUNT_COLUMN, FieldValue.increment(value)));
            Tasks.await(instance.collection(USER_COMMENT_COLLECTION).document(commentId).update(TIME_COLUMN, System.currentTimeMillis()));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new ISearchException(e);
        }
        return result;
    }

    /**
     * Fetches comments whose stored id field is in listId and skips documents that fail to map.
     * The result then goes through mapCommentUser, which can drop comments by blocked users. The
     * order follows Firestore, not listId. A null or empty list returns an empty list without a
     * query.
     */
    @Override
    public List<Comment> getComment(List<String> listId) throws ISearchException, IMaintenanceException {
        List<Comment> result = new ArrayList<>();
        try {
            if (CollectionUtils.isEmpty(listId)) {
                return result;
            }

            FirebaseFirestore firestore = getInstance();
            // Firestore caps how many values a whereIn filter accepts, so a list beyond that limit
            // fails the query and surfaces as ISearchException. The limit equals the list size
            // because each id matches at most one document.
            QuerySnapshot snapshot = Tasks.await(firestore.collection(USER_COMMENT_COLLECTION)
                    .whereIn(ID_COLUMN, listId).limit(listId.size()).get());
            List<DocumentSnapshot> documents = snapshot.getDocuments();
            for (DocumentSnapshot document : documents) {
                try {
                    result.add(JsonUtils.mapToObject(document.getData(), Comment.class));
                } catch (Exception e1) {
                    Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
                }
            }
            result = mapCommentUser(result);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }

        return result;
    }

    @Override
    public String addReview(Review item) throws ISearchException, IMaintenanceException {
        try {
            Map<String, Object> dataMap = JsonUtils.objectToMap(item);
            Task<Void> future = getInstance().collection(USER_REVIEW_COLLECTION).document(item.getId()).set(dataMap, SetOptions.merge());
            Tasks.await(future);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return item.getId();
    }

    @Override
    public String updateReview(Review item) throws ISearchException, IMaintenanceException {
        try {
            Map<String, Object> dataMap = JsonUtils.objectToMap(item);
            dataMap.remove(STATISTIC);
            dataMap.remove(EXTRAS);
            Task<Void> future = getInstance().collection(USER_REVIEW_COLLECTION).document(item.getId()).set(dataMap, SetOptions.merge());
            Tasks.await(future);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return item.getId();
    }

    @Override
    public void deleteReview(String id) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(getInstance().collection(USER_REVIEW_COLLECTION).document(id).delete());
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Here a single document that fails to map aborts the whole call with ISearchException.
     * getComment and getBooks instead skip such documents.
     */
    @Override
    public List<Category> getCategories(List<String> listId) throws ISearchException, IMaintenanceException {
        List<Category> result = new ArrayList<>();
        try {
            if (!CollectionUtils.isEmpty(listId)) {
                FirebaseFirestore firestore = getInstance();
                QuerySnapshot snapshot = Tasks.await(firestore.collection(CATEGORY_COLLECTION)
                        .whereIn(ID_COLUMN, listId).limit(listId.size()).get());
                List<DocumentSnapshot> documents = snapshot.getDocuments();
                for (DocumentSnapshot document : documents) {
                    result.add(JsonUtils.mapToObject(document.getData(), Category.class));
                }
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Orders categories by name across every level, with no parent filter. Pages are fetched with
     * startAfter on the previous page's last document.
     */
    @Override
    public Page<Category> searchAllCategory(String keyword, int pageNumber, int pageSize, DocumentSnapshot last, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        Page<Category> result = new Page<>(pageNumber, pageSize);
        try {
            Query query = getInstance().collection(CATEGORY_COLLECTION)
                    .orderBy(NAME_COLUMN, Query.Direction.ASCENDING)
                    .limit(pageSize);
            // startAfter continues after the given snapshot's position in the name ordering, so
            // last must come from a query with the same ordering and filters.
            if (last != null) {
                query = query.startAfter(last);
            }
            if (StringUtils.isNotBlank(keyword)) {
                // ALMOST matches a normalizeWithoutDiacritics token in keywords. Any other mode
                // matches the normalizeWithDiacritics form in exact_keywords.
                if (searchMode == SearchMode.ALMOST) {
                    keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                    query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
                }else{
                    keyword = Normalizer.normalizeWithDiacritics(keyword);
                    query = query.whereArrayContainsAny(EXACT_KEYWORDS_COLUMN, Arrays.asList(keyword));
                }
            }
            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Category> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            // lastSnapshot ends as the final document returned, or null for an empty page. Callers
            // pass it back as last to fetch the following page.
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), Category.class));
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Lists top-level categories, those whose parent_id is null, ordered by weight and then name.
     * Ids in CategoryFragment.MAIN_CATEGORIES are hidden.
     */
    @Override
    public Page<Category> searchCategory(String keyword, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<Category> result = new Page<>(pageNumber, pageSize);
        try {
            Query query = getInstance().collection(CATEGORY_COLLECTION)
                    .orderBy(WEIGHT_COLUMN, Query.Direction.ASCENDING)
                    .orderBy(NAME_COLUMN, Query.Direction.ASCENDING).whereEqualTo(PARENT_ID_COLUMN, null).limit(pageSize);
            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(keyword)) {
                keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Category> list = new ArrayList<>();
            DocumentSnapshot lastSnapshot = null;
            for (DocumentSnapshot document : querySnapshot.getDocuments()) {
                Category category = JsonUtils.mapToObject(document.getData(), Category.class);
                // Skipped categories still count toward the query limit, so a page can hold fewer
                // than pageSize rows. lastSnapshot stays on the last kept document, not on the
                // last fetched one.
                if (CategoryFragment.MAIN_CATEGORIES.contains(category.getId())) {
                    continue;
                }
                list.add(category);
                lastSnapshot = document;
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Children of the given parent, in weight-then-name order, with nothing hidden. A null parent
     * filters on parent_id == null, the top level, without the MAIN_CATEGORIES exclusion of
     * searchCategory.
     */
    @Override
    public Page<Category> searchCategoryByParent(String keyword, String parent, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<Category> result = new Page<>(pageNumber, pageSize);
        try {
            Query query = getInstance().collection(CATEGORY_COLLECTION)
                    .orderBy(WEIGHT_COLUMN, Query.Direction.ASCENDING)
                    .orderBy(NAME_COLUMN, Query.Direction.ASCENDING).whereEqualTo(PARENT_ID_COLUMN, parent).limit(pageSize);
            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(keyword)) {
                keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Category> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                Category category = JsonUtils.mapToObject(next.getData(), Category.class);
                list.add(category);
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    @Override
    public Page<Category> searchCategoryByParentAndType(String keyword, String parent, String type, String alphabet, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<Category> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(CATEGORY_COLLECTION)
                    .orderBy(WEIGHT_COLUMN, Query.Direction.ASCENDING)
                    .orderBy(NAME_COLUMN, Query.Direction.ASCENDING)
                    .whereEqualTo(PARENT_ID_COLUMN, parent)
                    .whereEqualTo(CATEGORY_TYPE_COLUMN, type)
                    .limit(pageSize);
            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(keyword)) {
                keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
            }
            if (StringUtils.isNotBlank(alphabet)) {
                query = query.whereEqualTo(ALPHABET_COLUMN, alphabet);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Category> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                Category category = JsonUtils.mapToObject(next.getData(), Category.class);
                list.add(category);
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Documents are matched on the stored id field. Ids with no document are simply absent, so the
     * result can be shorter than ids. A document that fails to map fails the whole call.
     */
    @Override
    public List<Author> getAuthors(List<String> ids) throws ISearchException, IMaintenanceException {
        List<Author> result = new ArrayList<>();
        try {
            if (!CollectionUtils.isEmpty(ids)) {
                FirebaseFirestore firestore = getInstance();
                QuerySnapshot snapshot = Tasks.await(firestore.collection(AUTHOR_COLLECTION)
                        .whereIn(ID_COLUMN, ids).limit(ids.size()).get());
                List<DocumentSnapshot> documents = snapshot.getDocuments();
                for (DocumentSnapshot document : documents) {
                    result.add(JsonUtils.mapToObject(document.getData(), Author.class));
                }
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Defaults to SearchMode.ALMOST, the diacritic-insensitive match on keywords.
     */
    @Override
    public Page<Author> searchAuthor(String keyword, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        return searchAuthor(keyword, pageNumber, pageSize, last, SearchMode.ALMOST);
    }

    /**
     * A blank keyword lists every author in ascending name order. A non-blank keyword is
     * normalised and matched exactly as in searchAllCategory.
     */
    @Override
    public Page<Author> searchAuthor(String keyword, int pageNumber, int pageSize, DocumentSnapshot last, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        Page<Author> result = new Page<>(pageNumber, pageSize);
        try {
            Query query = getInstance().collection(AUTHOR_COLLECTION)
                    .orderBy(NAME_COLUMN, Query.Direction.ASCENDING)
                    .limit(pageSize);
            if (last != null) {
                query = query.startAfter(last);
            }
            if (StringUtils.isNotBlank(keyword)) {
                if (searchMode == SearchMode.ALMOST) {
                    keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                    query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
                }else{
                    keyword = Normalizer.normalizeWithDiacritics(keyword);
                    // whereArrayContainsAny with a one-element list matches the same documents as
                    // whereArrayContains on that single token.
                    query = query.whereArrayContainsAny(EXACT_KEYWORDS_COLUMN, Arrays.asList(keyword));
                }
            }
            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Author> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), Author.class));
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Only authors with a non-null description are returned; Firestore's != filter also excludes
     * documents that lack the field. AuthorSortType.name sorts by name descending, so Z comes
     * first. Any other sort type orders by favourite count, highest first. No keyword filter is
     * applied.
     */
    @Override
    public Page<Author> searchAuthorHavingDesc(int pageNumber, int pageSize, AuthorSortType sortType, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<Author> result = new Page<>(pageNumber, pageSize);
        try {
            String name = AuthorSortType.name == sortType ? NAME_COLUMN : FAVOURITE_COUNT_COLUMN;
            CollectionReference collection = getInstance().collection(AUTHOR_COLLECTION);
            DocumentSnapshot lastSnapshot = null;
            List<Author> list = new ArrayList<>();
            Query query = collection.whereNotEqualTo(DESCRIPTION_COLUMN, null).orderBy(name, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (last != null) {
                query = query.startAfter(last);
            }
            Task<QuerySnapshot> future = query.get();

            QuerySnapshot querySnapshot = Tasks.await(future);
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), Author.class));
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Convenience overload with no book type, no language and ALMOST keyword matching.
     */
    @Override
    public Page<Book> searchBookMostStar(String keyword, String authorId, List<String> categories, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        return searchBookMostStar(keyword, authorId, categories, null, null, pageNumber, pageSize, last, SearchMode.ALMOST);
    }

    @Override
    public Page<Book> searchBookMostStar(String keyword, String authorId, List<String> categories, String bookType, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        return searchBookMostStar(keyword, authorId, categories, bookType, null, pageNumber, pageSize, last, SearchMode.ALMOST);
    }

    @Override
    public Page<Book> searchBookMostStar(String keyword, String authorId, List<String> categories, String bookType, String lang, int pageNumber, int pageSize, DocumentSnapshot last, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        Page<Book> result = new Page<>(pageNumber, pageSize);
        try {
            Query query = getInstance().collection(BOOK_COLLECTION)
                    .orderBy(FAVOURITE_COUNT_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(authorId)) {
                query = query.whereEqualTo(AUTHOR_ID_COLUMN, authorId);
            }

            // Any overlap between categories and all_category_ids qualifies; for example,
            // categories [a, b] matches a book tagged [b, c].
            if (!CollectionUtils.isEmpty(categories)) {
                query = query.whereArrayContainsAny(ALL_CATEGORY_ID_COLUMN, categories);
            }

            // bookType is checked only for null. An empty string therefore still adds a book_type
            // == "" filter and matches only books stored with that exact value.
            if (bookType != null) {
                query = query.whereEqualTo(BOOK_TYPE_COLUMN, bookType);
            }

            if (StringUtils.isNotBlank(lang)) {
                query = query.whereEqualTo(LANG_COLUMN, lang);
            }

            if (StringUtils.isNotBlank(keyword)) {
                if (searchMode == SearchMode.ALMOST) {
                    keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                    query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
                }else{
                    keyword = Normalizer.normalizeWithDiacritics(keyword);
                    query = query.whereArrayContainsAny(EXACT_KEYWORDS_COLUMN, Arrays.asList(keyword));
                }
            }

            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                query = query.whereEqualTo(COPYRIGHT_COLUMN, true);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Book> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                // A document that fails to map is logged and skipped without moving the cursor.
                // The page can then be short, and lastSnapshot stays on the last document that
                // mapped.
                try {
                    Book book = JsonUtils.mapToObject(next.getData(), Book.class);
                    list.add(book);
                    lastSnapshot = next;
                } catch (Exception e1) {
                    Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
                }
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    @Override
    public Page<Book> searchBookNewest(String keyword, String authorId, List<String> categories, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        return searchBookNewest(keyword, authorId, categories, null, null, pageNumber, pageSize, last, SearchMode.ALMOST);
    }

    @Override
    public Page<Book> searchBookNewest(String keyword, String authorId, List<String> categories, String bookType, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        return searchBookNewest(keyword, authorId, categories, bookType, null, pageNumber, pageSize, last, SearchMode.ALMOST);
    }

    /**
     * Same filters as searchBookMostStar but ordered by time, newest first. A cursor taken from
     * one ordering does not line up with the other.
     */
    @Override
    public Page<Book> searchBookNewest(String keyword, String authorId, List<String> categories, String bookType, String lang, int pageNumber, int pageSize, DocumentSnapshot last, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        Page<Book> result = new Page<>(pageNumber, pageSize);
        try {
            Query query = getInstance().collection(BOOK_COLLECTION)
                    .orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(authorId)) {
                query = query.whereEqualTo(AUTHOR_ID_COLUMN, authorId);
            }

            if (!CollectionUtils.isEmpty(categories)) {
                query = query.whereArrayContainsAny(ALL_CATEGORY_ID_COLUMN, categories);
            }

            if (bookType != null) {
                query = query.whereEqualTo(BOOK_TYPE_COLUMN, bookType);
            }

            if (StringUtils.isNotBlank(lang)) {
                query = query.whereEqualTo(LANG_COLUMN, lang);
            }

            if (StringUtils.isNotBlank(keyword)) {
                if (searchMode == SearchMode.ALMOST) {
                    keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                    query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
                }else{
                    keyword = Normalizer.normalizeWithDiacritics(keyword);
                    query = query.whereArrayContainsAny(EXACT_KEYWORDS_COLUMN, Arrays.asList(keyword));
                }
            }

            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                query = query.whereEqualTo(COPYRIGHT_COLUMN, true);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Book> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                try {
                    Book book = JsonUtils.mapToObject(next.getData(), Book.class);
                    list.add(book);
                    lastSnapshot = next;
                } catch (Exception e1) {
                    Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
                }
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    @Override
    public Page<Book> searchBookSeries(String bookSeries, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        // The page starts with an empty row list, so a blank series returns a usable empty page
        // without running a query.
        Page<Book> result = new Page<>(new ArrayList<>(), pageNumber, pageSize, 0);
        try {
            if (StringUtils.isBlank(bookSeries)){
                return result;
            }

            Query query = getInstance().collection(BOOK_COLLECTION)
                    .orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (last != null) {
                query = query.startAfter(last);
            }

            // By this point bookSeries is non-blank, so the series filter is always added.
            if (StringUtils.isNotBlank(bookSeries)) {
                query = query.whereEqualTo(BOOK_SERIES_COLUMN, bookSeries);
            }

            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                query = query.whereEqualTo(COPYRIGHT_COLUMN, true);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Book> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                try {
                    Book book = JsonUtils.mapToObject(next.getData(), Book.class);
                    list.add(book);
                    lastSnapshot = next;
                } catch (Exception e1) {
                    Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
                }
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Picks the starting book for randomBooks. The current time, formatted with Const.YYYYMMDD, is
     * parsed as a number and reduced modulo DOC_SIZE_BASE, and that value is the startAt cursor on
     * the ascending time ordering. The first matching book at or after it is returned. For
     * example, a parsed value of 12345 gives startAt(345). Calls that see the same formatted
     * string get the same book.
     */
    private DocumentSnapshot getRandomDoc(String authorId, String categoryId) throws ISearchException, IMaintenanceException {
        DocumentSnapshot snapshot;
        try {
            FirebaseFirestore instance = getInstance();
            long number = Long.parseLong(DateTimeUtils.formatTime(System.currentTimeMillis(), Const.YYYYMMDD));
            Query query = instance.collection(BOOK_COLLECTION).orderBy(TIME_COLUMN, Query.Direction.ASCENDING).startAt(number % DOC_SIZE_BASE).limit(1);

            if (StringUtils.isNotBlank(authorId)) {
                query = query.whereEqualTo(AUTHOR_ID_COLUMN, authorId);
            }

            if (StringUtils.isNotBlank(categoryId)) {
                query = query.whereEqualTo(CATEGORY_ID_COLUMN, categoryId);
            }

            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                query = query.whereEqualTo(COPYRIGHT_COLUMN, true);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<DocumentSnapshot> documents = querySnapshot.getDocuments();

            snapshot = documents.get(0);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }

        return snapshot;
    }

    @Override
    public List<Book> randomBooks(String authorId, String categoryId, int limit) throws ISearchException, IMaintenanceException {
        List<Book> result = new ArrayList<>();
        try {
            DocumentSnapshot doc = getRandomDoc(authorId, categoryId);

            // With no orderBy, the startAt cursor follows document-id order. The result is the
            // chosen book followed by matching books whose ids come after it, not the books that
            // follow it by time.
            Query query = getInstance().collection(BOOK_COLLECTION)
                    .startAt(doc)
                    .limit(limit);

            if (StringUtils.isNotBlank(authorId)) {
                query = query.whereEqualTo(AUTHOR_ID_COLUMN, authorId);
            }
            if (StringUtils.isNotBlank(categoryId)) {
                query = query.whereEqualTo(CATEGORY_ID_COLUMN, categoryId);
            }

            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                query = query.whereEqualTo(COPYRIGHT_COLUMN, true);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            for (DocumentSnapshot document : querySnapshot.getDocuments()) {
                try {
                    result.add(JsonUtils.mapToObject(document.getData(), Book.class));
                } catch (Exception e1) {
                    Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
                }
            }

        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    @Override
    public Page<Collection> searchCollection(int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<Collection> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(COLLECTION_COLLECTION)
                    .orderBy(WEIGHT_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (last != null) {
                query = query.startAfter(last);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Collection> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), Collection.class));
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    @Override
    public List<Book> getBooks(List<String> ids) throws ISearchException, IMaintenanceException {
        List<Book> result = new ArrayList<>();
        try {
            if (!CollectionUtils.isEmpty(ids)) {

                Query query = getInstance().collection(BOOK_COLLECTION)
                        .whereIn(ID_COLUMN, ids).limit(ids.size());

                if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                    query = query.whereEqualTo(COPYRIGHT_COLUMN, true);
                }

                Task<QuerySnapshot> future = query.get();
                QuerySnapshot querySnapshot = Tasks.await(future);
                List<DocumentSnapshot> documents = querySnapshot.getDocuments();
                for (DocumentSnapshot document : documents) {
                    try {
                        result.add(JsonUtils.mapToObject(document.getData(), Book.class));
                    } catch (Exception e1) {
                        Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
                    }
                }
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Fetches reviews by their stored id field; a review that fails to map is logged and left out,
     * and the rest are still returned.
     */
    @Override
    public List<Review> getReviews(List<String> ids) throws ISearchException, IMaintenanceException {
        List<Review> result = new ArrayList<>();
        try {
            if (!CollectionUtils.isEmpty(ids)) {
                FirebaseFirestore firestore = getInstance();
                QuerySnapshot snapshot = Tasks.await(firestore.collection(USER_REVIEW_COLLECTION)
                        .whereIn(ID_COLUMN, ids).limit(ids.size()).get());
                List<DocumentSnapshot> documents = snapshot.getDocuments();
                for (DocumentSnapshot document : documents) {
                    try {
                        result.add(JsonUtils.mapToObject(document.getData(), Review.class));
                    } catch (Exception e1) {
                        Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
                    }
                }
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Unlike getBooks, a document that fails to map here fails the whole call. The mapped list
     * then goes through mapCollectionUser, which removes collections owned by blocked users and
     * fills in owner names and photos.
     */
    @Override
    public List<UserCollection> getCollections(List<String> ids) throws ISearchException, IMaintenanceException {
        List<UserCollection> result = new ArrayList<>();
        try {
            if (CollectionUtils.isEmpty(ids)) {
                return result;
            }

            FirebaseFirestore firestore = getInstance();
            QuerySnapshot snapshot = Tasks.await(firestore.collection(USER_COLLECTION_COLLECTION)
                    .whereIn(ID_COLUMN, ids).limit(ids.size()).get());
            List<DocumentSnapshot> documents = snapshot.getDocuments();
            for (DocumentSnapshot document : documents) {
                result.add(JsonUtils.mapToObject(document.getData(), UserCollection.class));
            }
            result = mapCollectionUser(result);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }

        return result;
    }

    /**
     * Quotations by stored id. A null or empty list returns an empty list without a query, and the
     * order follows Firestore rather than listId.
     */
    @Override
    public List<Quotations> getQuotations(List<String> listId) throws ISearchException, IMaintenanceException {
        List<Quotations> result = new ArrayList<>();
        try {
            if (!CollectionUtils.isEmpty(listId)) {
                FirebaseFirestore firestore = getInstance();
                QuerySnapshot snapshot = Tasks.await(firestore.collection(QUOTATIONS_COLLECTION)
                        .whereIn(ID_COLUMN, listId).limit(listId.size()).get());
                List<DocumentSnapshot> documents = snapshot.getDocuments();
                for (DocumentSnapshot document : documents) {
                    result.add(JsonUtils.mapToObject(document.getData(), Quotations.class));
                }
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * A blank userId drops the owner filter, so the query spans every user's favourites. Results
     * come newest first, and keywords match only in the diacritic-free form.
     */
    @Override
    public Page<UserFavouriteBook> searchFavouriteBook(String keyword, String userId,
                                                       int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<UserFavouriteBook> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(USER_FAVOURITE_COLLECTION)
                    .orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);

            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(userId)) {
                query = query.whereEqualTo(USER_ID_COLUMN, userId);
            }

            if (StringUtils.isNotBlank(keyword)) {
                keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<UserFavouriteBook> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), UserFavouriteBook.class));
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    @Override
    public Page<UserFavouriteBook> searchFavouriteBook(String keyword, String userId, String bookType, String lang, String readingStatus,
                                                       boolean last_update_time, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<UserFavouriteBook> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            // last_update_time true lists the most recent favourites first, false the oldest
            // first. A cursor from one direction must not be reused with the other.
            Direction filterDirection = last_update_time ?  Direction.DESCENDING : Direction.ASCENDING;
            Query query = getInstance().collection(USER_FAVOURITE_COLLECTION)
                    .orderBy(TIME_COLUMN, filterDirection)
                    .limit(pageSize);

            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(userId)) {
                query = query.whereEqualTo(USER_ID_COLUMN, userId);
            }

            if (StringUtils.isNotBlank(keyword)) {
                keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
            }

            if (StringUtils.isNotBlank(bookType)) {
                query = query.whereEqualTo(EXTRAS + "." + BOOK_TYPE_COLUMN_UPPER_CASE, bookType);
            }

            if (StringUtils.isNotBlank(lang)) {
                query = query.whereEqualTo(EXTRAS + "." + LANG_COLUMN_UPPER_CASE, lang);
            }

            if (StringUtils.isNotBlank(readingStatus) && !ReadingStatus.ALL.name().equals(readingStatus)) {
                query = query.whereEqualTo(EXTRAS + "." + READING_STATUS_COLUMN_UPPER_CASE, readingStatus);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<UserFavouriteBook> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), UserFavouriteBook.class));
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Overload using ALMOST keyword matching.
     */
    @Override
    public Page<UserCollection> searchUserCollectionNewest(String keyword, String userId, PublicAccessEnum publicAccess, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        return searchUserCollectionNewest(keyword, userId, publicAccess, pageNumber, pageSize, last, SearchMode.ALMOST);
    }

    @Override
    public Page<UserCollection> searchUserCollectionMostStar(String keyword, String userId, PublicAccessEnum publicAccess, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        return searchUserCollectionMostStar(keyword, userId, publicAccess, pageNumber, pageSize, last, SearchMode.ALMOST);
    }

    @Override
    public Page<UserFavouriteCollection> searchFavouriteCollection(String keyword, String userId, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<UserFavouriteCollection> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(USER_FAVOURITE_COLLECTION_COLLECTION)
                    .orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);

            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(userId)) {
                query = query.whereEqualTo(USER_ID_COLUMN, userId);
            }

            if (StringUtils.isNotBlank(keyword)) {
                keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<UserFavouriteCollection> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), UserFavouriteCollection.class));
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Favourite quotations, paged newest first. The keyword is normalised without diacritics and
     * matched on keywords.
     */
    @Override
    public Page<UserFavouriteQuotations> searchFavouriteQuotations(String keyword, String userId, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<UserFavouriteQuotations> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(USER_FAVOURITE_QUOTATIONS_COLLECTION)
                    .orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);

            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(userId)) {
                query = query.whereEqualTo(USER_ID_COLUMN, userId);
            }

            if (StringUtils.isNotBlank(keyword)) {
                keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<UserFavouriteQuotations> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), UserFavouriteQuotations.class));
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * publicAccess is compared as the enum object, not its name. Non-ALMOST keyword matching reads
     * exactKeywords.
     */
    @Override
    public Page<UserCollection> searchUserCollectionNewest(String keyword, String userId, PublicAccessEnum publicAccess, int pageNumber, int pageSize, DocumentSnapshot last, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        Page<UserCollection> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(USER_COLLECTION_COLLECTION)
                    .orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(userId)) {
                query = query.whereEqualTo(USER_ID_COLUMN, userId);
            }

            if (publicAccess != null) {
                query = query.whereEqualTo(PUBLIC_ACCESS_COLUMN, publicAccess);
            }

            if (StringUtils.isNotBlank(keyword)) {
                if (searchMode == SearchMode.ALMOST) {
                    keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                    query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
                }else{
                    keyword = Normalizer.normalizeWithDiacritics(keyword);
                    query = query.whereArrayContainsAny(EXACT_KEYWORDS_CAMEL_COLUMN, Arrays.asList(keyword));
                }
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<UserCollection> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), UserCollection.class));
            }
            // mapCollectionUser runs after the limit, so collections of blocked owners removed
            // here shorten the page. lastSnapshot still sits on the last fetched document, so
            // removed rows are not fetched again.
            result.setRows(mapCollectionUser(list));
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Ordered by statistic.favorite_count, the counter that addCollectionStar changes. Filters and
     * owner mapping are the same as in searchUserCollectionNewest.
     */
    @Override
    public Page<UserCollection> searchUserCollectionMostStar(String keyword, String userId, PublicAccessEnum publicAccess, int pageNumber, int pageSize, DocumentSnapshot last, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        Page<UserCollection> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(USER_COLLECTION_COLLECTION)
                    .orderBy(FAVOURITE_COUNT_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(userId)) {
                query = query.whereEqualTo(USER_ID_COLUMN, userId);
            }

            if (publicAccess != null) {
                query = query.whereEqualTo(PUBLIC_ACCESS_COLUMN, publicAccess);
            }

            if (StringUtils.isNotBlank(keyword)) {
                if (searchMode == SearchMode.ALMOST) {
                    keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                    query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
                }else{
                    keyword = Normalizer.normalizeWithDiacritics(keyword);
                    query = query.whereArrayContainsAny(EXACT_KEYWORDS_CAMEL_COLUMN, Arrays.asList(keyword));
                }
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<UserCollection> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), UserCollection.class));
            }

            result.setRows(mapCollectionUser(list));
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Returns only a first page, numbered 0 and with no cursor input, of collections newest first.
     * Unlike the other collection searches it skips mapCollectionUser, so owner names and photos
     * are those stored in the documents.
     */
    @Override
    public Page<UserCollection> searchMyUserCollection(String userId, int pageSize) throws ISearchException, IMaintenanceException {
        Page<UserCollection> result = new Page<>(0, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(USER_COLLECTION_COLLECTION)
                    .orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);

            if (StringUtils.isNotBlank(userId)) {
                query = query.whereEqualTo(USER_ID_COLUMN, userId);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<UserCollection> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot last = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                last = next;
                list.add(JsonUtils.mapToObject(next.getData(), UserCollection.class));
            }
            result.setRows(list);
            result.setLast(last);
            return result;
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Reads the documents written by upsertUserKeyword, most-used first by their favourite count.
     * The type filter compares against keywordTypeEnum.name(), and a null type lists all types.
     */
    @Override
    public Page<UserKeyword> searchUserKeywordMostStar(int pageNumber, int pageSize, KeywordTypeEnum keywordTypeEnum, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<UserKeyword> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(USER_KEYWORD_COLLECTION)
                    .orderBy(FAVOURITE_COUNT_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);

            if (last != null) {
                query = query.startAfter(last);
            }

            if (keywordTypeEnum != null) {
                query = query.whereEqualTo(CATEGORY_TYPE_COLUMN, keywordTypeEnum.name());
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<UserKeyword> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), UserKeyword.class));
            }

            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Ordered by time, which upsertUserKeyword refreshes on every repeat. A keyword used again
     * recently therefore rises to the top.
     */
    @Override
    public Page<UserKeyword> searchUserKeywordNewest(int pageNumber, int pageSize, KeywordTypeEnum keywordTypeEnum, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<UserKeyword> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(USER_KEYWORD_COLLECTION)
                    .orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);

            if (last != null) {
                query = query.startAfter(last);
            }

            if (keywordTypeEnum != null) {
                query = query.whereEqualTo(CATEGORY_TYPE_COLUMN, keywordTypeEnum.name());
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<UserKeyword> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), UserKeyword.class));
            }

            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Returns the favourite document's id when the user has favourited the book, otherwise null.
     * That id is what deleteFavouriteBook(String) expects.
     */
    @Override
    public String isFavouriteBook(String bookId, String userId) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            List<DocumentSnapshot> result = Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION)
                    .whereEqualTo(USER_ID_COLUMN, userId)
                    .whereEqualTo(BOOK_ID_COLUMN, bookId).limit(1).get())
                    .getDocuments();

            if (!CollectionUtils.isEmpty(result)) {
                return result.get(0).getId();
            }

            return null;
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Returns the favourite-collection document id for this user and collection, or null when
     * there is none.
     */
    @Override
    public String isFavouriteCollection(String collectionId, String userId) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            List<DocumentSnapshot> result = Tasks.await(firestore.collection(USER_FAVOURITE_COLLECTION_COLLECTION)
                            .whereEqualTo(USER_ID_COLUMN, userId)
                            .whereEqualTo(COLLECTION_ID_COLUMN, collectionId)
                            .limit(1).get())
                    .getDocuments();

            if (!CollectionUtils.isEmpty(result)) {
                return result.get(0).getId();
            }
            return null;
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Returns the favourite-quotations document id for this user and quotation, or null when there
     * is none.
     */
    @Override
    public String isFavouriteQuotations(String quotationsId, String userId) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            List<DocumentSnapshot> result = Tasks.await(firestore.collection(USER_FAVOURITE_QUOTATIONS_COLLECTION)
                            .whereEqualTo(USER_ID_COLUMN, userId)
                            .whereEqualTo(QUOTATIONS_ID_COLUMN, quotationsId)
                            .limit(1).get())
                    .getDocuments();

            if (!CollectionUtils.isEmpty(result)) {
                return result.get(0).getId();
            }
            return null;
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * type is the whole collection name to read, for example TOP_LIFETIME_COLLECTION. Each row is
     * a stub Book holding only the document id and the favourite count, so callers needing details
     * load the books by id.
     */
    @Override
    public Page<Book> searchTop(String type, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<Book> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(type)
                    .orderBy(FAVOURITE_COUNT_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);

            if (last != null) {
                query = query.startAfter(last);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Book> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                Book book = new Book();
                book.setId(next.getId());
                BookStatistic statistic = new BookStatistic();
                // getLong returns null when a ranking document lacks statistic.favorite_count.
                statistic.setFavoriteCount(next.getLong(FAVOURITE_COUNT_COLUMN));
                book.setStatistic(statistic);
                list.add(book);
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Overload that lists comments newest first.
     */
    @Override
    public Page<Comment> searchComment(String bookId, String userId, PublicAccessEnum publicAccess, String type,
                                       int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        return searchComment(bookId, userId, publicAccess, type, true, pageNumber, pageSize, last);
    }

    /**
     * Book, author and type filters run in the query. publicAccess is applied afterwards in code,
     * and author profiles are then mapped in.
     */
    @Override
    public Page<Comment> searchComment(String bookId, String userId, PublicAccessEnum publicAccess, String type,
                                       boolean last_update_time, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<Comment> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Direction filterDirection = last_update_time ?  Direction.DESCENDING : Direction.ASCENDING;
            Query query = getInstance().collection(USER_COMMENT_COLLECTION)
                    .orderBy(TIME_COLUMN, filterDirection)
                    .limit(pageSize);

            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(bookId)) {
                query = query.whereEqualTo(BOOK_ID_COLUMN, bookId);
            }

            if (StringUtils.isNotBlank(userId)) {
                query = query.whereEqualTo(USER_ID_COLUMN, userId);
            }

            if (StringUtils.isNotBlank(type)) {
                query = query.whereEqualTo(COMMENT_TYPE_COLUMN, type);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Comment> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                Comment comment = JsonUtils.mapToObject(next.getData(), Comment.class);
                if (publicAccess != null) {
                    // Comments with no publicAccess are always kept, and the others must equal the
                    // requested value. This filtering happens after the limit, so a page can hold
                    // fewer than pageSize rows. Rejected comments do not move lastSnapshot.
                    if (comment.getPublicAccess() == null || (publicAccess.equals(comment.getPublicAccess()))) {
                        list.add(comment);
                    } else {
                        continue;
                    }
                } else {
                    list.add(comment);
                }

                lastSnapshot = next;
            }
            // mapCommentUser may drop further rows by blocked authors after the cursor is already
            // set.
            result.setRows(mapCommentUser(list));
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Unlike searchComment, rows are neither filtered by access nor passed through mapCommentUser.
     */
    @Override
    public Page<Comment> searchMyComment(String userId, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<Comment> result = new Page<>(0, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(USER_COMMENT_COLLECTION)
                    .orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (last != null) {
                // startAfter resumes the time ordering after `last`, so `last` itself is not part
                // of the result, as in the other paged searches.
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(userId)) {
                query = query.whereEqualTo(USER_ID_COLUMN, userId);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Comment> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), Comment.class));
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }

        return result;
    }

    /**
     * Looks up a config by its key field. With limit 1 the loop runs at most once, and null is
     * returned when no config has that key.
     */
    @Override
    public Config getConfig(String key) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore instance = getInstance();
            Task<QuerySnapshot> getFuture = instance.collection(CONFIG_COLLECTION).whereEqualTo(KEY_COLUMN, key).limit(1).get();
            QuerySnapshot querySnapshot = Tasks.await(getFuture);
            Config config = null;
            for (DocumentSnapshot documentSnapshot : querySnapshot.getDocuments()) {
                config = JsonUtils.mapToObject(documentSnapshot.getData(), Config.class);
            }
            return config;
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * The userIds filter uses whereIn on the top-level user_id field, and the type filter compares
     * the enum's name(). Results come newest created_time first.
     */
    @Override
    public Page<Notification> searchNotification(NotificationTypeEnum notificationTypeEnum, List<String> userIds, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<Notification> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(NOTIFICATION_COLLECTION)
                    .orderBy(CREATED_TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);

            if (last != null) {
                query = query.startAfter(last);
            }

            if (notificationTypeEnum != null) {
                query = query.whereEqualTo(NOTIFICATION_TYPE, notificationTypeEnum.name());
            }

            if (!CollectionUtils.isEmpty(userIds)) {
                query = query.whereIn(USER_ID_CAMEL_COLUMN, userIds);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Notification> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), Notification.class));
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    @Override
    public UnreadNotification countUnreadNotification(long last_read_time) {
        UnreadNotification unreadNotification = new UnreadNotification();
        try {
            if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                Task<AggregateQuerySnapshot> futureCountSystem = getInstance().collection(NOTIFICATION_COLLECTION)
                        .whereEqualTo(NOTIFICATION_TYPE, NotificationTypeEnum.system)
                        .whereGreaterThan(CREATED_TIME_COLUMN, last_read_time).count().get(AggregateSource.SERVER);

                AggregateQuerySnapshot snapshot = Tasks.await(futureCountSystem);
                long countSystem = snapshot.getCount();
                unreadNotification.setCountSystem(countSystem);

                unreadNotification.setCount(countSystem);
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
        }
        return unreadNotification;
    }

    @Override
    public Page<ErrorReport> searchErrorReport(String userId, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<ErrorReport> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(ERROR_REPORT_COLLECTION)
                    .orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (last != null) {
                query = query.startAfter(last);
            }

            // userId is checked only for null, so an empty string still adds a user.id == ""
            // filter.
            if (userId != null) {
                query = query.whereEqualTo(USER_ID_COLUMN, userId);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<ErrorReport> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), ErrorReport.class));
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Error reports by stored id. Documents that fail to map are logged and skipped.
     */
    @Override
    public List<ErrorReport> getErrorReport(List<String> ids) throws ISearchException, IMaintenanceException {
        List<ErrorReport> result = new ArrayList<>();
        try {
            if (!CollectionUtils.isEmpty(ids)) {
                FirebaseFirestore firestore = getInstance();
                QuerySnapshot snapshot = Tasks.await(firestore.collection(ERROR_REPORT_COLLECTION)
                        .whereIn(ID_COLUMN, ids).limit(ids.size()).get());
                List<DocumentSnapshot> documents = snapshot.getDocuments();
                for (DocumentSnapshot document : documents) {
                    try {
                        result.add(JsonUtils.mapToObject(document.getData(), ErrorReport.class));
                    } catch (Exception e1) {
                        Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
                    }
                }
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    @Override
    public Page<Quotations> searchQuotationsNewest(String keyword, String authorId, List<String> categories, String bookType, String lang, int pageNumber, int pageSize, DocumentSnapshot last, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        Page<Quotations> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(QUOTATIONS_COLLECTION)
                    .orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);

            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(authorId)) {
                query = query.whereEqualTo(AUTHOR_ID_COLUMN, authorId);
            }

            if (!CollectionUtils.isEmpty(categories)) {
                query = query.whereArrayContainsAny(ALL_CATEGORY_ID_COLUMN, categories);
            }

            if (StringUtils.isNotBlank(bookType)) {
                query = query.whereEqualTo(BOOK_TYPE_COLUMN, bookType);
            }

            if (StringUtils.isNotBlank(lang)) {
                query = query.whereEqualTo(LANG_COLUMN, lang);
            }

            if (StringUtils.isNotBlank(keyword)) {
                if (searchMode == SearchMode.ALMOST) {
                    keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                    query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
                }else{
                    keyword = Normalizer.normalizeWithDiacritics(keyword);
                    query = query.whereArrayContainsAny(EXACT_KEYWORDS_COLUMN, Arrays.asList(keyword));
                }
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Quotations> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                try {
                    Quotations book = JsonUtils.mapToObject(next.getData(), Quotations.class);
                    list.add(book);
                    lastSnapshot = next;
                } catch (Exception e1) {
                    Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
                }
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Quotations ordered by favourite count, highest first, with the same optional filters as
     * searchQuotationsNewest.
     */
    @Override
    public Page<Quotations> searchQuotationsMostStar(String keyword, String authorId, List<String> categories, String bookType, String lang, int pageNumber, int pageSize, DocumentSnapshot last, SearchMode searchMode) throws ISearchException, IMaintenanceException {
        Page<Quotations> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(QUOTATIONS_COLLECTION)
                    .orderBy(FAVOURITE_COUNT_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);

            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(authorId)) {
                query = query.whereEqualTo(AUTHOR_ID_COLUMN, authorId);
            }

            if (!CollectionUtils.isEmpty(categories)) {
                query = query.whereArrayContainsAny(ALL_CATEGORY_ID_COLUMN, categories);
            }

            // Here bookType is checked only against null, unlike in searchQuotationsNewest, so an
            // empty string still adds a book_type filter.
            if (bookType != null) {
                query = query.whereEqualTo(BOOK_TYPE_COLUMN, bookType);
            }

            if (StringUtils.isNotBlank(lang)) {
                query = query.whereEqualTo(LANG_COLUMN, lang);
            }

            if (StringUtils.isNotBlank(keyword)) {
                if (searchMode == SearchMode.ALMOST) {
                    keyword = Normalizer.normalizeWithoutDiacritics(keyword);
                    query = query.whereArrayContains(KEYWORDS_COLUMN, keyword);
                }else{
                    keyword = Normalizer.normalizeWithDiacritics(keyword);
                    query = query.whereArrayContainsAny(EXACT_KEYWORDS_COLUMN, Arrays.asList(keyword));
                }
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Quotations> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                try {
                    Quotations book = JsonUtils.mapToObject(next.getData(), Quotations.class);
                    list.add(book);
                    lastSnapshot = next;
                } catch (Exception e1) {
                    Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
                }
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Alphabet entries for quotations in ascending name order. Entries that fail to map are
     * skipped without moving the cursor.
     */
    @Override
    public Page<QuotationsAlphabet> searchQuotationsAlphabet(int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<QuotationsAlphabet> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(QUOTATIONS_ALPHABET_COLLECTION)
                    .orderBy(NAME_COLUMN, Query.Direction.ASCENDING)
                    .limit(pageSize);

            if (last != null) {
                query = query.startAfter(last);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<QuotationsAlphabet> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                try {
                    QuotationsAlphabet book = JsonUtils.mapToObject(next.getData(), QuotationsAlphabet.class);
                    list.add(book);
                    lastSnapshot = next;
                } catch (Exception e1) {
                    Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
                }
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * The range filter and the ordering use the same weight field, which a Firestore range query
     * needs. Configs with weight >= minWeight come lowest first, so minWeight 5 skips every weight
     * below 5.
     */
    @Override
    public Page<ExtendBookConfig> searchExtendBookConfig(int pageNumber, int pageSize, int minWeight, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<ExtendBookConfig> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(EXTEND_BOOK_CONFIG_COLLECTION)
                    .whereGreaterThanOrEqualTo(WEIGHT_COLUMN, minWeight)
                    .orderBy(WEIGHT_COLUMN, Direction.ASCENDING)
                    .limit(pageSize);

            if (last != null) {
                query = query.startAfter(last);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<ExtendBookConfig> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                try {
                    ExtendBookConfig book = JsonUtils.mapToObject(next.getData(), ExtendBookConfig.class);
                    list.add(book);
                    lastSnapshot = next;
                } catch (Exception e1) {
                    Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
                }
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Fetches every comment of the user in one query and deletes them one at a time. A failed
     * delete is logged and the loop goes on, so the call can finish with some comments left and
     * still return normally.
     */
    @Override
    public void deleteCommentsByUser(String userId) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot snapshot = Tasks.await(firestore.collection(USER_COMMENT_COLLECTION).whereEqualTo(USER_ID_COLUMN, userId).get());
            List<DocumentSnapshot> documents = snapshot.getDocuments();
            for (DocumentSnapshot document : documents) {
                try {
                    Tasks.await(document.getReference().delete());
                } catch (Exception e1) {
                    Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
                }
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Deletes each review whose user.id matches, one at a time. A single failed delete is logged
     * and skipped; only a failed query is rethrown.
     */
    @Override
    public void deleteReviewsByUser(String userId) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot snapshot = Tasks.await(firestore.collection(USER_REVIEW_COLLECTION).whereEqualTo(USER_ID_COLUMN, userId).get());
            List<DocumentSnapshot> documents = snapshot.getDocuments();
            for (DocumentSnapshot document : documents) {
                try {
                    Tasks.await(document.getReference().delete());
                } catch (Exception e1) {
                    Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
                }
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Matched on user.email together with purchaseToken. The loop returns the first document, and
     * Optional.empty means no match.
     */
    @Override
    public Optional<UserPurchaseHistory> getUserPurchaseHistoryByToken(String email, String purchaseToken) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot snapshot = Tasks.await(firestore.collection(USER_PURCHASE_HISTORY_COLLECTION)
                    .whereEqualTo(USER_EMAIL_COLUMN, email)
                    .whereEqualTo(PURCHASE_TOKEN_COLUMN, purchaseToken).limit(1).get());
            List<DocumentSnapshot> documents = snapshot.getDocuments();
            for (DocumentSnapshot document : documents) {
                return Optional.of(JsonUtils.mapToObject(document.getData(), UserPurchaseHistory.class));
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return Optional.empty();
    }

    /**
     * Merge-writes under the history's own id, so writing a purchase with the same id again
     * updates that document instead of adding another.
     */
    @Override
    public void addUserPurchaseHistory(UserPurchaseHistory userPurchaseHistory) throws ISearchException, IMaintenanceException {
        try {
            Map<String, Object> dataMap = JsonUtils.objectToMap(userPurchaseHistory);
            Task<Void> result = getInstance().collection(USER_PURCHASE_HISTORY_COLLECTION).document(userPurchaseHistory.getId()).set(dataMap, SetOptions.merge());
            Tasks.await(result);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * A whitelist entry counts only while its expired_time is at or after the current time in
     * milliseconds. Any failure returns false, which callers cannot tell apart from not being
     * listed.
     */
    @Override
    public boolean isInSubscriptionPlanWhitelist(String email) throws ISearchException, IMaintenanceException {
        try {
            long time = System.currentTimeMillis();
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot snapshot = Tasks.await(firestore.collection(USER_SUBSCRIPTION_PLAN_WHITELIST)
                    .whereEqualTo(EMAIL_COLUMN, email)
                    .whereGreaterThanOrEqualTo(EXPIRED_TIME_COLUMN, time)
                    .limit(1).get());
            List<DocumentSnapshot> documents = snapshot.getDocuments();
            if (!CollectionUtils.isEmpty(documents)) {
                return StringUtils.isNotBlank(documents.get(0).getId());
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
        }
        return false;
    }

    /**
     * Same query as isInSubscriptionPlanWhitelist, but returns the mapped entry. null covers not
     * listed, expired and a failed lookup alike.
     */
    @Override
    public UserSubscriptionPlanWhitelist getInSubscriptionPlanWhitelist(String email) throws ISearchException, IMaintenanceException {
        UserSubscriptionPlanWhitelist result = null;
        try {
            long time = System.currentTimeMillis();
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot snapshot = Tasks.await(firestore.collection(USER_SUBSCRIPTION_PLAN_WHITELIST)
                    .whereEqualTo(EMAIL_COLUMN, email)
                    .whereGreaterThanOrEqualTo(EXPIRED_TIME_COLUMN, time)
                    .limit(1).get());
            List<DocumentSnapshot> documents = snapshot.getDocuments();
            for (DocumentSnapshot document : documents) {
                result = JsonUtils.mapToObject(document.getData(), UserSubscriptionPlanWhitelist.class);
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
        }
        return result;
    }

    /**
     * Uses id as the document id and merges, so only the keys in profile change and other stored
     * fields stay.
     */
    @Override
    public void addOrUpdateUserProfile(String id, Map<String, Object> profile) throws ISearchException, IMaintenanceException {
        try {
            Task<Void> result = getInstance().collection(USER_PROFILE_COLLECTION).document(id).set(profile, SetOptions.merge());
            Tasks.await(result);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Searches by the stored id field, not by the document id that addOrUpdateUserProfile writes
     * to. A written profile is found here only when its id field holds the same value as its
     * document id.
     */
    @Override
    public Optional<UserProfile> getUserProfile(String id) throws ISearchException, IMaintenanceException {
        Optional<UserProfile> result = Optional.empty();
        try {
            Task<QuerySnapshot> getFuture = getInstance().collection(USER_PROFILE_COLLECTION).whereEqualTo(ID_COLUMN, id).limit(1).get();
            QuerySnapshot querySnapshot = Tasks.await(getFuture);
            for (DocumentSnapshot documentSnapshot : querySnapshot.getDocuments()) {
                result = Optional.of(JsonUtils.mapToObject(documentSnapshot.getData(), UserProfile.class));
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Merge-writes the backup under its own id, so a repeated backup with the same id replaces the
     * fields it carries.
     */
    @Override
    public void addUserBackup(UserBackup item) throws ISearchException, IMaintenanceException {
        try {
            Map<String, Object> dataMap = JsonUtils.objectToMap(item);
            Tasks.await(getInstance().collection(USER_BACKUP_COLLECTION).document(item.getId()).set(dataMap, SetOptions.merge()));
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Removes a backup by document id. Deleting an id that does not exist is not reported as an
     * error by Firestore.
     */
    @Override
    public void deleteUserBackup(String id) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(getInstance().collection(USER_BACKUP_COLLECTION).document(id).delete());
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    @Override
    public Page<UserBackup> searchUserBackup(String userId, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<UserBackup> result = new Page<>(pageNumber, pageSize);
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                result.setRows(new ArrayList<>());
                return result;
            }
            Query query = getInstance().collection(USER_BACKUP_COLLECTION)
                    .orderBy(TIME_COLUMN, Query.Direction.DESCENDING)
                    .limit(pageSize);
            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(userId)) {
                query = query.whereEqualTo(USER_ID_UNCAMEL_COLUMN, userId);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<UserBackup> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), UserBackup.class));
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    @Override
    public long countOfBookComments(String bookId) {
        try {
            if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                Query query = getInstance().collection(USER_COMMENT_COLLECTION)
                        .whereEqualTo(BOOK_ID_COLUMN, bookId)
                        .whereEqualTo(PUBLIC_ACCESS_COLUMN, PublicAccessEnum.public_mode.name());

                Task<AggregateQuerySnapshot> future = query.count().get(AggregateSource.SERVER);

                AggregateQuerySnapshot snapshot = Tasks.await(future);
                return snapshot.getCount();

            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
        }
        return 0;
    }

    @Override
    public Page<BookHighlight> searchHighlight(int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<BookHighlight> result = new Page<>(pageNumber, pageSize);
        try {
            // The collection is chosen per call. A cursor taken while filtering was off belongs to
            // the other collection, so the filter state must match between pages.
            String collection = BOOK_HIGHLIGHT_COLLECTION;
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                collection = BOOK_HIGHLIGHT_COLLECTION_FILTER_COPYRIGHT;
            }
            Query query = getInstance().collection(collection)
                    .orderBy(TIME_COLUMN, Direction.DESCENDING)
                    .limit(pageSize);

            Task<QuerySnapshot> future = (last != null ? query.startAfter(last) : query).get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<BookHighlight> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), BookHighlight.class));
            }
            result.setRows(list);
            result.setLast(lastSnapshot);

        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    @Override
    public Page<Category> searchCategoryFilterByType(String type, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<Category> result = new Page<>(pageNumber, pageSize);
        try {
            Query query = getInstance().collection(CATEGORY_FILTER_COLLECTION)
                    .whereEqualTo(CATEGORY_FILTER_TYPE_COLUMN, type)
                    .orderBy(WEIGHT_COLUMN, Direction.ASCENDING)
                    .orderBy(NAME_COLUMN, Direction.ASCENDING)
                    .limit(pageSize);

            Task<QuerySnapshot> future = (last != null ? query.startAfter(last) : query).get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<Category> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                Category category = JsonUtils.mapToObject(next.getData(), Category.class);
                list.add(category);
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Profiles by stored id. Profiles that fail to map are logged and left out; any other failure
     * is rethrown.
     */
    @Override
    public List<UserProfile> getUserProfiles(List<String> ids) throws ISearchException, IMaintenanceException {
        List<UserProfile> result = new ArrayList<>();
        try {
            if (!CollectionUtils.isEmpty(ids)) {
                FirebaseFirestore firestore = getInstance();
                QuerySnapshot snapshot = Tasks.await(firestore.collection(USER_PROFILE_COLLECTION)
                        .whereIn(ID_COLUMN, ids).limit(ids.size()).get());
                List<DocumentSnapshot> documents = snapshot.getDocuments();
                for (DocumentSnapshot document : documents) {
                    try {
                        result.add(JsonUtils.mapToObject(document.getData(), UserProfile.class));
                    } catch (Exception e1) {
                        Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
                    }
                }
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Serves each id from UserService's cache when possible, fetches the rest in one query, stores
     * them in the cache and appends them. Cached profiles therefore come first in the result. Ids
     * with no profile anywhere are simply missing.
     */
    @Override
    public List<UserProfile> getUserProfilesWithCache(Set<String> usersId) throws ISearchException, IMaintenanceException {
        List<UserProfile> result = new ArrayList<>();
        try {
            if (CollectionUtils.isEmpty(usersId)) {
                return result;
            }
            Set<String> fromCacheSet = new HashSet<>();
            for (String id : usersId) {
                Optional<UserProfile> remoteProfileOnlyCache = UserService.getInstance().getRemoteProfileOnlyCache(id);
                if (remoteProfileOnlyCache.isPresent()) {
                    fromCacheSet.add(id);
                    result.add(remoteProfileOnlyCache.get());
                }
            }

            Set<String> fromServerSet = new HashSet<>();
            for (String id : usersId) {
                if (!fromCacheSet.contains(id)) {
                    fromServerSet.add(id);
                }
            }

            // When every id was cached, fromServerSet is empty and getUserProfiles returns an
            // empty list without a query.
            List<UserProfile> listFromServer = getUserProfiles(new ArrayList<>(fromServerSet));
            UserService.getInstance().saveProfilesToCache(listFromServer);
            result.addAll(listFromServer);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Collects the distinct author ids, loads their profiles, then rebuilds the list in its
     * original order. Comments without a user are kept. Comments whose author UserBlockListService
     * reports as blocked are dropped. The rest take the profile's name and photo when a profile
     * exists.
     */
    @Override
    public List<Comment> mapCommentUser(List<Comment> comments) {
        try {
            // Get Id
            Set<String> usersId = comments.stream().filter(e -> e.getUser() != null).map(e -> e.getUser().getId()).collect(Collectors.toSet());
            // Get profile
            List<UserProfile> profiles = getUserProfilesWithCache(usersId);
            // Collectors.toMap throws IllegalStateException when two profiles share an id. That is
            // caught below and the input list is returned as given.
            Map<String, UserProfile> map = profiles.stream().collect(Collectors.toMap(UserProfile::getId, e -> e));

            // Apply profile
            List<Comment> result = new LinkedList<>();
            for (Comment comment : comments) {
                // No user
                if (comment.getUser() == null) {
                    result.add(comment);
                    continue;
                }

                User user = comment.getUser();

                String id = user.getId();

                // Block status is checked per comment, so a blocked author's comments disappear
                // even when the profile lookup found nothing.
                if (UserBlockListService.getInstance().isBlocked(id)) {
                    // Remove
                    continue;
                }

                UserProfile profile = map.containsKey(id) ? map.get(id) : null;
                if (profile == null) {
                    // No profile found
                    result.add(comment);
                    continue;
                }

                // The User object is changed in place, so the comments in the caller's original
                // list show the new name and photo too.
                user.setName(profile.getName());
                user.setPhotoUrl(profile.getPhotoUrl());
                result.add(comment);
            }

            return result;
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
        }
        // After any failure the input list comes back unchanged, with blocked authors still
        // present and profiles not applied.
        return comments;
    }

    /**
     * Applies the same steps as mapCommentUser to collection owners: collections with no owner are
     * kept, those with a blocked owner are dropped, and the owner's name and photo are copied from
     * the profile.
     */
    @Override
    public List<UserCollection> mapCollectionUser(List<UserCollection> collections) {
        try {
            // Get Id
            Set<String> usersId = collections.stream().filter(e -> e.getUser() != null).map(e -> e.getUser().getId()).collect(Collectors.toSet());
            // Get profile
            List<UserProfile> profiles = getUserProfilesWithCache(usersId);
            Map<String, UserProfile> map = profiles.stream().collect(Collectors.toMap(UserProfile::getId, e -> e));

            // Apply profile
            List<UserCollection> result = new LinkedList<>();
            for (UserCollection collection : collections) {
                // No user
                if (collection.getUser() == null) {
                    result.add(collection);
                    continue;
                }

                User user = collection.getUser();

                String id = user.getId();

                if (UserBlockListService.getInstance().isBlocked(id)) {
                    // Remove
                    continue;
                }

                UserProfile profile = map.containsKey(id) ? map.get(id) : null;
                if (profile == null) {
                    // No profile found
                    result.add(collection);
                    continue;
                }

                user.setName(profile.getName());
                user.setPhotoUrl(profile.getPhotoUrl());
                result.add(collection);
            }

            return result;
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
        }
        return collections;
    }

    /**
     * The source user is read from extras under FROM_USER_ID, and logs without that key pass
     * through. Name and avatar are written back into the same extras map, so those maps must be
     * mutable.
     */
    @Override
    public List<ActivityLog> mapActivityLogUser(List<ActivityLog> userActivityLogs) {
        try {
            // Get Id
            Set<String> usersId = userActivityLogs.stream()
                    .filter(e -> e.getExtras() != null)
                    .filter(e -> e.getExtras().containsKey("FROM_USER_ID"))
                    .map(e -> MapUtils.getString(e.getExtras(), "FROM_USER_ID")).collect(Collectors.toSet());

            // Get profile
            List<UserProfile> profiles = getUserProfilesWithCache(usersId);
            Map<String, UserProfile> map = profiles.stream().collect(Collectors.toMap(UserProfile::getId, e -> e));

            // Apply profile
            List<ActivityLog> result = new LinkedList<>();
            for (ActivityLog log : userActivityLogs) {
                // No source user
                if (log.getExtras() == null || !log.getExtras().containsKey("FROM_USER_ID")) {
                    result.add(log);
                    continue;
                }

                // MapUtils.getString turns the stored value into a String, so a non-string id is
                // looked up by its text form.
                String userId = MapUtils.getString(log.getExtras(), "FROM_USER_ID");

                if (UserBlockListService.getInstance().isBlocked(userId)) {
                    // Remove
                    continue;
                }

                UserProfile profile = map.containsKey(userId) ? map.get(userId) : null;
                if (profile == null) {
                    // No profile found
                    result.add(log);
                    continue;
                }

                // The profile is added as FROM_USER_NAME and FROM_USER_AVATAR, overwriting any
                // values already stored under those keys.
                Map<String, Object> extras = log.getExtras();
                extras.put("FROM_USER_NAME", profile.getName());
                extras.put("FROM_USER_AVATAR", profile.getPhotoUrl());
                result.add(log);
            }

            return result;
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
        }
        return userActivityLogs;
    }

    /**
     * Merge-writes the bookmark under its own id and returns that id. The caller must set the id
     * before calling.
     */
    @Override
    public String addBookmarkComment(UserBookmarkComment item) throws ISearchException, IMaintenanceException {
        try {
            Map<String, Object> dataMap = JsonUtils.objectToMap(item);
            Task<Void> future = getInstance().collection(USER_COMMENT_BOOKMARK_COLLECTION).document(item.getId()).set(dataMap, SetOptions.merge());
            Tasks.await(future);
            return item.getId();
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * The first parameter is the comment id. The first bookmark matching that comment and the user
     * is deleted, and nothing happens when there is none.
     */
    @Override
    public void deleteBookmarkCommentByUserId(String id, String userId) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot result = Tasks.await(firestore.collection(USER_COMMENT_BOOKMARK_COLLECTION)
                    .whereEqualTo(COMMENT_ID_COLUMN, id)
                    .whereEqualTo(USER_ID_COLUMN, userId).limit(1).get());

            if (!result.isEmpty()) {
                List<DocumentSnapshot> documents = result.getDocuments();
                DocumentSnapshot document = documents.get(0);
                String commentId = document.getId();
                Tasks.await(firestore.collection(USER_COMMENT_BOOKMARK_COLLECTION).document(commentId).delete());
            }

        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * A bookmark exists when at least one document matches the comment and the user. Failures are
     * logged and reported as false.
     */
    @Override
    public boolean isBookmarkComment(String commentId, String userId) throws ISearchException, IMaintenanceException {
        try {
            FirebaseFirestore firestore = getInstance();
            QuerySnapshot result = Tasks.await(firestore.collection(USER_COMMENT_BOOKMARK_COLLECTION)
                    .whereEqualTo(COMMENT_ID_COLUMN, commentId)
                    .whereEqualTo(USER_ID_COLUMN, userId).limit(1).get());

            if (!result.isEmpty()) {
                List<DocumentSnapshot> documents = result.getDocuments();
                DocumentSnapshot document = documents.get(0);
                String id = document.getId();
                if (StringUtils.isNotBlank(id)) {
                    return true;
                }
            }

        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
        }
        return false;
    }

    /**
     * Either filter may be blank; for example, a commentId alone lists every user's bookmark of
     * that comment. last_update_time true orders newest first.
     */
    @Override
    public Page<UserBookmarkComment> searchBookmarkComment(String userId, String commentId, boolean last_update_time, int pageNumber, int pageSize, DocumentSnapshot last) throws ISearchException, IMaintenanceException {
        Page<UserBookmarkComment> result = new Page<>(pageNumber, pageSize);
        try {
            Direction filterDirection = last_update_time ? Direction.DESCENDING : Direction.ASCENDING;
            Query query = getInstance().collection(USER_COMMENT_BOOKMARK_COLLECTION)
                    .orderBy(TIME_COLUMN, filterDirection)
                    .limit(pageSize);

            if (last != null) {
                query = query.startAfter(last);
            }

            if (StringUtils.isNotBlank(userId)) {
                query = query.whereEqualTo(USER_ID_COLUMN, userId);
            }

            if (StringUtils.isNotBlank(commentId)) {
                query = query.whereEqualTo(COMMENT_ID_COLUMN, commentId);
            }

            Task<QuerySnapshot> future = query.get();
            QuerySnapshot querySnapshot = Tasks.await(future);
            List<UserBookmarkComment> list = new ArrayList<>();
            Iterator<DocumentSnapshot> iterator = querySnapshot.getDocuments().iterator();
            DocumentSnapshot lastSnapshot = null;
            while (iterator.hasNext()) {
                DocumentSnapshot next = iterator.next();
                lastSnapshot = next;
                list.add(JsonUtils.mapToObject(next.getData(), UserBookmarkComment.class));
            }
            result.setRows(list);
            result.setLast(lastSnapshot);
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * The document id is the user id. A missing document or any failure gives a new empty map.
     */
    @Override
    public Map<String, UserBlockedItem> getUserBlockedList(String userId) {
        try {
            FirebaseFirestore instance = getInstance();
            Task<DocumentSnapshot> get = instance.collection(USER_BLOCKED_LIST_COLLECTION).document(userId).get();
            DocumentSnapshot document = Tasks.await(get);

            if (document.exists()) {
                UserBlockedList userBlockedList = JsonUtils.mapToObject(document.getData(), UserBlockedList.class);
                return userBlockedList.getBlockedList();
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
        }
        return new HashMap<>();
    }

    /**
     * Creates the list document only when it is absent, so an existing list is left untouched.
     * addBlockedUserId updates this document, so this call must come first.
     */
    @Override
    public void addUserBlockedList(String userId, UserBlockedList userBlockedList) throws ISearchException, IMaintenanceException {
        try {
            Map<String, Object> dataMap = JsonUtils.objectToMap(userBlockedList);
            FirebaseFirestore instance = getInstance();
            Task<DocumentSnapshot> get = instance.collection(USER_BLOCKED_LIST_COLLECTION).document(userId).get();
            DocumentSnapshot document = Tasks.await(get);

            if (!document.exists()) {
                Task<Void> future = getInstance().collection(USER_BLOCKED_LIST_COLLECTION).document(userId).set(dataMap, SetOptions.merge());
                Tasks.await(future);
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * Adds one entry to the blockedList map, keyed by the blocked item's id. update fails when the
     * user's list document does not exist yet.
     */
    @Override
    public void addBlockedUserId(String userId, UserBlockedItem userBlockedItem) throws ISearchException, IMaintenanceException {
        try {
            Map<String, Object> dataMap = JsonUtils.objectToMap(userBlockedItem);
            Tasks.await(getInstance().collection(USER_BLOCKED_LIST_COLLECTION).document(userId)
                    .update(BLOCKEDLIST_COLUMN + "." + userBlockedItem.getId(), dataMap));
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * FieldValue.delete removes only that entry from blockedList, so the rest of the list stays.
     */
    @Override
    public void deleteBlockedUserId(String userId, String blockedUserId) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(getInstance().collection(USER_BLOCKED_LIST_COLLECTION).document(userId).update(
                    BLOCKEDLIST_COLUMN + "." + blockedUserId, FieldValue.delete()));
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    @Override
    public long countOfUserComment(String userId, PublicAccessEnum publicAccess) throws ISearchException, IMaintenanceException {
        try {
            if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                Query query = getInstance().collection(USER_COMMENT_COLLECTION)
                        .whereEqualTo(USER_ID_COLUMN, userId);

                if (publicAccess != null) {
                    query = query.whereEqualTo(COMMENT_PUBLIC_ACCESS_COLUMN, publicAccess.name());
                }

                Task<AggregateQuerySnapshot> future = query.count().get(AggregateSource.SERVER);

                AggregateQuerySnapshot snapshot = Tasks.await(future);
                return snapshot.getCount();
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
        }
        return 0;
    }

    /**
     * A null userId counts across all users. publicAccess is compared by name() here, while the
     * collection searches compare the enum object.
     */
    @Override
    public long countOfUserCollection(String userId, PublicAccessEnum publicAccess) throws ISearchException, IMaintenanceException {
        try {
            if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                Query query = getInstance().collection(USER_COLLECTION_COLLECTION);

                if (userId != null) {
                    query = query.whereEqualTo(USER_ID_COLUMN, userId);
                }

                if (publicAccess != null) {
                    query = query.whereEqualTo(COMMENT_PUBLIC_ACCESS_COLUMN, publicAccess.name());
                }

                Task<AggregateQuerySnapshot> future = query.count().get(AggregateSource.SERVER);

                AggregateQuerySnapshot snapshot = Tasks.await(future);
                return snapshot.getCount();
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
        }
        return 0;
    }

    /**
     * Portfolios by stored id. A document that fails to map fails the whole call.
     */
    @Override
    public List<UserPortfolio> getPortfolio(List<String> ids) throws ISearchException, IMaintenanceException {
        List<UserPortfolio> result = new ArrayList<>();
        try {
            if (!CollectionUtils.isEmpty(ids)) {
                FirebaseFirestore firestore = getInstance();
                QuerySnapshot snapshot = Tasks.await(firestore.collection(USER_PORTFOLIO_COLLECTION)
                        .whereIn(ID_COLUMN, ids).limit(ids.size()).get());
                List<DocumentSnapshot> documents = snapshot.getDocuments();
                for (DocumentSnapshot document : documents) {
                    result.add(JsonUtils.mapToObject(document.getData(), UserPortfolio.class));
                }
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return result;
    }

    /**
     * Writes only when no document with the portfolio id exists, and returns the id either way.
     * Calling it for an existing portfolio neither changes it nor fails.
     */
    @Override
    public String addPortfolio(UserPortfolio portfolio) throws ISearchException, IMaintenanceException {
        try {
            Map<String, Object> dataMap = JsonUtils.objectToMap(portfolio);
            FirebaseFirestore instance = getInstance();
            Task<DocumentSnapshot> get = instance.collection(USER_PORTFOLIO_COLLECTION).document(portfolio.getId()).get();
            DocumentSnapshot document = Tasks.await(get);

            if (!document.exists()) {
                Task<Void> future = getInstance().collection(USER_PORTFOLIO_COLLECTION).document(portfolio.getId()).set(dataMap, SetOptions.merge());
                Tasks.await(future);
            }
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
        return portfolio.getId();
    }

    /**
     * Stores the book in the portfolioBooks map under the book's id. The portfolio document must
     * already exist, as created by addPortfolio, and adding the same id again replaces that entry.
     */
    @Override
    public void addPortfolioBook(String id, UserPortfolioBook portfolioBook) throws ISearchException, IMaintenanceException {
        try {
            Map<String, Object> dataMap = JsonUtils.objectToMap(portfolioBook);
            Tasks.await(getInstance().collection(USER_PORTFOLIO_COLLECTION).document(id)
                    .update(PORTFOLIOBOOKS_COLUMN + "." + portfolioBook.getId(), dataMap));
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * FieldValue.delete drops only the named book from portfolioBooks. A bookId containing a dot
     * would address a nested path instead.
     */
    @Override
    public void deletePortfolioBook(String id, String bookId) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(getInstance().collection(USER_PORTFOLIO_COLLECTION).document(id).update(
                    PORTFOLIOBOOKS_COLUMN + "." + bookId, FieldValue.delete()));
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }

    /**
     * update fails when the portfolio does not exist, so renaming never creates a portfolio.
     */
    @Override
    public void updatePortfolioName(String id, String name) throws ISearchException, IMaintenanceException {
        try {
            Tasks.await(getInstance().collection(USER_PORTFOLIO_COLLECTION).document(id).update(NAME_COLUMN, name));
        } catch (Exception e1) {
            Log.w("MANGO", "Unexpected error: " + e1.getMessage(), e1);
            throw new ISearchException(e1);
        }
    }
}

/*
 * Declares the data-access contract that screens and background handlers call for user profiles
 * and keywords, error reports, books, authors, categories, quotations, comments and bookmarks,
 * collections, favourites, portfolios, backups, blocked users, purchases, whitelist checks,
 * reviews, notifications, config and raw documents. Most methods declare both ISearchException and
 * IMaintenanceException, so their callers must handle both. A smaller group declares neither, such
 * as countOfBookComments, countFavouriteBook, the map*User helpers, the collection-name getters,
 * clearPersistence and getDocumentSnapshot. Most searches return a Page and take a Firestore
 * DocumentSnapshot as their position, while id lookups take a List of ids and return a List. An
 * implementation is obtained from NewsSearchFactory.pickService, as
 * MyFirebaseDataBackgroundHandler does before calling clearPersistence.
 */
package com.nortazo.mango.service;

import com.nortazo.mango.exception.IMaintenanceException;
import com.nortazo.mango.exception.ISearchException;
import com.nortazo.mango.model.Author;
import com.nortazo.mango.model.AuthorSortType;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookHighlight;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.Collection;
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
import com.nortazo.mango.model.Review;
import com.nortazo.mango.model.SearchMode;
import com.nortazo.mango.model.UnreadNotification;
import com.nortazo.mango.model.UserBackup;
import com.nortazo.mango.model.UserBlockedItem;
import com.nortazo.mango.model.UserBlockedList;
import com.nortazo.mango.model.UserBookmarkComment;
import com.nortazo.mango.model.UserCollection;
import com.nortazo.mango.model.UserFavouriteBook;
import com.nortazo.mango.model.UserFavouriteCollection;
import com.nortazo.mango.model.UserFavouriteQuotations;
import com.nortazo.mango.model.UserKeyword;
import com.nortazo.mango.model.UserPortfolio;
import com.nortazo.mango.model.UserPortfolioBook;
import com.nortazo.mango.model.UserProfile;
import com.nortazo.mango.model.UserPurchaseHistory;
import com.nortazo.mango.model.UserSubscriptionPlanWhitelist;
import com.nortazo.mango.model.realtime.ActivityLog;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * All members are abstract with no default bodies, so an implementing class must supply every
 * overload, including those that differ only by trailing filter parameters.
 */
public interface INewsSearchService {

    /**
     * Declares no checked exception, so callers need no catch; the cache-clean handler calls it
     * first, before the file cache and stored state keys are removed.
     */
    void clearPersistence();

    //<editor-fold desc="USER">
    Optional<UserProfile> getUserProfile(String id) throws ISearchException, IMaintenanceException;
    /**
     * Takes a List, so repeated ids reach the implementation as given; the Set parameter of
     * getUserProfilesWithCache holds each id at most once.
     */
    List<UserProfile> getUserProfiles(List<String> id) throws ISearchException, IMaintenanceException;
    /**
     * A Set has no index, so the returned profiles cannot be paired with the requested ids by
     * position.
     */
    List<UserProfile> getUserProfilesWithCache(Set<String> ids) throws ISearchException, IMaintenanceException;
    /**
     * The profile arrives as a raw field map rather than a UserProfile, so the caller chooses
     * which keys to send.
     */
    void addOrUpdateUserProfile(String userId, Map<String, Object> userProfile)
        throws ISearchException, IMaintenanceException;
    void upsertUserKeyword(String userId, KeywordTypeEnum keywordType)
        throws ISearchException, IMaintenanceException;
    /**
     * Takes the same user and keyword type as upsertUserKeyword, plus a raw userKeyword map.
     */
    void upsertUserKeywordFailed(String userId, KeywordTypeEnum keywordType, Map<String, Object> userKeyword)
        throws ISearchException, IMaintenanceException;
    /**
     * Unlike most searches, these keyword searches take a pageNumber, a pageSize instead of limit,
     * and a snapshot named last instead of startAfter.
     */
    Page<UserKeyword> searchUserKeywordMostStar(int pageNumber, int pageSize, KeywordTypeEnum keywordTypeEnum, DocumentSnapshot last)
        throws ISearchException, IMaintenanceException;
    Page<UserKeyword> searchUserKeywordNewest(int pageNumber, int pageSize, KeywordTypeEnum keywordTypeEnum, DocumentSnapshot last)
        throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="ERROR">
    Page<ErrorReport> searchErrorReport(String sort, int limit, int days, DocumentSnapshot startAfter)
        throws ISearchException, IMaintenanceException;
    /**
     * Like the other id lookups, takes a List and returns a List; single-item lookups such as
     * getUserProfile return Optional instead.
     */
    List<ErrorReport> getErrorReport(List<String> id) throws ISearchException, IMaintenanceException;
    void addError(ErrorReport errorReport) throws ISearchException, IMaintenanceException;
    void deleteError(String id) throws ISearchException, IMaintenanceException;
    void addErrorLog(ErrorLog errorLog) throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="CMS_BOOK">
    List<Book> getBooks(List<String> ids) throws ISearchException, IMaintenanceException;
    /**
     * Takes a count rather than a limit and no snapshot, so each call stands alone with no paging
     * position to carry over.
     */
    List<Book> randomBooks(String sort, String language, int count) throws ISearchException, IMaintenanceException;
    /**
     * Three overloads widen step by step: this one has no language, the next adds language, and
     * the last adds type and a SearchMode. The shorter forms leave the missing values to the
     * implementation.
     */
    Page<Book> searchBookNewest(String userId, String sort, List<String> categoryIds,
                                int limit, int days, DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    Page<Book> searchBookNewest(String userId, String sort, List<String> categoryIds,
                                String language, int limit, int days, DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    Page<Book> searchBookNewest(String userId, String sort, List<String> categoryIds,
                                String language, String type, int limit, int days,
                                DocumentSnapshot startAfter, SearchMode mode)
            throws ISearchException, IMaintenanceException;
    /**
     * The three searchBookMostStar overloads take exactly the same parameter lists as the three
     * searchBookNewest overloads.
     */
    Page<Book> searchBookMostStar(String userId, String sort, List<String> categoryIds,
                                  int limit, int days, DocumentSnapshot startAfter)
                throws ISearchException, IMaintenanceException;
    Page<Book> searchBookMostStar(String userId, String sort, List<String> categoryIds,
                                  String language, int limit, int days, DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    Page<Book> searchBookMostStar(String userId, String sort, List<String> categoryIds,
                                  String language, String type, int limit, int days,
                                  DocumentSnapshot startAfter, SearchMode mode)
            throws ISearchException, IMaintenanceException;
    /**
     * A final on a parameter has no effect in an interface method; implementations may declare
     * startAfter final or not.
     */
    Page<BookHighlight> searchHighlight(int limit, int days, final DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    /**
     * level is a plain String, so any value compiles; this signature fixes no set of allowed
     * levels.
     */
    Page<Book> searchTop(String level, int limit, int days, final DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    /**
     * timeout, limit and days are three adjacent ints, so passing them in the wrong order still
     * compiles.
     */
    Page<ExtendBookConfig> searchExtendBookConfig(int timeout, int limit, int days, DocumentSnapshot startAfter)
        throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="CMS_AUTHOR">
    List<Author> getAuthors(List<String> ids) throws ISearchException, IMaintenanceException;
    /**
     * The four-argument form has no SearchMode; the overload below adds one as the last parameter.
     */
    Page<Author> searchAuthor(String keyword, int limit, int days, DocumentSnapshot startAfter) throws ISearchException, IMaintenanceException;
    Page<Author> searchAuthor(String keyword, int limit, int days, DocumentSnapshot startAfter, SearchMode mode) throws ISearchException, IMaintenanceException;
    /**
     * Sort order comes as an AuthorSortType enum here, where most other searches take sort as a
     * String.
     */
    Page<Author> searchAuthorHavingDesc(int limit, int days, AuthorSortType sortType, final DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="CMS_BOOK_SERIES">
    Page<Book> searchBookSeries(String sort, int limit, int days, DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="CMS_CATEGORY">
    List<Category> getCategories(List<String> ids) throws ISearchException, IMaintenanceException;
    Page<Category> searchCategory(String sort, int limit, int days, DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    Page<Category> searchCategoryFilterByType(String sort, int limit, int days, DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    /**
     * parentId follows sort and both are Strings, so swapping them compiles without warning.
     */
    Page<Category> searchCategoryByParent(String sort, String parentId, int limit, int days, DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    /**
     * language and type are Strings rather than enums, so an unrecognised value is not caught at
     * compile time.
     */
    Page<Category> searchCategoryByParentAndType(String sort, String parentId, String language,
                                                 String type, int limit, int days,
                                                 DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    /**
     * Carries a SearchMode but, unlike the filtered category searches, takes no parent, language
     * or type.
     */
    Page<Category> searchAllCategory(final String sort, int limit, int days,
                                     DocumentSnapshot startAfter, SearchMode mode)
            throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="CMS_QUOTATIONS">
    List<Quotations> getQuotations(List<String> ids) throws ISearchException, IMaintenanceException;
    /**
     * Quotations offer only the full nine-parameter forms, in the same order as the widest
     * searchBookNewest and searchBookMostStar overloads.
     */
    Page<Quotations> searchQuotationsNewest(String userId, String sort, List<String> categoryIds,
                                String language, String type, int limit, int days,
                                DocumentSnapshot startAfter, SearchMode mode)
            throws ISearchException, IMaintenanceException;
    Page<Quotations> searchQuotationsMostStar(String userId, String sort, List<String> categoryIds,
                                  String language, String type, int limit, int days,
                                  DocumentSnapshot startAfter, SearchMode mode)
            throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="CMS_QUOTATIONS_ALPHABET">
    Page<QuotationsAlphabet> searchQuotationsAlphabet(int limit, int days, final DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="BOOK_COMMENT">
    List<Comment> getComment(List<String> ids) throws ISearchException, IMaintenanceException;
    /**
     * The shorter form lacks getMyComment; the overload below inserts that boolean between bookId
     * and limit.
     */
    Page<Comment> searchComment(String userId, String sort, PublicAccessEnum publicAccessEnum,
                                final String bookId, int limit, int days,
                                final DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    Page<Comment> searchComment(String userId, String sort, PublicAccessEnum publicAccessEnum,
                                final String bookId, boolean getMyComment, int limit, int days,
                                final DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    /**
     * Takes no limit, only a user, days and a starting snapshot.
     */
    Page<Comment> searchMyComment(String userId, int days, final DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    /**
     * Returns a long count and declares no checked exception, unlike countOfUserComment further
     * down.
     */
    long countOfBookComments(String bookId);
    /**
     * The three map*User methods declare no checked exceptions, so an implementation cannot let
     * ISearchException or IMaintenanceException escape from any user lookup it makes inside them.
     */
    List<UserCollection> mapCollectionUser(List<UserCollection> userCollectionList);
    List<Comment> mapCommentUser(List<Comment> commentList);
    List<ActivityLog> mapActivityLogUser(List<ActivityLog> activityLogList);
    void deleteCommentsByUser(String userId) throws ISearchException, IMaintenanceException;
    /**
     * Returns a String, as updateComment below does, while deleteComment returns nothing.
     */
    String addComment(Comment comment) throws ISearchException, IMaintenanceException;
    String updateComment(Comment comment) throws ISearchException, IMaintenanceException;
    void deleteComment(String id) throws ISearchException, IMaintenanceException;

    /**
     * addView and the first addStar take a long id and return a long result.
     */
    long addView(String userId, long bookId, int budget) throws ISearchException, IMaintenanceException;
    long addStar(String userId, long bookId, int budget) throws ISearchException, IMaintenanceException;
    /**
     * This addStar differs from the one above only by a String bookId and a void result. Java
     * picks between them by the static type of the bookId argument, so an int or long literal
     * selects the long version.
     */
    void addStar(String userId, String bookId, int budget) throws ISearchException, IMaintenanceException;
    void addBookCommentCount(final String bookId, int budget) throws ISearchException, IMaintenanceException;

    /**
     * Child comments are addressed by parentId plus their own id, as deleteChildComment and
     * addChildCommentStar show.
     */
    void addChildComment(String parentId, Comment comment) throws ISearchException, IMaintenanceException;
    void deleteChildComment(String parentId, String id) throws ISearchException, IMaintenanceException;
    long addCommentStar(String userId, long commentId, int budget) throws ISearchException, IMaintenanceException;
    /**
     * Takes a long id for the child but a String parentId.
     */
    long addChildCommentStar(String userId, String parentId, long id, int budget) throws ISearchException, IMaintenanceException;
    long addCommentCount(String userId, long commentId, int budget) throws ISearchException, IMaintenanceException;
    /**
     * Returns a boolean, while isFavouriteBook, isFavouriteQuotations and isFavouriteCollection
     * return a String.
     */
    boolean isBookmarkComment(String userId, String commentId) throws ISearchException, IMaintenanceException;
    String addBookmarkComment(UserBookmarkComment comment) throws ISearchException, IMaintenanceException;
    /**
     * bookId comes before userId and both are Strings, so the compiler will not catch them
     * swapped.
     */
    void deleteBookmarkCommentByUserId(String bookId, String userId) throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="USER_BOOKMARK_COMMENT">
    Page<UserBookmarkComment> searchBookmarkComment(String bookId, String sort, boolean getMyComment,
                                                    int limit, int days,
                                                    final DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="USER_COLLECTION">
    long countOfUserCollection(String userId, PublicAccessEnum publicAccessEnum) throws ISearchException, IMaintenanceException;
    /**
     * Each user collection search has a six-parameter form and an overload that appends a
     * SearchMode.
     */
    Page<UserCollection> searchUserCollectionNewest(String userId, String sort, PublicAccessEnum publicAccessEnum,
                                int limit, int days, DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    Page<UserCollection> searchUserCollectionNewest(String userId, String sort, PublicAccessEnum publicAccessEnum,
                                                    int limit, int days, DocumentSnapshot startAfter, SearchMode mode) throws ISearchException, IMaintenanceException;
    Page<UserCollection> searchUserCollectionMostStar(String userId, String sort, PublicAccessEnum publicAccessEnum,
                                  int limit, int days, DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;

    Page<UserCollection> searchUserCollectionMostStar(String userId, String sort, PublicAccessEnum publicAccessEnum,
                                                      int limit, int days, DocumentSnapshot startAfter, SearchMode mode)
            throws ISearchException, IMaintenanceException;
    /**
     * Takes only a user and days, with no limit or snapshot, though it still returns a Page.
     */
    Page<UserCollection> searchMyUserCollection(String userId, int days) throws ISearchException, IMaintenanceException;
    List<UserCollection> getCollections(List<String> ids) throws ISearchException, IMaintenanceException;
    void addUserCollection(UserCollection userCollection) throws ISearchException, IMaintenanceException;
    void deleteUserCollection(final String collectionId) throws ISearchException, IMaintenanceException;
    /**
     * Same shape as the other star counters: user, long id, budget, and a long result.
     */
    long addCollectionStar(String userId, long collectionId, int budget) throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="USER_FAVOURITE_BOOK">
    Page<UserFavouriteBook> searchFavouriteBook(String userId, String sort, int limit, int days,
                                                final DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    /**
     * Declares no checked exceptions and takes nextPublishDate as a String, while the filtered
     * searchFavouriteBook below takes it as a boolean. With five String parameters in a row, the
     * compiler cannot catch an order mistake.
     */
    long countFavouriteBook(String userId, String readingStatus, String collectionId,
                            String portfolioId, String nextPublishDate);
    /**
     * Adds readingStatus, collectionId, portfolioId and nextPublishDate filters to the
     * five-parameter form above.
     */
    Page<UserFavouriteBook> searchFavouriteBook(String userId, String sort, String readingStatus,
                                                String collectionId, String portfolioId,
                                                boolean nextPublishDate, int limit, int days,
                                                DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    /**
     * Returns a String rather than a boolean.
     */
    String isFavouriteBook(String userId, String bookId) throws ISearchException, IMaintenanceException;
    void deleteFavouriteBook(String userId, String bookId) throws ISearchException, IMaintenanceException;
    void updateReadingStatusFavouriteBook(String userId, String bookId, String readingStatus)
        throws ISearchException, IMaintenanceException;
    String addFavouriteBook(UserFavouriteBook favouriteBook) throws ISearchException, IMaintenanceException;
    /**
     * Overloads deleteFavouriteBook(userId, bookId) by arity: one String argument selects this
     * form, and two select the userId/bookId form.
     */
    void deleteFavouriteBook(final String favouriteBookId)
        throws ISearchException, IMaintenanceException;
    /**
     * Portfolio books are keyed by portfolioId; deletePortfolioBook takes a bookId, while
     * addPortfolioBook takes a UserPortfolioBook.
     */
    void deletePortfolioBook(String portfolioId, String bookId)
        throws ISearchException, IMaintenanceException;
    void addPortfolioBook(String portfolioId, UserPortfolioBook portfolioBook)  throws ISearchException, IMaintenanceException;
    /**
     * Returns a String, and updatePortfolioName and getPortfolio take String ids.
     */
    String addPortfolio(UserPortfolio portfolio)  throws ISearchException, IMaintenanceException;
    List<UserPortfolio> getPortfolio(List<String> ids) throws ISearchException, IMaintenanceException;
    void updatePortfolioName(String id, String name) throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="USER_FAVOURITE_QUOTATIONS">
    Page<UserFavouriteQuotations> searchFavouriteQuotations(String userId, String sort, int limit,
                                                            int days, DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    String isFavouriteQuotations(String userId, String quotations) throws ISearchException, IMaintenanceException;
    String addFavouriteQuotations(UserFavouriteQuotations favouriteQuotations) throws ISearchException, IMaintenanceException;
    void deleteFavouriteQuotations(final String favouriteQuotationsId)
        throws ISearchException, IMaintenanceException;
    long addQuotationsStar(String userId, long quotationsId, int budget) throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="USER_FAVOURITE_COLLECTION">
    Page<UserFavouriteCollection> searchFavouriteCollection(String userId, String sort, int limit,
                                                            int days, DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    String isFavouriteCollection(String userId, String collection) throws ISearchException, IMaintenanceException;
    String addFavouriteCollection(UserFavouriteCollection favouriteCollection) throws ISearchException, IMaintenanceException;
    void deleteFavouriteCollection(final String id) throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="USER_BACKUP">
    Page<UserBackup> searchUserBackup(String sort, int limit, int days,
                                      DocumentSnapshot startAfter) throws ISearchException, IMaintenanceException;
    void addUserBackup(UserBackup userBackup) throws ISearchException, IMaintenanceException;
    void deleteUserBackup(final String userBackupId) throws ISearchException, IMaintenanceException;
    /**
     * Declares no exception. Like getUserCommentCollectionName and
     * getUserCollectionCollectionName, it returns a String that fits the collectionName parameter
     * of getDocumentSnapshot and updateDocumentByFields.
     */
    String getUserBackupCollectionName();
    //</editor-fold>

    //<editor-fold desc="USER_BLOCKED">
    Map<String, UserBlockedItem> getUserBlockedList(String field);
    /**
     * Declares both checked exceptions, while getUserBlockedList, the read above, declares none.
     */
    void addBlockedUserId(String id, UserBlockedItem userBlockedItem)
        throws ISearchException, IMaintenanceException;
    void deleteBlockedUserId(String userId, String blockId)
        throws ISearchException, IMaintenanceException;
    /**
     * Takes a whole UserBlockedList under one field, where addBlockedUserId adds a single item.
     */
    void addUserBlockedList(String field, UserBlockedList blockedList)
        throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="USER_PURCHASE_HISTORY">
    void addUserPurchaseHistory(UserPurchaseHistory userPurchaseHistory)
        throws ISearchException, IMaintenanceException;
    /**
     * Looks up by both token and receipt and returns Optional, so callers must handle an empty
     * result.
     */
    Optional<UserPurchaseHistory> getUserPurchaseHistoryByToken(String token, String receipt)
        throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="USER_SUBSCRIPTION_PLAN_WHITELIST">
    boolean isInSubscriptionPlanWhitelist(String userId) throws ISearchException, IMaintenanceException;
    /**
     * Returns the entry itself, not an Optional; isInSubscriptionPlanWhitelist gives only a
     * boolean.
     */
    UserSubscriptionPlanWhitelist getInSubscriptionPlanWhitelist(String userId)
        throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="REVIEW">
    List<Review> getReviews(List<String> ids) throws ISearchException, IMaintenanceException;
    /**
     * addReview and updateReview return a String, like the comment writes.
     */
    String addReview(Review review) throws ISearchException, IMaintenanceException;
    void deleteReview(String id) throws ISearchException, IMaintenanceException;
    String updateReview(Review review) throws ISearchException, IMaintenanceException;
    void deleteReviewsByUser(String userId) throws ISearchException, IMaintenanceException;
    //</editor-fold>

    //<editor-fold desc="NOTIFICATION">
    Page<Notification> searchNotification(NotificationTypeEnum type, List<String> userIds, int limit, int days,
                                          DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    /**
     * Takes lastNoticeShow as a long and declares no checked exceptions.
     */
    UnreadNotification countUnreadNotification(long lastNoticeShow);
    //</editor-fold>

    //<editor-fold desc="COLLECTION">
    Page<Collection> searchCollection(int limit, int days, DocumentSnapshot startAfter)
            throws ISearchException, IMaintenanceException;
    //</editor-fold>

    Optional<DocumentSnapshot> getDocumentSnapshot(String collectionName, String documentId);
    /**
     * Takes a collection name, a document id and a field map, so it can reach any collection by
     * name; its read counterpart, getDocumentSnapshot, returns Optional and declares no checked
     * exceptions.
     */
    void updateDocumentByFields(String collectionName, String documentId, Map<String, Object> fields)
        throws ISearchException, IMaintenanceException;
    /**
     * Takes the app version as a String.
     */
    Config getConfig(String appVersion) throws ISearchException, IMaintenanceException;
    /**
     * Unlike countOfBookComments, this counter declares both checked exceptions.
     */
    long countOfUserComment(String userId, PublicAccessEnum publicAccessEnum)
        throws ISearchException, IMaintenanceException;
    String getUserCommentCollectionName();
    String getUserCollectionCollectionName();
}

/*
 * Creates Firebase Dynamic Links for sharing and handles incoming ones by routing them to the
 * book, author or collection screens. generateSharingLink builds a short link and blocks until
 * Firebase returns it. onOpenDynamicLink first starts an email-link sign-in check on its own
 * thread, then parses the resolved link as prefix/path/id and hands the id to an open* method.
 * Each open* method shows a progress dialog, fetches the entity on a worker thread and starts the
 * matching activity. The book, non-blank author and comment paths also save a JSON snapshot in the
 * StateRepository under a LAST_*_NAVIGATE key. The dialog is dismissed in a finally block.
 */
package com.nortazo.mango.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.nortazo.mango.BookDetailActivity;
import com.nortazo.mango.BookRelatedActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.UserCollectionViewerActivity;
import com.nortazo.mango.model.Author;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserCollection;
import com.nortazo.mango.model.UserProfile;
import com.nortazo.mango.model.dynamiclinks.PathEnum;
import com.nortazo.mango.model.event.OnAddFcmTokenEvent;
import com.nortazo.mango.model.event.OnLoginSuccessEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.mango.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.mango.utils.AppToast;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class MyFirebaseDynamicLinksService {

    /**
     * Eagerly created single shared instance. The class holds no per-call state, so every caller
     * goes through getInstance.
     */
    private static final MyFirebaseDynamicLinksService INSTANCE = new MyFirebaseDynamicLinksService();

    private AlertDialog progressDialog;

    public static MyFirebaseDynamicLinksService getInstance() {
        return INSTANCE;
    }


    /**
     * Builds a short link that wraps deepLink under the configured domain prefix, with social
     * preview metadata. Tasks.await blocks the calling thread until Firebase answers, so this must
     * be called off the main thread, because Play services throws IllegalStateException there. A
     * failed task surfaces as an ExecutionException from await.
     */
    public Uri generateSharingLink(Uri deepLink, String title, String description, Uri imageUrl) throws Exception {

        // The domain prefix is read from a string resource looked up by the name
        // dynamic_links_uri, through the main activity's static instance.
        String dynamicLinksUri = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("dynamic_links_uri");

        DynamicLink.Builder builder = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(deepLink)
                .setDomainUriPrefix(dynamicLinksUri)
                // Open links with this app on Android
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.nortazo.mango")
                        .build())
                .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
                        .setTitle(title)
                        .setDescription(description)
                        .setImageUrl(imageUrl)
                        .build());

        // Once await returns without throwing, the task has succeeded, so getResult is read
        // without a further status check.
        Task<ShortDynamicLink> task = builder.buildShortDynamicLink();
        Tasks.await(task);
        return task.getResult().getShortLink();
    }

    /**
     * Resolves the dynamic link carried by the activity's launch intent and navigates to its
     * target. Everything after the Firebase lookup runs in the success or failure callback, so
     * this method returns before any navigation starts.
     */
    public void onOpenDynamicLink(final Activity activity) {

        String dynamicLinksUri = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("dynamic_links_uri");

        // The prefix is concatenated unquoted, and both groups are greedy. With prefix P,
        // "P/books/42" yields path "books" and id "42". "P/books/a/b" yields path "books/a" and id
        // "b", because the first group takes everything up to the last slash.
        final Pattern pathPattern = Pattern.compile(dynamicLinksUri + "/(.*)/(.*)");

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(activity.getIntent())
                .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        try {

                            // Starts the email sign-in check on its own thread before routing, so
                            // sign-in and navigation run concurrently. It reads the raw intent
                            // data, not the resolved link.
                            checkLoginByEmail(activity);

                            Uri deepLink = null;
                            // Firebase hands back null data when the intent carries no dynamic
                            // link, and then nothing is routed.
                            if (pendingDynamicLinkData != null) {
                                deepLink = pendingDynamicLinkData.getLink();
                            }

                            // Links look like <dynamic_links_uri>/<path>/<id>
                            if (deepLink != null) {
                                String path = null;
                                String id = null;
                                // matches() requires the whole link string to fit the pattern, so
                                // a link under a different prefix leaves path and id null.
                                Matcher matcher = pathPattern.matcher(deepLink.toString());
                                if (matcher.matches()) {
                                    path = matcher.group(1);
                                    id = matcher.group(2);
                                }

                                // Both parts must be non-blank, so a link ending in a slash, such
                                // as "P/books/", is ignored.
                                if (!StringUtils.isBlank(path) && !StringUtils.isBlank(id)) {

                                    // valueOf needs an exact, case-sensitive constant name. Any
                                    // other path, such as "Books" or "books/a", throws
                                    // IllegalArgumentException, which the catch below only logs.
                                    PathEnum pathEnum = PathEnum.valueOf(path);

                                    if (pathEnum != null) {
                                        // Only these three constants lead to a screen. Any other
                                        // constant falls to default and does nothing.
                                        switch (pathEnum) {
                                            case books:
                                                openBook(activity, id);
                                                break;

                                            case authors:
                                                openAuthor(activity, id);
                                                break;

                                            case collections:
                                                openCollection(activity, id);
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failed link lookup is only logged, and the activity stays as it is.
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                });
    }

    /**
     * Opens the book detail screen for bookId. The dialog is created and shown on the calling
     * thread. The lookup and the activity start run on a new worker thread, so the method returns
     * at once.
     */
    public void openBook(Context context, String bookId) {
        try {

            final AlertDialog progressDialog = new MySpotsDialog(context, R.style.Custom);
            progressDialog.show();

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The service is asked for a one-element id list, and only the first
                        // returned book is used. An empty or null result opens nothing.
                        List<Book> outBooks = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .getBooks(Arrays.asList(bookId));
                        if (!CollectionUtils.isEmpty(outBooks)) {

                            Book book = outBooks.get(0);

                            Bundle bundle = new Bundle();

                            // Only the id travels in the intent extras. The full book is saved as
                            // JSON in the state store under LAST_BOOK_NAVIGATE, overwriting
                            // whatever was stored there before.
                            bundle.putString("bookId", book.getId());

                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                            Intent intent = new Intent(context, BookDetailActivity.class);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    } finally {
                        // Runs whether the book was found, missing or the fetch threw, so the
                        // dialog is never left open by the worker.
                        progressDialog.dismiss();
                    }
                }
            });

            thread.start();

        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Opens an author by id, choosing the screen from the fetched data, with the same dialog and
     * worker-thread flow as openBook.
     */
    public void openAuthor(Context context, String authorId) {
        try {

            final AlertDialog progressDialog = new MySpotsDialog(context, R.style.Custom);
            progressDialog.show();

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        List<Author> outAuthors = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .getAuthors(Arrays.asList(authorId));
                        if (!CollectionUtils.isEmpty(outAuthors)) {
                            Author author = outAuthors.get(0);

                            // An author with a blank description gets the related-books list
                            // instead of a detail page. For example, an empty or whitespace-only
                            // description takes this branch.
                            if (StringUtils.isBlank(author.getDescription())) {

                                Bundle booksBundle = new Bundle();

                                booksBundle.putString("relatedType", RelatedTypeEnum.AUTHOR.name());
                                // relatedId carries the author id serialized by
                                // JsonUtils.objectToJson as a one-element list, not as a bare
                                // string. relatedNote carries the author's name.
                                booksBundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(authorId)));
                                booksBundle.putString("relatedNote", author.getName());

                                Intent intent = new Intent(context, BookRelatedActivity.class);
                                intent.putExtras(booksBundle);
                                context.startActivity(intent);
                            }
                            else {

                                Bundle bundle = new Bundle();

                                bundle.putString("authorId", author.getId());

                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                // Only the detail branch stores the author snapshot, under
                                // LAST_AUTHOR_NAVIGATE. The related-books branch writes nothing to
                                // the state store.
                                stateRepository.save(new RealmState("LAST_AUTHOR_NAVIGATE", JsonUtils.objectToJson(author)));

                                Intent intent = new Intent(context, AuthorDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }
                        }
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    } finally {
                        progressDialog.dismiss();
                    }
                }
            });

            thread.start();

        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Opens a user collection by id. Unlike the book and author paths, the whole collection is
     * serialized into the extras under "collection", and nothing is written to the state store.
     */
    public void openCollection(Context context, String collectionId) {
        try {

            final AlertDialog progressDialog = new MySpotsDialog(context, R.style.Custom);
            progressDialog.show();

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        List<UserCollection> outCollections = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .getCollections(Arrays.asList(collectionId));
                        if (!CollectionUtils.isEmpty(outCollections)) {

                            UserCollection userCollection = outCollections.get(0);

                            Bundle bundle = new Bundle();

                            bundle.putString("collection", JsonUtils.objectToJson(userCollection));

                            Intent intent = new Intent(context, UserCollectionViewerActivity.class);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    } finally {
                        progressDialog.dismiss();
                    }
                }
            });

            thread.start();

        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Opens a user's public profile. The profile comes from UserService's cached remote lookup. An
     * empty Optional opens nothing, though the dialog is still dismissed in finally.
     */
    public void openUser(Context context, String userId) {
        try {

            final AlertDialog progressDialog = new MySpotsDialog(context, R.style.Custom);
            progressDialog.show();

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Optional<UserProfile> userProfileOptional = UserService.getInstance().getRemoteProfileWithCache(userId);

                        if (userProfileOptional.isPresent()) {

                            UserProfile userProfile = userProfileOptional.get();

                            // A User is built from only the profile's id, name and photo URL.
                            // Every other User field keeps its default value.
                            User user = new User();
                            user.setId(userProfile.getId());
                            user.setName(userProfile.getName());
                            user.setPhotoUrl(userProfile.getPhotoUrl());

                            PublicUserDetailHelper.openUserDetail(context, user, true);
                        }
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    } finally {
                        progressDialog.dismiss();
                    }
                }
            });

            thread.start();

        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Opens a comment's detail screen, mirroring openBook. The id goes in the extras, and the full
     * comment is saved under LAST_COMMENT_NAVIGATE.
     */
    public void openComment(Context context, String commentId) {
        try {

            final AlertDialog progressDialog = new MySpotsDialog(context, R.style.Custom);
            progressDialog.show();

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        List<Comment> results = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .getComment(Arrays.asList(commentId));
                        if (!CollectionUtils.isEmpty(results)) {
                            Comment comment = results.get(0);

                            Bundle bundle = new Bundle();

                            bundle.putString("commentId", comment.getId());

                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            stateRepository.save(new RealmState("LAST_COMMENT_NAVIGATE", JsonUtils.objectToJson(comment)));

                            Intent intent = new Intent(context, CommentDetailActivity.class);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    } finally {
                        progressDialog.dismiss();
                    }
                }
            });

            thread.start();

        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Completes an email-link sign-in when the launch intent's data is such a link and an email
     * was saved earlier. It runs on a worker thread and reports success through a toast and event
     * bus posts.
     */
    private void checkLoginByEmail(final Activity activity) {
        try {

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {

                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

                        // Without a saved LAST_SIGNIN_EMAIL entry, nothing happens, because the
                        // credential needs the address the link was sent to.
                        if (stateRepository.isExists("LAST_SIGNIN_EMAIL")) {
                            String savedEmail = stateRepository.getValueById("LAST_SIGNIN_EMAIL");

                            FirebaseAuth auth = FirebaseAuth.getInstance();

                            // If the intent has no data URI, getData() returns null. The resulting
                            // NullPointerException is caught and logged below.
                            String linkWithCredential = activity.getIntent().getData().toString();
                            // The credential is built before the link is checked. It is used only
                            // when the check below passes.
                            AuthCredential credential = EmailAuthProvider.getCredentialWithLink(savedEmail, linkWithCredential);

                            // Non-sign-in links, such as ordinary content links, skip sign-in
                            // entirely.
                            if (auth.isSignInWithEmailLink(linkWithCredential)) {
                                // linkWithCredential is an email sign-in link
                                auth.signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            Log.d("MANGO", "Successfully signed in with email link!");
                                            AuthResult result = task.getResult();

                                            // Success is reported in three steps: a toast, then
                                            // the login-success event, then the FCM token event.
                                            AppToast.showDialog(activity, "title_setting_signin_success", CuteToast.SUCCESS);

                                            // Raising the event if login successful
                                            EventBusUtils.post(new OnLoginSuccessEvent(true));

                                            EventBusUtils.post(new OnAddFcmTokenEvent());

                                        } else {
                                            // A failed sign-in is only logged. The saved email
                                            // stays in the state store, so the next dynamic link
                                            // opened with the same intent data retries it.
                                            Log.e("MANGO", "Error signing in with email link", task.getException());
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });

            thread.start();

        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}

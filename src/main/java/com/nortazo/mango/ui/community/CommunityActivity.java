/*
 * Hosts four community tabs in a ViewPager2. CommunityPagerAdapter builds three
 * CommunityCommentFragment tabs (all, mine, bookmarked) and a BlockedListFragment, and
 * TabLayoutMediator labels them from the titles array through LangUtils. The filter button opens
 * no dialog itself: it posts OnShowCommentTypeFilterEvent with the current page index, and the
 * matching tab reacts. Between onStart and onStop the activity is registered on EventBus and turns
 * OnOpenEditorCommentEvent into the editor that fits the comment's type. A bottom banner is set up
 * unless ConfigCacheService.isFilterCopyright is true for the app version, or
 * SubscriptionPlanService.hasRegistered() is true, in which case the ad container is hidden.
 */
package com.nortazo.mango.ui.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.mango.MainActivity;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.CommentType;
import com.nortazo.mango.model.event.OnOpenEditorCommentEvent;
import com.nortazo.mango.model.event.OnShowCommentTypeFilterEvent;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.activity.bookdetail.comment.QuoteDialog;
import com.nortazo.mango.ui.activity.review.ReviewEditorActivity;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.community.blockedlist.BlockedListFragment;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Community wall: tabs with everyone's public comments, the user's own comments, the user's
 * bookmarked comments and the blocked users. The filter button asks the current tab for its filter
 * (OnShowCommentTypeFilterEvent with the tab position).
 */
public class CommunityActivity extends NoInternetBarActivity {

    /**
     * These are string resource names looked up at runtime, not ids. Their order is the tab order
     * and their count is the page count, so a new tab needs both an entry here and a case in
     * createFragment.
     */
    private static final String[] titles = {
            "title_tab_community_all",
            "title_tab_community_mine",
            "title_tab_community_bookmark",
            "title_tab_community_blocked"
    };

    private Activity activity;
    private ViewPager2 viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_community);
        activity = this;

        loadAds();
        FloatingActionButton btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> {
            AlphaAnimationUtils.start(v);
            finish();
        });

        viewPager = findViewById(R.id.fragmentContainer);
        viewPager.setAdapter(new CommunityPagerAdapter(this));
        // With saving disabled, ViewPager2 neither saves nor restores its own state, including the
        // current page.
        viewPager.setSaveEnabled(false);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(langUtils.getStringResourceByName(titles[position]))).attach();

        LinearLayout layoutFilter = findViewById(R.id.layoutFilter);
        layoutFilter.setOnClickListener(v -> {
            AlphaAnimationUtils.start(v);
            // getCurrentItem at click time decides which tab answers. CommunityCommentFragment
            // ignores the event when the position is not its own.
            EventBusUtils.post(new OnShowCommentTypeFilterEvent(viewPager.getCurrentItem()));
        });
        doOnChangeHomeCover();
    }

    private void loadAds() {
        // When this check is true, the ad area is left as laid out and no banner is set up.
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (SubscriptionPlanService.hasRegistered()) {
            findViewById(R.id.layoutAdViewContainerBottom).setVisibility(View.GONE);
        } else {
            FrameLayout frameLayout = findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this, frameLayout, R.string.mango_book_related_bottom).setup();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration covers only the started period, so an OnOpenEditorCommentEvent posted while
        // the activity is stopped is not handled here.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Handled here once for all tabs: reviews open the review editor, quotes the quote dialog,
     * other comments the community comment dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenEditorCommentEvent event) {
        try {
            Comment comment = event.getComment();
            // Calling equals on the constant means a null type does not throw. Such a comment
            // falls through to the comment dialog.
            if (CommentType.review.equals(comment.getType())) {
                Bundle bundle = new Bundle();
                // The comment's own id is passed as the reviewId extra, together with its book id.
                bundle.putString("reviewId", comment.getId());
                bundle.putString("bookId", comment.getBookId());
                Intent intent = new Intent(activity, ReviewEditorActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            } else if (CommentType.quote.equals(comment.getType())) {
                // A bare Book carrying only the comment's book id is built for QuoteDialog.
                Book book = new Book();
                book.setId(comment.getBookId());
                QuoteDialog dialog = new QuoteDialog(activity, book, comment);
                // The dialog is not cancelable, so back or a tap outside does not close it.
                dialog.setCancelable(false);
                dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "quoteEditDialog");
            } else {
                CommentDialog dialog = new CommentDialog(activity, null, comment);
                dialog.setCancelable(false);
                dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "commentEditDialog");
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private static class CommunityPagerAdapter extends FragmentStateAdapter {

        CommunityPagerAdapter(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public Fragment createFragment(int position) {
            // Positions 0 to 3 follow titles, and any other position falls back to the
            // all-comments tab. Each fragment receives its position so it can match
            // OnShowCommentTypeFilterEvent.
            switch (position) {
                case 1:
                    return new CommunityCommentFragment(position, CommunityCommentFragment.Mode.MINE);
                case 2:
                    return new CommunityCommentFragment(position, CommunityCommentFragment.Mode.BOOKMARK);
                case 3:
                    return new BlockedListFragment(position);
                case 0:
                default:
                    return new CommunityCommentFragment(position, CommunityCommentFragment.Mode.ALL);
            }
        }

        @Override
        public int getItemCount() {
            // The tab count comes from titles, so the two must stay in step.
            return titles.length;
        }
    }
}

/*
 * Shows the signed-in user's list of blocked users in a wrapping flexbox grid, loading it one page
 * at a time on background threads and handing the rows to the UI thread. The first page is fetched
 * on resume only while the shared dataList is empty, and reaching the bottom fetches the next page
 * under a lock so the page counter advances once per load. Event-bus messages received between
 * onStart and onStop clear and reload the list, drop single users, or show and hide the
 * move-to-top button. The scroll position is saved on pause and restored when the view is rebuilt.
 */
package com.nortazo.mango.ui.community.blockedlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.Const;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.UserBlockedItem;
import com.nortazo.mango.model.event.OnCleanBlockedListCommunityEvent;
import com.nortazo.mango.model.event.OnDeleteBlockedUserEvent;
import com.nortazo.mango.model.event.OnLogoutSuccessEvent;
import com.nortazo.mango.model.event.OnScrollAtEndEvent;
import com.nortazo.mango.model.event.OnShowCommentTypeFilterEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnUpdateBlockedlistStatusEvent;
import com.nortazo.mango.service.UserBlockListService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.community.CommentFilterDismissListener;
import com.nortazo.mango.ui.community.blockedlist.listview.BlockedItemAdapter;
import com.nortazo.mango.utils.AppDialog;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BlockedListFragment extends Fragment implements DialogInterface.OnDismissListener, CommentFilterDismissListener {


    private BlockedListViewModel viewModel;
    private Activity activity;
    private Fragment fragment;
    private View root;
    public RecyclerView recyclerView;
    private TextView txtNoData;
    private LinearLayout layoutSearchResult;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    /**
     * 自定义ProgressDialog
     */
    private AlertDialog progressDialog;

    private BlockedItemAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private Parcelable recyclerViewState;
    /**
     * Zero-based index of the last page loaded; reset to 0 by each full fetch and advanced after
     * each successful load-more.
     */
    private int page = 0;

    /**
     * The same list instance is given to the adapter, so every change here must be followed by an
     * adapter notify on the UI thread.
     */
    public List<UserBlockedItem> dataList = new ArrayList<>();
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnAddComment;
    /**
     * tab的位置，用于区分不同tag
     */
    private int tabPosition;


    public BlockedListFragment() {

    }

    /**
     * Tab index matched against filter events; the no-argument constructor leaves it at 0.
     */
    public BlockedListFragment(int tabPosition) {
        this.tabPosition = tabPosition;
    }


    private Gson gson = new Gson();

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(BlockedListViewModel.class);
        root = inflater.inflate(R.layout.fragment_community_blocked_list, container, false);
        activity = getActivity();
        fragment = this;

        init(root);


        return root;
    }

    private void init(View root) {
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);

        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressLoadMore = root.findViewById(R.id.progressLoadMore);
        btnAddComment = root.findViewById(R.id.btnAddComment);
        initDataList(root);
        showResult(false);
        // Called after initDataList, because showResult reads recyclerViewAdapter and
        // recyclerView, which initDataList creates.
        checkMoveToTopBtn();

    }


    /**
     * 根据结果来展示各组件
     *
     * @param isFromSearch 是否同时切换无数据的提示
     */
    private void showResult(boolean isFromSearch) {
        // When empty, only the result layout is hidden; the no-data text changes only when
        // isFromSearch is true. fetchDataList passes true, so an empty first load shows it, while
        // load-more passes false and leaves it as it was.
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isFromSearch) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Drops cached view holders so rows are bound again from the new data rather than
            // reused from the pool.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isFromSearch) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 初始化屏蔽用户列表
     */
    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(activity);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new BlockedItemAdapter(activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        /** 收到消息后执行ui线程操作 */
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {// 接收工作线程发送的消息
                progressLoadMore.setVisibility(View.GONE);
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Direction 1 means downward: this branch runs only when the list cannot scroll
                // any further, i.e. at its bottom.
                if (!recyclerView.canScrollVertically(1)) {
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        public void run() {
                            try {
                                // Locking on the fragment serializes overlapping load-more
                                // threads, so two quick bottom reaches read and increment page one
                                // after the other and ask for consecutive pages instead of the
                                // same one.
                                synchronized (BlockedListFragment.this) {
                                Page<UserBlockedItem> result;
                                if (UserService.getInstance().getCurrentUser() == null) {
                                    // With no signed-in user an empty page is used, so nothing is
                                    // added and page is not advanced.
                                    result = new Page<>(0, Const.PAGE_SIZE_10);
                                    result.setRows(new ArrayList<>());
                                } else {
                                    // The counter is advanced after the request succeeds. After the first
                                    // load at page 0, the first bottom reach asks for page 1, then
                                    // 2, and so on.
                                    result = UserBlockListService.getInstance().findAll(page + 1, getPageSize());
                                    page++;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rows already in dataList are skipped by addDataItem, so
                                        // a page fetched twice adds no duplicates.
                                        addDataItem(result.getRows(), false);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                        showResult(false);
                                    }
                                });
                                }
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(),
                                        e);
                            } finally {
                                // 发送消息通知ui线程隐藏加载更多的进度条
                                handler.sendEmptyMessage(0);
                            }

                        }
                    }.start();
                }
                // Posted on every scroll state change, not only at the bottom; this fragment's own
                // subscriber uses it to show or hide btnMoveToTop.
                EventBusUtils.post(new OnScrollAtEndEvent());
            }
        });
        // 获取上次移动到的位置
        if (recyclerViewState != null) {
            try {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        }


    }


    private void checkMoveToTopBtn() {
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The button is hidden two seconds later on the main looper, after the jump to
                    // the first row.
                    recyclerView.scrollToPosition(0);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(
                            new Runnable() {
                                public void run() {
                                    try {
                                        btnMoveToTop.setVisibility(View.GONE);
                                        return;
                                    } catch (Exception e) {
                                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                            },
                            2000);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }


    /**
     * Returns null when the device has no active network, which fetchDataList treats as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }


    @Override
    public void onPause() {
        super.onPause();
        // 保存离开时的页面状态，以便返回时能无缝衔接
        try {
            if (recyclerViewLayoutManager != null) {
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchDataList();
    }

    /**
     * 首次访问时，抓取数据
     */
    private void fetchDataList() {
        // clearAndRefetch and the logout handler empty the list, which is what lets this guard
        // pass again.
        if (!CollectionUtils.isEmpty(dataList)) {
            // 已获取过数据，就不重复获取
            return;
        }

        progressDialog = new MySpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                try {
                    NetworkInfo net = getNetwork(getActivity());
                    // Offline: the error dialog must be shown through runOnUiThread because this
                    // code runs on a worker thread.
                    if (net == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                                return;
                            }
                        });
                        return;
                    }
                    // A full fetch always restarts at page 0, so later load-more calls continue
                    // from page 1.
                    page = 0;
                    Page<UserBlockedItem> result;
                    if (UserService.getInstance().getCurrentUser() == null) {
                        result = new Page<>(0, Const.PAGE_SIZE_10);
                        result.setRows(new ArrayList<>());
                    } else {
                        result = UserBlockListService.getInstance().findAll(page, getPageSize());
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            addDataItem(result.getRows(), false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // Passing true lets an empty result switch on the no-data text.
                            showResult(true);

                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    progressDialog.dismiss();
                    // Runs from the worker thread, so hiding is posted to the UI thread; this also
                    // covers the offline and error paths, which skip the runnable above.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Duplicates are detected with List.contains, i.e. equals on UserBlockedItem, and the scan is
     * linear, so each add costs O(n).
     */
    private void addDataItem(UserBlockedItem item, boolean addToFront) {
        if (dataList == null) {
            return;
        } else if (dataList.contains(item)) {
            return;
        }
        if (addToFront) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * Keeps the incoming order; items already present are skipped one by one.
     */
    private void addDataItem(List<UserBlockedItem> items, boolean addToFront) {
        for (UserBlockedItem item : items) {
            addDataItem(item, addToFront);
        }
    }

    private void hideProgressBar(final ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    private int getPageSize() {
        try {
            getResources().getBoolean(R.bool.isTablet);
        } catch (Exception e) {
        }
        // The page size is Const.PAGE_SIZE_10 on every path that reaches this return.
        return Const.PAGE_SIZE_10;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Register / Unregister Greenrobot Event Bus subscribers
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * 监听到用户退出登录
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OnLogoutSuccessEvent event) {
        // Empties the shared list so the next fetchDataList reloads from the server.
        dataList.clear();
        recyclerViewAdapter.notifyDataSetChanged();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OnScrollAtEndEvent event) {
        try {
            // Direction -1 means upward: when the list is already at its top the button is hidden.
            if (!recyclerView.canScrollVertically(-1)) {
                btnMoveToTop.setVisibility(View.GONE);
            } else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }


    /**
     * 过滤条件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OnShowCommentTypeFilterEvent event) {
        try {
            // 非当前tab则不触发事件
            if (event.getTabPosition() != tabPosition) {
                return;
            }

            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_not_support", CuteToast.WARN));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OnCleanBlockedListCommunityEvent event) {
        try {
            clearAndRefetch();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OnDeleteBlockedUserEvent event) {
        try {
            // Matches are collected first and removed afterwards, so the list is not changed while
            // the index loop walks it; every entry whose id equals the blocked user id is removed.
            List<UserBlockedItem> deleteList = new LinkedList<>();
            for (int i = 0; i < dataList.size(); i++) {
                UserBlockedItem communityScrollItem = dataList.get(i);
                if (communityScrollItem.getId().equals(event.getBlockedUserId())) {
                    deleteList.add(communityScrollItem);
                }
            }

            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(deleteList)) {
                for (UserBlockedItem communityScrollItem : deleteList) {
                    dataList.remove(communityScrollItem);
                }
                recyclerViewAdapter.notifyDataSetChanged();
                // Passing true lets the no-data text appear if this removal emptied the list.
                showResult(true);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OnUpdateBlockedlistStatusEvent event) {
        try {
            clearAndRefetch();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reloads only if the list is empty, because of the guard in fetchDataList.
        fetchDataList();
    }

    @Override
    public void onFilterApply() {
        clearAndRefetch();
    }


    /**
     * Order matters: emptying dataList first is what lets fetchDataList past its non-empty guard,
     * and notifying the adapter before the reload stops it from showing rows that are gone.
     */
    private void clearAndRefetch() {
        try {
            page = 0;
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            showResult(false);
            fetchDataList();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }


}

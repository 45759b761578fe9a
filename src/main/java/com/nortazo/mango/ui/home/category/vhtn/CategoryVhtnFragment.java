/*
 * Lists the categories whose parent is PARENT_ID in a grid. Data comes from the Firebase-backed
 * search service, and the first page is first looked up in BookCacheService. View creation wires
 * the grid, the swipe listener and the saved scroll position. onResume fills an empty shared list
 * from cache or server, reaching the bottom appends the next page, and a pull-to-refresh prepends
 * page one's new items. Background threads perform all queries and pass results back to the main
 * thread, where addDataItem skips duplicates and showResult redraws.
 */
package com.nortazo.mango.ui.home.category.vhtn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.mango.Const;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.home.category.CategoryViewModel;
import com.nortazo.mango.ui.home.category.listview.CategoryAdapter;
import com.nortazo.mango.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CategoryVhtnFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Static, so the scroll position saved in onPause is still there when any later instance of
	 * this class builds its grid.
	 */
	private static Parcelable recyclerViewState;
	private RecyclerView.LayoutManager recyclerViewLayoutManager;
	public static final String PARENT_ID = "6a28fc33c5c09c7060b804e3b4e85ecf";

	private CategoryViewModel viewModel;
	private View root;
	private RecyclerView recyclerView;
	/**
	 * Shared by every instance of this class and kept across recreation. While it is non-empty,
	 * fetchDataList does not load again.
	 */
	private static List<Category> dataList = new ArrayList<Category>();
	private CategoryAdapter recyclerViewAdapter;
	/**
	 * Last page number requested. It is set to 1 by fetchDataList and pre-incremented by each
	 * bottom-scroll load, giving 2, then 3, and so on.
	 */
	private int page = 1;
	/**
	 * Raised on the main thread before a load starts and lowered through loadMoreHandler when it
	 * finishes, so bottom-scroll loads never overlap.
	 */
	private boolean loadingMore;
	private ProgressBar progressSearchResult;
    private AlertDialog progressDialog;
	private SwipeRefreshLayout swipeLayout;
	private LinearLayout layoutSearchResult;
	private Activity activity;
	private Gson gson = new Gson();
	/**
	 * End cursor of the most recent non-empty page, passed along with the next page request. Empty
	 * pages leave it as it was, and refresh ignores it.
	 */
	private DocumentSnapshot last;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		viewModel = ViewModelProviders.of(this).get(CategoryViewModel.class);
		root = inflater.inflate(R.layout.fragment_category, container, false);

		// init view
		this.activity = getActivity();
		// activity must already be set here, since initDataList gives it to the grid layout
		// manager and the adapter.
		init(root);

		return root;
	}

	private void init(View rootView) {
		layoutSearchResult = (LinearLayout) rootView.findViewById(R.id.layoutSearchResult);
		progressSearchResult = (ProgressBar) rootView.findViewById(R.id.progressSearchResult);
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);
		swipeLayout.setOnRefreshListener(this);
		initDataList(rootView);
		showResult();
	}
	
	/**
	 * When the list is empty, only the result layout is hidden. Otherwise the adapter is rebound
	 * to the list and the recycled view pool is emptied before the redraw.
	 */
	private void showResult() {
		if(CollectionUtils.isEmpty(dataList)) {
			layoutSearchResult.setVisibility(View.GONE);
		}else {
			recyclerViewAdapter.setDataList(dataList);
			recyclerView.getRecycledViewPool().clear();
			recyclerViewAdapter.notifyDataSetChanged();
			layoutSearchResult.setVisibility(View.VISIBLE);
		}
	}

	private void initDataList(View rootView) {

		// init RecyclerView
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		// A true isTablet resource gives 4 columns; anything else gives 2.
		int numColumn = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;
		final NoCrashGridLayoutManager recycler_layout_manager = new NoCrashGridLayoutManager(activity, numColumn);
		recyclerView.setLayoutManager(recycler_layout_manager);

		recyclerViewAdapter = new CategoryAdapter(activity, dataList);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerViewLayoutManager = recyclerView.getLayoutManager();

		// Created on the main thread, so its handleMessage, the only place that clears
		// loadingMore, runs there too.
		final Handler loadMoreHandler = new Handler() {
			@Override
			public void handleMessage(Message inputMessage) {
				loadingMore = false;
			}
		};


		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState){
				super.onScrollStateChanged(recyclerView, newState);
				// False only when the list cannot move further down, that is, at the bottom. A
				// scroll state change there starts a load unless one is still running.
				if (!recyclerView.canScrollVertically(1) && !loadingMore) {
					loadingMore = true;
					Thread loadMoreThread = new Thread(){
						@Override
						public void run() {
							try {

								// Pre-increment: after the initial load leaves page at 1, the
								// first bottom-scroll load requests page 2.
								final Page<Category> newData = NewsSearchFactory
										.pickService(NewsProvider.TAMARIND_FIREBASE)
										.searchCategoryByParent(null, PARENT_ID, ++page, Const.PAGE_SIZE_1000, last);
								
								if(newData.getRows().size() > 0) {
									last = newData.getLast();
								}
								// Appending and redrawing both run on the main thread, so dataList
								// is only ever changed from there.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// add data to list
										addDataItem(newData.getRows(), false);
										recyclerViewAdapter.notifyDataSetChanged();
										showResult();
									}
								});

							}catch (Exception e) {
								Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
							}finally {
								// Run from finally, so loadingMore is cleared after both success
								// and failure.
								loadMoreHandler.sendEmptyMessage(0);
							}
						}
					};
					loadMoreThread.start();
				}
			}
		});

		// Restore state
		try {
			// Restored only once the adapter and layout manager are in place, and only if an
			// earlier pause saved something.
			if (recyclerViewState != null) {
				recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
			}
		}catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		}
	}

	/**
	 * A null result means no active network, which fetchDataList treats as offline.
	 */
	private NetworkInfo getNetwork(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
	
	@Override
	public void onPause() {
		// Save RecyclerView state
		super.onPause();
		try {
			if (recyclerViewLayoutManager != null) {
				// Captured at every pause, so the grid reopens at the same spot.
				recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
			}
		} catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		}

	}



	@Override
	public void onResume() {
		super.onResume();
		// fetchDataList returns at once while dataList is non-empty, so repeated resumes do not
		// reload.
		fetchDataList();

	}

	private void fetchDataList() {
		// fetch data from cache or server
		if(!CollectionUtils.isEmpty(dataList)) {
			return;
		}

		progressDialog = new MySpotsDialog(activity, R.style.Custom);
        // Made visible on the main thread before the worker runs. The worker's finally block hides
        // it through hideProgressBar.
        progressSearchResult.setVisibility(View.VISIBLE);
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {

					// check network
					if(getNetwork(activity) == null) {
						// Offline, the worker shows the error dialog on the main thread and
						// returns early. The finally block still runs and hides the spinner.
						progressDialog.dismiss();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppDialog.showDialog(activity, "title_error_no_internet");
							}
						});
						return;
					}

					// Starting from 1 here makes the next bottom-scroll request page 2.
					page = 1;
					// A null result from the cache, looked up under this key with SEVEN_DAY, falls
					// through to a server query for page 1. Those rows are then written back under
					// the same key.
					Page<Category> pageItems = BookCacheService.getInstance().loadCacheData(activity, "LAST_DATA_CATEGORY_VHTN",
							Const.SEVEN_DAY, new TypeToken<List<Category>>() {});

					if(null == pageItems) {
						pageItems = NewsSearchFactory
								.pickService(NewsProvider.TAMARIND_FIREBASE)
								.searchCategoryByParent(null, PARENT_ID, page, Const.PAGE_SIZE_1000, last);

						BookCacheService.getInstance().saveCacheData(activity, "LAST_DATA_CATEGORY_VHTN", pageItems.getRows());
					}
					
					final List<Category> rows = pageItems.getRows();
					if(pageItems.getRows().size() > 0) {
						last = pageItems.getLast();
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// add data to list
							addDataItem(rows, false);
							recyclerViewAdapter.notifyDataSetChanged();
							showResult();
	                        progressSearchResult.setVisibility(View.GONE);
						}
					});

				}catch (Exception e) {
					Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
				} finally {
					progressDialog.dismiss();
					hideProgressBar(progressSearchResult);
				}
			}
		};
		thread.start();
	}

	/**
	 * A what of 0 carries a non-empty row list, and 1 means nothing was returned or the query
	 * failed. The refresh spinner is stopped in finally for both.
	 */
	@Override
	public void onRefresh() {
		// fetch data
		final Handler fetchNewsDone = new Handler() {
			@Override
			public void handleMessage(Message inputMessage) {
				try {

					if(inputMessage.what == 0){
						List<Category> newsData = (List<Category>)inputMessage.obj;

						// add data to list
						for(int i=newsData.size() - 1; i>=0; i--) {
							addDataItem(newsData.get(i), true);
						}
						recyclerViewAdapter.notifyDataSetChanged();
						showResult();
					}


				} catch (Exception e) {
					Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
				} finally {
					swipeLayout.setRefreshing(false);
				}
			};
		};

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {

					Page<Category> pageItems = null;
					Message msg = new Message();
					pageItems = NewsSearchFactory
							.pickService(NewsProvider.TAMARIND_FIREBASE)
							.searchCategoryByParent(null, PARENT_ID, 1, Const.PAGE_SIZE_1000, null);
					msg.what = pageItems.getRows().size() > 0 ? 0 : 1;
					msg.obj = pageItems.getRows();
					fetchNewsDone.sendMessage(msg);

				}catch (Exception e) {
					Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
					// Even a failed query sends a message, so the handler can stop the spinner.
					fetchNewsDone.sendEmptyMessage(1);
				}
			}
		};

		new Thread(runnable).start();
	}

	/**
	 * contains relies on Category.equals and scans the whole list, so each insert costs time
	 * linear in its size.
	 */
	private void addDataItem(Category item, boolean first) {
		// add data to list
		if(dataList != null && !dataList.contains(item)) {
			if(first) {
				dataList.add(0, item);
			}else {
				dataList.add(item);
			}
		}
	}
	
	private void addDataItem(List<Category> items, boolean first) {
		// add data to list
		for(Category item : items) {
			addDataItem(item, first);
		}
	}


    /**
     * Hands the hide to the main thread so worker threads can call it. Exceptions from posting are
     * ignored.
     */
    private void hideProgressBar(final ProgressBar progressBar){
        try{
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }catch (Exception ex){

        }
    }
}

/*
 * Shows a book's table of contents, built from its locally stored file, in a one-column
 * RecyclerView. On each resume it loads chapters, sorts them by weight, flags the first, last and
 * last-opened chapters, and scrolls to the last-opened one. Chapters come from a cached JSON entry
 * if it is recent enough, otherwise from the downloaded or offline book file. While the fragment
 * is started it listens on the event bus: chapter updates replace the list, chapter-open events
 * save and highlight the chosen chapter, and file-ready events redraw the matching rows. Buttons
 * open a search dialog over the same list and jump to the top or bottom.
 */
package com.nortazo.mango.ui.activity.bookdetail.localtoc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.model.File;
import com.nortazo.mango.model.RealmDownloadedBook;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.event.OnDownloadedFileReadyEvent;
import com.nortazo.mango.model.event.OnOpenChapterEvent;
import com.nortazo.mango.model.event.OnUpdateChapterEvent;
import com.nortazo.mango.repository.DownloadedBookRepository;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.activity.bookdetail.toc.SearchTocDialog;
import com.nortazo.mango.ui.activity.bookdetail.toc.TocViewModel;
import com.nortazo.mango.ui.activity.bookdetail.toc.listview.TocItemAdapter;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.FileCacheUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.ViewStateUtils;
import com.nortazo.mango.utils.ebook.TocUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalTocFragment extends Fragment {
	private AlertDialog progressDialog;
	private TocViewModel viewModel;
	
	/**
	 * The book whose chapters are shown. Its id builds the storage keys "TOC_DATA_<id>" for cached
	 * chapters and "LAST_READ_CHAPTER_<id>" for the last-read chapter.
	 */
	private Book book;
	private View root;
	private Activity activity;
	private LinearLayout layoutBookServer;
	private LinearLayout layoutSearchResult;

	private RecyclerView recyclerView;
	private TocItemAdapter recyclerViewAdapter;
	private RecyclerView.LayoutManager recyclerViewLayoutManager;
	/**
	 * Layout manager scroll state captured in onPause and applied again in initDataList when the
	 * view is rebuilt.
	 */
	private Parcelable recyclerViewState;

	private ProgressBar progressSearchResult;
	private FloatingActionButton btnSearchToc;
	private FloatingActionButton btnMoveToTop;
	private FloatingActionButton btnMoveToBottom;
	private TextView txtNoData;
	
	/**
	 * Chapters on screen. The adapter and the search dialog get this reference. doLoadChapters may
	 * replace it with a new list, and showResult then passes that list to the adapter through
	 * setDataList.
	 */
	private List<Chapter> dataList = new ArrayList<>();
	/**
	 * Position in dataList of the last opened chapter. A value of 0 means either the first chapter
	 * or no match, and checkScrollLastOpenedChapter skips scrolling in both cases.
	 */
	private int lastOpenedChapterIdx = 0;

	/**
	 * Multiplier on the weight comparison: 1 sorts by ascending weight and -1 by descending
	 * weight. doLoadChapters resets it to 1 on every load.
	 */
	private int sortDirection = 1;

	public LocalTocFragment(Book book) {
		this.book = book;
	}
	
	/**
	 * Used when the system recreates the fragment; book is then filled from saved state in
	 * onViewStateRestored.
	 */
	public LocalTocFragment() {
		
	}
	
	/**
	 * Shows the spinner first and runs the synchronous load 10 ms later on the main looper, so the
	 * spinner can appear before the list is parsed. The scroll to the last opened chapter runs
	 * only after the chapters are marked.
	 */
	private void loadChapters(Book book) {
		try {
			progressSearchResult.setVisibility(View.VISIBLE);
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				doLoadChapters(book);
				checkScrollLastOpenedChapter();
			}, 10L);
		} catch(Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		}
	}
	
	private void doLoadChapters(Book book) {
		try {
			// Storage is read only when the list is empty, so a resume after an update event keeps
			// the chapters that event delivered.
			if(CollectionUtils.isEmpty(dataList)) {
				dataList = getLocalChapters(book);
			}
 
			sortDirection = 1;
			Collections.sort(dataList, new Comparator<Chapter>(){
				@Override
				public int compare(Chapter arg0, Chapter arg1) {
					return (arg0.getWeight().compareTo(arg1.getWeight())) * sortDirection;
				}
			});

			// Flags are set after sorting so that lastOpenedChapterIdx and the first/last marks
			// match the order on screen.
			checkLastOpenedChapter(dataList);
			checkFirstLastChapter(dataList);
			
			// Passing true lets showResult switch the "no data" text, since a real load has now
			// been tried.
			showResult(true);
		} catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		} finally {
			// The spinner is hidden even when loading fails; the inner try ignores errors if the
			// view is no longer usable.
			try {progressSearchResult.setVisibility(View.GONE);} catch(Exception e1) {}
		}
	}

	/**
	 * Book state is restored by hand before init, so that the adapter and the click handlers are
	 * built with the restored book.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewModel = ViewModelProviders.of(this).get(TocViewModel.class);
		root = inflater.inflate(R.layout.fragment_book_toc_local, container, false);

		onViewStateRestored(savedInstanceState);

		activity = getActivity();
		init(root);
		
		return root;
	}

	private void init(View root) {
		layoutBookServer = root.findViewById(R.id.layoutBookServer);
		layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
		txtNoData = root.findViewById(R.id.txtNoData);
		progressSearchResult = root.findViewById(R.id.progressSearchResult);
		btnSearchToc = root.findViewById(R.id.btnSearchToc);
		btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
		btnMoveToBottom = root.findViewById(R.id.btnMoveToBottom);
		
		initDataList(root);
		checkSearchToc(root);
		checkMoveToTop(root);
		checkMoveToBottom(root);
		checkBookLocalTocHead(root);
	}

	/**
	 * With an empty list, hides the results and shows the "no data" text only when
	 * proceedToGetOffline is true. Otherwise hands the list to the adapter and clears the recycled
	 * view pool so no cached row views are reused before the refresh.
	 */
	private void showResult(boolean proceedToGetOffline) {
		if(CollectionUtils.isEmpty(dataList)) {
			layoutSearchResult.setVisibility(View.GONE);
			if(proceedToGetOffline) {
				txtNoData.setVisibility(View.VISIBLE);
			}
		} else {
			recyclerViewAdapter.setDataList(dataList);
			recyclerView.getRecycledViewPool().clear();
			recyclerViewAdapter.notifyDataSetChanged();
			layoutSearchResult.setVisibility(View.VISIBLE);
			if(proceedToGetOffline) {
				txtNoData.setVisibility(View.GONE);
			}
		}
	}
	
	private void initDataList(View root) {
		recyclerView = root.findViewById(R.id.recyclerView);
		// A grid layout with one span lays rows out as a vertical list.
		RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
		recyclerView.setLayoutManager(layoutManager);
		
		// Falls back to epub when the book or its type is missing.
		BookType bookType = BookType.epub;
		if(book != null && book.getBookType() != null) {
			bookType = book.getBookType();
		}
		recyclerViewAdapter = new TocItemAdapter(activity, book, dataList, bookType);
		// flag as local toc
		recyclerViewAdapter.setLocalToc(true);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerViewLayoutManager = recyclerView.getLayoutManager();
		
		// Passes false because at creation the chapters are not loaded yet, so the "no data" text
		// must not appear.
		showResult(false);
		
		try {
			if(recyclerViewState != null) {
				recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
			}
		} catch(Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		}
	}

	private void checkSearchToc(View root) {
		btnSearchToc.setVisibility(View.VISIBLE);
		btnSearchToc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog receives whatever list dataList refers to at the moment of the click.
				SearchTocDialog searchTocDialog = new SearchTocDialog(activity, book, dataList);
				searchTocDialog.setCancelable(false);
				// flag as local toc
				searchTocDialog.setLocalToc(true);
				searchTocDialog.show(getChildFragmentManager(), "searchTocDialog");
			}
		});
	}
	
	private void checkMoveToTop(View root) {
		btnMoveToTop.setVisibility(View.VISIBLE);
		btnMoveToTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lists of at most Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL chapters, or empty lists,
				// scroll with animation after a 50 ms delay and snap the target row to the top.
				// Longer lists jump straight to the position.
				if(CollectionUtils.isEmpty(dataList) || dataList.size() <= Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
					new Handler().postDelayed(() -> {
						try {
							RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
								@Override
								protected int getVerticalSnapPreference() {
									return LinearSmoothScroller.SNAP_TO_START;
								}
							};
							smoothScroller.setTargetPosition(0);
							recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
						} catch (Exception e) {
							Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
						}
					}, 50L);
				} else {
					recyclerView.getLayoutManager().scrollToPosition(0);
				}
			}
		});
	}

	private void checkMoveToBottom(View root) {
		btnMoveToBottom.setVisibility(View.VISIBLE);
		btnMoveToBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(CollectionUtils.isEmpty(dataList) || dataList.size() <= Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
					new Handler().postDelayed(() -> {
						try {
							RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
								@Override
								protected int getVerticalSnapPreference() {
									return LinearSmoothScroller.SNAP_TO_START;
								}
							};
							// The last index, for example 24 for a list of 25 chapters.
							smoothScroller.setTargetPosition(dataList.size() - 1);
							recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
						} catch (Exception e) {
							Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
						}
					}, 50L);
				} else {
					recyclerView.getLayoutManager().scrollToPosition(dataList.size() - 1);
				}
			}
		});
	}
	
	/**
	 * Attaches a click handler that shows a dismissable tooltip with the local-TOC note anchored
	 * to the note layout.
	 */
	private void checkBookLocalTocHead(View root) {
		try {
			LinearLayout layoutBookLocalTocNote = root.findViewById(R.id.layoutBookLocalTocNote);
			LinearLayout layoutBookLocalToc = root.findViewById(R.id.layoutBookLocalToc);
			
			layoutBookLocalTocNote.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Uses the application context for the colour lookups when the fragment
						// has no activity.
						Context context = activity;
						if (context == null) {
							context = MyApplication.getAppContext();
						}

						int backgroundColor = context.getResources().getColor(R.color.colorSearchTooltip, null);
						int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);
						
						LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
						// The tooltip text is looked up by resource name through LangUtils, not by
						// resource id.
						String text = langUtils.getStringResourceByName("title_book_local_toc_note");
						new Tooltip.Builder(layoutBookLocalTocNote)
								.setText(text)
								.setTextColor(textColor)
								.setBackgroundColor(backgroundColor)
								.setCornerRadius(16.0F)
								.setPadding(14.0F)
								.setCancelable(true)
								.setDismissOnClick(true)
								.show();
					} catch (Exception e) {
						Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
					}
				}
			});
		} catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		}
	}

	/**
	 * Sets the last-opened flag on every chapter whose id matches the stored id and records the
	 * index of the last match. It never clears flags, and if nothing is stored or nothing matches,
	 * lastOpenedChapterIdx keeps its previous value.
	 */
	private void checkLastOpenedChapter(List<Chapter> dataList) {
		StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
		if(repository.isExists("LAST_READ_CHAPTER_" + book.getId())) {
			String lastOpenedId = repository.getValueById (
					"LAST_READ_CHAPTER_" + book.getId());
			for(int i = 0; i< dataList.size(); i++) {
				Chapter cloneChapter = dataList.get(i);
				if(cloneChapter.getId().equals(lastOpenedId)) {
					cloneChapter.setLastOpened(true);
					this.lastOpenedChapterIdx = i;
				}
			}
		}
	}
	
	/**
	 * Index 0 is checked first, so a list with one chapter is marked only as first. In a list of
	 * three, index 0 is marked first and index 2 last. Flags are only set, never cleared.
	 */
	private void checkFirstLastChapter(List<Chapter> dataList) {
		for(int i=0; i<dataList.size(); i++) {
			Chapter chapter = dataList.get(i);
			if(i == 0) {
				chapter.setFirst(true);
			} else if(i == dataList.size() - 1) {
				chapter.setLast(true);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			if(recyclerViewLayoutManager != null) {
				// Saved here so that initDataList can restore the position if the view is rebuilt.
				recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
			}
		} catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// Runs on every resume; chapters are read from storage again only when dataList is
			// empty.
			loadChapters(book);
		} catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		}
	}

	private void checkScrollLastOpenedChapter() {
		try {
			// Index 0 means the list already shows the target at the top, or nothing was found, so
			// no scroll is needed.
			if(this.lastOpenedChapterIdx == 0) {
				return;
			}
			
			if(CollectionUtils.isEmpty(dataList) || dataList.size() <= Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
				new Handler().postDelayed(() -> {
					try {
						RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
							@Override
							protected int getVerticalSnapPreference() {
								return LinearSmoothScroller.SNAP_TO_START;
							}
						};
						smoothScroller.setTargetPosition(this.lastOpenedChapterIdx);
						recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
					} catch (Exception e) {
						Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
					}
				}, 50L);
			} else {
				recyclerView.getLayoutManager().scrollToPosition(lastOpenedChapterIdx);
			}
		} catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnUpdateChapterEvent event) {
		try {
			if(!book.getId().equalsIgnoreCase(event.getBookId())) {
				return;
			}

			dataList.clear();
			List<Chapter> updateChapterList = event.getChapters();
			dataList.addAll(updateChapterList);

			Collections.sort(dataList, new Comparator<Chapter>(){
				@Override
				public int compare(Chapter arg0, Chapter arg1) {
					return (arg0.getWeight().compareTo(arg1.getWeight())) * sortDirection;
				}
			});

			checkLastOpenedChapter(dataList);
			checkFirstLastChapter(dataList);

			showResult(false);
		} catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnOpenChapterEvent event) {
		try {
			Chapter chapter = event.getChapter();

			StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
			RealmState state = new RealmState("LAST_READ_CHAPTER_" + chapter.getBookId(),
					chapter.getId());
			repository.save(state);

			int selectedChapterIdx = this.lastOpenedChapterIdx;
			for (int i = 0; i < dataList.size(); i++) {
				Chapter cloneChapter = dataList.get(i);
				if (cloneChapter.getId().equals(chapter.getId())) {
					cloneChapter.setLastOpened(true);
					selectedChapterIdx = i;
				} else {
					cloneChapter.setLastOpened(false);
				}
			}

			// A full refresh is needed because the flag may have changed on many rows, not just
			// the selected one.
			recyclerViewAdapter.notifyDataSetChanged();

			if(selectedChapterIdx == -1) {
				return;
			}

			this.lastOpenedChapterIdx = selectedChapterIdx;
			startSmoothScroll(selectedChapterIdx);
		} catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		}
	}

	/**
	 * Scrolls to the given position the same way the top and bottom buttons do: animated for small
	 * or empty lists, an instant jump otherwise.
	 */
	private void startSmoothScroll(int position) {
		try{
			if(CollectionUtils.isEmpty(dataList) || dataList.size() <= Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					try {
						RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
							@Override
							protected int getVerticalSnapPreference() {
								return LinearSmoothScroller.SNAP_TO_START;
							}
						};
						smoothScroller.setTargetPosition(position);
						recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
					} catch (Exception e) {
						Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
					}
				}, 50L);
			} else {
				recyclerView.getLayoutManager().scrollToPosition(position);
			}
		} catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnDownloadedFileReadyEvent event) {
		try {
			if(CollectionUtils.isEmpty(dataList)) {
				loadChapters(book);
			}
			
			for(int i = 0; i< dataList.size(); i++) {
				Chapter chapter = dataList.get(i);
				if(event.getChapterId() != null && event.getChapterId().equals(chapter.getId())) {
					recyclerViewAdapter.notifyItemChanged(i);
				}
			}
		} catch(Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Events are delivered only between onStart and onStop. The MAIN thread mode means the
		// handlers can touch views directly.
		EventBusUtils.register(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EventBusUtils.unregister(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved so that a fragment rebuilt through the no-argument constructor can get its book
		// back.
		ViewStateUtils.saveBook(outState, book);
	}

	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		Optional<Book> bookOptional = ViewStateUtils.restoreBook(savedInstanceState);
		// With no saved book, the book passed to the constructor stays in place.
		if(bookOptional.isPresent()) {
			book = bookOptional.get();
		}
	}
	
	/**
	 * Tries three sources in order and returns at the first one reached. First, cached JSON under
	 * "TOC_DATA_<id>" if the repository reports it exists within Const.SEVEN_DAY; this is returned
	 * without saving again. Second, the local file of a book recorded as downloaded. Third, the
	 * cache path FileCacheUtils derives from the book file's url, id, extension and time. A
	 * non-empty result from a file is cached as JSON. On an exception it returns whatever chapters
	 * holds: an empty list, or the parsed chapters if the failure came after parsing.
	 */
	private List<Chapter> getLocalChapters(Book book) {
		List<Chapter> chapters = new LinkedList<>();
		try {
			String chapterLocalKey = "TOC_DATA_" + book.getId();
			StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
			if (repository.isExistsWithExpiration(chapterLocalKey, Const.SEVEN_DAY)) {
				String json = repository.getValueById(chapterLocalKey);
				return JsonUtils.jsonToObject(json, new TypeToken<List<Chapter>>() {
				});
			}

			Optional<Book> bookOfflineOptional = checkOffline(book.getId());
			if(bookOfflineOptional.isPresent()) {
				String localFileName = bookOfflineOptional.get().getBookFile().getLocalFile();
				chapters = TocUtils.getLocalChapters(activity.getApplicationContext(), book.getId(),
						localFileName);
				if(!CollectionUtils.isEmpty(chapters)) {
					RealmState state = new RealmState(chapterLocalKey, JsonUtils.objectToJson(chapters));
					repository.save(state);
				}

				return chapters;
			}

			File bookFile = book.getBookFile();
			// The variable holds the file extension, passed where calcDownloadFileName takes its
			// name argument.
			String bookFileName = bookFile.getExt();
			String bookFileDownloadedPath = FileCacheUtils.calcDownloadFileName(MyApplication.getAppContext().getApplicationContext(),
					bookFile.getUrl(),
					bookFile.getId(),
					"",
					bookFileName,
					bookFile.getTime());

			chapters = TocUtils.getLocalChapters(activity.getApplicationContext(), book.getId(),
					bookFileDownloadedPath);

			if(!CollectionUtils.isEmpty(chapters)) {
				RealmState state = new RealmState(chapterLocalKey, JsonUtils.objectToJson(chapters));
				repository.save(state);
			}
			return chapters;
		} catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
			return chapters;
		}
	}

	/**
	 * Returns the book rebuilt from the JSON stored in its downloaded-book record. The result is
	 * empty when the book id has no such record.
	 */
	private Optional<Book> checkOffline(String bookId) {
		DownloadedBookRepository repository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
		if (repository.isExists(bookId)) {
			Optional<RealmDownloadedBook> downloadedBook = repository.getById(bookId);
			if(downloadedBook.isPresent()) {
				return Optional.of(JsonUtils.jsonToObject(downloadedBook.get().getBookData(), new TypeToken<Book>() {
				}));
			}
		}

		return Optional.empty();
	}
}

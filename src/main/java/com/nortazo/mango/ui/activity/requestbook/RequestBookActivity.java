/*
 * Builds a screen with one free-text field for asking for a book and a list of the user's earlier
 * requests, each row with a delete button. Storage calls run on plain worker threads, and each
 * change to dataList, the adapter's backing list, is posted back to the main looper, so the
 * adapter only sees it change on the main thread. Sending and deleting change dataList in place
 * and post the matching events, while fetchHistory is the only path that replaces the whole list.
 * Every change to the list is followed by notifyDataSetChanged and showResult, which switches
 * between the list and the empty text.
 */
package com.nortazo.mango.ui.activity.requestbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.ErrorReport;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.event.OnDeleteErrorReportEvent;
import com.nortazo.mango.model.event.OnNewErrorReportEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Lets a signed-in user ask for a book (title, author, notes in one text). The request is stored
 * as a report of type REQUEST_BOOK in the error_report collection, which the team reads. Below the
 * form the user's sent requests are listed (cached under LAST_ERROR_REPORT_HISTORY, dropped on
 * OnNewErrorReportEvent / OnDeleteErrorReportEvent) and can be withdrawn.
 */
public class RequestBookActivity extends NoInternetBarActivity {

    /**
     * Cache entry for the last fetched history rows, read back through a List<ErrorReport> type
     * token; it can hold rows of another user, which fetchHistory checks before using it.
     */
    private static final String HISTORY_CACHE_KEY = "LAST_ERROR_REPORT_HISTORY";
    /**
     * Value of the TYPE extra that marks a report as a book request.
     */
    private static final String REPORT_TYPE_REQUEST_BOOK = "REQUEST_BOOK";

    private Activity activity;
    private LinearLayout layoutClose;
    private TextView txtTitle;
    private TextInputLayout txtInputRequest;
    private LinearLayout layoutSend;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private RecyclerView recyclerView;
    private RequestBookAdapter recyclerViewAdapter;
    private AlertDialog progressDialog;

    /**
     * Newest request first after a send; changed only on the main thread.
     */
    private final List<ErrorReport> dataList = new ArrayList<>();

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has its own title row with a close button, so the action bar is hidden.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_request_book);
        activity = this;
        init(activity);
    }

    private void init(Activity activity) {
        // Any exception during setup is only logged, and the steps after it are skipped.
        try {
            loadAds(activity);
            layoutClose = activity.findViewById(R.id.layoutClose);
            txtTitle = activity.findViewById(R.id.txtTitle);
            txtInputRequest = activity.findViewById(R.id.txtInputRequest);
            layoutSend = activity.findViewById(R.id.layoutSend);
            progressSearchResult = activity.findViewById(R.id.progressSearchResult);
            txtNoData = activity.findViewById(R.id.txtNoData);
            recyclerView = activity.findViewById(R.id.recyclerView);

            // The title comes from LangUtils by resource name, using the static main activity
            // instance and not this activity.
            txtTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_request_book"));

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    finish();
                }
            });

            txtInputRequest.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    checkButtonStatus();
                }
            });

            layoutSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    sendRequest();
                }
            });
            // After the listener, which makes the button clickable again.
            checkButtonStatus();

            // A grid with one column, that is, a vertical list.
            recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, 1));
            recyclerViewAdapter = new RequestBookAdapter();
            recyclerView.setAdapter(recyclerViewAdapter);

            // Both cover methods are inherited: the background cover is set to 15% opacity, then
            // the cover is refreshed.
            setBookCoverAlpha(0.15f);
            doOnChangeHomeCover();

            // Runs last because its result is posted into recyclerViewAdapter, which must exist by
            // then.
            fetchHistory();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkButtonStatus() {
        // isBlank counts text made only of whitespace as empty, so '   ' keeps the button gray and
        // disabled, as the trimmed check in sendRequest does.
        if (StringUtils.isBlank(txtInputRequest.getEditText().getText().toString())) {
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }
    }

    private void sendRequest() {
        User currentUser = UserService.getInstance().getCurrentUser();
        // Each request carries a User record, so signed-out users get a sign-in hint instead.
        if (currentUser == null) {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
            return;
        }
        // The blank check repeats the button rule in case sendRequest runs while the text is
        // blank.
        String content = txtInputRequest.getEditText().getText().toString().trim();
        if (StringUtils.isBlank(content)) {
            return;
        }

        progressDialog = new MySpotsDialog(activity, R.style.CustomSend);
        // Not cancelable, so the user cannot close it while the report is being written.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Built on the worker with a random UUID id and the current time in
                    // milliseconds, which the list later formats as the row time.
                    ErrorReport errorReport = new ErrorReport();
                    errorReport.setId(UUID.randomUUID().toString());
                    errorReport.setUser(currentUser);
                    errorReport.setContent(content);
                    errorReport.setTime(System.currentTimeMillis());
                    Map<String, Object> extras = new HashMap<>();
                    extras.put("TYPE", REPORT_TYPE_REQUEST_BOOK);
                    errorReport.setExtras(extras);

                    // If this throws, the main-thread block below is skipped, so the text stays in
                    // the field for another try.
                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addError(errorReport);

                    new Handler(Looper.getMainLooper()).post(() -> {
                        EventBusUtils.post(new OnNewErrorReportEvent());
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_request_book_success", CuteToast.SUCCESS));
                        // Clearing the field runs the text watcher, which disables the send button
                        // again.
                        txtInputRequest.getEditText().setText("");
                        // Inserted at index 0 so the new request shows on top without reloading
                        // the history.
                        dataList.add(0, errorReport);
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult();
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_request_book_error", CuteToast.ERROR));
                } finally {
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * The cached history is used only when it holds rows of the signed-in user; otherwise the
     * newest requests are read again and cached.
     */
    private void fetchHistory() {
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts empty, so a signed-out user, a load error or null rows all end in the
                // empty state.
                List<ErrorReport> rows = new ArrayList<>();
                try {
                    User currentUser = UserService.getInstance().getCurrentUser();
                    if (currentUser != null) {
                        Page<ErrorReport> page = BookCacheService.getInstance().loadCacheData(activity, HISTORY_CACHE_KEY, Const.ONE_DAY,
                                new TypeToken<List<ErrorReport>>() {
                                });
                        // Example: a cache filled while user A was signed in and read now for user
                        // B fails isOwnHistory on its first row, so B's first page of
                        // Const.PAGE_SIZE_20 rows is read again and replaces the cache.
                        if (page == null || !isOwnHistory(page.getRows(), currentUser.getId())) {
                            page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .searchErrorReport(currentUser.getId(), 0, Const.PAGE_SIZE_20, null);
                            // The fresh rows overwrite the cache even when they are empty.
                            BookCacheService.getInstance().saveCacheData(activity, HISTORY_CACHE_KEY, page.getRows());
                        }
                        if (page.getRows() != null) {
                            rows = page.getRows();
                        }
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    // After a failure the code still goes on to the block below, which empties the
                    // list and hides the spinner.
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
                final List<ErrorReport> finalRows = rows;
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // Replaces the whole list with the loaded rows; it does not merge them.
                        dataList.clear();
                        dataList.addAll(finalRows);
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult();
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        // In finally, so the spinner is hidden even if updating the list throws.
                        progressSearchResult.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * True only when there is at least one row and every row has a user whose id equals userId; a
     * null or empty list counts as not owned, so an empty cache is always read again. Example:
     * rows by u1, u1, u2 checked for u1 return false at the third row.
     */
    private static boolean isOwnHistory(List<ErrorReport> rows, String userId) {
        if (rows == null || rows.isEmpty()) {
            return false;
        }
        for (ErrorReport row : rows) {
            if (row.getUser() == null || !userId.equals(row.getUser().getId())) {
                return false;
            }
        }
        return true;
    }

    private void showResult() {
        if (dataList.isEmpty()) {
            txtNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            txtNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the positive button reaches deleteRequest; the negative one just closes the prompt.
     */
    private void askDelete(ErrorReport errorReport) {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        MyAlertDialog askOption = new MyAlertDialog(activity);
        askOption.setMessage(langUtils.getStringResourceByName("title_request_book_ask_delete"));
        askOption.setButton(DialogInterface.BUTTON_POSITIVE, langUtils.getStringResourceByName("lbl_delete"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteRequest(errorReport);
            }
        });
        askOption.setButton(DialogInterface.BUTTON_NEGATIVE, langUtils.getStringResourceByName("lbl_setting_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        askOption.show();
    }

    /**
     * No progress dialog is shown; the row stays until the remote delete succeeds, and a failure
     * shows only an error toast.
     */
    private void deleteRequest(ErrorReport errorReport) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).deleteError(errorReport.getId());
                    new Handler(Looper.getMainLooper()).post(() -> {
                        EventBusUtils.post(new OnDeleteErrorReportEvent());
                        // errorReport is the instance taken from dataList at bind time, so remove
                        // finds it even if the list has shifted since.
                        dataList.remove(errorReport);
                        recyclerViewAdapter.notifyDataSetChanged();
                        showResult();
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_request_book_delete_success", CuteToast.DELETE));
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        }).start();
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        // Users who are not registered get a bottom banner; for registered users the whole ad
        // container is hidden.
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this.activity, adViewContainerBottom, R.string.mango_book_related_bottom).setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    private static class RequestBookViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtContent;
        private final TextView txtTime;
        private final LinearLayout layoutDelete;

        RequestBookViewHolder(View itemView) {
            super(itemView);
            txtContent = itemView.findViewById(R.id.txtContent);
            txtTime = itemView.findViewById(R.id.txtTime);
            layoutDelete = itemView.findViewById(R.id.layoutDelete);
        }
    }

    /**
     * An inner class, so it reads the activity's dataList and calls askDelete directly.
     */
    private class RequestBookAdapter extends RecyclerView.Adapter<RequestBookViewHolder> {

        @NonNull
        @Override
        public RequestBookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.request_book_item, parent, false);
            return new RequestBookViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RequestBookViewHolder holder, int position) {
            try {
                ErrorReport errorReport = dataList.get(position);
                holder.txtContent.setText(StringUtils.defaultString(errorReport.getContent()));
                holder.txtTime.setText(DateTimeUtils.formatTime(errorReport.getTime(), Const.YYYY__MM__DD__HH__MM));
                // The listener is set again on every bind, so a recycled row always deletes the
                // report it now shows.
                holder.layoutDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlphaAnimationUtils.start(v);
                        askDelete(errorReport);
                    }
                });
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        }

        @Override
        public int getItemCount() {
            // The count reads dataList directly, so each change to it needs a notify call before
            // the next layout pass.
            return dataList.size();
        }
    }
}

/*
 * Dialog fragment for writing a note on a quoted book passage, either as a new quote comment or as
 * an edit of an existing one. The constructor used sets edit mode, and init fills the views from
 * the comment's extras (edit) or from the quote text and book (add), then wires the buttons. Send
 * and update run the service call on a worker thread behind a progress dialog, post clean-up
 * events, hide the keyboard, show a toast and dismiss. checkButtonStatus enables the active button
 * only for a valid note. On dismissal it posts a comment event and, a second later, calls back the
 * host activity or fragment.
 */
package com.nortazo.mango.ui.activity.bookdetail.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.LoginActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.CommentType;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.event.OnCleanAllCommunityEvent;
import com.nortazo.mango.model.event.OnCleanMyselfCommunityEvent;
import com.nortazo.mango.model.event.OnNewCommentEvent;
import com.nortazo.mango.model.event.OnNewRealtimeCommentEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnUpdateCommentEvent;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;
import com.webtoonscorp.android.readmore.ReadMoreTextView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class QuoteDialog extends BaseDialogFragment {

	/**
	 * Host activity used for the login redirect, runOnUiThread and the dismiss callback; null only
	 * after system recreation, which makes onCreateView dismiss at once.
	 */
	private Activity activity;

	/**
	 * Passage shown in add mode; must be set before the view is created, because init reads it
	 * once.
	 */
	private String quoteContent;

	/**
	 * Read only when Send runs, stored as the QUOTE_LOCATOR extra and may be null.
	 */
	private String quoteLocator;

	private Book book;

	/**
	 * Set only by the edit-mode constructor; Update mutates this same instance in place.
	 */
	private Comment comment;

	private View root;

	private boolean editMode;

	private LinearLayout layoutClose;

	private ReadMoreTextView txtQuoteContent;

	private TextView txtQuoteBookName;

	private TextView txtQuoteAuthorName;

	private TextInputLayout editDetail;

	private LinearLayout layoutSend;

	private LinearLayout layoutSendParent;

	private LinearLayout layoutUpdate;

	private LinearLayout layoutUpdateParent;

	/**
	 * Replaced on each Send or Update click and dismissed in that thread's finally block.
	 */
	private AlertDialog progressDialog;

	private TextView txtDialogTitle;

	private TextView txtCommentNote;

	/**
	 * Optional fragment told about dismissal when it implements CommentDialogDismissListener.
	 */
	private Fragment fragment;

	/**
	 * The no-argument constructor lets the framework recreate the fragment. Activity, book and
	 * comment then stay null and editMode stays false, so the recreated dialog closes itself.
	 */
	public QuoteDialog() {
	}

	/**
	 * Add mode: quote text comes from setQuoteContent and book details from this book.
	 */
	public QuoteDialog(Activity activity, Book book) {
		this.activity = activity;
		this.book = book;
	}

	/**
	 * Edit mode: comment must be non-null, since init reads it without a check.
	 */
	public QuoteDialog(Activity activity, Book book, Comment comment) {
		this.activity = activity;
		this.book = book;
		this.comment = comment;
		this.editMode = true;
	}

	public void setQuoteContent(String quoteContent) {
		this.quoteContent = quoteContent;
	}

	public void setQuoteLocator(String quoteLocator) {
		this.quoteLocator = quoteLocator;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.root = inflater.inflate(R.layout.dialog_comment_quote, container, false);
		if (this.activity == null) {
			// Recreated by the system through the no-argument constructor: the book is gone.
			dismiss();
			return this.root;
		}
		init(this.root);
		return this.root;
	}

	/**
	 * Feature 1 is Window.FEATURE_NO_TITLE; the layout is full width, wrap-content height,
	 * centered (gravity 17), on a transparent background so the layout's own shape shows.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);

		dlg.getWindow().requestFeature(1);

		dlg.getWindow().setLayout(-1, -2);
		dlg.getWindow().setGravity(17);

		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		return dlg;
	}

	/**
	 * Every view lookup and listener registration sits in one try, so an exception is only logged
	 * and leaves the dialog partly wired.
	 */
	private void init(View dialog) {
		try {
			this.layoutSend = (LinearLayout) dialog.findViewById(R.id.layoutSend);
			this.layoutSendParent = (LinearLayout) dialog.findViewById(R.id.layoutSendParent);
			this.layoutUpdate = (LinearLayout) dialog.findViewById(R.id.layoutUpdate);
			this.layoutUpdateParent = (LinearLayout) dialog.findViewById(R.id.layoutUpdateParent);
			this.txtDialogTitle = (TextView) dialog.findViewById(R.id.txtDialogTitle);

			this.layoutClose = (LinearLayout) dialog.findViewById(R.id.layoutClose);
			this.txtQuoteContent = (ReadMoreTextView) dialog.findViewById(R.id.txtQuoteContent);
			this.txtQuoteBookName = (TextView) dialog.findViewById(R.id.txtQuoteBookName);
			this.txtQuoteAuthorName = (TextView) dialog.findViewById(R.id.txtQuoteAuthorName);
			this.editDetail = (TextInputLayout) dialog.findViewById(R.id.editDetail);
			this.txtCommentNote = (TextView) dialog.findViewById(R.id.txtCommentNote);

			if (this.editMode) {
				this.txtDialogTitle.setText(R.string.title_update_comment_quote);
				if (this.comment.getContent() != null) {
					this.editDetail.getEditText().setText(this.comment.getContent());
				} else {
					this.editDetail.getEditText().setText("");
				}
			} else {
				this.txtDialogTitle.setText(R.string.title_add_comment_quote);
			}

			if (this.editMode) {
				if (this.comment.getQuote() != null) {
					this.txtQuoteContent.setText(this.comment.getQuote());
				} else {
					this.txtQuoteContent.setText("");
				}
				// In edit mode the book title and author come from the BOOK map stored in the
				// comment's extras at send time, not from the book field, with "" for missing
				// keys.
				if (this.comment.getExtras() != null &&
						MapUtils.getObject(this.comment.getExtras(), "BOOK", null) != null) {
					Map<String, Object> book = (Map<String, Object>) MapUtils.getObject(this.comment.getExtras(),
							"BOOK");
					this.txtQuoteBookName.setText(MapUtils.getString(book, "BOOK_NAME", ""));
					this.txtQuoteAuthorName.setText(MapUtils.getString(book, "BOOK_AUTHOR", ""));
				} else {
					this.txtQuoteBookName.setText("");
					this.txtQuoteAuthorName.setText("");
				}
			} else {
				if (this.quoteContent != null) {
					this.txtQuoteContent.setText(this.quoteContent);
				} else {
					this.txtQuoteContent.setText("");
				}
				// Author name is guarded separately, so a book with a name but no author shows the
				// title and an empty author.
				if (this.book.getName() != null) {
					this.txtQuoteBookName.setText(this.book.getName());
					this.txtQuoteAuthorName.setText(
							(this.book.getAuthor() != null) ? this.book.getAuthor().getName() : "");
				} else {
					this.txtQuoteBookName.setText("");
					this.txtQuoteAuthorName.setText("");
				}
			}
			// Runs before the listeners are attached so the prefilled text sets the first state;
			// in edit mode the Update button starts disabled because the text still equals the
			// stored content.
			checkButtonStatus();
			this.layoutClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlphaAnimationUtils.start(v);
					QuoteDialog.this.dismiss();
				}
			});
			this.editDetail.getEditText().addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				// Re-evaluates the buttons after every edit, which gives the live enable and
				// disable behaviour.
				public void afterTextChanged(Editable s) {
					QuoteDialog.this.checkButtonStatus();
				}
			});
			this.layoutSend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						AlphaAnimationUtils.start(v);
						// A signed-out user is sent to login and no progress dialog or thread is
						// started.
						if (UserService.getInstance().getCurrentUser() == null) {
							QuoteDialog.this.askLogin(QuoteDialog.this.activity);
							return;
						}
						QuoteDialog.this.progressDialog = new MySpotsDialog(
								QuoteDialog.this.getActivity(), R.style.CustomSend);
						QuoteDialog.this.progressDialog.show();
						(new Thread(new Runnable() {
							public void run() {
								try {
									Comment comment = new Comment();
									// Each sent comment gets a fresh random UUID as its id.
									comment.setId(UUID.randomUUID().toString());
									comment.setType(CommentType.quote);
									comment.setBookId(QuoteDialog.this.book.getId());
									comment.setContent(QuoteDialog.this.editDetail.getEditText().getText().toString());
									// The quote text is read back from the displayed view, so it
									// matches what the user saw.
									comment.setQuote(QuoteDialog.this.txtQuoteContent.getText().toString());
									comment.setUser(UserService.getInstance().getCurrentUser());
									comment.setTime(System.currentTimeMillis());
									Map<String, Object> book = new HashMap<>();
									book.put("BOOK_ID", QuoteDialog.this.book.getId());
									book.put("BOOK_NAME", QuoteDialog.this.book.getName());
									book.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(QuoteDialog.this.book));
									book.put("BOOK_AUTHOR", (QuoteDialog.this.book.getAuthor() != null) ?
											QuoteDialog.this.book.getAuthor().getName() : "");
									Map<String, Object> extras = new HashMap<>();
									comment.setExtras(extras);
									extras.put("BOOK", book);
									// IS_PAID_USER records the subscription status at send time.
									extras.put("IS_PAID_USER", Boolean.valueOf(SubscriptionPlanService.hasRegistered()));
									extras.put("QUOTE_LOCATOR", QuoteDialog.this.quoteLocator);
									// Runs synchronously on the worker thread; if it throws, the
									// catch shows the failure toast and the dialog stays open for
									// a retry.
									NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addComment(comment);
									EventBusUtils.post(new OnNewRealtimeCommentEvent(comment));
									QuoteDialog.this.clearParentData();
									QuoteDialog.this.clearFocus();
									QuoteDialog.this.checkButtonStatus();
									QuoteDialog.this
											.showResult((new LangUtils(MainActivity.mainActivityInstance))
													.getStringResourceByName("title_send_comment_success"));
									QuoteDialog.this.dismiss();
								} catch (Exception e) {
									QuoteDialog.this
											.showResult((new LangUtils(MainActivity.mainActivityInstance))
													.getStringResourceByName("title_send_error_fail"));
								} finally {
									// Closes the progress dialog on both success and failure.
									QuoteDialog.this.progressDialog.dismiss();
								}
							}
						})).start();
					} catch (Exception e) {
						Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
					}
				}
			});
			// Unlike Send, Update makes no signed-in check before using the current user.
			this.layoutUpdate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlphaAnimationUtils.start(v);
					QuoteDialog.this.progressDialog = new MySpotsDialog(QuoteDialog.this.getActivity(),
							R.style.CustomSend);
					QuoteDialog.this.progressDialog.show();
					(new Thread(new Runnable() {
						public void run() {
							try {
								// Content is set on the shared comment before the service call, so
								// the caller's Comment already holds the new text even if the
								// update then fails.
								QuoteDialog.this.comment.setContent(
										QuoteDialog.this.editDetail.getEditText().getText().toString());
								QuoteDialog.this.comment
										.setUser(UserService.getInstance().getCurrentUser());
								QuoteDialog.this.comment.setTime(System.currentTimeMillis());
								NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
										.updateComment(QuoteDialog.this.comment);
								QuoteDialog.this.clearParentData();
								QuoteDialog.this.clearFocus();
								// Button state touches views, so it is posted to the UI thread
								// from this worker.
								QuoteDialog.this.activity.runOnUiThread(QuoteDialog.this::checkButtonStatus);
								QuoteDialog.this
										.showResult((new LangUtils(MainActivity.mainActivityInstance))
												.getStringResourceByName("title_update_comment_success"));
								QuoteDialog.this.dismiss();
							} catch (Exception e) {
								QuoteDialog.this
										.showResult((new LangUtils(MainActivity.mainActivityInstance))
												.getStringResourceByName("title_send_error_fail"));
							} finally {
								QuoteDialog.this.progressDialog.dismiss();
							}
						}
					})).start();
				}
			});

			showCommentNote();
		} catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		}
	}

	private void showCommentNote() {
		try {
			String htmlText = (new LangUtils(MainActivity.mainActivityInstance))
					.getStringResourceByName("title_add_comment_quote_note");
			// Flag 63 is Html.FROM_HTML_MODE_COMPACT, so the note string's HTML markup is rendered
			// as styled text.
			this.txtCommentNote.setText(Html.fromHtml(htmlText, 63));
		} catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		}
	}

	/**
	 * Posts an info toast, then opens LoginActivity with an empty extras bundle; if starting it
	 * fails, an error toast is posted instead.
	 */
	private void askLogin(Activity activity) {
		try {
			EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
			Bundle b = new Bundle();
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.putExtras(b);
			activity.startActivity(intent);
		} catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
			EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
		}
	}

	/**
	 * Exact comparison, so whitespace counts: stored "Nice" against typed "Nice " is a change. A
	 * null stored content throws, is caught, and counts as changed.
	 */
	private boolean isChange() {
		try {
			return (this.comment.getContent().compareTo(this.editDetail.getEditText().getText().toString()) != 0);
		} catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
			return true;
		}
	}

	/**
	 * Edit mode: enabled only when the text is not blank and differs from the stored content; add
	 * mode: enabled when not blank. Example: typing "   " leaves Send gray because isBlank treats
	 * whitespace-only text as blank.
	 */
	private void checkButtonStatus() {
		if (this.editMode) {
			if (!StringUtils
					.isBlank(this.editDetail.getEditText().getText().toString()) && isChange()) {
				this.layoutUpdate.setEnabled(true);
				this.layoutUpdate.setClickable(true);
				this.layoutUpdate.setBackgroundResource(R.drawable.background_button_organe);
			} else {
				this.layoutUpdate.setEnabled(false);
				this.layoutUpdate.setClickable(false);
				this.layoutUpdate.setBackgroundResource(R.drawable.background_button_gray);
			}
			// Visibility 8 is GONE and 0 is VISIBLE, so only one of the Send and Update rows ever
			// shows.
			this.layoutSendParent.setVisibility(8);
			this.layoutUpdateParent.setVisibility(0);
		} else {
			if (StringUtils
					.isBlank(this.editDetail.getEditText().getText().toString())) {
				this.layoutSend.setEnabled(false);
				this.layoutSend.setClickable(false);
				this.layoutSend.setBackgroundResource(R.drawable.background_button_gray);
			} else {
				this.layoutSend.setEnabled(true);
				this.layoutSend.setClickable(true);
				this.layoutSend.setBackgroundResource(R.drawable.background_button_organe);
			}
			this.layoutSendParent.setVisibility(0);
			this.layoutUpdateParent.setVisibility(8);
		}
	}

	/**
	 * Only posts an event, so it can be called from the worker threads without touching views.
	 */
	private void showResult(String title) {
		EventBusUtils.post(OnShowToastEvent.fromMsg(title, CuteToast.INFO));
	}

	/**
	 * Hides the soft keyboard and drops focus on the UI thread, since callers run on worker
	 * threads.
	 */
	private void clearFocus() {
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					((InputMethodManager) QuoteDialog.this.activity
							.getSystemService("input_method"))
							.hideSoftInputFromWindow(QuoteDialog.this.editDetail.getWindowToken(), 0);
					QuoteDialog.this.editDetail.clearFocus();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Posts events that clear both community lists, then clears the host's data directly when it
	 * is a BookCommentActivity; any exception is ignored.
	 */
	private void clearParentData() {
		try {
			EventBusUtils.post(new OnCleanAllCommunityEvent());
			EventBusUtils.post(new OnCleanMyselfCommunityEvent());
			if (this.activity instanceof BookCommentActivity) {
				((BookCommentActivity) this.activity).clearParentData();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Fires on every dismissal, including the close button, so a comment event is posted even when
	 * nothing was sent.
	 */
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		try {
			if (this.editMode) {
				EventBusUtils.post(new OnUpdateCommentEvent(this.book.getId()));
			} else {
				EventBusUtils.post(new OnNewCommentEvent(this.book.getId()));
			}
			(new Handler(Looper.getMainLooper())).postDelayed(() -> {
				try {
					Activity callbackActivity = this.activity;
					if (callbackActivity instanceof DialogInterface.OnDismissListener) {
						((DialogInterface.OnDismissListener) callbackActivity).onDismiss(dialog);
					}

					Fragment callbackFragment = this.fragment;
					if (callbackFragment instanceof CommentDialogDismissListener) {
						((CommentDialogDismissListener) callbackFragment).onCommentDialogDissmiss();
					}
				} catch (Exception e) {
				}
			}, 1000L);
		} catch (Exception e) {
			Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
		}
	}
}

/*
 * Shows a bottom sheet of a book's details: title, author, alternative name, series, chapter
 * count, language, last time, file size and id. onCreateView gets the clipboard service; init then
 * binds the close button and every view and calls showResult. showResult first sets the localized
 * labels through adjustPrefix, then writes each value, using "-" for any value that is missing.
 * Tapping the id copies it to the clipboard and posts a toast event. The book must be present
 * before the view is created, or the sheet dismisses itself.
 */
package com.nortazo.mango.ui.activity.bookdetail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortazo.mango.BaseBottomSheetDialogFragment;
import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.NumberUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rejowan.cutetoast.CuteToast;

import org.apache.commons.lang3.StringUtils;

public class BookOtherInfoBottomDialog extends BaseBottomSheetDialogFragment {
  private View root;
  private BottomSheetDialogFragment dialog;
  private Context context;
  private LinearLayout layoutClose;
  /**
   * The Marker views receive localized labels in adjustPrefix; the other views receive the book's
   * values in showResult.
   */
  private TextView txtTitleMarker, txtTitle, txtAuthorMarker, txtAuthor, txtAltNameMarker, txtAltName,
          txtBookSeriesMarker, txtBookSeries, txtChapterSizeMarker, txtChapterSize,
          txtLangMarker, txtLang, txtLastTimeMarker, txtLastTime, txtFileSizeMarker, txtFileSize,
          txtIdMarker, txtId;
  private Book book;
  /**
   * Obtained in onCreateView and read only by the id tap listener.
   */
  private ClipboardManager clipboard;

  /**
   * This constructor leaves book and context null. onCreateView then falls back to the inflater's
   * context, and showResult dismisses unless setBook ran first.
   */
  public BookOtherInfoBottomDialog() {
  }

  public BookOtherInfoBottomDialog(Context context, Book book) {
    this.context = context;
    this.book = book;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    root = inflater.inflate(R.layout.dialog_book_info, container, false);
    dialog = this;
    // The clipboard comes from the context passed to the two-argument constructor, or from the
    // inflater's context when the fragment was recreated without one.
    if (context == null) {
      context = inflater.getContext();
    }
    clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    init(root);
    return root;
  }

  private void init(View view) {
    try {
      layoutClose = view.findViewById(R.id.layoutClose);
      txtTitleMarker = view.findViewById(R.id.txtTitlePrefix);
      txtAuthorMarker = view.findViewById(R.id.txtAuthorPrefix);
      txtAltNameMarker = view.findViewById(R.id.txtAltNamePrefix);
      txtBookSeriesMarker = view.findViewById(R.id.txtBookSeriesPrefix);
      txtChapterSizeMarker = view.findViewById(R.id.txtChapterSizePrefix);
      txtLangMarker = view.findViewById(R.id.txtLangPrefix);
      txtLastTimeMarker = view.findViewById(R.id.txtLastTimePrefix);
      txtFileSizeMarker = view.findViewById(R.id.txtFileSizePrefix);
      txtIdMarker = view.findViewById(R.id.txtIdPrefix);

      txtTitle = view.findViewById(R.id.txtTitle);
      txtAuthor = view.findViewById(R.id.txtAuthor);
      txtAltName = view.findViewById(R.id.txtAltName);
      txtBookSeries = view.findViewById(R.id.txtBookSeries);
      txtChapterSize = view.findViewById(R.id.txtChapterSize);
      txtLang = view.findViewById(R.id.txtLang);
      txtLastTime = view.findViewById(R.id.txtLastTime);
      txtFileSize = view.findViewById(R.id.txtFileSize);
      txtId = view.findViewById(R.id.txtId);

      layoutClose.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AlphaAnimationUtils.start(v);
          dismiss();
        }
      });
      // Runs after every view is bound. If a lookup failed, showResult stops at the first setText
      // on that view and logs, and the rows after it keep their layout text.
      showResult(view);
    } catch (Exception e) {
      Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
    }
  }

  private void showResult(View view) {
    if (book == null) {
      dismiss();
      return;
    }
    try {
      // Labels are set before values. adjustPrefix has its own catch, so a failure in the labels
      // does not stop the values from being filled.
      adjustPrefix(view);
      if(StringUtils.isNotBlank(book.getName())){
        txtTitle.setText(book.getName());
      }else{
        txtTitle.setText("-");
      }

      if(book.getAuthor() != null && StringUtils.isNotBlank(book.getAuthor().getName())){
        txtAuthor.setText(book.getAuthor().getName());
      }else{
        txtAuthor.setText("-");
      }

      if(StringUtils.isNotBlank(book.getAltName())){
        txtAltName.setText(book.getAltName());
      }else{
        txtAltName.setText("-");
      }

      if(StringUtils.isNotBlank(book.getBookSeries())){
        txtBookSeries.setText(book.getBookSeries());
      }else{
        txtBookSeries.setText("-");
      }

      // The count is the size of the chapter list, formatted by NumberUtils; a null or empty list
      // shows "-" rather than 0.
      if(book.getChapters() != null && book.getChapters().size() > 0){
        txtChapterSize.setText(NumberUtils.formatNumber(book.getChapters().size()));
      }else{
        txtChapterSize.setText("-");
      }

      if(StringUtils.isNotBlank(book.getLang())){
        txtLang.setText(book.getLang());
      }else{
        txtLang.setText("-");
      }

      if(book.getTime() != null){
        // A non-null time is formatted with the pattern Const.YYYY__MM__DD__HH__MM.
        txtLastTime.setText(DateTimeUtils.formatTime(book.getTime(), Const.YYYY__MM__DD__HH__MM));
      }else{
        txtLastTime.setText("-");
      }

      // For book types where BookType.canNotCalcSizeChapter holds, the size shows "-". Otherwise
      // the book file's size is read with no null check, so a book without a file throws here; the
      // error is logged below and the id row is left unfilled.
      if (BookType.canNotCalcSizeChapter(book.getBookType())) {
        txtFileSize.setText("-");
      } else {
        txtFileSize.setText(DataUtils.getFileSize(book.getBookFile().getSize()));
      }

      if(book.getId() != null){
        txtId.setText(book.getId());
        // The listener copies the id as plain text labeled "bookId" and posts an info toast built
        // from two localized strings joined by a space. Any error during the copy is swallowed
        // with no log.
        txtId.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
          try{
            ClipData clip = ClipData.newPlainText("bookId", book.getId());
            clipboard.setPrimaryClip(clip);

            // show toast message
            String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_id_code")
                    + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied");
            EventBusUtils.post(OnShowToastEvent.fromMsg(title, CuteToast.INFO));
          } catch (Exception ex) {
          }
          }
        });
      }else{
        txtId.setText("-");
      }
    } catch (Exception ex) {
      Log.e("MANGO", ex.getLocalizedMessage(), ex);
    }
  }

  /**
   * Each label is the text that LangUtils returns for a resource name, followed by ": ". For
   * example, the text for "title_book_name" becomes that text plus ": ".
   */
  private void adjustPrefix(View view) {
    try{
      txtTitleMarker.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_name") + ": ");
      txtAuthorMarker.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_author") + ": ");
      txtAltNameMarker.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_alt_name") + ": ");
      txtBookSeriesMarker.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_book_series") + ": ");
      txtChapterSizeMarker.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_chapter_size") + ": ");
      txtLangMarker.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_lang") + ": ");
      txtLastTimeMarker.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_last_time") + ": ");
      txtFileSizeMarker.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_size") + ": ");
      txtIdMarker.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_id_code") + ": ");
    } catch (Exception ex) {
      Log.e("MANGO", ex.getLocalizedMessage(), ex);
    }
  }

  /**
   * Replaces the book to show. It is read when showResult runs during view creation and again by
   * the id tap listener.
   */
  public void setBook(Book book) {
    this.book = book;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
  }
}

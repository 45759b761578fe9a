/*
 * Shows a bottom sheet for a book already saved offline, with its name, its stored size and a
 * delete action. init binds the views and the close button, then showResult fills them from the
 * book given to the constructor or to setBook, and closes the sheet at once when there is no book
 * or the book is not offline. The delete row opens a yes/no alert whose buttons send CONFIRM or
 * CANCEL to a ConfirmDeletedItem handler. On CONFIRM a worker thread removes the book's files and
 * stored records, posts two events to the main looper and dismisses the sheet.
 */
package com.nortazo.mango.ui.activity.bookdetail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortazo.mango.BaseBottomSheetDialogFragment;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.File;
import com.nortazo.mango.model.RealmDownloadedBook;
import com.nortazo.mango.model.event.OnDownloadedFileDeletedEvent;
import com.nortazo.mango.model.event.OnDownloadedFileReadyEvent;
import com.nortazo.mango.repository.DownloadedBookRepository;
import com.nortazo.mango.repository.DownloadingFileRepository;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.FileCacheUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.reflect.TypeToken;

public class BookDownloadedBottomDialog extends BaseBottomSheetDialogFragment {
  private View root;
  private BottomSheetDialogFragment dialog;
  private Context context;
  private TextView txtBookName, txtFileSize;
  private LinearLayout layoutDelete, layoutClose;
  /**
   * The book to show. It must be set through the constructor or setBook before the view is
   * created, because showResult reads it only once; the delete thread later reads its id.
   */
  private Book book;

  /**
   * Message codes sent by the alert buttons to ConfirmDeletedItem. Only CONFIRM has a case in the
   * switch, so CANCEL does nothing.
   */
  public static final int CONFIRM = 0;
  public static final int CANCEL = 1;

  /**
   * This constructor leaves context and book null, so a sheet built this way closes itself in
   * showResult unless setBook is called first.
   */
  public BookDownloadedBottomDialog() {
  }

  public BookDownloadedBottomDialog(Context context, Book book) {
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
    root = inflater.inflate(R.layout.dialog_book_downloaded, container, false);
    dialog = this;
    // Binding happens before the view is returned, so showResult fills the texts and attaches the
    // delete listener on this layout.
    init(root);
    return root;
  }

  private void init(View view) {
    try {
      txtBookName = view.findViewById(R.id.txtBookName);
      txtFileSize = view.findViewById(R.id.txtFileSize);
      layoutDelete = view.findViewById(R.id.layoutDelete);

      layoutClose = view.findViewById(R.id.layoutClose);
      layoutClose.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AlphaAnimationUtils.start(v);
          dismiss();
        }
      });
      // Any exception from binding or filling is caught below and only logged, so a missing view
      // leaves a partly filled sheet instead of a crash.
      showResult(view);
    } catch (Exception e) {
      Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
    }
  }

  private void showResult(View view) {
    // Only books marked offline are handled here; for a null or online book the sheet closes
    // instead of showing empty rows.
    if (book == null || !book.isOffline()) {
      dismiss();
      return;
    }
    try {
      if(book.getName() != null){
        txtBookName.setText(book.getName());
      }else{
        txtBookName.setText("");
      }
      if(book.getBookFile() != null){
        // The size on disk is preferred, and a zero local size falls back to the file's reported
        // size. For example, local 0 with size 2048 formats 2048, while local 1500 formats 1500
        // whatever the size says.
        long fileSize = book.getBookFile().getLocalSize();
        if (fileSize == 0) {
          fileSize = book.getBookFile().getSize();
        }
        txtFileSize.setText(DataUtils.getFileSize(fileSize));
      }else{
        txtFileSize.setText("");
      }

      layoutDelete.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AlphaAnimationUtils.start(v);
          // A new handler is made for each tap. Its no-arg Handler constructor binds it to the
          // looper of the click thread, so handleMessage runs on the UI thread.
          ConfirmDeletedItem confirmDelete = new ConfirmDeletedItem(book);
          newAskOptionDelete(confirmDelete).show();
        }
      });
    } catch (Exception ex) {
      Log.e("MANGO", ex.getLocalizedMessage(), ex);
    }
  }

  /**
   * Builds the delete confirmation but does not show it. All three texts come from LangUtils by
   * resource name, and each button sends its code to the given handler before closing the alert.
   */
  private AlertDialog newAskOptionDelete(Handler confirmDelete) {
    String messageBeforeDeletingFile = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
    String messageDeleteYes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
    String messageDeleteNo = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
    AlertDialog alertDialog = new MyAlertDialog(context);
    alertDialog.setMessage(messageBeforeDeletingFile);
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, messageDeleteYes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // send YES
        confirmDelete.sendEmptyMessage(CONFIRM);
        dialog.dismiss();
      }
    });
    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, messageDeleteNo, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // send NO
        confirmDelete.sendEmptyMessage(CANCEL);
        dialog.dismiss();
      }
    });
    return alertDialog;
  }

  public void setBook(Book item) {
    this.book = item;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
  }

  /**
   * Receives the alert's answer. On CONFIRM it starts a background thread, so the repository
   * lookups and file deletions run off the UI thread.
   */
  private class ConfirmDeletedItem extends Handler {

    private Object object;

    public ConfirmDeletedItem(Object object) {
      this.object = object;
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case CONFIRM:
          try {
            new Thread(new Runnable() {
              @Override
              public void run() {
                try {
                  DownloadedBookRepository downloadedBookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                  DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                  // The id comes from the sheet's current book, while the file paths below come
                  // from the stored JSON copy, so deletion follows what was saved at download
                  // time.
                  String bookId = book.getId();
                  // delete all including: file, local file, file data
                  if (downloadedBookRepository.isExists(bookId)) {
                    RealmDownloadedBook realmDownloadedBook = downloadedBookRepository.getOne(bookId);
                    // The stored book data is parsed back into a Book to reach its book file and
                    // cover. The local book file is deleted first, then any leftover downloading
                    // record with that file id, then the cover if there is one.
                    Book bookObj = JsonUtils.jsonToObject(realmDownloadedBook.getBookData(), new TypeToken<Book>(){});
                    final File bookFile = bookObj.getBookFile();

                    FileCacheUtils.deleteFile(bookFile.getLocalFile());

                    if(downloadingFileRepository.isExists(bookFile.getId())){
                      downloadingFileRepository.delete(bookFile.getId());
                    }

                    File coverFile = bookObj.getCover();
                    if(coverFile != null){
                      FileCacheUtils.deleteFile(coverFile.getLocalFile());
                    }

                    // delete an object in the realm
                    downloadedBookRepository.delete(realmDownloadedBook.getId());
                    // The realm record is removed only after the files. The events are then posted
                    // on the main looper after 50 ms: first a ready event with null, then a
                    // deleted event, both for the book's id.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                      try {
                        // trigger delete book file done
                        EventBusUtils.post(new OnDownloadedFileReadyEvent(bookObj.getId(), null));
                        EventBusUtils.post(new OnDownloadedFileDeletedEvent(bookObj.getId()));
                      } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                      }
                    }, 50);
                    // When the id is not in the downloaded repository, this block is skipped:
                    // nothing is deleted, no event is posted and the sheet stays open.
                    dismiss();
                    return;
                  }
                } catch (Exception ex) {
                  // Any failure here, such as a stored book with no book file, stops the remaining
                  // steps and is only logged; deletions already done stay done.
                  Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
              }
            }).start();
          } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
          }
          break;
      }
    }
  }
}

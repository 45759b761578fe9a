/*
 * Sets up a book's status badge card. customizeLabel finds the text view in the card, picks a text
 * key and a color from the book type and status, then shows the card. The detail, favourite and
 * item variants pass their arguments to it unchanged, while the selection variant only hides the
 * card. Any exception is logged and leaves the card's visibility as it was.
 */
package com.nortazo.mango.utils;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.nortazo.mango.MainActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;

/**
 * Publication status badge of serial stories (story_epub): "Full" (finished, green) or "Đang ra"
 * (still coming out, orange). Other books and other statuses hide the card.
 */
public class LabelStatusUtils {

    public static void customizeLabel(Book book, CardView cardView) {
        try {
            TextView txtLabelStatus = cardView.findViewById(R.id.txtLabelStatus);
            String msgId;
            int colorId;
            // The type check runs before the status is read, so a book that is not story_epub is
            // hidden whatever its status.
            if (BookType.story_epub != book.getBookType()) {
                cardView.setVisibility(View.GONE);
                return;
            }
            // The status match ignores case, so "full" or "FULL" also gives the green badge.
            if ("Full".equalsIgnoreCase(book.getStatus())) {
                msgId = "title_label_status_full";
                colorId = R.color.colorLabelHot3;
            } else if ("Đang ra".equalsIgnoreCase(book.getStatus())) {
                msgId = "title_label_status_ongoing";
                colorId = R.color.colorLabelHot2;
            } else {
                cardView.setVisibility(View.GONE);
                return;
            }
            // LangUtils falls back to the application context when mainActivityInstance is null,
            // and it shows the key itself when no string of that name exists.
            txtLabelStatus.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(msgId));
            cardView.setCardBackgroundColor(cardView.getContext().getColor(colorId));
            // Visibility is set last, after text and color, so a card hidden by an earlier call
            // shows again with fresh content.
            cardView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // A missing txtLabelStatus makes setText throw here, before the card is shown.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void customizeLabelBookDetail(Book book, CardView cardView) {
        customizeLabel(book, cardView);
    }

    public static void customizeLabelBookFavourite(Book book, CardView cardView) {
        customizeLabel(book, cardView);
    }

    public static void customizeLabelBookItem(Book book, CardView cardView) {
        customizeLabel(book, cardView);
    }

    /**
     * The selection list has no room for the badge, so it is always hidden.
     */
    public static void customizeLabelBookItemSelection(Book book, CardView cardView) {
        try {
            cardView.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}

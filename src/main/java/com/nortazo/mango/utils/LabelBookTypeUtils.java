/*
 * Shows or hides the small card that marks a book's type on book views. Only audio books make the
 * card visible, with an audiobook icon. The other listed types hide it, and the selection and
 * highlight views always hide it. The item, chart and detail views delegate to customizeLabel, and
 * the favourite view repeats the same switch.
 */
package com.nortazo.mango.utils;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;

public class LabelBookTypeUtils {

    public static void customizeLabel(Book book, CardView cardView) {
        try {
            ImageView iconType = cardView.findViewById(R.id.imageViewIconType);
            // A book type outside the listed cases leaves both the icon and the visibility as they
            // were. A null type makes the enum switch throw NullPointerException, which is logged,
            // and the card is left unchanged.
            switch (book.getBookType()) {
                case audio:
                    iconType.setImageResource(R.drawable.ic_baseline_audiobook_24);
                    cardView.setVisibility(View.VISIBLE);
                    break;
                case comic:
                case epub:
                case pdf:
                case summary_epub:
                case poem:
                case story_epub:
                    cardView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Same mapping as customizeLabel but written out separately, so changing one of them does not
     * change the other.
     */
    public static void customizeLabelBookFavourite(Book book, CardView cardView) {
        try {
            ImageView iconType = cardView.findViewById(R.id.imageViewIconType);
            switch (book.getBookType()) {
                case audio:
                    iconType.setImageResource(R.drawable.ic_baseline_audiobook_24);
                    cardView.setVisibility(View.VISIBLE);
                    break;
                case comic:
                case epub:
                case pdf:
                case summary_epub:
                case poem:
                case story_epub:
                    cardView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void customizeLabelBookItem(Book book, CardView cardView) {
        customizeLabel(book, cardView);
    }

    /**
     * The book is ignored; the card is hidden for every book.
     */
    public static void customizeLabelBookItemSelection(Book book, CardView cardView) {
        try {
            cardView.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void customizeLabelBookHighlight(Book book, CardView cardView) {
        try {
            cardView.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void customizeLabelBookChart(Book book, CardView cardView) {
        customizeLabel(book, cardView);
    }

    public static void customizeLabelBookDetail(Book book, CardView cardView) {
        customizeLabel(book, cardView);
    }
}

/*
 * Fills a small coloured label card on book views with text describing the book. The text is a
 * category name for document-like books, the name of the highest-weight chapter for story_epub, or
 * a localized type title for summary, comic, poem and, in some views, audio. Each view variant
 * first gives the card one of four label colours at random and then applies its own per-type
 * mapping; the detail view recolours by language instead. Category chips are coloured by list
 * position. All lookups use the static MainActivity instance, and any exception is logged, leaving
 * the card as far as it had been changed.
 */
package com.nortazo.mango.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.model.Lang;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class LabelHotUtils {

    /**
     * Number of colorLabelHot colours. Both index functions produce 1 to COLOR_SIZE, which match
     * switch cases 1 to 4; raising it without adding cases sends the extra indices to the default
     * colour 1.
     */
    private static final int COLOR_SIZE = 4;
    /**
     * Used only by randomIdx.
     */
    private static final Random random = new Random();

    /**
     * Also used by the chart view. Audio books get category text here, unlike the item, selection
     * and highlight views.
     */
    public static void customizeLabel(Book book, CardView cardView) {
        try {
            // The colour is set before the switch, so even hidden cards and unlisted types get a
            // new random colour on every call.
            cardView.setCardBackgroundColor(randomBackgroundId(MainActivity.mainActivityInstance));
            TextView txtLabelHot = cardView.findViewById(R.id.txtLabelHot);
            switch (book.getBookType()) {
                case epub:
                case pdf:
                case audio:
                    // Text preference for epub, pdf and audio: the first supplementary category,
                    // else the main category, else the card is hidden. For example, a book with no
                    // supplementary categories but a category shows that category's name.
                    if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                        cardView.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getSupplementCategories().get(0).getName());
                    } else if (book.getCategory() != null) {
                        cardView.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getCategory().getName());
                    } else {
                        cardView.setVisibility(View.GONE);
                    }
                    break;
                case summary_epub:
                    cardView.setVisibility(View.VISIBLE);
                    // LangUtils looks up a string resource by its name, so the text follows the
                    // app's current language.
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_summary"));
                    break;
                case story_epub:
                    // The chapters are copied before sorting so that the book's own chapter order
                    // is not changed. The comparator negates the weight comparison, putting the
                    // highest weight first: weights 1, 5 and 3 sort as 5, 3, 1, and the weight-5
                    // chapter's name is shown. A null weight throws and is caught below.
                    if (!CollectionUtils.isEmpty(book.getChapters())) {
                        cardView.setVisibility(View.VISIBLE);
                        List<Chapter> chapters = new ArrayList<>(book.getChapters());
                        Collections.sort(chapters, new Comparator<Chapter>() {
                            @Override
                            public int compare(Chapter el1, Chapter el2) {
                                return el1.getWeight().compareTo(el2.getWeight()) * -1;
                            }
                        });
                        txtLabelHot.setText(chapters.get(0).getName());
                    } else if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                        cardView.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getSupplementCategories().get(0).getName());
                    } else {
                        cardView.setVisibility(View.GONE);
                    }
                    break;
                case comic:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_comic"));
                    break;
                case poem:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_poem"));
                    break;
                // Any other type keeps the card's previous visibility and text.
                default:
                    break;
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Unlike customizeLabel, this view hides audio, epub and pdf. A story_epub without chapters is
     * hidden instead of falling back to categories. Types without a case fall through the switch
     * and leave the card as it was.
     */
    public static void customizeLabelBookItem(Book book, CardView cardView) {
        try {
            cardView.setCardBackgroundColor(randomBackgroundId(MainActivity.mainActivityInstance));
            TextView txtLabelHot = cardView.findViewById(R.id.txtLabelHot);
            switch (book.getBookType()) {
                case audio:
                case epub:
                case pdf:
                    cardView.setVisibility(View.GONE);
                    break;
                case summary_epub:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_summary"));
                    break;
                case story_epub:
                    // Picks the same highest-weight chapter as in customizeLabel.
                    if (!CollectionUtils.isEmpty(book.getChapters())) {
                        cardView.setVisibility(View.VISIBLE);
                        List<Chapter> chapters = new ArrayList<>(book.getChapters());
                        Collections.sort(chapters, new Comparator<Chapter>() {
                            @Override
                            public int compare(Chapter el1, Chapter el2) {
                                return el1.getWeight().compareTo(el2.getWeight()) * -1;
                            }
                        });
                        txtLabelHot.setText(chapters.get(0).getName());
                    } else {
                        cardView.setVisibility(View.GONE);
                    }
                    break;
                case comic:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_comic"));
                    break;
                case poem:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_poem"));
                    break;
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Differs from customizeLabel only for audio, which shows the localized audio title instead of
     * a category. Types without a case leave the card unchanged.
     */
    public static void customizeLabelBookItemSelection(Book book, CardView cardView) {
        try {
            cardView.setCardBackgroundColor(randomBackgroundId(MainActivity.mainActivityInstance));
            TextView txtLabelHot = cardView.findViewById(R.id.txtLabelHot);
            switch (book.getBookType()) {
                case epub:
                case pdf:
                    // For epub and pdf, the first supplementary category comes first, then the
                    // main category; the card is hidden when neither exists.
                    if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                        cardView.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getSupplementCategories().get(0).getName());
                    } else if (book.getCategory() != null) {
                        cardView.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getCategory().getName());
                    } else {
                        cardView.setVisibility(View.GONE);
                    }
                    break;
                case audio:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_audio"));
                    break;
                case summary_epub:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_summary"));
                    break;
                case story_epub:
                    // With no chapters this falls back to the first supplementary category before
                    // hiding the card.
                    if (!CollectionUtils.isEmpty(book.getChapters())) {
                        cardView.setVisibility(View.VISIBLE);
                        List<Chapter> chapters = new ArrayList<>(book.getChapters());
                        Collections.sort(chapters, new Comparator<Chapter>() {
                            @Override
                            public int compare(Chapter el1, Chapter el2) {
                                return el1.getWeight().compareTo(el2.getWeight()) * -1;
                            }
                        });
                        txtLabelHot.setText(chapters.get(0).getName());
                    } else if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                        cardView.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getSupplementCategories().get(0).getName());
                    } else {
                        cardView.setVisibility(View.GONE);
                    }
                    break;
                case comic:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_comic"));
                    break;
                case poem:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_poem"));
                    break;
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Matches customizeLabelBookItem except that audio shows the localized audio title instead of
     * hiding.
     */
    public static void customizeLabelBookHighlight(Book book, CardView cardView) {
        try {
            cardView.setCardBackgroundColor(randomBackgroundId(MainActivity.mainActivityInstance));
            TextView txtLabelHot = cardView.findViewById(R.id.txtLabelHot);
            switch (book.getBookType()) {
                case epub:
                case pdf:
                    cardView.setVisibility(View.GONE);
                    break;
                case audio:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_audio"));
                    break;
                case summary_epub:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_summary"));
                    break;
                case story_epub:
                    // A story_epub without chapters is hidden here, with no category fallback.
                    if (!CollectionUtils.isEmpty(book.getChapters())) {
                        cardView.setVisibility(View.VISIBLE);
                        List<Chapter> chapters = new ArrayList<>(book.getChapters());
                        Collections.sort(chapters, new Comparator<Chapter>() {
                            @Override
                            public int compare(Chapter el1, Chapter el2) {
                                return el1.getWeight().compareTo(el2.getWeight()) * -1;
                            }
                        });
                        txtLabelHot.setText(chapters.get(0).getName());
                    } else {
                        cardView.setVisibility(View.GONE);
                    }
                    break;
                case comic:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_comic"));
                    break;
                case poem:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_poem"));
                    break;
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Uses the generic mapping, including category text for audio.
     */
    public static void customizeLabelBookChart(Book book, CardView cardView) {
        customizeLabel(book, cardView);
    }

    /**
     * For epub and pdf the label shows the book's language rather than a category. The language
     * colour replaces the random colour set just before, so these cards are not randomly coloured.
     * Audio and story_epub are always hidden.
     */
    public static void customizeLabelBookDetail(Book book, CardView cardView) {
        try {
            cardView.setCardBackgroundColor(randomBackgroundId(MainActivity.mainActivityInstance));
            TextView txtLabelHot = cardView.findViewById(R.id.txtLabelHot);
            switch (book.getBookType()) {
                case epub:
                case pdf:
                    // getLang() is compared with the enum constant's name, so only a string
                    // exactly equal to that name matches; a null language fails both checks and
                    // the card is hidden. For example, a book in the en language gets
                    // colorLabelEnLang with the text from Lang.en.getValue().
                    if (Lang.en.name().equals(book.getLang())) {
                        cardView.setVisibility(View.VISIBLE);
                        cardView.setCardBackgroundColor(MainActivity.mainActivityInstance.getResources()
                                .getColor(R.color.colorLabelEnLang, null));
                        txtLabelHot.setText(Lang.en.getValue());
                    } else if (Lang.en_vi.name().equals(book.getLang())) {
                        cardView.setVisibility(View.VISIBLE);
                        cardView.setCardBackgroundColor(MainActivity.mainActivityInstance.getResources()
                                .getColor(R.color.colorLabelEnViLang, null));
                        txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                                .getStringResourceByName("title_search_book_lang_envi"));
                    } else {
                        cardView.setVisibility(View.GONE);
                    }
                    break;
                case audio:
                    cardView.setVisibility(View.GONE);
                    break;
                case summary_epub:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_summary"));
                    break;
                case story_epub:
                    cardView.setVisibility(View.GONE);
                    break;
                case comic:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_comic"));
                    break;
                case poem:
                    cardView.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_book_poem"));
                    break;
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Colour depends only on position, so a given position gets the same colour every time it is
     * bound. For example, position 5 gives 5 % 4 + 1 = 2, which is colorLabelHot2.
     */
    public static void customizeLabelColorCategory(int position, CardView cardView) {
        try {
            cardView.setCardBackgroundColor(randomBackgroundIdByPosition(MainActivity.mainActivityInstance,
                    position));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * nextInt(4) returns 0 to 3, so adding 1 gives 1 to 4, matching the switch cases in
     * randomBackgroundId.
     */
    private static int randomIdx() {
        return LabelHotUtils.random.nextInt(LabelHotUtils.COLOR_SIZE) + 1;
    }

    /**
     * A null context falls back to the application context. With the current range the default
     * branch is never reached; it returns colour 1.
     */
    public static int randomBackgroundId(Context context) {
        if (context == null) {
            context = MyApplication.getAppContext();
        }
        int idx = randomIdx();
        switch (idx) {
            case 4:
                return context.getResources().getColor(R.color.colorLabelHot4, null);
            case 3:
                return context.getResources().getColor(R.color.colorLabelHot3, null);
            case 2:
                return context.getResources().getColor(R.color.colorLabelHot2, null);
            case 1:
                return context.getResources().getColor(R.color.colorLabelHot1, null);
            default:
                return context.getResources().getColor(R.color.colorLabelHot1, null);
        }
    }

    public static int randomBackgroundIdByPosition(Context context, int position) {
        if (context == null) {
            context = MyApplication.getAppContext();
        }
        // Java's % keeps the sign of the dividend, so a negative position gives an index outside 1
        // to 4. For example, -1 % 4 + 1 = 0 and -2 % 4 + 1 = -1, and both land in the default
        // branch with colour 1.
        int idx = position%LabelHotUtils.COLOR_SIZE+1;
        switch (idx) {
            case 4:
                return context.getResources().getColor(R.color.colorLabelHot4, null);
            case 3:
                return context.getResources().getColor(R.color.colorLabelHot3, null);
            case 2:
                return context.getResources().getColor(R.color.colorLabelHot2, null);
            case 1:
                return context.getResources().getColor(R.color.colorLabelHot1, null);
            default:
                return context.getResources().getColor(R.color.colorLabelHot1, null);
        }
    }
}

/*
 * Fills a bottom sheet from the Book given to the two-argument constructor: text fields, a
 * Glide-loaded cover, and a wrapping flex list of categories chosen by getCategories. Tapping the
 * detail row or the cover runs openBookDetail on a new thread. That thread stores the book as
 * JSON, starts BookDetailActivity with the book id and closes the sheet through
 * BookQuickViewBottomDialogService; the close row only dismisses. The context and book live only
 * in instance fields, so a sheet rebuilt through the no-argument constructor has neither and
 * closes itself. Any exception while filling the views or opening the detail is logged and
 * swallowed.
 */
package com.nortazo.mango.ui.activity.bookdetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.nortazo.mango.BaseBottomSheetDialogFragment;
import com.nortazo.mango.BookDetailActivity;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.activity.bookdetail.category.flex.MiniFlexCategoryAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.HtmlUtils;
import com.nortazo.mango.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet previewing a book from a list: cover, title, author, categories and description,
 * with a button to the full book detail screen.
 */
public class BookQuickViewBottomDialog extends BaseBottomSheetDialogFragment {

    /**
     * Used for Glide, the flex layout manager, the adapter and the intent; only the two-argument
     * constructor sets it.
     */
    private Context context;
    private Book book;

    /**
     * Leaves book and context null, which onCreateView answers by dismissing at once.
     */
    public BookQuickViewBottomDialog() {
        super();
    }

    public BookQuickViewBottomDialog(Context context, Book book) {
        super();
        this.context = context;
        this.book = book;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_book_quick_view, container, false);
        if (book == null) {
            // Recreated by the system through the no-argument constructor: the book is gone.
            dismiss();
            return root;
        }
        // A failure anywhere below is only logged, so the sheet still shows with whatever views
        // were filled before it.
        try {
            TextView txtTitle = root.findViewById(R.id.txtTitle);
            TextView txtAuthor = root.findViewById(R.id.txtAuthor);
            TextView txtDescription = root.findViewById(R.id.txtDescription);
            ImageView imgCover = root.findViewById(R.id.imgCover);

            // A null name, author, author name or description each show as empty text instead of
            // failing.
            txtTitle.setText(book.getName() != null ? book.getName() : "");
            txtAuthor.setText(book.getAuthor() != null && book.getAuthor().getName() != null ? book.getAuthor().getName() : "");
            txtDescription.setText(book.getDescription() != null ? HtmlUtils.htmlToText(book.getDescription()) : "");
            // The default image is shown while loading, on a load error, and when the cover URL is
            // null.
            Glide.with(context)
                    .load(BookCoverUtils.getCoverUrl(book))
                    .apply(GlideConst.defaultRequestOptions())
                    .placeholder(R.drawable.default_image)
                    .error(R.drawable.default_image)
                    .fallback(R.drawable.default_image)
                    .into(imgCover);

            RecyclerView recyclerViewCategory = root.findViewById(R.id.recyclerViewCategory);
            FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
            // WRAP lets the category items flow onto further lines instead of staying on one row.
            layoutManager.setFlexWrap(FlexWrap.WRAP);
            recyclerViewCategory.setLayoutManager(layoutManager);
            recyclerViewCategory.setAdapter(new MiniFlexCategoryAdapter(context, getCategories()));

            // Shared by the detail row and the cover, so both lead to the same screen.
            View.OnClickListener openDetail = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    openBookDetail();
                }
            };
            ((LinearLayout) root.findViewById(R.id.layoutDetail)).setOnClickListener(openDetail);
            imgCover.setOnClickListener(openDetail);
            ((LinearLayout) root.findViewById(R.id.layoutClose)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    dismiss();
                }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return root;
    }

    /**
     * Supplement categories for the types that have them, otherwise the main category, as on the
     * book detail screen.
     */
    private List<Category> getCategories() {
        List<Category> categories = new ArrayList<>();
        BookType type = book.getBookType();
        // For example, a comic with supplement categories A and B shows A and B even if it also
        // has a main category. A comic whose supplement list is null falls back to the main
        // category. An empty but non-null supplement list yields no categories at all.
        if ((BookType.story_epub == type || BookType.summary_epub == type || BookType.audio == type
                || BookType.comic == type || BookType.poem == type) && book.getSupplementCategories() != null) {
            categories.addAll(book.getSupplementCategories());
        } else if (book.getCategory() != null) {
            categories.add(book.getCategory());
        }
        return categories;
    }

    private void openBookDetail() {
        // The state save, the activity start and the dismiss all run on this new thread, not the
        // UI thread.
        new Thread(() -> {
            try {
                // The whole book is saved as JSON under LAST_BOOK_NAVIGATE before the detail
                // screen starts; only its id travels in the intent.
                new StateRepository(MyApplication.getAppContext().getApplicationContext())
                        .save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));
                Bundle bundle = new Bundle();
                bundle.putString("bookId", book.getId());
                Intent intent = new Intent(context, BookDetailActivity.class);
                intent.putExtras(bundle);
                context.startActivity(intent);
                // Closes the sheet through the service rather than through this fragment's own
                // dismiss.
                BookQuickViewBottomDialogService.getInstance().dismiss();
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        }).start();
    }
}

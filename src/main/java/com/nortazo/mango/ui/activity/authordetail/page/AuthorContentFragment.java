package com.nortazo.mango.ui.activity.authordetail.page;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nortazo.mango.R;
import com.nortazo.mango.model.Author;
import com.nortazo.mango.model.event.OnBookContentShowMenuEvent;
import com.nortazo.mango.ui.common.EventBusUtils;

/**
 * Tab with the author's description. A long press asks the author screen for its copy/translate
 * menu (OnBookContentShowMenuEvent).
 */
public class AuthorContentFragment extends Fragment {

    private Author author;

    public AuthorContentFragment() {
    }

    public AuthorContentFragment(Author author) {
        this.author = author;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_book_content, container, false);
        TextView txtContent = root.findViewById(R.id.txtContent);
        String description = author != null ? author.getDescription() : null;
        if (description == null || description.trim().isEmpty()) {
            root.findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
            txtContent.setVisibility(View.GONE);
        } else {
            txtContent.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
            txtContent.setOnLongClickListener(v -> {
                EventBusUtils.post(new OnBookContentShowMenuEvent());
                return true;
            });
        }
        return root;
    }
}

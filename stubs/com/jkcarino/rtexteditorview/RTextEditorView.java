// Stand-in for the RTextEditorView library (a web-based rich text editor): holds the HTML, with a short undo/redo history.
package com.jkcarino.rtexteditorview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class RTextEditorView extends FrameLayout {
    /**
     * The real view extends WebView. This stub instead keeps the text as its own history of up to
     * 50 HTML strings and drops the oldest.
     */
    private static final int MAX_HISTORY = 50;

    private final List<String> history = new ArrayList<>();
    private int position = -1;
    private OnTextChangeListener onTextChangeListener;

    public RTextEditorView(Context context) {
        super(context);
    }

    public RTextEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTextChangeListener(OnTextChangeListener onTextChangeListener) {
        this.onTextChangeListener = onTextChangeListener;
    }

    public void setHtml(String html) {
        change(html == null ? "" : html);
    }

    public String getHtml() {
        return position < 0 ? null : history.get(position);
    }

    public void undo() {
        if (position > 0) {
            position--;
            fireTextChanged();
        }
    }

    public void redo() {
        if (position < history.size() - 1) {
            position++;
            fireTextChanged();
        }
    }

    public void insertLink(String text, String url) {
        // The link is appended to the end of the text, not placed at the selection as in the real
        // editor. The text and url go in unescaped.
        change(current() + "<a href=\"" + url + "\">" + text + "</a>");
    }

    public void insertTable(int rows, int cols) {
        StringBuilder table = new StringBuilder("<table>");
        for (int r = 0; r < rows; r++) {
            table.append("<tr>");
            for (int c = 0; c < cols; c++) {
                table.append("<td></td>");
            }
            table.append("</tr>");
        }
        change(current() + table.append("</table>"));
    }

    /** With no selection in the stand-in, the colour applies to the whole text. */
    public void setTextColor(int color) {
        change("<span style=\"color:" + toCss(color) + "\">" + current() + "</span>");
    }

    public void setTextBackgroundColor(int color) {
        change("<span style=\"background-color:" + toCss(color) + "\">" + current() + "</span>");
    }

    public void destroy() {
        onTextChangeListener = null;
        history.clear();
        position = -1;
    }

    private String current() {
        return position < 0 ? "" : history.get(position);
    }

    private void change(String html) {
        history.subList(position + 1, history.size()).clear();
        history.add(html);
        if (history.size() > MAX_HISTORY) {
            history.remove(0);
        }
        position = history.size() - 1;
        fireTextChanged();
    }

    private void fireTextChanged() {
        if (onTextChangeListener != null) {
            onTextChangeListener.onTextChanged(getHtml());
        }
    }

    private static String toCss(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public interface OnTextChangeListener {
        void onTextChanged(String text);
    }
}

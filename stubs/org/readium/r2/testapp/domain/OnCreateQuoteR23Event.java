// Stand-in for the Readium test-app's event posted when the reader's user makes a quote (selected text + its locator JSON).
package org.readium.r2.testapp.domain;

import android.content.Context;

public class OnCreateQuoteR23Event {
    private final Context context;
    private final String content;
    private final String locator;

    public OnCreateQuoteR23Event(Context context, String content, String locator) {
        this.context = context;
        this.content = content;
        this.locator = locator;
    }

    public Context getContext() {
        return context;
    }

    public String getContent() {
        return content;
    }

    public String getLocator() {
        return locator;
    }
}

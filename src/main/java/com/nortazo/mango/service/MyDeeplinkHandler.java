/*
 * Routes an incoming link Intent to the matching opener in MyFirebaseDynamicLinksService by
 * reading the first two URI path segments: the first picks a PathEnum constant and the second is
 * the value passed on. Any failure, such as a null path, an unknown segment or a missing value, is
 * caught and logged, so a bad link opens nothing.
 */
package com.nortazo.mango.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.nortazo.mango.model.dynamiclinks.PathEnum;

public class MyDeeplinkHandler {
    private static final MyDeeplinkHandler INSTANCE = new MyDeeplinkHandler();

    public static MyDeeplinkHandler getInstance()
    {
        return INSTANCE;
    }

    public void handle(Activity activity, Intent intent)
    {
        try {
            Uri data = intent.getData();
            if(data != null)
            {
                String path = data.getPath();
                // Strips one leading slash so that, for example, /books/42 splits into books and
                // 42 rather than an empty first element.
                if(path.startsWith("/"))
                    path = path.substring(1, path.length());

                String[] paths = path.split("/");
                // valueOf throws for a name that is no PathEnum constant, sending unknown paths to
                // the catch below.
                PathEnum p = PathEnum.valueOf(paths[0]);
                if(p != null) {
                    // A path with one segment, such as /books, throws
                    // ArrayIndexOutOfBoundsException here and is only logged.
                    String value = paths[1];

                    // Any PathEnum constant not listed in these cases does nothing.
                    switch (p) {
                        case books: {
                            MyFirebaseDynamicLinksService.getInstance().openBook(activity, value);
                            break;
                        }
                        case authors: {
                            MyFirebaseDynamicLinksService.getInstance().openAuthor(activity, value);
                            break;
                        }
                        case collections: {
                            MyFirebaseDynamicLinksService.getInstance().openCollection(activity, value);
                            break;
                        }
                        case comments: {
                            MyFirebaseDynamicLinksService.getInstance().openComment(activity, value);
                            break;
                        }
                        case users: {
                            MyFirebaseDynamicLinksService.getInstance().openUser(activity, value);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {

            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}

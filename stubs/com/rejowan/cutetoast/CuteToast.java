// Stand-in for the CuteToast library: its toast types, and ct(...) which makes a plain android.widget.Toast with the text.
package com.rejowan.cutetoast;

import android.content.Context;
import android.widget.Toast;

public class CuteToast {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    public static final int NORMAL = 0;
    public static final int SUCCESS = 1;
    public static final int ERROR = 2;
    public static final int WARN = 3;
    public static final int INFO = 4;
    public static final int DELETE = 5;
    public static final int SAVE = 6;
    public static final int SAD = 7;
    public static final int HAPPY = 8;

    /** Returns the toast; the caller shows it. The type and icon only style the real toast, so they change nothing here. */
    public static Toast ct(Context context, String text, int duration, int type, boolean withIcon) {
        return Toast.makeText(context, text, duration);
    }
}

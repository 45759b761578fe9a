// Stand-in for the Animatoo library: slide transitions between activities with framework animations.
package com.blogspot.atifsoftwares.animatoolib;

import android.app.Activity;
import android.content.Context;

public final class Animatoo {
    public static final Animatoo INSTANCE = new Animatoo();

    private Animatoo() {
    }

    /** Moving forward; the framework has no slide-in-from-the-right animation, so this one fades. */
    public void animateSlideLeft(Context context) {
        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Moving back: the new screen slides in from the left. */
    public void animateSlideRight(Context context) {
        ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}

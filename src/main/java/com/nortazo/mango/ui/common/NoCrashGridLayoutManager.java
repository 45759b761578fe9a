package com.nortazo.mango.ui.common;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * GridLayoutManager that survives the "Inconsistency detected" IndexOutOfBoundsException
 * RecyclerView throws when an adapter's list changes between a notify call and the next layout.
 * The failed pass is dropped and the next layout pass draws the current data.
 */
public class NoCrashGridLayoutManager extends GridLayoutManager {

    public NoCrashGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public NoCrashGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}

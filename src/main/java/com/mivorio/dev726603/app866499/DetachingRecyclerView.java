/*
 * A RecyclerView that drops its adapter whenever it leaves the window, so a detached view keeps no
 * adapter attached.
 */
package com.mivorio.dev726603.app866499;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true has RecyclerView remove and recycle the existing item views as part of the
        // swap.
        swapAdapter(null, true);
    }
}

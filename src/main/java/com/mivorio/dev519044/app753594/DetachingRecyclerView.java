/*
 * Clears its adapter whenever the view leaves the window; otherwise it behaves like a plain
 * RecyclerView.
 */
package com.mivorio.dev519044.app753594;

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
        // Passing true removes and recycles current item views; nothing here restores the adapter
        // on reattach, so it must be set again.
        swapAdapter(null, true);
    }
}

/*
 * A RecyclerView that, once removed from its window, swaps its adapter for none and recycles the
 * views it held. Its three constructors pass straight through to RecyclerView for creation from
 * code or XML.
 */
package com.allefen.atifaslam;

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
        // Drop the adapter and recycle its views once detached.
        swapAdapter(null, true);
    }
}

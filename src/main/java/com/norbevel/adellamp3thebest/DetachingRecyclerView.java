/*
 * A RecyclerView that drops its adapter each time it leaves its window. Passing true to
 * swapAdapter removes and recycles the current views, and the constructors only forward their
 * arguments to RecyclerView.
 */
package com.norbevel.adellamp3thebest;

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
        // Release the adapter so its views are recycled when this view goes away
        swapAdapter(null, true);
    }
}

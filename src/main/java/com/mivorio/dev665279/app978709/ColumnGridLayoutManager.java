/*
 * Grid layout manager that, on tablets, can raise the column count to suit the RecyclerView's
 * width. The count given to setSpanCount is kept in columns as the suggestion. When the view
 * attaches, calculateSpanCount turns that suggestion into the count actually applied, passing it
 * to the base class directly so columns keeps the suggestion. Until the view has a width, the
 * suggestion is used, and a layout listener repeats the calculation once layout gives it one. The
 * view is held weakly and dropped on detach.
 */
package com.mivorio.dev665279.app978709;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

import unnamed.DisplayUtils;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Starts empty, so calculateSpanCount returns the suggestion unchanged while no view is
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected int columns;

    protected final int calculateSpanCount(int suggestedSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return suggestedSpanCount;
        }

        // Width is zero before the first layout; each such call adds a listener, which removes
        // itself after its first callback.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return suggestedSpanCount;
        }

        Context context = recyclerView.getContext();
        int spanCount = suggestedSpanCount;
        // Picks the count whose column width (view width over count) is closest to the screen
        // width over the suggestion, trying the suggestion and up to eight more. Example: screen
        // 1200 with suggestion 3 gives a target of 400; a 1600-wide view gives 533 (133 off) for
        // 3, 400 (0 off) for 4 and 320 (80 off) for 5, so 4 is returned as soon as the gap grows
        // again.
        if (DisplayUtils.isTablet(context)) {
            int width = recyclerView.getWidth();
            int columnMinWidth = DisplayUtils.getScreenWidth(context) / suggestedSpanCount;
            int minDeltaX = Integer.MAX_VALUE;
            int lastDeltaX = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                int deltaX = Math.abs(
                        (width / (suggestedSpanCount + i)) - columnMinWidth);
                if (deltaX < minDeltaX) {
                    minDeltaX = deltaX;
                    spanCount = (suggestedSpanCount + i);
                }
                else if (deltaX > lastDeltaX) {
                    // we assume that the function is convex
                    return spanCount;
                }

                lastDeltaX = deltaX;
            }
        }
        else {
            int width = recyclerView.getWidth();
        }

        // Off tablets this is the suggestion; on tablets it is the best count after all nine
        // tries.
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The weak reference keeps this manager from holding a detached view alive.
        this.recyclerRef = new WeakReference<RecyclerView>(view);
        // columns keeps the suggested count: the chosen one goes to the grid alone, so every
        // recalculation starts from the suggestion.
        super.setSpanCount(this.calculateSpanCount(this.columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records the caller's count as the suggestion that later recalculations start from.
        this.columns = spanCount;
    }

    public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
                // The listener removes itself first, so it runs only once; before Jelly Bean the
                // removal method has the older name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

            // Uses the base setSpanCount so the new count does not replace the suggestion kept in
            // columns.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.columns));
        }
    }
}

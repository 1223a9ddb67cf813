package com.brivitix.acc;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * ColumnGridLayoutManager is a GridLayoutManager that computes a reasonable
 * default span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** The span count the layout manager was made with; computeSpanCount always starts from it. */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }


    /**
     * Returns initialCount when no RecyclerView is attached, when it has not been laid out yet, or
     * when the screen is not large. On large screens it looks for a count whose column width is
     * closest to the reference width divided by initialCount.
     */
    protected final int computeSpanCount(int initialCount) {

        int count;
        final RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            // No RecyclerView is available -- just return the initial value.
            count = initialCount;
        }
        else if (recycler.getWidth() == 0) {
            // The layout of the RecyclerView hasn't been done -- set a listener
            // for when it is and try again.
            ViewTreeObserver viewTreeObserver = recycler.getViewTreeObserver();
            // A zero width means layout has not happened yet. The listener calls this method again
            // once layout is done and then removes itself.
            viewTreeObserver.addOnGlobalLayoutListener(
                    new LayoutListener(recycler));
            count = initialCount;
        }
        else {
            Context context = recycler.getContext();
            if (ScreenUtils.isLargeScreen(context)) {
                final int recyclerWidth = recycler.getWidth();
                // Target column width for the initial span count.
                int targetColumnWidth =
                        ScreenUtils.getReferenceWidth(context) / initialCount;
                int smallestDiff = Integer.MAX_VALUE;
                int lastDiff = smallestDiff;
                count = initialCount;
                // Try up to nine span counts, stopping once the difference grows.
                for (int i = 0; i < 9; ++i) {
                    int c = initialCount + i;
                    int w = recyclerWidth / c;
                    int diff = Math.abs(w - targetColumnWidth);
                    if (diff < smallestDiff) {
                        count = c;
                        smallestDiff = diff;
                    }
                    else if (diff > lastDiff) {
                        return count;
                    }
                    lastDiff = diff;
                }
            }
            else {
                // Keep the initial span count.
                count = initialCount;
            }
        }
        return count;
    }


    @Override
    public void onAttachedToWindow(RecyclerView recycler) {
        super.onAttachedToWindow(recycler);
        recyclerRef = new WeakReference<>(recycler);
        // The spanCount field keeps the constructor value, so re-attaching computes the same count.
        setSpanCount(computeSpanCount(spanCount));
    }


    @Override
    public void onDetachedFromWindow(RecyclerView recycler, RecyclerView.Recycler recycle) {
        super.onDetachedFromWindow(recycler, recycle);
        // The reference is cleared on detach so that a later computeSpanCount falls back to the
        // initial count.
        recyclerRef = new WeakReference<>(null);
    }


    /**
     * LayoutListener is used to recompute the span count once the RecyclerView
     * has been laid out.
     */
    protected final class LayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {

        /** The RecyclerView whose layout is awaited. */
        private RecyclerView recyclerView;


        /**
         * @param recyclerView the RecyclerView whose layout is awaited.
         */
        public LayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }


        /**
         * Remove this listener after layout of the RecyclerView has finished and
         * recompute the span count of the layout manager.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            RecyclerView recycler = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16. Older versions need the
            // deprecated method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager =
                    (GridLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}

package com.galbelor.roro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 *
 * A GridLayoutManager subclass, which tries to ensure that
 * the RecyclerView will be displayed with a variable number of columns,
 * depending on the width of the app (or screen, if the app is full-screen).
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * Weak, so a detached RecyclerView is not kept alive; while empty, computeSpanCount returns the
   * requested count unchanged.
   */
  protected WeakReference<RecyclerView> recyclerViewRef =
          new WeakReference<>(null);
  /**
   * Each computed count is stored here; every computation starts from requestedSpanCount, so a
   * recomputation at the same width gives the same count.
   */
  protected int spanCount;
  /**
   * The count asked for at construction.
   */
  protected final int requestedSpanCount;

  protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanCountListener(RecyclerView view) {
      recyclerView = view;
    }

    /**
     * Removes itself first so it fires once; removeGlobalOnLayoutListener is the name before API
     * 16.
     */
    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager) recyclerView.getLayoutManager())
              .setSpanCount(computeSpanCount(requestedSpanCount));
    }
  }

  public ColumnGridLayoutManager(
          final Context context,
          final int spanCount) {
    super(context, spanCount);
    requestedSpanCount = spanCount;
  }

  /**
   * Example: reference width 1200, requested 3 gives itemWidth 400; at view width 1700, span 3
   * misses by 166, 4 by 25, 5 by 60, so the loop stops and 4 is used. A requested count of 0
   * divides by zero.
   */
  protected final int computeSpanCount(int requestedSpanCount) {
    int spanCount = requestedSpanCount;
    RecyclerView view = recyclerViewRef.get();
    if (view != null) {
      if (view.getWidth() == 0) {
        // the width is not known yet; recompute once the view has been laid out
        view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(view));
      } else {
        final Context context = view.getContext();
        if (LayoutHelper.useAdaptiveColumns(context)) {
          final int width = view.getWidth();
          int itemWidth = LayoutHelper.getReferenceWidth(context) / spanCount;
          int minSpanCount = spanCount;
          int minScoreDelta = Integer.MAX_VALUE;
          int prevScoreDelta = Integer.MAX_VALUE;
          for (int i = 0; i < 9; i++) {
            spanCount = requestedSpanCount + i;
            final int scoreDelta = Math.abs(width / spanCount - itemWidth);
            if (scoreDelta < minScoreDelta) {
              minScoreDelta = scoreDelta;
              minSpanCount = spanCount;
            } else {
              if (scoreDelta > prevScoreDelta) {
                break;
              }
            }
            prevScoreDelta = scoreDelta;
          }
          spanCount = minSpanCount;
        }
      }
    }
    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<>(recyclerView);
    setSpanCount(computeSpanCount(requestedSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }
}

package com.Calsarex.dj;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	// Picks the column count from minSpanCount upwards whose column width best matches the reference column width
	protected final int computeSpanCount(int minSpanCount) {
		final RecyclerView recyclerView = this.recyclerViewRef.get();
		if (recyclerView == null) {
			return minSpanCount;
		}
		// The width is 0 before the first layout, so the count is recomputed once the layout has
		// happened.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			return minSpanCount;
		}
		Context context = recyclerView.getContext();
		if (ScreenUtils.useAdaptiveColumns(context)) {
			int width = recyclerView.getWidth();
			// Example: a reference width of 1200 with minSpanCount = 3 gives 400 px per column. A
			// 2000 px view tries 3, 4, 5 and 6 columns, giving differences of 266, 100, 0 and 67. It
			// stops at the first rise and returns 5.
			int referenceColumnWidth = ScreenUtils.getReferenceWidth(context) / minSpanCount;
			int bestDifference = Integer.MAX_VALUE;
			int lastDifference = Integer.MAX_VALUE;
			int bestSpanCount = minSpanCount;
			// At most 9 counts are tried, from minSpanCount to minSpanCount+8. The result is never
			// below minSpanCount.
			for (int extra = 0; extra < 9; extra++) {
				int difference = Math.abs((width / (minSpanCount + extra)) - referenceColumnWidth);
				if (difference < bestDifference) {
					bestDifference = difference;
					bestSpanCount = minSpanCount + extra;
				} else if (difference > lastDifference) {
					return bestSpanCount;
				}
				lastDifference = difference;
			}
			return bestSpanCount;
		}
		return minSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		this.recyclerViewRef = new WeakReference<>(recyclerView);
		// The search starts from the count given to setSpanCount; its result goes to the grid
		// alone, so each recomputation starts from the same count.
		super.setSpanCount(computeSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		this.recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// The listener removes itself first so it runs once per registration.
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
		}
	}
}

package com.Calsarex.dj;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int i) {
		super(context, i);
	}

	// Picks the column count from i upwards whose column width best matches the reference column width
	protected final int computeSpanCount(int i) {
		final RecyclerView recyclerView = this.recyclerViewRef.get();
		if (recyclerView == null) {
			return i;
		}
		// The width is 0 before the first layout, so the count is recomputed once the layout has
		// happened.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			return i;
		}
		Context context = recyclerView.getContext();
		if (ScreenUtils.useAdaptiveColumns(context)) {
			int width = recyclerView.getWidth();
			// Example: a reference width of 1200 with i = 3 gives 400 px per column. A 2000 px
			// view tries 3, 4, 5 and 6 columns, giving differences of 266, 100, 0 and 67. It stops
			// at the first rise and returns 5.
			int f = ScreenUtils.getReferenceWidth(context) / i;
			int i2 = Integer.MAX_VALUE;
			int i3 = Integer.MAX_VALUE;
			int i4 = i;
			// At most 9 counts are tried, from i to i+8. The result is never below i.
			for (int i5 = 0; i5 < 9; i5++) {
				int abs = Math.abs((width / (i + i5)) - f);
				if (abs < i2) {
					i2 = abs;
					i4 = i + i5;
				} else if (abs > i3) {
					return i4;
				}
				i3 = abs;
			}
			return i4;
		}
		recyclerView.getWidth();
		return i;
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
	public void setSpanCount(int i) {
		super.setSpanCount(i);
		this.spanCount = i;
	}

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			View view = this.recyclerView;
			if (Build.VERSION.SDK_INT < 16) {
				// The listener removes itself first so it runs once per registration.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
		}
	}
}

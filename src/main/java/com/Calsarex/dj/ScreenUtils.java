package com.Calsarex.dj;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures for {@link ColumnGridLayoutManager}.
 */
final class ScreenUtils {
	private ScreenUtils() {
	}

	/** The width in pixels that a layout's given column count is meant for: the screen's narrower side. */
	static int getReferenceWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/** Columns follow the view's width once the screen's size is known. */
	static boolean useAdaptiveColumns(Context context) {
		return getReferenceWidth(context) > 0;
	}
}

package com.welritro.listview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A SwipeListView that takes the full height of all its rows, for use inside a ScrollView, which
 * then does the scrolling.
 */
public class NoScrollSwipeListView extends SwipeListView {

	public NoScrollSwipeListView(Context context) {
		super(context);
	}

	public NoScrollSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest size a MeasureSpec can carry, so every row is measured in.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}

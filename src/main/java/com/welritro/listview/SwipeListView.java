package com.welritro.listview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welritro.customerkeeper.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A ListView whose rows slide to the left to show their action buttons. Each row holds a back view
 * (id R.id.back, the buttons) under a front view (id R.id.front, the row's face). Dragging a row's
 * front to the left moves it over by the row width less the left offset; let go past half way it
 * stays open, otherwise it closes. Rows without these ids do not slide.
 * <p>
 * Clicks stay with the views the adapters wire inside the front and the back. Open rows are kept
 * by position and forgotten when the adapter's data changes.
 */
public class SwipeListView extends ListView {

	/** Rows slide to the left; there is no right offset, so this slides left only as well. */
	public static final int SWIPE_MODE_BOTH = 1;
	/** Rows slide to the left. */
	public static final int SWIPE_MODE_LEFT = 3;
	/** A left slide reveals the back view; the only action there is. */
	public static final int SWIPE_ACTION_REVEAL = 0;

	private int offsetLeft = 0;
	private int swipeMode = SWIPE_MODE_BOTH;
	private int swipeActionLeft = SWIPE_ACTION_REVEAL;

	/** Positions of the rows that are open. */
	private final Set<Integer> opened = new HashSet<Integer>();

	private final int touchSlop;
	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	/** Front view of the row under the finger, null when that row cannot slide. */
	private View downFront;
	private boolean downWasOpen;
	private boolean swiping;

	private ListAdapter observedAdapter;
	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Positions may now name other rows, so the open state is dropped.
			opened.clear();
		}

		@Override
		public void onInvalidated() {
			opened.clear();
		}
	};

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * How much of the front, in pixels, stays in view when a row is open.
	 */
	public void setOffsetLeft(int offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(dataSetObserver);
		}
		opened.clear();
		observedAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		super.setAdapter(adapter);
	}

	/**
	 * Slides every open row shut.
	 */
	public void closeOpenedItems() {
		List<Integer> positions = new ArrayList<Integer>(opened);
		for (Integer position : positions) {
			closeItem(position);
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		syncRows();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Rows brought in by scrolling may be recycled views of other positions.
		syncRows();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!swiping && startSwipe(ev)) {
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (!swiping && action == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
			// The list had this gesture as a tap or a scroll; it lets go of it.
			cancelListTouch(ev);
		}
		if (!swiping) {
			return super.onTouchEvent(ev);
		}
		float dx = ev.getX() - downX;
		float openWidth = openWidth(downFront);
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			float x = Math.max(-openWidth, Math.min(0, (downWasOpen ? -openWidth : 0) + dx));
			downFront.setTranslationX(x);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			swiping = false;
			cancelListTouch(ev);
			if (action == MotionEvent.ACTION_UP && -downFront.getTranslationX() > openWidth / 2) {
				openItem(downPosition);
			} else {
				closeItem(downPosition);
			}
			break;
		}
		return true;
	}

	private void touchDown(MotionEvent ev) {
		swiping = false;
		downX = ev.getX();
		downY = ev.getY();
		downFront = null;
		downPosition = pointToPosition((int) downX, (int) downY);
		// A touch anywhere else shuts the rows that are open.
		for (Integer position : new ArrayList<Integer>(opened)) {
			if (position != downPosition) {
				closeItem(position);
			}
		}
		if (downPosition != INVALID_POSITION && canSwipe()) {
			View row = getChildAt(downPosition - getFirstVisiblePosition());
			if (row != null && row.findViewById(R.id.back) != null) {
				downFront = row.findViewById(R.id.front);
			}
		}
		downWasOpen = opened.contains(downPosition);
	}

	/**
	 * Starts a slide when the finger has moved sideways past the touch slop, leftwards for a closed
	 * row or either way for an open one.
	 */
	private boolean startSwipe(MotionEvent ev) {
		if (downFront == null) {
			return false;
		}
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy) || (dx > 0 && !downWasOpen)) {
			return false;
		}
		swiping = true;
		// A scrolling parent (NoScrollSwipeListView sits in a ScrollView) must not take the slide.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		downX = ev.getX();
		return true;
	}

	private void cancelListTouch(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	private boolean canSwipe() {
		return (swipeMode == SWIPE_MODE_LEFT || swipeMode == SWIPE_MODE_BOTH) && swipeActionLeft == SWIPE_ACTION_REVEAL;
	}

	private float openWidth(View front) {
		return Math.max(0, front.getWidth() - offsetLeft);
	}

	private void openItem(int position) {
		opened.add(position);
		View front = frontAt(position);
		if (front != null) {
			front.setTranslationX(-openWidth(front));
		}
	}

	private void closeItem(int position) {
		opened.remove(position);
		View front = frontAt(position);
		if (front != null) {
			front.setTranslationX(0);
		}
	}

	/**
	 * Front view of the row shown at a position, null when that row is off screen or has none.
	 */
	private View frontAt(int position) {
		View row = getChildAt(position - getFirstVisiblePosition());
		return row == null ? null : row.findViewById(R.id.front);
	}

	/**
	 * Puts the front of each shown row where its position's open state says.
	 */
	private void syncRows() {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			View front = row.findViewById(R.id.front);
			if (front == null || (swiping && front == downFront)) {
				continue;
			}
			front.setTranslationX(opened.contains(first + i) ? -openWidth(front) : 0);
		}
	}
}

package com.welritro.listview;

/**
 * Callbacks a swipeable list sends about its items, each keyed by list position. On the open and
 * close callbacks the boolean gives the direction, true meaning right. onFirstListItem and
 * onLastListItem fire when scrolling reaches the top or the bottom. Implementers must supply every
 * method, so events they ignore still need empty bodies.
 */
public interface SwipeListViewListener {

	/**
	 * Returns the swipe mode to use for a list item
	 * @param position item position
	 */
	int onChangeSwipeMode(int position);
	/**
	 * Called when opening a list item
	 * @param position item position
	 * @param action swipe action
	 * @param right true if it will open to the right, false to the left
	 */
	void onStartOpen(int position, int action, boolean right);

	/**
	 * Called when closing the list item
	 * @param position item position
	 * @param right true if it closes to the right, false to the left
	 */
	void onStartClose(int position, boolean right);

	/**
	 * Called when the list item has been closed
	 * @param position item position
	 * @param fromRight true if it closes to the right, false to the left
	 */
	void onClosed(int position, boolean fromRight);

	/**
	 * Called when the list item has been open
	 * @param position item position
	 * @param toRight true if it opens to the right, false to the left
	 */
	void onOpened(int position, boolean toRight);

	/**
	 * Called when the current list view item is changing
	 * @param position item position
	 * @param x float value
	 */
	void onMove(int position, float x);

	/**
	 * Called when a list view item is dismissed
	 * @param reverseSortedPositions
	 */
	void onDismiss(int[] reverseSortedPositions);

	/**
	 * Called when a list view checklist is updated
	 */
	void onListChanged();

	/**
	 * Called when a user clicks an item (currently visible) in the back
	 * @param position item position
	 */
	void onClickBackView(int position);

	/**
	 * Called when a user clicks an item (currently visible) in the front section
	 * @param position item position
	 */
	void onClickFrontView(int position);
	
	/**
	 * Called when open choice mode
	 */
	void onChoiceStarted();
	

	/**
	 * Called when close choice mode
	 */
	void onChoiceEnded();
	
	/**
	 * 在列表滚动至顶点时触发该事件。
	 */
	void onFirstListItem();

	/**
	 * 在列表滚动至底部时触发该事件.
	 */
	void onLastListItem();

	/**
	 * Called when user is in choice mode and selects o deselects an item.
	 * 
	 * @param position
	 *            item position
	 * @param selected
	 *            true if selected, false otherwise
	 */
	void onChoiceChanged(int position, boolean selected);
}

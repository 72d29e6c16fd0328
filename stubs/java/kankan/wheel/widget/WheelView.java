/*
 * Stand-in: a small working replacement for the Android wheel widget's kankan.wheel.widget.WheelView,
 * which no package registry serves. It has only the members the app calls (RecordEditActivity,
 * RecordCopyActivity).
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * A picker that shows three items of its adapter: the one before, the current one in the middle,
 * and the one after. A tap on the item before or after makes it the current one. A cyclic wheel
 * wraps from the last item to the first and back; otherwise it stops at the ends.
 */
public class WheelView extends LinearLayout {

	private NumericWheelAdapter viewAdapter;
	private int currentItem = 0;
	private boolean cyclic = false;

	private final TextView previousText;
	private final TextView currentText;
	private final TextView nextText;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		previousText = addItemView(context, 16, Color.GRAY);
		currentText = addItemView(context, 22, Color.BLACK);
		currentText.setTypeface(Typeface.DEFAULT_BOLD);
		nextText = addItemView(context, 16, Color.GRAY);
		previousText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentItem(currentItem - 1);
			}
		});
		nextText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentItem(currentItem + 1);
			}
		});
	}

	private TextView addItemView(Context context, int textSizeSp, int color) {
		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
		text.setTextColor(color);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
				context.getResources().getDisplayMetrics());
		text.setPadding(0, padding, 0, padding);
		addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return text;
	}

	public void setViewAdapter(NumericWheelAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		setCurrentItem(currentItem);
	}

	/**
	 * Makes an index the current item. Out of range it wraps when cyclic and stops at the nearest
	 * end otherwise.
	 */
	public void setCurrentItem(int index) {
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (count == 0) {
			currentItem = index;
			return;
		}
		if (cyclic) {
			index = ((index % count) + count) % count;
		} else {
			index = Math.max(0, Math.min(count - 1, index));
		}
		currentItem = index;
		showItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		showItems();
	}

	private void showItems() {
		if (viewAdapter == null) {
			return;
		}
		currentText.setText(viewAdapter.getItemText(currentItem));
		previousText.setText(itemTextAround(currentItem - 1));
		nextText.setText(itemTextAround(currentItem + 1));
	}

	/**
	 * Text of a neighbouring item, wrapped when cyclic; blank past an end of a non-cyclic wheel.
	 */
	private CharSequence itemTextAround(int index) {
		int count = viewAdapter.getItemsCount();
		if (cyclic && count > 0) {
			index = ((index % count) + count) % count;
		}
		CharSequence text = viewAdapter.getItemText(index);
		return text == null ? "" : text;
	}
}

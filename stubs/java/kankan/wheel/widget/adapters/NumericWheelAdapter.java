/*
 * Stand-in: a small working replacement for the Android wheel widget's
 * kankan.wheel.widget.adapters.NumericWheelAdapter, which no package registry serves. It has only
 * the members the app calls (RecordEditActivity, RecordCopyActivity) and what WheelView needs.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The whole numbers from min to max for a WheelView: item index 0 is min, the last index is max.
 */
public class NumericWheelAdapter {

	private final int minValue;
	private final int maxValue;
	/** String.format pattern for a value, e.g. "%02d"; null shows the plain number. */
	private final String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	/**
	 * The text of the item at an index, or null when the index is out of range.
	 */
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}

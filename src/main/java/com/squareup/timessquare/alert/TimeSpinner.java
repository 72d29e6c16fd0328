/*
 * Spinner whose performClick calls the listener stored by setOnClickListener instead of opening a
 * dropdown, and returns false.
 */
package com.squareup.timessquare.alert;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class TimeSpinner extends Spinner {

	private OnClickListener onClickListener;

	@Override
	public void setOnClickListener(OnClickListener onClickListener)
	{
		// Kept here rather than passed to Spinner, so it must be set before the first click.
		this.onClickListener = onClickListener;
	}
	@Override  
	public boolean performClick() {
		//进行打开操作  
		
		this.onClickListener.onClick(this);
		return false;  
	}
	public TimeSpinner(Context context) {
		super(context);
	}

	public TimeSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TimeSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
}

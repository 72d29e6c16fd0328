package com.welritro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch drawn as a rounded track with a round knob: the knob sits on the right and the
 * track is coloured when checked. A tap toggles it and reports through
 * CompoundButton.OnCheckedChangeListener.
 */
public class MySwitch extends CompoundButton {

	private static final int COLOR_ON = 0xFF3A8FD9;
	private static final int COLOR_OFF = 0xFFCCCCCC;
	private static final int COLOR_KNOB = 0xFFFFFFFF;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public MySwitch(Context context) {
		this(context, null);
	}

	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without a style the view is not clickable, and a tap would not reach toggle().
		setClickable(true);
		setFocusable(true);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// The look is drawn here, not by a state drawable, so a change must redraw it.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(DensityUtil.dip2px(getContext(), 50), widthMeasureSpec);
		int height = resolveSize(DensityUtil.dip2px(getContext(), 30), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float radius = h / 2;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
		track.set(left, top, left + w, top + h);
		canvas.drawRoundRect(track, radius, radius, paint);

		float inset = h / 10;
		float cx = isChecked() ? left + w - radius : left + radius;
		paint.setColor(COLOR_KNOB);
		canvas.drawCircle(cx, top + radius, radius - inset, paint);
	}
}

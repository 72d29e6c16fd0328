/*
 * Stand-in: a small working replacement for the SlidingMenu library's
 * com.jeremyfeinstein.slidingmenu.lib.SlidingMenu, which no package registry serves. It has only
 * the members the app calls (ui/DrawerView, activity/main/UpcomingFragment).
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A left menu behind the activity's content. attachToActivity moves the activity's content view
 * into this layout; showMenu slides the content to the right by the behind width, showing the menu
 * on the left with the shadow at the content's edge and the content darkened by the fade degree.
 * A tap on the content, or showContent, slides it back. There is no drag: the menu opens from code.
 */
public class SlidingMenu extends FrameLayout {

	/** The menu slides the activity's content view (under the title bar). */
	public static final int SLIDING_CONTENT = 1;
	/** The menu is on the left. */
	public static final int LEFT = 0;
	/** Touches on the content never open the menu. */
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout menuFrame;
	private final View shadow;
	private final FrameLayout contentFrame;
	private final View scrim;

	private int behindWidth;
	private int shadowWidth;
	private boolean menuShowing = false;
	private OnOpenedListener onOpenedListener;
	private OnClosedListener onClosedListener;

	public SlidingMenu(Context context) {
		super(context);
		menuFrame = new FrameLayout(context);
		menuFrame.setVisibility(View.GONE);
		addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));

		shadow = new View(context);
		shadow.setVisibility(View.GONE);
		addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.LEFT));

		contentFrame = new FrameLayout(context);
		addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		scrim = new View(context);
		scrim.setVisibility(View.GONE);
		scrim.setBackgroundColor(Color.TRANSPARENT);
		scrim.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
		contentFrame.addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		shadow.getLayoutParams().width = shadowWidth;
		shadow.requestLayout();
	}

	public void setShadowDrawable(int resId) {
		Drawable drawable = getResources().getDrawable(resId);
		shadow.setBackgroundDrawable(drawable);
	}

	/**
	 * Width of the menu in pixels, which is also how far the content slides.
	 */
	public void setBehindWidth(int width) {
		behindWidth = width;
		menuFrame.getLayoutParams().width = width;
		menuFrame.requestLayout();
	}

	/**
	 * How dark the content gets while the menu shows, from 0 (not at all) to 1 (black).
	 */
	public void setFadeDegree(float degree) {
		scrim.setBackgroundColor(Color.argb((int) (degree * 255), 0, 0, 0));
	}

	/**
	 * Moves the activity's content view into this layout and puts this layout in its place. Only
	 * SLIDING_CONTENT is supported.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		if (content != null) {
			contentParent.removeView(content);
			// Index 0 keeps the scrim above the content.
			contentFrame.addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * The menu is always on the left; only LEFT is supported.
	 */
	public void setMode(int mode) {
	}

	/**
	 * Inflates the menu from a layout resource. Its views can be found with findViewById from then
	 * on.
	 */
	public void setMenu(int layoutResId) {
		menuFrame.removeAllViews();
		View menu = LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, false);
		menuFrame.addView(menu);
	}

	/**
	 * Dragging the content never opens this menu, so only TOUCHMODE_NONE is supported.
	 */
	public void setTouchModeAbove(int mode) {
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		if (menuShowing) {
			return;
		}
		menuShowing = true;
		menuFrame.setVisibility(View.VISIBLE);
		shadow.setTranslationX(behindWidth - shadowWidth);
		shadow.setVisibility(View.VISIBLE);
		contentFrame.setTranslationX(behindWidth);
		scrim.setVisibility(View.VISIBLE);
		if (onOpenedListener != null) {
			onOpenedListener.onOpened();
		}
	}

	public void showContent() {
		if (!menuShowing) {
			return;
		}
		menuShowing = false;
		contentFrame.setTranslationX(0);
		scrim.setVisibility(View.GONE);
		shadow.setVisibility(View.GONE);
		menuFrame.setVisibility(View.GONE);
		if (onClosedListener != null) {
			onClosedListener.onClosed();
		}
	}
}

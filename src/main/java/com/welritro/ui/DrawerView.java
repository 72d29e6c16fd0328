package com.welritro.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welritro.Debug;
import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.HttpInterface;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.activity.CustomActivity;
import com.welritro.customerkeeper.activity.LoginActivity;
import com.welritro.customerkeeper.activity.LogoutActivity;
import com.welritro.customerkeeper.activity.SettingActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Builds the left drawer and wires its buttons. initSlidingMenu must run before the button fields
 * are used, since they stay null until then.
 */
public class DrawerView {

	SlidingMenu localSlidingMenu;
	private final Activity activity;
	private View btnAccount;
	private View btnCustom;
	private View btnSetting;

	public DrawerView(Activity activity) {
		super();
		this.activity = activity;
	}

	public SlidingMenu initSlidingMenu() {
		localSlidingMenu = new SlidingMenu(activity);
		localSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		localSlidingMenu.setShadowDrawable(R.drawable.shadow);
		// 180 dp is converted to pixels so the drawer keeps the same physical width on every
		// screen density.
		localSlidingMenu.setBehindWidth(DensityUtil.dip2px(activity, 180));
		localSlidingMenu.setFadeDegree(0.35F);
		localSlidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);

		localSlidingMenu.setMode(SlidingMenu.LEFT);
		localSlidingMenu.setMenu(R.layout.contact_set);
		// Swipes on the content area do not open the drawer, so it has to be opened from code.
		localSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		localSlidingMenu
				.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
					public void onOpened() {

					}
				});

		localSlidingMenu
				.setOnClosedListener(new SlidingMenu.OnClosedListener() {
					public void onClosed() {

					}
				});

		// This must come after setMenu, because the buttons are looked up in the inflated
		// contact_set layout. Earlier lookups would return null.
		initView();

		return localSlidingMenu;
	}

	private void initView() {

		btnAccount = localSlidingMenu.findViewById(R.id.btnAccount);
		btnCustom = localSlidingMenu.findViewById(R.id.btnCustom);
		btnSetting = localSlidingMenu.findViewById(R.id.btnSetting);
		TextView version = (TextView) localSlidingMenu.findViewById(R.id.version);
		version.setText(Cfg.versionStr);

		btnAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Debug.Log("SlidingMenu", "Account click");
				// Login state is checked on each tap, not when the menu is built. This lets the
				// same button switch between the login and logout screens.
				boolean islogin = HttpInterface.isLogin(activity);
				if (islogin) {
					Intent i = new Intent(activity, LogoutActivity.class);
					activity.startActivity(i);
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
				} else {
					Intent i = new Intent(activity, LoginActivity.class);
					activity.startActivity(i);
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
				}
				Debug.Log("SlidingMenu", "login/logout");
			}
		});

		btnSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Debug.Log("SlidingMenu", "Setting click");
				Intent i = new Intent(activity, SettingActivity.class);
				activity.startActivity(i);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
			}
		});
		btnCustom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Debug.Log("SlidingMenu", "Custom click");
				Intent i = new Intent(activity, CustomActivity.class);
				activity.startActivity(i);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
			}
		});
	}
}

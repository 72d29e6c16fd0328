/*
 * Builds a left sliding menu attached to an activity's content and wires its three buttons to open
 * the account, custom and settings screens with a slide-in animation. initSlidingMenu sets up the
 * menu and then calls initView, which looks up the buttons inside the menu layout, so the menu
 * must exist before initView runs.
 */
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

public class DrawerView {

	SlidingMenu slidingMenu;
	private final Activity activity;
	private View btnAccount;
	private View btnCustom;
	private View btnSetting;

	public DrawerView(Activity activity) {
		super();
		this.activity = activity;
	}

	public SlidingMenu initSlidingMenu() {
		slidingMenu = new SlidingMenu(activity);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		// Menu width is 180 dp converted to pixels for the activity's screen density.
		slidingMenu.setBehindWidth(DensityUtil.dip2px(activity, 180));
		slidingMenu.setFadeDegree(0.35F);
		slidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);

		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setMenu(R.layout.contact_set);
		// Touch mode NONE means a swipe over the content does not open the menu; it opens only
		// through the returned SlidingMenu.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		slidingMenu
				.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
					public void onOpened() {

					}
				});

		slidingMenu
				.setOnClosedListener(new SlidingMenu.OnClosedListener() {
					public void onClosed() {

					}
				});

		// Runs after setMenu, since the button lookups search the inflated contact_set layout.
		initView();

		return slidingMenu;
	}

	private void initView() {

		btnAccount = slidingMenu.findViewById(R.id.btnAccount);
		btnCustom = slidingMenu.findViewById(R.id.btnCustom);
		btnSetting = slidingMenu.findViewById(R.id.btnSetting);
		TextView version = (TextView) slidingMenu.findViewById(R.id.version);
		// Shows Cfg.versionStr at the bottom of the menu.
		version.setText(Cfg.versionStr);

		btnAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Debug.Log("SlidingMenu", "Account click");
				// The account button opens LogoutActivity when HttpInterface.isLogin reports a
				// login, otherwise LoginActivity.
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

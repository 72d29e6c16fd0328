package com.welritro.customerkeeper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welritro.Debug;
import com.welritro.customerkeeper.activity.CustomerDetailActivity;
import com.welritro.customerkeeper.activity.LogoutActivity;
import com.welritro.customerkeeper.activity.MainActivity;
import com.welritro.customerkeeper.activity.PasswordLockActivity;
import com.welritro.customerkeeper.activity.RecordDetailActivity;
import com.welritro.customerkeeper.activity.SettingActivity;
import com.welritro.customerkeeper.service.ManagerService;

import java.util.Date;
import java.util.Locale;

/**
 * Loads the settings at start, keeps handles to the open screens that others finish or tell,
 * and runs the sync with the server.
 */
public class Application extends android.app.Application {

	/** Screens register here while they are open and clear the handle when destroyed. */
	public static MainActivity mainActivity = null;
	public static SettingActivity settingActivity = null;
	public static CustomerDetailActivity customerDetailActivity = null;
	public static RecordDetailActivity recordDetailActivity = null;
	public static LogoutActivity logoutActivity = null;
	public static PasswordLockActivity passwordLockActivity = null;

	/** Set while a sync runs; Synchronize clears it when it ends. */
	public static boolean isSynchronize = false;

	private static Context context;

	/**
	 * Hears the end of a sync (made in onCreate, on the main looper): arg1 1 = completed,
	 * 2 = failed (obj is the error).
	 */
	public static Handler synchronizeHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		synchronizeHandler = new Handler(Looper.getMainLooper()) {
			/** The lists reload, and the account screen, if open, shows the new sync time. */
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					MainActivity.isReload = true;
				} else if (msg.arg1 == 2) {
					Debug.Log("Synchronize", "failed: " + msg.obj);
				}
				if (logoutActivity != null) {
					logoutActivity.synchronizeEnd();
				}
			}
		};
		Cfg.load(this);
		if (!Cfg.language.isEmpty()) {
			changeAppLanguage(getResources(), Cfg.language);
		}
	}

	/**
	 * Starts a sync with the server when an account is logged in, its subscription has not
	 * expired and no sync is running. showProgress starts the account screen's indicator.
	 */
	public static void startSynchronize(boolean showProgress) {
		if (isSynchronize || !HttpInterface.isLogin(context)) {
			return;
		}
		// an account whose expiry date is not in the future may not sync
		if (!HttpInterface.getExpiredTime(context).after(new Date())) {
			return;
		}
		isSynchronize = true;
		// ClientService.syncSets merges into the settings row only: a fresh database gets its
		// default one here, saved during the sync with the date of a never changed Setting
		ManagerService.instance(context).getSetService().getAppSetting();
		if (showProgress && logoutActivity != null) {
			logoutActivity.startAnimation();
		}
		new Synchronize().synchronize(context);
	}

	/** The application's context, for helpers that have none. */
	static Context getContext() {
		return context;
	}

	/**
	 * Applies a locale string (en_US, zh_CN, zh_TW) to the resources' configuration.
	 */
	public static void changeAppLanguage(Resources resources, String language) {
		Locale locale;
		int i = language.indexOf('_');
		if (i > 0) {
			locale = new Locale(language.substring(0, i), language.substring(i + 1));
		} else {
			locale = new Locale(language);
		}
		Configuration config = resources.getConfiguration();
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}

package com.welritro.customerkeeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's settings, held in static fields. load reads them from the default SharedPreferences
 * when the app starts; save writes one key back, under the same name as its field.
 */
public class Cfg {

	/** Server address; the API is called as apiUrl + "?m=<Module>&a=<Action>". Not persisted. */
	public static String apiUrl = "https://api-host.example/api.php";

	/** "FirstLast", "LastFirst" or "Company". */
	public static String sortBy = "FirstLast";
	/** "asc" or "desc", appended to the client query as is. */
	public static String sortOrder = "asc";
	/** How names are shown: "FirstLast" or "LastFirst". */
	public static String display = "FirstLast";

	public static boolean birthdayRemind = true;
	/** Lead time of a birthday reminder, counted in birthdayRemindType units ("min" or "hour"). */
	public static int birthdayRemindTime = 0;
	public static String birthdayRemindType = "hour";
	/** Lead time of a record's bell, counted in recordRemindType units ("min" or "hour"). */
	public static int recordRemindTime = 15;
	public static String recordRemindType = "min";

	public static boolean islock = false;
	public static String password = "";
	/** en_US, zh_CN or zh_TW; empty keeps the system's language. */
	public static String language = "";

	/** When the password was last asked for (ms); 0 asks again on the next resume. Not persisted. */
	public static long lastTime = 0;
	/** Sync counter; a manual sync sets it back to 0. */
	public static int count = 0;

	/** Folder the feedback mail's database copy is written to. */
	public static String PATH = "";
	/** The app's version name, as the drawer and the feedback mail show it. */
	public static String versionStr = "";
	/** "sandbox" fills the login form with a test account. */
	public static String mode = "release";
	/** Request code of the subscription purchase flow. */
	public static int requestCode = 10001;

	private static SharedPreferences sp;

	/**
	 * Reads the saved settings; fields with no saved value keep their defaults.
	 */
	public static void load(Context context) {
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		sortBy = sp.getString("sortBy", sortBy);
		sortOrder = sp.getString("sortOrder", sortOrder);
		display = sp.getString("display", display);
		birthdayRemind = sp.getBoolean("birthdayRemind", birthdayRemind);
		birthdayRemindTime = sp.getInt("birthdayRemindTime", birthdayRemindTime);
		birthdayRemindType = sp.getString("birthdayRemindType", birthdayRemindType);
		recordRemindTime = sp.getInt("recordRemindTime", recordRemindTime);
		recordRemindType = sp.getString("recordRemindType", recordRemindType);
		islock = sp.getBoolean("islock", islock);
		password = sp.getString("password", password);
		language = sp.getString("language", language);
		count = sp.getInt("count", count);

		File dir = context.getExternalFilesDir(null);
		PATH = (dir != null ? dir : context.getFilesDir()).getPath();
		try {
			versionStr = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void save(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public static void save(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public static void save(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	/**
	 * Copies the database stream to dir/name, creating the folder if needed, and closes the stream.
	 */
	public static File copyDataBaseFile(String dir, String name, InputStream in) throws IOException {
		File folder = new File(dir);
		folder.mkdirs();
		File file = new File(folder, name);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
		return file;
	}

	/**
	 * The subscription's product id for a plan of the given number of months (1 or 12).
	 */
	public static String getSubKey(int months) {
		if (months == 12) {
			return "subscription_12_months";
		}
		return "subscription_1_month";
	}

	/**
	 * The billing public key. This build carries none.
	 */
	public static String getGoogleKey() {
		return "";
	}
}

/*
 * Keeps the logged-in user's session in the app's default SharedPreferences. login copies fields
 * from the server's login reply into it, loginout removes them, and the getters read them back
 * with empty-string, false or zero defaults. The stored last-update time is what Synchronize uses
 * to pick which local rows to upload. Every write uses commit, so the values are on disk before
 * the method returns.
 */
package com.welritro.customerkeeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welritro.Debug;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;


public class HttpInterface {

	public static final String USER_NAME_KEY = "CK_USER_NAME";
	public static final String USER_PASS_KEY = "CK_USER_PASS";
	public static final String USER_SID_KEY = "CK_USER_SID";
	public static final String USER_ID_KEY = "CK_USER_ID";
	public static final String USER_CODE = "CK_USER_CODE";
	public static final String IS_LOGIN_KEY = "CK_IS_LOGIN";
	public static final String USER_EXPIRED_TIME = "CK_USER_EXPIRED_TIME";
	public static final String LAST_DATE_UPDATE = "LAST_DATE_UPDATE";

	
	public static String getUserName(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(USER_NAME_KEY, "");
	}
	
	public static String getUserPass(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(USER_PASS_KEY, "");
	}

	/**
	 * If nothing has been stored yet, the default 0 makes this the epoch, Date(0).
	 */
	public static Date getLastDateUpdate(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		long dataLong = sp.getLong(LAST_DATE_UPDATE, 0);
		return new Date(dataLong);
	}

	/**
	 * The converted value is stored as epoch milliseconds, and getLastDateUpdate returns those
	 * milliseconds without converting them back.
	 */
	public static void setLastDateUpdate(Context context, Date date){
		 Date newDate = DateHelper.getUTCByLocal(date);
		 PreferenceManager.getDefaultSharedPreferences(context)
    	
 		.edit().putLong(LAST_DATE_UPDATE, newDate.getTime()).commit();
	}

	
	/**
	 * Each check also logs the flag's value under the key name.
	 */
	public static boolean isLogin(Context context)
	{
		Boolean islogin =  PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(IS_LOGIN_KEY, false);
		Debug.Log(IS_LOGIN_KEY, islogin ? "true" : "false");
		return islogin;
	}
	
	/**
	 * The login flag is written as false rather than removed. LAST_DATE_UPDATE is left in place,
	 * so a later login keeps the previous sync point.
	 */
	public static void loginout(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(USER_NAME_KEY);
		editor.remove(USER_PASS_KEY);
		editor.remove(USER_SID_KEY);
		editor.remove(USER_ID_KEY);
		editor.remove(USER_EXPIRED_TIME);
		editor.remove(USER_CODE);
		editor.putBoolean(IS_LOGIN_KEY, false);
		editor.commit();
	}

	/**
	 * Returns the epoch whenever the login flag is false, even if an expiry time is still stored.
	 */
	public static Date getExpiredTime(Context context){
		Date re;

		if(!isLogin(context)) {
			re = new Date(0);
		}else {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			re = new Date(sp.getLong(USER_EXPIRED_TIME, 0));
		}
		return  re;
	}


	/**
	 * Expects a reply with "SID" and a "Data" array whose first object holds "ID", "ExpiredTime"
	 * and "Code". A missing field or a wrong type throws before commit, so the exception is
	 * printed and nothing is saved. The login flag then keeps its old value.
	 */
	public static void login( JSONObject jsonObject, Context context, String username, String userpass){
		String sid = null;
		
		try {
			sid = jsonObject.get("SID").toString();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			JSONArray ja = (JSONArray) jsonObject.get("Data");
			
			JSONObject jo = (JSONObject) ja.get(0);
			
			editor.putString(USER_NAME_KEY, username);
			editor.putString(USER_SID_KEY, sid);
			editor.putString(USER_ID_KEY, jo.get("ID").toString());
			editor.putString(USER_SID_KEY, sid);
			// ExpiredTime is parsed, converted from UTC to local time, and then stored as
			// milliseconds.
			editor.putLong(USER_EXPIRED_TIME, DateHelper.getLocalByUTC(DateHelper.parseDate(jo.get("ExpiredTime").toString())).getTime());
			editor.putString(USER_CODE, jo.get("Code").toString());
			editor.putBoolean(IS_LOGIN_KEY, true);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}

package com.welritro.customerkeeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Posts to the server; with setUseLogin(true) the account's user name and session id are added
 * to the parameters. Replies arrive on the main looper.
 */
public class HttpClientHelper {

	private AsyncHttpClient client = new AsyncHttpClient();
	private boolean useLogin = false;

	public void setUseLogin(boolean useLogin) {
		this.useLogin = useLogin;
	}

	/**
	 * Posts to a path relative to the server address, e.g. "?m=Payment&a=VerifyGoogle".
	 */
	public void post(String relative, RequestParams params, AsyncHttpResponseHandler handler) {
		postSync(Cfg.apiUrl + relative, params, handler);
	}

	/**
	 * Posts to a full address (the sync calls).
	 */
	public void postSync(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		if (useLogin) {
			addLogin(params);
		}
		client.post(url, params, handler);
	}

	private void addLogin(RequestParams params) {
		Context context = Application.getContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		params.put("User", HttpInterface.getUserName(context));
		params.put("SID", sp.getString(HttpInterface.USER_SID_KEY, ""));
	}
}

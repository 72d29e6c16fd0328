package com.welritro.customerkeeper;

import com.welritro.Debug;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Handling of the server's JSON replies: {"Error":"", "ErrorMessage":"", "SID":..., "Data":[...]}.
 */
public class JSONHttpHelper {

	/**
	 * Reads a reply and calls Success() when its Error is empty, else Failure(). Subclasses read
	 * response (the reply's text), error and datas (the reply's Data).
	 */
	public static class JSONHttpResponseHandler extends AsyncHttpResponseHandler {

		/**
		 * loopj holds a handler only weakly while its reply is on the way, and a handler that is
		 * collected meanwhile never hears the reply: each one stays here until it has finished.
		 */
		private static final Set<JSONHttpResponseHandler> pending = Collections
				.synchronizedSet(new HashSet<JSONHttpResponseHandler>());

		/** The reply as text; empty when none came. */
		public String response = "";
		/** The reply's Error, or what went wrong with the request. */
		public String error = "";
		/** The reply's Data. */
		public JSONArray datas;

		public JSONHttpResponseHandler() {
			pending.add(this);
		}

		@Override
		public void onFinish() {
			pending.remove(this);
		}

		@Override
		public void onSuccess(String content) {
			response = content;
			try {
				JSONObject json = new JSONObject(content);
				error = json.optString("Error", "");
				if (!"".equals(error)) {
					Failure();
					return;
				}
				datas = json.optJSONArray("Data");
				if (datas == null) {
					datas = new JSONArray();
				}
			} catch (Exception e) {
				error = e.toString();
				Failure();
				return;
			}
			Success();
		}

		@Override
		public void onFailure(Throwable e, String content) {
			if (content != null) {
				response = content;
			}
			error = String.valueOf(e);
			Failure();
		}

		public void Success() {
		}

		public void Failure() {
			Debug.Log("JSONHttpResponseHandler", "failed: " + error);
		}
	}
}

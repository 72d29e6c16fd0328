package com.welritro.util;

/**
 * Represents the result of an in-app billing operation. A result is composed of
 * a response code (an integer) and possibly a message (String). You can get
 * those by calling {@link #getResponse} and {@link #getMessage()},
 * respectively. You can also inquire whether a result is a success or a
 * failure by calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
	// 支付请求结果
	int mResponse;
	// 支付请求结果信息字符串
	String mMessage;

	/**
	 * A null or blank message is replaced by the description of the response code. Otherwise the
	 * description is appended, e.g. "Error" becomes "Error (response: <desc>)".
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		} else {
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}

	/**
	 * 获取支付请求的结果
	 * 
	 * @return
	 */
	public int getResponse() {
		return mResponse;
	}

	/**
	 * 获取支付请求结果的详细信息
	 * 
	 * @return
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * 判断支付是否成功
	 * 
	 * @return
	 */
	public boolean isSuccess() {
		// Only the OK code counts as success; every other code makes isFailure true.
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * 判断支付是否失败
	 * 
	 * @return
	 */
	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}

}

/*
 * Holds an HTTP body and status; success also needs a non-empty body.
 */
package com.teltavel.redmine.helpers;

import android.text.TextUtils;

public class NetworkResult {
	public String response;
	public boolean isSuccess = false;
	public boolean isNetworkFail = false;
	public int responseCode = 0;

	public NetworkResult(boolean isSuccessP, String responseP, int responseCodeP) {
		isSuccess = isSuccessP;
		// Collapses a doubled backslash before u into one; responseP must be non-null.
		response = responseP.replaceAll("\\\\\\\\u", "\\\\u");
		responseCode = responseCodeP;
	}

	public boolean isSuccess() {
		return isSuccess && !isNetworkFail && (!TextUtils.isEmpty(response));
	}
}

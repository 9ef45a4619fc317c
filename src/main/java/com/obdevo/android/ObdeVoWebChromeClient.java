/*
 * Chrome client shared by both WebViews. It writes page console messages to the log. It answers
 * geolocation prompts by granting only origins whose host is in the app's domain list, and asks
 * the WebView to remember that answer.
 */
package com.obdevo.android;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ObdeVoWebChromeClient extends WebChromeClient {
	
	/** The containing activity */
	private final Activity act;
	
	/**
	 * Create a WebChromeClient in and for the given Activity.
	 */
	ObdeVoWebChromeClient(Activity act) {
		this.act = act;
	}

	/**
	 * Log JavaScript console messages with line and file
	 * under the ObdeVo tag.
	 */
	@Override // WVCC
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		StringBuffer errorMessage = new StringBuffer();
		errorMessage.append(message);
		errorMessage.append(", line ");
		errorMessage.append(lineNumber);
		errorMessage.append(", file ");
		errorMessage.append(sourceID);
		Log.d("ObdeVo", errorMessage.toString());
	}
	
	@Override // WVCC
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// Grant geolocation only to the app's own hosts
		Uri uri = origin == null ? null : Uri.parse(origin);
		String host = uri == null ? null : uri.getHost();
		boolean allow = false;
		// An origin without a host is compared as a whole string. A null origin never matches.
		if (host == null) host = origin;
		String domain = act.getString(R.string.CookieDomain);
		for (String part : domain.split("\\s+")) {
			if (part.equalsIgnoreCase(host)) {
				allow = true;
				break;
			}
		}
		// The final true asks the WebView to retain the decision for this origin instead of
		// prompting again.
		callback.invoke(origin, allow, true);
	}

	@Override // WVCC
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return super.onJsAlert(view, url, message, result);
	}
}

/*
 * Base WebViewClient for the activity's web views. It decides whether a URL may load full-screen
 * through an overridable canOpenUrl, which refuses everything here, and it runs JavaScript by
 * loading javascript: URLs. It also shows a bundled error page built from a raw resource and sends
 * tel: links to a dialer chooser. Two instances are paired through otherClient, so one client can
 * route a link into the other's WebView. As a Runnable it is posted to the UI thread after setup,
 * where subclasses start their first load.
 */
package com.obdevo.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.text.MessageFormat;

import org.apache.commons.codec.binary.Base64;

public class BaseWebViewClient extends WebViewClient implements Runnable {
	
	/** The containing activity */
	protected final Activity act;
	/** The other WVC instance */
	protected BaseWebViewClient otherClient = null;
	
	/**
	 * Create a WebViewClient in and for the given Activity.
	 */
	public BaseWebViewClient(Activity act) {
		this.act = act;
	}
	
	/**
	 * Returns true if and only if the given URL is allowed
	 * to be loaded as a full-screen page in the containing
	 * activity. Splits the URL and delegates to
	 * canOpenUrl(String,String,String).
	 * 
	 * @param sUrl The URL to test
	 * @return True if and only if the given URL is allowed
	 * to be loaded
	 */
	public final boolean canOpenUrl(String sUrl) {
		// If the string is not a valid URI, the error is logged and url stays null, so all three
		// parts reach the overload as null. An opaque URI such as "tel:123" parses but yields
		// scheme "tel" with a null host and path.
		URI url = null;
		try {
			url = new URI(sUrl);
		} catch (Exception e) {
			Log.e("ObdeVo", "canHandleUrl(" + sUrl + "): " + e.getMessage());
		}
		String protocol = url != null ? url.getScheme() : null;
		String host = url != null ? url.getHost() : null;
		String path = url != null ? url.getPath() : null;
		
		return canOpenUrl(protocol, host, path);
	}
	
	/**
	 * Returns true if and only if the given protocol, host, and path
	 * are allowed to be loaded as a full-screen
	 * page in the containing activity.
	 * <p>
	 * May be overridden in client classes.
	 * 
	 * @param protocol The protocol to load (http, https, etc.). May be null.
	 * @param host The domain to load (e.g. www.example.com). May be null.
	 * @param path The path to load (e.g. /webapp/). May be null.
	 * @return True if and only if the URL is allowed to be loaded
	 */
	public boolean canOpenUrl(String protocol, String host, String path) {
		// Refuses every URL by default, so a subclass that does not override this never opens
		// anything full-screen.
		return false;
	}
	
	/**
	 * Evaluate some JavaScript on the given WebView.
	 * 
	 * @param webview The WebView on which to evaluate the JavaScript
	 * @param js The JavaScript to evaluate
	 */
	public static void eval(WebView webview, String js) {
		// Loading a javascript: URL runs the script in the current page instead of navigating. The
		// script is appended as-is, without escaping.
		webview.loadUrl("javascript:".concat(js));
	}
	
	protected BaseWebViewClient getOtherClient() {
		return otherClient;
	}
	
	/**
	 * Returns the text of a raw resource.
	 * 
	 * @param id The id of the resource
	 * @return The String contents
	 */
	public String getTextResource(int id) {
		StringBuilder buffer = new StringBuilder();
		try {
			// Reads the raw resource as UTF-8 in blocks of 1024 chars until read returns -1. On
			// any failure the error is logged, and whatever was read so far, possibly nothing, is
			// returned.
			Reader in = new InputStreamReader(act.getResources().openRawResource(id), "UTF-8");
			char[] block = new char[1024];
			int length;
			while ((length = in.read(block, 0, block.length)) >= 0) {
				buffer.append(block, 0, length);
			}
			in.close();
		} catch (Exception e) {
			Log.e("ObdeVo", "getTextResource: " + e.getMessage());
		}
		return buffer.toString();
	}
	
	/**
	 * Receives the action text of obdevo: commands; it does nothing here.
	 */
	void handleJavaScriptToJava(WebView view, String action) {
	}
	
	void injectNativeDo(WebView view) {
		// Defines BG.nativeDo and BG.supports only if they are not already present
		String js = "window.BG=window.BG||{};if(!BG.nativeDo){BG.nativeDo=function(a){BG.nativeDo.actions.push(encodeURIComponent(a));location='obdevo:process/'+BG.nativeDo.actions.join('/');};BG.nativeDo.actions=[];}if(!BG.supports){BG.supports={}}";
		eval(view, js);
	}
	
	/**
	 * Compares the host, ignoring case, with each whitespace-separated entry of
	 * R.string.CookieDomain. A null host never matches, because equalsIgnoreCase returns false for
	 * null.
	 */
	boolean isAppHost(String host) {
		boolean ok = false;
		String domains = act.getString(R.string.CookieDomain);
		for (String domain : domains.split("\\s+")) {
			if (domain.equalsIgnoreCase(host)) {
				ok = true;
				break;
			}
		}
		return ok;
	}
	
	/**
	 * Load a String of HTML in the specified WebView
	 * 
	 * @param view The WebView
	 * @param html The HTML to display
	 */
	public static void loadHtml(WebView view, String html) {
		String encoded = html;
		String charset = "UTF-8";
		try {
			// Base64 data keeps loadData from treating characters such as '#' or '%' in the HTML
			// as URL syntax.
			byte[] bytes = Base64.encodeBase64(html.getBytes(charset), false);
			encoded = new String(bytes, "US-ASCII");
		} catch (Exception e) {
			Log.e("ObdeVo", "loadHtml: " + e.getMessage());
		}
		// Setting the mime type to text/html makes Android display the html after loading.
		view.loadData(encoded, "text/html", "base64");
	}
	
	@Override // WVC
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Show the bundled error page instead of the default one
		String html = getTextResource(R.raw.error);
		try {
			// The error resource is a MessageFormat pattern filled with {0} app name, {1} error
			// code and {2} failing URL. If formatting throws, the raw template is shown instead.
			html = MessageFormat.format(html, act.getString(R.string.app_name), errorCode, failingUrl);
		} catch (Exception e) {
			Log.e("ObdeVo", "onReceivedError: " + e.getMessage());
		}
		loadHtml(view, html);
	}
	
	/**
	 * Runs on the UI thread after initialization.
	 */
	@Override // Runnable
	public void run() {
		// Override in a subclass, where you need a startup WebView.loadUrl.
	}
	
	/**
	 * Sets another WVC instance to delegate to.
	 * This lets delegates override shouldOverrideUrlLoading
	 * in order to shuttle between different WebViews in
	 * the same Activity.
	 * 
	 * @param other The other WVC to set
	 */
	protected void setOtherClient(BaseWebViewClient other) {
		otherClient = other;
	}
	
	/**
	 * Returns true if and only if the given URL does NOT
	 * get loaded in the WebView.
	 * <p>
	 * Launches a Chooser if the URL begins with "tel:"
	 */
	@Override // WVC
	public boolean shouldOverrideUrlLoading(WebView view, String sUrl) {
		boolean b = false;
		// The assignment inside the condition makes b true only for tel: links. Returning true
		// stops the WebView from loading a URL that the dialer chooser has taken over.
		if (b = sUrl.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(sUrl));
			intent = Intent.createChooser(intent, "Choose Dialer");
			act.startActivity(intent);
		}
		return b;
	}
}

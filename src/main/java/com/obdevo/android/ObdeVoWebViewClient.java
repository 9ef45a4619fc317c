/*
 * Client for the main app WebView. Https pages on app hosts under /webapp/ or /appe/ load in
 * place, while obdevo: links are commands from the page. handleJavaScriptToJava dispatches those
 * commands to switch views, change the toolbar, camera, external view, full-screen state or widget
 * path; process/ carries a batch. After each allowed page finishes, the BG.nativeDo bridge is
 * injected and the current tab reapplied. tabTag and deep persist across loads, so a pending deep
 * link reaches the page when the page asks for its tab.
 */
package com.obdevo.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONObject;

public class ObdeVoWebViewClient extends BaseWebViewClient {
	
	private final Toolbar bar;
	
	/** Tag of the present page. You may want 'null' for off-menu pages */
	private String tabTag = null;
	
	/** The URL String */
	private final String urlString;
	
	/** The deep link to open once the app page is ready */
	private String deep = null;
	
	/**
	 * Create a WebViewClient in and for the given Activity.
	 */
	ObdeVoWebViewClient(Activity act, Toolbar bar, String urlString) {
		super(act);
		this.bar = bar;
		this.urlString = urlString;
	}
	
	/**
	 * Decode the given String as URL-encoded
	 * 
	 * @param codedString The String to decode
	 * @return The decoded String
	 */
	private String decode(String codedString) {
		// On failure the input is returned unchanged. URLDecoder also turns '+' into a space, so
		// "a%2Fb+c" becomes "a/b c".
		String string = codedString;
		try {
			string = URLDecoder.decode(string, "UTF-8");
		} catch (IOException e) {
			Log.e("ObdeVo", "decode: " + e.getMessage());
		}
		return string;
	}
	
	@Override // BWVC
	public boolean canOpenUrl(String protocol, String host, String path) {
		Log.d("ObdeVo", "BGCOU: " + protocol + " " + host + " " + path);
		boolean allow = false;
		if ("https".equals(protocol)) {
			String[] allows = new String[] { "/webapp/", "/appe/" };
			if (isAppHost(host) && path != null) {
				for (String prefix : allows) {
					if (allow = path.startsWith(prefix)) {
						break;
					}
				}
			}
		}
		return allow;
	}
	
	@Override // BWVC
	void handleJavaScriptToJava(WebView webView, String doThis) {
		Log.d("ObdeVo", "handleJavaScriptToJava: " + doThis + ", " + webView.getUrl());
		// Commands are ignored while the view is GONE.
		if (webView.getVisibility() != View.GONE) {
			if ("menu".equals(doThis)) {
				// Set displayed child to primary display pair
				ViewSwitcher switcher = (ViewSwitcher) act.findViewById(R.id.switcher);
				// The menu command returns to the home screen, clears the toolbar and stored tab,
				// and tells the page that no tab is selected.
				if (switcher.getDisplayedChild() > 0) {
					switcher.showPrevious();
				}
				bar.updateToolbar((String) null);
				tabTag = null;
				eval(webView, "BG.App.tab('')");
			} else if ("reload".equals(doThis)) {
				View splashscreen = act.findViewById(R.id.splashscreen);
				if (splashscreen != null) {
					splashscreen.setVisibility(View.VISIBLE);
				}
				Log.d("ObdeVo", "reload: " + urlString);
				webView.loadUrl(urlString);
			} else if ("subtab".equals(doThis)) {
				ViewGroup radioGroup = (ViewGroup) act.findViewById(R.id.segments);
				// A bare subtab command selects the first segment button, if there is one.
				RadioButton theButton = (RadioButton) radioGroup.getChildAt(0);
				if (theButton != null) {
					theButton.toggle();
					String segment = String.valueOf(theButton.getTag());
					String js = String.format(Locale.US, "BG.App.subtab(%s)", JSONObject.quote(segment));
					eval(webView, js);
				}
			} else if ("tab".equals(doThis)) {
				// The page asked for its tab, so the stored tab is reapplied. deep is cleared
				// before the script runs, so a deep link is delivered only once.
				loadTab(webView, tabTag, false);
				// If a deep link is pending, clear it and hand it to the page
				if (deep != null) {
					String js = String.format(Locale.US, "BG.deep(%s);", JSONObject.quote(deep));
					setDeep(null);
					eval(webView, js);
				}
			} else if ("hideToolbar".equals(doThis) || "toolbar".equals(doThis)) {
				ViewGroup viewgroup = (ViewGroup) act.findViewById(R.id.toolbar);
				viewgroup.setVisibility(View.GONE);
			} else if ("showToolbar".equals(doThis)) {
				ViewGroup viewgroup = (ViewGroup) act.findViewById(R.id.toolbar);
				viewgroup.setVisibility(View.VISIBLE);
			} else if ("hideStatus".equals(doThis)) {
				act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else if ("showStatus".equals(doThis)) {
				// A zero value with the FULLSCREEN mask clears the full-screen bit.
				act.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else if (doThis.startsWith("subtab/")) {
				ViewGroup radioGroup = (ViewGroup) act.findViewById(R.id.segments);
				// substring(7) drops "subtab/". An already checked button is not re-sent, so the
				// page is not told about a segment it already shows.
				RadioButton theButton = (RadioButton) radioGroup.findViewWithTag(doThis.substring(7));
				if (theButton != null && !theButton.isChecked()) {
					theButton.toggle();
					String segment = String.valueOf(theButton.getTag());
					String js = String.format(Locale.US, "BG.App.subtab(%s)", JSONObject.quote(segment));
					eval(webView, js);
				}
			} else if (doThis.startsWith("toolbar/")) {
				// "toolbar/a/b" passes ["a","b"] to the toolbar, while "toolbar/" hides it.
				String parts = doThis.substring(8);
				if (parts.length() > 0) {
					bar.updateToolbar(parts.split("/"));
				} else {
					ViewGroup viewgroup = (ViewGroup) act.findViewById(R.id.toolbar);
					viewgroup.setVisibility(View.GONE);
				}
			} else if ("camera/hide".equals(doThis)) {
				bar.setShowCamera(false);
			} else if ("camera/show".equals(doThis)) {
				bar.setShowCamera(true);
			} else if ("camera/start".equals(doThis)) {
				bar.startCamera();
			} else if (doThis.startsWith("camera/upload/")) {
				// 14 is the length of "camera/upload/"; the rest is decoded before it is passed
				// on.
				bar.upload(webView, decode(doThis.substring(14)));
			} else if (doThis.startsWith("external/")) {
				// Load the URL in the external web view and show it
				String url = doThis.substring(9);
				url = decode(url);
				WebView eWebView = (WebView) act.findViewById(R.id.externalwebview);
				eWebView.loadUrl(url);
				ViewSwitcher webswitcher = (ViewSwitcher) act.findViewById(R.id.webswitcher);
				if (webswitcher.getDisplayedChild() == 0) {
					webswitcher.showNext();
				}
			} else if (doThis.startsWith("close/") || doThis.startsWith("cancel/")) {
				WebView eWebView = (WebView) act.findViewById(R.id.externalwebview);
				eWebView.loadData("", "text/plain", null);
				ViewSwitcher webswitcher = (ViewSwitcher) act.findViewById(R.id.webswitcher);
				if (webswitcher.getDisplayedChild() > 0) {
					webswitcher.showPrevious();
				}
				// The rest after the first '/' is JavaScript to run in the app page
				String js = doThis.substring(doThis.indexOf('/') + 1);
				js = decode(js);
				eval(webView, js);
			} else if (doThis.startsWith("widget/")) {
				String path = doThis.substring(7);
				path = decode(path);
				LeaderboardWidgetService.setDataPath(path);
			} else if (doThis.startsWith("process/")) {
				// doThis: "process/action1/action2/action3/.../actionN"
				eval(webView, "BG.nativeDo.actions.length=0");
				for (String action : doThis.substring(8).split("/")) {
					handleJavaScriptToJava(webView, decode(action));
				}
			}
		}
	}
	
	@Override // BWVC
	void injectNativeDo(WebView view) {
		super.injectNativeDo(view);
		if (bar.hasCamera()) {
			eval(view, "BG.supports.camera=true");
		}
	}
	
	void loadTab(WebView webView, String newTabTag, boolean reclick) {
		Log.d("ObdeVo", "loadTab: " + newTabTag + " (" + tabTag + "), " + webView.getUrl());
		
		// A null tag keeps the current tab, which is how onPageFinished reapplies it.
		if (newTabTag != null) {
			tabTag = newTabTag;
		}
		
		injectNativeDo(webView);
		
		if (tabTag != null) {
			String js;
			// On a re-click, if BG.App.tab throws, the page reloads through obdevo:reload.
			if (reclick) {
				js = String.format(Locale.US, "try{BG.App.tab(%s)}catch(e){location='obdevo:reload';}", JSONObject.quote(tabTag));
			} else {
				js = String.format(Locale.US, "BG.App.tab(%s)", JSONObject.quote(tabTag));
			}
			eval(webView, js);
		}
		bar.updateToolbar(tabTag);
	}
	
	@Override // WVC
	public void onPageFinished(WebView view, String url) {
		Log.d("ObdeVo", "onPageFinished: " + url);
		// Only allowed app pages get the bridge, the hidden splash and the reapplied tab. Other
		// pages, such as the base64 error page, skip all three.
		if (canOpenUrl(url)) {
			injectNativeDo(view);
			View splashscreen = act.findViewById(R.id.splashscreen);
			if (splashscreen != null) {
				splashscreen.setVisibility(View.GONE);
			}
			loadTab(view, null, false);
		}
	}
	
	@Override // WVC
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.d("ObdeVo", "onPageStarted: " + url);
	}
	
	@Override // Runnable queued on UI thread
	public void run() {
		WebView web = (WebView) act.findViewById(R.id.webview);
		// Loads the home URL; the activity posts this to run after onCreate.
		web.loadUrl(urlString);
	}
	
	/**
	 * Specify a display action to initiate on startup
	 * 
	 * @param path The "deep link" to display
	 */
	public void setDeep(String path) {
		deep = path;
	}
	
	/*
	 * Override the behavior: When clicking on:
	 * - A obdevo: link, handle the action natively
	 * - A link the other client can open, show it in the external web view
	 * - One of "our" hyperlinks, just load
	 * - Anything else, hand it to another app
	 */
	@Override // BWVC
	public boolean shouldOverrideUrlLoading(WebView view, String sUrl) {
		boolean b = true;
		Log.d("ObdeVo", "BGSOUL: " + sUrl);
		// Checks run in order: tel:, obdevo: commands, pages the other client accepts, this
		// client's own pages, and finally anything else, which goes to another app. b stays true,
		// blocking the WebView load, except for this client's own pages.
		if (super.shouldOverrideUrlLoading(view, sUrl)) {
			// Already handled, e.g. tel: links
		} else if (sUrl.startsWith("obdevo:")) {
			handleJavaScriptToJava(view, sUrl.substring(7));
		} else if (otherClient != null && otherClient.canOpenUrl(sUrl)) {
			WebView web = (WebView) act.findViewById(R.id.externalwebview);
			web.loadUrl(sUrl);
			ViewSwitcher webswitcher = (ViewSwitcher) act.findViewById(R.id.webswitcher);
			webswitcher.showNext();
		} else if (canOpenUrl(sUrl)) {
			View splashscreen = act.findViewById(R.id.splashscreen);
			if (splashscreen != null) {
				splashscreen.setVisibility(View.VISIBLE);
			}
			// Returning false lets the WebView load the page. The splash stays visible until
			// onPageFinished hides it.
			b = false;
		} else {
			Uri uri = Uri.parse(sUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			act.startActivity(intent);
		}
		return b;
	}
}

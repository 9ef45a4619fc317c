/*
 * Hosts the app: a main WebView for the web app and an external WebView for other pages, with
 * ViewSwitchers choosing what is visible. onCreate wires the button listeners, sets a version
 * cookie on every app domain and configures both WebViews. It then creates the toolbar and the two
 * clients, links the clients to each other and posts the main client to load the home URL. Back
 * presses, deep links on resume and camera results become JavaScript calls on the main page or
 * switcher changes. Button tags carry the tab or segment name to send.
 */
package com.obdevo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ViewSwitcher;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class ObdeVoActivity extends Activity {
	
	private static final View.OnTouchListener TOUCH_LISTENER = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
			}
			// Returning false lets the WebView still handle the touch after focus is requested.
			return false;
		}
	};
	
	/**
	 * Get a version cookie for this application.
	 * 
	 * @param theContext The Context
	 * @return The cookie String suitable for a user-agent
	 */
	static String getVersionCookie(Context theContext) {
		String sCookie = null;
		try {
			PackageInfo info = theContext.getPackageManager().getPackageInfo(theContext.getPackageName(), 0);
			// For versionName "1.2" on SDK 19 this gives "ObdeVo App 1.2 for Android/19".
			// URL-encoding turns that into "bguseragent=ObdeVo+App+1.2+for+Android%2F19".
			sCookie = "ObdeVo App " + info.versionName + " for Android/" + Build.VERSION.SDK_INT;
			sCookie = "bguseragent=" + URLEncoder.encode(sCookie, "UTF-8");
		} catch (Exception e) {
			Log.d("ObdeVo", "getVersionCookie: " + e.getMessage());
		}
		return sCookie;
	}

	private final View.OnClickListener iconListener = new View.OnClickListener() {
		@Override
		public void onClick(View theView) {
			// The tag names the tab. After loading it, showNext moves the outer switcher from the
			// home buttons to the web page.
			String page = String.valueOf(theView.getTag());
			mClient.loadTab(mWebView, page, true);
			ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcher);
			switcher.showNext();
		}
	};

	final View.OnClickListener radioListener = new View.OnClickListener() {
		@Override
		public void onClick(View theView) {
			String segment = String.valueOf(theView.getTag());
			// JSONObject.quote turns the tag into a quoted, escaped JavaScript string, so tag week
			// gives BG.App.subtab("week").
			String js = String.format(Locale.US, "BG.App.subtab(%s)", JSONObject.quote(segment));
			BaseWebViewClient.eval(mWebView, js);
		}
	};

	final View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View theView) {
			ViewSwitcher webswitcher = (ViewSwitcher) findViewById(R.id.webswitcher);
			// Returns from the external page to the app page.
			webswitcher.showPrevious();
			// Clear the external page
			eWebView.loadData("", "text/plain", null);
		}
	};

	private Toolbar bar = null;
	private WebView mWebView = null;
	private ObdeVoWebViewClient mClient = null;
	
	private WebView eWebView = null;
	private ExternalWebViewClient eClient = null;

	private boolean isBackPressed = false;
	
	@Override // Activity
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A camera result tells the page either to upload or to cancel. Other request codes are
		// ignored.
		if (requestCode == Toolbar.CAMERA_REQUEST && mWebView != null) {
			String js = resultCode == Activity.RESULT_OK ? "BG.camera.upload()" : "BG.camera.cancel()";
			ObdeVoWebViewClient.eval(mWebView, js);
		}
	}
	
	@Override // Activity
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// bar is assigned in onCreate, so this relies on onCreate having already run.
		bar.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override // Activity
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("ObdeVo", "onCreate() " + savedInstanceState);
		
		setContentView(R.layout.main);
		
		// Register the onClick listeners with the implementation above;
		// the clicked button's tag identifies the target
		View buttons = findViewById(R.id.home);
		setOnClickListeners(buttons, iconListener);
		
		buttons = findViewById(R.id.segments);
		setOnClickListeners(buttons, radioListener);
		
		View cancel = findViewById(R.id.externalcancel);
		cancel.setOnClickListener(cancelListener);
		
		// The sync manager must be created before getInstance is called, both here and in onPause
		// and onResume.
		CookieSyncManager.createInstance(this);
		
		CookieManager cookieManager = CookieManager.getInstance();
		// Set the version cookie for every app host
		String cookie = ObdeVoActivity.getVersionCookie(this);
		String domain = getString(R.string.CookieDomain);
		for (String part : domain.split("\\s+")) {
			// Sets the same cookie on every whitespace-separated domain. sync then flushes the
			// cookies to storage.
			cookieManager.setCookie(part, cookie);
		}
		CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
		cookieSyncManager.sync();
		
		// App's main WebView
		mWebView = (WebView) findViewById(R.id.webview);
		setupWebView(mWebView);
		
		// GPS-geolocation
		PackageManager pm = getApplicationContext().getPackageManager();
		// Geolocation is enabled only when the fine-location permission is granted. The chrome
		// client still limits which origins may use it.
		if (pm.checkPermission("android.permission.ACCESS_FINE_LOCATION", getApplicationContext().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setGeolocationEnabled(true);
			webSettings.setGeolocationDatabasePath(getString(R.string.dbPath));
		}
		
		// The camera flag lets the toolbar and the injected BG.supports.camera reflect the device.
		bar = new Toolbar(this, pm.hasSystemFeature("android.hardware.camera"));
		
		String obdeVoAppHomeUrl = getString(R.string.ObdeVoAppHomeUrl);
		mClient = new ObdeVoWebViewClient(this, bar, obdeVoAppHomeUrl);
		mWebView.setWebViewClient(mClient);
		
		// External WebView
		eWebView = (WebView) findViewById(R.id.externalwebview);
		setupWebView(eWebView);
		
		// External WebViewClient
		eClient = new ExternalWebViewClient(this);
		eWebView.setWebViewClient(eClient);
		
		// Link WebViewClient instances
		mClient.setOtherClient(eClient);
		eClient.setOtherClient(mClient);
		
		// Schedule WebViewClient to run on UI thread
		mWebView.post(mClient);
		
	}

	@Override // Activity
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Only the first key-down arms the flag; repeats are consumed. onKeyUp acts only while the
		// flag is set, so a back key-down that happened elsewhere is ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			isBackPressed = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override // Activity
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && isBackPressed) {
			// Leave the external view if shown, otherwise let the app page go back
			ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcher);
			ViewSwitcher webswitcher = (ViewSwitcher) findViewById(R.id.webswitcher);
			// Child 0 of the outer switcher is the home screen. There the key is consumed without
			// any action.
			if (switcher.getDisplayedChild() > 0) {
				if (webswitcher.getDisplayedChild() > 0) {
					webswitcher.showPrevious();
					// Clear the external page
					eWebView.loadData("", "text/plain", null);
				} else {
					// If the page has no BG.App.back, the catch navigates to obdevo:menu, which
					// the client handles as the menu command.
					ObdeVoWebViewClient.eval(mWebView, "try{BG.App.back();}catch(e){location='obdevo:menu'}");
				}
			}
			isBackPressed = false;
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	@Override // Activity
	public void onPause() {
		super.onPause();
		Log.d("ObdeVo", "onPause()");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override // Activity
	public void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
		
		// Open a deep link if the intent carries one, otherwise make sure the app page is loaded
		Intent intent = getIntent();
		Uri uri = intent.getData();
		// For data "x:item/42" the path is "item/42".
		String path = uri == null ? null : uri.getSchemeSpecificPart();
		Log.d("ObdeVo", "onResume() " + uri + " " + path);
		if (path != null && path.length() > 0) {
			// The path is stored and a blank tab is loaded. When the page later sends the tab
			// command, the client hands the path to BG.deep.
			mClient.setDeep(path);
			mClient.loadTab(mWebView, "blank.htm", false);
			ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcher);
			// showNext is called only from child 0, so a repeated resume does not flip back to the
			// home screen.
			if (switcher.getDisplayedChild() == 0) {
				switcher.showNext();
			}
		} else {
			// If BG is undefined, because the app page is gone or never loaded, this navigates to
			// obdevo:menu to restore it.
			String script = "window.BG||(location='obdevo:menu')";
			ObdeVoWebViewClient.eval(mWebView, script);
		}
	}
	
	@Override // Activity
	public void onWindowFocusChanged(boolean hasFocus) {
		// A back press only counts if the key-down happened while focused
		isBackPressed = false;
	}

	/**
	 * Set the given OnClickListener on the leaf
	 * android.widget.Button children, if any, as the
	 * onClickLister of a View.
	 * 
	 * @param theView The View
	 * @param theListener The OnClickListener
	 */
	private void setOnClickListeners(View theView, View.OnClickListener theListener) {
		// Recurses through view groups and attaches the listener only to Button leaves, which
		// include RadioButtons. Other views are skipped.
		if (theView instanceof ViewGroup) {
			ViewGroup viewgroup = (ViewGroup) theView;
			for (int ii = 0; ii < viewgroup.getChildCount(); ++ii) {
				this.setOnClickListeners(viewgroup.getChildAt(ii), theListener);
			}
		} else if (theView instanceof Button) {
			theView.setOnClickListener(theListener);
		}
	}

	/**
	 * Set up any WebView with customizations
	 */
	private void setupWebView(WebView web) {
		web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
		web.setScrollbarFadingEnabled(true);
		// Request focus on touch so the WebView takes input
		web.setOnTouchListener(TOUCH_LISTENER);
		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Form data and passwords are not saved. DOM storage, the web database and geolocation all
		// use the dbPath directory.
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabasePath(getString(R.string.dbPath));
		webSettings.setGeolocationDatabasePath(getString(R.string.dbPath));
		web.setWebChromeClient(new ObdeVoWebChromeClient(this));
	}
}

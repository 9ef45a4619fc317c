package com.obdevo.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ViewSwitcher;

import java.net.URI;

/**
 * Helper for the external web view
 */
public class ExternalWebViewClient extends BaseWebViewClient {

    /**
     * @param activity The activity that the WebView resides in
     */
	public ExternalWebViewClient(Activity activity) {
		super(activity);
	}

    /**
     * @return true if it is ok for the external web view to open the URL, else return false
     */
    @Override
    public boolean canOpenUrl(String protocol, String host, String path) {
		Log.d("ObdeVo", "ExtCOU: "+protocol+" "+host+" "+path);
		// Only https is accepted, and only two exact host/path pairs: the app host's Stripe
		// Connect page and Stripe's OAuth authorize path. Any other path on those hosts returns
		// false.
		return "https".equals(protocol) && 
			((isAppHost(host) && "/webapp/external/stripeconnect.htm".equals(path)) ||
	     	("connect.stripe.com".equals(host) && "/oauth/authorize".equals(path)));
	}

	/**
	 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
        // Runs on finish as well as start, for any URL the main client could also open.
        if (otherClient != null && otherClient.canOpenUrl(url)) {
            injectNativeDo(view);
        }
    	act.findViewById(R.id.externalprogress).setVisibility(View.GONE);
    }
    
    /**
     * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
	@Override
	public void onPageStarted (WebView view, String url, Bitmap favicon) {
        if (otherClient != null && otherClient.canOpenUrl(url)) {
            injectNativeDo(view);
        }
    	// Shown on every page start and hidden again in onPageFinished.
    	act.findViewById(R.id.externalprogress).setVisibility(View.VISIBLE);
    }

    /**
     * Called to unload the external view.
     * @see java.lang.Runnable
     */
    @Override
    public void run() {
    	Log.d("ObdeVo", "Ext run");
    	// clear the external view
    	WebView external = (WebView)act.findViewById(R.id.externalwebview);
    	// Loading empty text replaces the previous page. This runs after the main view is shown
    	// again.
    	external.loadData("", "text/plain", null);
    }
    
    /**
     * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
     */
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String sUrl) {
		Log.d("ObdeVo", "ExtSOUL: "+sUrl);
		boolean retval = false;
		if (super.shouldOverrideUrlLoading(view, sUrl)) {
		    retval = true;
		} else if (otherClient != null && sUrl.startsWith("obdevo:")) {
		    // trigger JS-to-Java
		    WebView web = (WebView)act.findViewById(R.id.webview);
            // Strips the 7-character "obdevo:" prefix, e.g. "obdevo:tab" -> "tab". The call
            // goes to the main web view, not to this one.
            otherClient.handleJavaScriptToJava(web, sUrl.substring(7));
			return true;
		} else if (!canOpenUrl(sUrl) && otherClient instanceof ObdeVoWebViewClient && otherClient.canOpenUrl(sUrl)) {
			// redirect to the appropriate link in the main window
			URI toUrl = null;
			try {
        		toUrl = new URI(sUrl);
        	} catch (Exception e) {
        		Log.e("ObdeVo", "shouldOverrideUrlLoading("+sUrl+"): "+e.getMessage());
        	}
    		// The deep link travels in the query string. Only a query starting with "/api/" is
    		// passed to the main client.
    		final String deep = toUrl == null? null : toUrl.getQuery();
        	if (deep != null && deep.startsWith("/api/")) {
				((ObdeVoWebViewClient)otherClient).setDeep(deep);
				WebView wv = (WebView)act.findViewById(R.id.webview);
				otherClient.handleJavaScriptToJava(wv, "tab");
        	}
        	ViewSwitcher switcher = (ViewSwitcher)act.findViewById(R.id.webswitcher);
        	// Flips back only when the external child is showing, so the main view is not toggled
        	// away.
        	if (switcher.getDisplayedChild() > 0) {
        		switcher.showPrevious();
        	}
			// Queued rather than run inline, so the external view is cleared after this callback
			// returns.
			view.post(this);
			// True stops the external view from loading the URL itself.
			return true;
		}
		return retval;
    }
}

/*
 * Drives ObdeVoActivity under Robolectric and checks how its main WebView client routes URLs.
 * Bridge commands from the page switch between menu and app page, fill the toolbar, run batches,
 * open the external WebView and start the camera, while other links are kept, moved to the
 * external view or handed to other apps. Each test starts from a fresh activity built by start,
 * and AsyncTask work runs inline, so uploads finish once the main looper is idled. Local
 * HttpServers answer the upload requests.
 */
package com.obdevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewSwitcher;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ObdeVoActivityTest {

	/**
	 * The app's home page; tests expect it as the first load and after reload, and links under it
	 * stay in the app.
	 */
	static final String HOME = "https://gateway.obdevo.example/webapp/";

	ActivityController<ObdeVoActivity> controller;
	ObdeVoActivity act;
	WebView web;
	WebView external;
	WebViewClient client;
	HttpServer server;

	@Before
	public void setUp() {
		// Runs AsyncTask background work on the calling thread, so results are ready after idling
		// the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		start(new Intent());
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	void start(Intent intent) {
		// setup() runs the whole lifecycle through visible, after which the home page is the last
		// load.
		controller = Robolectric.buildActivity(ObdeVoActivity.class, intent).setup();
		act = controller.get();
		web = act.findViewById(R.id.webview);
		external = act.findViewById(R.id.externalwebview);
		// Tests call this client directly instead of loading real pages.
		client = shadowOf(web).getWebViewClient();
	}

	String lastUrl(WebView view) {
		return shadowOf(view).getLastLoadedUrl();
	}

	int shown(int switcher) {
		return ((ViewSwitcher) act.findViewById(switcher)).getDisplayedChild();
	}

	int visibility(int id) {
		return act.findViewById(id).getVisibility();
	}

	void open(String url) {
		// Every bridge URL must be consumed by the client; a false return would let the WebView
		// navigate to it.
		assertTrue(client.shouldOverrideUrlLoading(web, url));
	}

	void back() {
		// Both down and up are sent, as a real key press would be.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	RadioButton segment(int index) {
		return (RadioButton) ((RadioGroup) act.findViewById(R.id.segments)).getChildAt(index);
	}

	@Test
	public void startShowsMenuSetsCookiesAndLoadsHome() {
		// Start shows the menu (switcher child 0), with the splash up while the home page loads.
		assertEquals(HOME, lastUrl(web));
		assertEquals(0, shown(R.id.switcher));
		assertEquals(View.VISIBLE, visibility(R.id.splashscreen));
		// CookieDomain holds space-separated hosts, and each gets the app's user-agent cookie.
		for (String host : act.getString(R.string.CookieDomain).split(" ")) {
			assertTrue(CookieManager.getInstance().getCookie(host).contains("bguseragent=ObdeVo+App+1.0+for+Android"));
		}
		assertTrue(((org.robolectric.fakes.RoboWebSettings) web.getSettings()).getGeolocationEnabled());
	}

	@Test
	public void menuIconOpensItsTabAndClearsTheSegments() {
		open("obdevo:toolbar/a/b");
		// Menu icons are found by their tab tag; a click asks the page to open that tab and
		// navigates to obdevo:reload if the call throws.
		act.findViewById(R.id.home).findViewWithTag("course").performClick();
		assertEquals("javascript:try{BG.App.tab(\"course\")}catch(e){location='obdevo:reload';}", lastUrl(web));
		assertEquals(1, shown(R.id.switcher));
		// The previous tab's segments stay hidden until the new tab sends its own.
		assertEquals(View.GONE, segment(0).getVisibility());
	}

	@Test
	public void segmentsAreFilledSelectedAndHidden() {
		// Names after toolbar/ are split on slashes: a and b fill the first two buttons, the third
		// is hidden, and b, as the last, gets the right-end background.
		open("obdevo:toolbar/a/b");
		assertEquals("a", segment(0).getText().toString());
		assertEquals(View.VISIBLE, segment(1).getVisibility());
		assertEquals(View.GONE, segment(2).getVisibility());
		assertEquals(R.drawable.radioright, shadowOf(segment(1).getBackground()).getCreatedFromResId());
		// A single name gets the plain radio background.
		open("obdevo:toolbar/solo");
		assertEquals(R.drawable.radio, shadowOf(segment(0).getBackground()).getCreatedFromResId());
		open("obdevo:toolbar/a/b");

		segment(1).performClick();
		// Clicking a segment sends its name to the page.
		assertEquals("javascript:BG.App.subtab(\"b\")", lastUrl(web));
		// Subtab with no name selects the first segment and with a name selects the matching one;
		// either way the choice is sent to the page.
		open("obdevo:subtab");
		assertTrue(segment(0).isChecked());
		assertEquals("javascript:BG.App.subtab(\"a\")", lastUrl(web));
		open("obdevo:subtab/b");
		assertTrue(segment(1).isChecked());
		assertEquals("javascript:BG.App.subtab(\"b\")", lastUrl(web));

		// An empty name list hides the whole toolbar.
		open("obdevo:toolbar/");
		assertEquals(View.GONE, visibility(R.id.toolbar));
	}

	@Test
	public void bridgeRunsBatchesAndHandsOnTheDeepLink() {
		act.findViewById(R.id.home).findViewWithTag("news").performClick();
		// process runs several commands from one URL, split on slashes; hideStatus sets the
		// fullscreen window flag and showStatus clears it.
		open("obdevo:process/hideToolbar/hideStatus");
		assertEquals(View.GONE, visibility(R.id.toolbar));
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// menu in a batch returns to the menu screen and tells the page with an empty tab name.
		open("obdevo:process/showToolbar/showStatus/menu");
		assertEquals(View.VISIBLE, visibility(R.id.toolbar));
		assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(0, shown(R.id.switcher));
		assertEquals("javascript:BG.App.tab('')", lastUrl(web));

		// reload loads the home page again.
		open("obdevo:reload");
		assertEquals(HOME, lastUrl(web));

		((ObdeVoWebViewClient) client).setDeep("/api/deep");
		// A pending deep link is sent once, the next time the page reports a tab, with its slashes
		// escaped in the JavaScript string; the second report finds nothing pending.
		open("obdevo:tab");
		assertEquals("javascript:BG.deep(\"\\/api\\/deep\");", lastUrl(web));
		open("obdevo:tab");
		assertFalse(lastUrl(web).contains("BG.deep"));

		// The URL-decoded address is loaded in the external WebView, which webswitcher then shows.
		open("obdevo:external/https%3A%2F%2Fpay.example%2Fstart");
		assertEquals("https://pay.example/start", lastUrl(external));
		assertEquals(1, shown(R.id.webswitcher));
		// cancel returns to the main view, blanks the external one with empty data and runs the
		// decoded script on the page.
		open("obdevo:cancel/BG.payment%28false%29");
		assertEquals(0, shown(R.id.webswitcher));
		assertEquals("", shadowOf(external).getLastLoadData().data);
		assertEquals("javascript:BG.payment(false)", lastUrl(web));
	}

	@Test
	public void linksAreRouted() {
		// Phone links go to the dialer through a chooser.
		open("tel:5551234");
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// The splash is hidden first, to show that a link to a home page brings it back while the
		// WebView loads the link itself (false return).
		act.findViewById(R.id.splashscreen).setVisibility(View.GONE);
		assertFalse(client.shouldOverrideUrlLoading(web, HOME + "page.htm"));
		assertEquals(View.VISIBLE, visibility(R.id.splashscreen));

		// Pages under the home's external/ folder open in the external view instead.
		open(HOME + "external/stripeconnect.htm");
		assertEquals(HOME + "external/stripeconnect.htm", lastUrl(external));
		assertEquals(1, shown(R.id.webswitcher));

		// Links to other hosts are handed to another app through ACTION_VIEW.
		open("https://other.example/x");
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://other.example/x"), view.getData());
	}

	@Test
	public void pageFinishedInjectsTheBridgeHidesTheSplashAndReopensTheTab() {
		// Pages from other hosts leave the splash up; only the home page hides it and gets the
		// bridge script BG.nativeDo.
		client.onPageFinished(web, "https://other.example/");
		assertEquals(View.VISIBLE, visibility(R.id.splashscreen));
		client.onPageFinished(web, HOME);
		assertEquals(View.GONE, visibility(R.id.splashscreen));
		assertTrue(lastUrl(web).contains("BG.nativeDo=function(a)"));
		// Once a tab has been chosen, a reload of the home page reopens it.
		act.findViewById(R.id.home).findViewWithTag("events").performClick();
		client.onPageFinished(web, HOME);
		assertEquals("javascript:BG.App.tab(\"events\")", lastUrl(web));
	}

	@Test
	public void loadErrorShowsTheErrorPage() {
		// The error page is loaded as Base64 data, so the test decodes it to find the app name,
		// the error code and the failing URL.
		client.onReceivedError(web, -2, "host lookup", HOME + "x.htm");
		String html = new String(Base64.getDecoder().decode(shadowOf(web).getLastLoadData().data), StandardCharsets.UTF_8);
		assertTrue(html.contains("ObdeVo Gateway"));
		assertTrue(html.contains("error -2"));
		assertTrue(html.contains(HOME + "x.htm"));
	}

	@Test
	public void externalViewShowsProgressCancelsAndReturnsToTheApp() {
		WebViewClient eClient = shadowOf(external).getWebViewClient();
		// The external client shows the progress bar while a page loads and hides it when done.
		eClient.onPageStarted(external, "https://connect.stripe.com/oauth/authorize", null);
		assertEquals(View.VISIBLE, visibility(R.id.externalprogress));
		eClient.onPageFinished(external, "https://connect.stripe.com/oauth/authorize");
		assertEquals(View.GONE, visibility(R.id.externalprogress));

		open("obdevo:external/https%3A%2F%2Fpay.example%2F");
		// The cancel button acts like the cancel bridge command: main view back, external view
		// blanked.
		act.findViewById(R.id.externalcancel).performClick();
		assertEquals(0, shown(R.id.webswitcher));
		assertEquals("", shadowOf(external).getLastLoadData().data);

		// Bridge URLs are also handled when they come from the external view.
		assertTrue(eClient.shouldOverrideUrlLoading(external, "obdevo:hideToolbar"));
		assertEquals(View.GONE, visibility(R.id.toolbar));

		open("obdevo:external/https%3A%2F%2Fpay.example%2F");
		external.loadUrl("https://pay.example/");
		// A link from the external view back to a home-page URL ends it, and the part after ? is
		// sent to the page as a deep link.
		assertTrue(eClient.shouldOverrideUrlLoading(external, HOME + "paid.htm?/api/paid"));
		assertEquals(0, shown(R.id.webswitcher));
		assertEquals("javascript:BG.deep(\"\\/api\\/paid\");", lastUrl(web));
		// The external view is blanked by posted work, so the empty data shows only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", shadowOf(external).getLastLoadData().data);
	}

	@Test
	public void backKeyLeavesTheExternalViewOrAsksThePage() {
		act.findViewById(R.id.home).findViewWithTag("news").performClick();
		open("obdevo:external/https%3A%2F%2Fpay.example%2F");
		// Back first leaves the external view; on the main view it asks the page to go back and
		// falls back to the menu if that throws.
		back();
		assertEquals(0, shown(R.id.webswitcher));
		back();
		assertEquals("javascript:try{BG.App.back();}catch(e){location='obdevo:menu'}", lastUrl(web));
	}

	@Test
	public void deepLinkOpensItsPathElseMakesSureOfThePage() {
		// A VIEW intent with an obdevo: path starts on the app page with the blank.htm tab, and
		// the path is sent as BG.deep once the page reports the tab.
		controller = Robolectric.buildActivity(ObdeVoActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("obdevo:/api/event/7")));
		controller.create().start().resume();
		act = controller.get();
		web = act.findViewById(R.id.webview);
		assertEquals("javascript:BG.App.tab(\"blank.htm\")", lastUrl(web));
		assertEquals(1, shown(R.id.switcher));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obdevo:tab");
		assertEquals("javascript:BG.deep(\"\\/api\\/event\\/7\");", lastUrl(web));

		// With no deep link and stopping after resume, the last load checks that the page's BG
		// object exists and otherwise goes to the menu.
		controller = Robolectric.buildActivity(ObdeVoActivity.class).create().start().resume();
		assertEquals("javascript:window.BG||(location='obdevo:menu')", lastUrl(controller.get().findViewById(R.id.webview)));
	}

	@Test
	public void chromeClientLogsAndGrantsGeolocationToAppHostsOnly() {
		// Console messages are logged under the ObdeVo tag as message, line and file.
		shadowOf(web).getWebChromeClient().onConsoleMessage("oops", 3, "app.js");
		assertTrue(ShadowLog.getLogsForTag("ObdeVo").stream().anyMatch(log -> log.msg.equals("oops, line 3, file app.js")));
		// granted[1] is set to the negation of allow, so both being true means the app's host was
		// allowed and the other host refused.
		boolean[] granted = new boolean[2];
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://obdevo.example", (origin, allow, retain) -> granted[0] = allow);
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example", (origin, allow, retain) -> granted[1] = !allow);
		assertTrue(granted[0] && granted[1]);
	}

	/** A stand-in for the device's media provider: scan_file gives a content Uri for the file. */
	public static class MediaStandIn extends ContentProvider {
		/**
		 * The file the activity asked about, so the test knows where to write the photo.
		 */
		static File file;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Records the path passed as arg and answers with a content Uri under EXTRA_STREAM.
			file = new File(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
			return out;
		}

		/**
		 * The remaining provider operations are not used here and return empty results.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Resource id of the camera button's present icon, used to follow the upload stages.
	 */
	int cameraImage() {
		return shadowOf(((ImageButton) act.findViewById(R.id.camera)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void cameraTakesAPhotoAndUploadsIt() throws Exception {
		// The activity is started again after enabling the camera feature, so the new one sees the
		// camera.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Registers MediaStandIn under the media authority, so calls to that provider reach call()
		// above.
		Robolectric.setupContentProvider(MediaStandIn.class, "media");
		start(new Intent());
		client.onPageFinished(web, HOME);
		// A finished home page is told that the device has a camera.
		assertEquals("javascript:BG.supports.camera=true", lastUrl(web));
		open("obdevo:camera/show");
		assertEquals(View.VISIBLE, visibility(R.id.camera));
		open("obdevo:camera/hide");
		assertEquals(View.GONE, visibility(R.id.camera));

		open("obdevo:camera/start");
		Intent camera = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The capture writes to the content Uri returned by MediaStandIn.
		assertEquals(Uri.parse("content://media/external/file/1"), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// A cancelled capture tells the page to cancel; a successful one tells it to upload.
		shadowOf(act).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:BG.camera.cancel()", lastUrl(web));
		shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("javascript:BG.camera.upload()", lastUrl(web));

		// 0xFF is included so Base64 and form encoding handle a byte outside ASCII.
		byte[] photo = {1, 2, 3, (byte) 0xFF};
		Files.write(MediaStandIn.file.toPath(), photo);
		String[] received = new String[2];
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				received[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			received[1] = exchange.getRequestHeaders().getFirst("Cookie");
			byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
			// /fail answers 500 with a JSON body, which still counts as a failure.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		CookieManager.getInstance().setCookie(url, "session=42");

		// The upload address is URL-encoded after camera/upload/; the uploading icon and toast
		// appear before the request runs.
		open("obdevo:camera/upload/" + URLEncoder.encode(url + "upload", "UTF-8"));
		assertEquals(R.drawable.uploading, cameraImage());
		assertEquals(act.getString(R.string.uploadOngoing), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		// The form body is URL-decoded before comparing because Base64 characters such as +, / and
		// = are escaped in the form.
		assertEquals("photo=" + Base64.getEncoder().encodeToString(photo), URLDecoder.decode(received[0], "UTF-8"));
		assertTrue(received[1].contains("session=42"));
		assertEquals(R.drawable.uploaded, cameraImage());
		assertEquals(act.getString(R.string.uploadSuccess), ShadowToast.getTextOfLatestToast());

		open("obdevo:camera/upload/" + URLEncoder.encode(url + "fail", "UTF-8"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.uploadfail, cameraImage());
		assertEquals(act.getString(R.string.uploadFailed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationLockHoldsThePresentOrientation() {
		View lock = act.findViewById(R.id.lockrotate);
		// Switches to landscape first, so the lock has landscape to hold.
		Configuration landscape = new Configuration(act.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		lock.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		assertEquals(R.drawable.rotatelockon, shadowOf(((ImageButton) lock).getDrawable()).getCreatedFromResId());
		// A second click releases the lock to UNSPECIFIED and restores the off icon.
		lock.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.getRequestedOrientation());
		assertEquals(R.drawable.rotatelockoff, shadowOf(((ImageButton) lock).getDrawable()).getCreatedFromResId());
	}
}

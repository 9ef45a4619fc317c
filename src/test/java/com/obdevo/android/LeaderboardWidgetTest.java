/*
 * Runs the leaderboard widget end to end against a local HTTP server: the page sets the widget's
 * data path through the obdevo:widget bridge URL, the widget service fetches a board image from
 * that path, and the widget's ImageView is read back. A second test checks that enabling the
 * widget makes screen-on broadcasts start the service and that disabling it undoes this. The
 * HomeScreen shadow lets updates addressed by provider reach the widget the test created.
 */
package com.obdevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.obdevo.android.gatewaypgajr.LeaderboardWidgetProvider;
import com.obdevo.android.gatewaypgajr.LeaderboardWidgetService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LeaderboardWidgetTest.HomeScreen.class)
public class LeaderboardWidgetTest {

	/** The home screen: hands an update for a provider on to each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards a provider-wide update to each widget id of that provider, so
			// getViewFor(widget) returns what the service sent.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	HttpServer server;
	WebView web;
	Intent service;

	/** The page sets the widget's data path through the bridge, then the service refreshes the widget. */
	void refresh(String path) throws Exception {
		// The path is URL-encoded into the bridge URL, as the page would send it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obdevo:widget/" + URLEncoder.encode(path, "UTF-8"));
		// The service the provider started is started again with the captured intent, which runs
		// one refresh.
		Robolectric.buildService(LeaderboardWidgetService.class, service).create().startCommand(0, 1);
		// Runs the work the refresh posted to the main thread, so the widget views are updated
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void widgetShowsTheBoardOfThePagesDataPath() throws Exception {
		// Background tasks run inline, so each fetch finishes inside refresh.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Serves a real PNG from the app's resources; the width 48 asserted below is what decoding
		// this file gives.
		byte[] board = Files.readAllBytes(Paths.get("src/main/res/drawable/trophy.png"));
		List<String> requests = new ArrayList<>();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			requests.add(uri + " " + exchange.getRequestHeaders().getFirst("Cookie"));
			// Three answers: any path under /api/none/ gets 404, a request quoting the earlier
			// hash gets 304 not modified, and anything else gets the image with a Content-MD5
			// header of abc==.
			if (uri.startsWith("/api/none/")) {
				exchange.sendResponseHeaders(404, -1);
			} else if (uri.endsWith("&lastmd5=abc%3D%3D")) {
				exchange.sendResponseHeaders(304, -1);
			} else {
				exchange.getResponseHeaders().add("Content-MD5", "abc==");
				exchange.sendResponseHeaders(200, board.length);
				exchange.getResponseBody().write(board);
			}
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();

		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Creating the widget makes the provider start the service; its intent is kept for
		// refresh.
		int widget = shadowOf(manager).createWidget(LeaderboardWidgetProvider.class, R.layout.leaderboard);
		service = shadowOf(app).getNextStartedService();
		assertEquals(LeaderboardWidgetService.class.getName(), service.getComponent().getClassName());
		// The activity's main WebView carries the client that handles obdevo:widget.
		web = Robolectric.buildActivity(ObdeVoActivity.class).setup().get().findViewById(R.id.webview);

		refresh(base + "/api/board/");
		// The first fetch asks for board.png under the set path with a title and no lastmd5, since
		// no hash is known yet, and sends the app's version cookie.
		assertEquals("/api/board/board.png?title=Leaderboard&ifheader=Y " + ObdeVoActivity.getVersionCookie(app), requests.get(0));
		ImageView image = shadowOf(manager).getViewFor(widget).findViewById(R.id.leaderboard);
		assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		refresh(base + "/api/none/");
		// A 404 clears the board instead of keeping the old picture.
		assertFalse(image.getDrawable() instanceof BitmapDrawable);

		refresh(base + "/api/board/");
		// The hash from the first reply survives the 404: abc== goes out URL-encoded as abc%3D%3D,
		// the server answers 304, and the widget shows the image it kept, again 48 wide.
		assertTrue(requests.get(2).contains("&lastmd5=abc%3D%3D "));
		assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void screenOnReceiverFollowsEnableAndDisable() {
		Application app = RuntimeEnvironment.getApplication();
		LeaderboardWidgetProvider provider = new LeaderboardWidgetProvider();
		// Enabling makes the next screen-on broadcast start the service.
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LeaderboardWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Android hands each broadcast to a new provider object.
		new LeaderboardWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		// Disabling stops the service and ends the screen-on starts even though a different
		// provider object handles it; the last broadcast starts nothing.
		assertEquals(LeaderboardWidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}

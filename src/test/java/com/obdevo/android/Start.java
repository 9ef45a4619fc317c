/*
 * Launches ObdeVoActivity the way the platform would, optionally with a deep link from the deep
 * system property, and prints what the main WebView loaded and which parts of the screen are
 * shown; it asserts nothing.
 */
package com.obdevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric, as Android does, and prints what the screen shows:
 * mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Ddeep=obdevo:/api/...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		// When set, deep is parsed as the data of a VIEW intent, as a tapped link would send it.
		String deep = System.getProperty("deep");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (deep != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deep));
		}
		ActivityController<ObdeVoActivity> controller = Robolectric.buildActivity(ObdeVoActivity.class, intent);
		// Stops before visible, so the first print shows what was loaded during start-up before
		// the window is shown.
		ObdeVoActivity act = controller.create().start().postCreate(null).resume().get();
		WebView web = act.findViewById(R.id.webview);
		System.out.println("Main WebView was asked to run: " + shadowOf(web).getLastLoadedUrl());
		controller.visible();
		// Switcher child 0 is the menu and child 1 the app page.
		boolean menu = ((ViewSwitcher) act.findViewById(R.id.switcher)).getDisplayedChild() == 0;
		System.out.println("Screen: " + (menu ? "menu, " + act.getString(R.string.app_name) : "app page"));
		System.out.println("Main WebView was then asked to load: " + shadowOf(web).getLastLoadedUrl());
		System.out.println("Toolbar shown: " + (act.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
		System.out.println("Camera button shown: " + (act.findViewById(R.id.camera).getVisibility() == View.VISIBLE));
	}
}

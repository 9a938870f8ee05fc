package com.draralin.bluemorning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String START_PAGE = "file:///android_asset/www/index.html";

	/** Starts MainActivity as Android does and returns the page that Cordova's WebView loaded. */
	static String pageLoaded(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		WebView webView = activity.findViewById(100);
		return shadowOf(webView).getLastLoadedUrl();
	}

	/**
	 * Builds an explicit ACTION_VIEW intent for MainActivity that carries the page in a "url"
	 * extra, the same component and extra that PushServiceTest finds in notification tap intents.
	 */
	static Intent withUrl(String url) {
		return new Intent(Intent.ACTION_VIEW).setClassName("com.draralin.bluemorning",
				MainActivity.class.getName()).putExtra("url", url);
	}

	@Test
	public void launcherLoadsStartPageAndStartsPushService() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.draralin.bluemorning", MainActivity.class.getName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		WebView webView = activity.findViewById(100);
		assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());
		// A launcher start must also start PushService; only the class of the next started service
		// is checked here, since Robolectric does not create it.
		assertEquals(PushService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void pushedPageLoads() {
		String page = "file:///android_asset/www/news.html?id=7";
		assertEquals(page, pageLoaded(withUrl(page)));
	}

	@Test
	public void pagesOutsideWwwLoadTheStartPage() {
		// The cases are an empty string, another scheme and host, an asset beside www, and a
		// parent step written plainly, percent-encoded and with a backslash; the url is the
		// assertion message, so a failure names its case.
		String[] rejected = { "", "http://evil.example/www/a.html", "file:///android_asset/other.html",
				"file:///android_asset/www/../secret.html", "file:///android_asset/www/%2E%2E/secret.html",
				"file:///android_asset/www/..\\secret.html" };
		for (String url : rejected) {
			assertEquals(url, START_PAGE, pageLoaded(withUrl(url)));
		}
	}
}

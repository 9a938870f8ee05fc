package com.draralin.bluemorning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): Robolectric hosts the app and this does Android's part. Left out of the test run; chosen with
 * -Dtest=Launch, it runs for -Dlaunch.seconds, printing the page shown and each notification posted, then taps the
 * newest notification and prints the page it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000000");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MainActivity.class.getName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		System.out.println("PAGE SHOWN: " + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
		// Android creates the service that MainActivity started; Robolectric leaves that to its host.
		Robolectric.buildService(PushService.class, shadowOf(activity).getNextStartedService()).create();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Set<Integer> shown = new HashSet<>();
		StatusBarNotification newest = null;
		long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 60) * 1000;
		while (System.currentTimeMillis() < end) {
			for (StatusBarNotification posted : manager.getActiveNotifications()) {
				if (shown.add(posted.getId())) {
					Notification notification = posted.getNotification();
					System.out.println("NOTIFICATION: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
							+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | opens "
							+ shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
				}
				if (newest == null || posted.getId() > newest.getId()) {
					newest = posted;
				}
			}
			Thread.sleep(500);
		}
		if (newest != null) {
			newest.getNotification().contentIntent.send();
			MainActivity opened = Robolectric.buildActivity(MainActivity.class,
					shadowOf(app).getNextStartedActivity()).setup().get();
			System.out.println("TAPPED, PAGE SHOWN: " + shadowOf((WebView) opened.findViewById(100)).getLastLoadedUrl());
		}
	}
}

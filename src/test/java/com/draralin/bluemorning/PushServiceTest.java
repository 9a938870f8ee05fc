/*
 * Runs PushService against the PushServer push context, reached as an HTTP proxy, and checks its
 * polling, its notifications and two HTTP helpers. The first @Before call writes a temp messages
 * file, starts the server on a free port, adds a filter that records each request URI, and sets
 * the proxy properties; later tests reuse that static state. Each polling test sets its own device
 * id, because requests from every test's services land in one list and are told apart by imei.
 * getHtml and getMessage are checked against a local echo server and a closed port.
 */
package com.draralin.bluemorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	// The stub stays up until the JVM ends: the services here are never destroyed, so their polling threads run on.
	private static Path messages;
	/**
	 * The filter adds from server threads while tests read, so the list is synchronized and every
	 * loop over it holds its lock.
	 */
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private Context context;

	@Before
	public void pointAppAtStub() throws IOException {
		context = RuntimeEnvironment.getApplication();
		if (messages == null) {
			messages = Files.createTempFile("messages", ".txt");
			// Port 0 lets the system pick a free port, read back below for the proxy setting.
			HttpContext stub = PushServer.start(0, messages);
			stub.getFilters().add(new Filter() {
				@Override
				public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
					requests.add(exchange.getRequestURI().toString());
					// This id gets a 200 with no body (length -1) and never reaches the push
					// handler, which the pause test below relies on as a failed poll.
					if (exchange.getRequestURI().toString().contains("imei=EMPTY-REPLY")) {
						exchange.sendResponseHeaders(200, -1);
						exchange.close();
					} else {
						chain.doFilter(exchange);
					}
				}

				@Override
				public String description() {
					return "records requests";
				}
			});
			// With these properties, plain HTTP requests go to the loopback server whatever host
			// they name; the server accepts the absolute request form a proxy receives.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(stub.getServer().getAddress().getPort()));
		}
	}

	private void setDeviceId(String imei) {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	@Test
	public void eachMessageBecomesANotificationThatOpensItsPage() throws Exception {
		setDeviceId("867530900000001");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		// The server returns a line only when its time is after beginTime and no later than
		// endTime, so these two lines, 5 and 6 s ahead, are served only once a poll's window
		// reaches them.
		Files.writeString(messages, format.format(new Date(now + 5000)) + "\t867530900000001\tFirst\tone.html\n"
				+ format.format(new Date(now + 6000)) + "\t867530900000001\tSecond\ttwo.html?id=7\n");
		Robolectric.buildService(PushService.class).create();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		// Waits up to 250 × 100 ms = 25 s for both notifications.
		for (int wait = 0; posted.size() < 2 && wait < 250; wait++) {
			Thread.sleep(100);
			posted = shadowOf(manager).getAllNotifications();
		}
		assertEquals(2, posted.size());
		List<String> texts = new ArrayList<>();
		for (Notification notification : posted) {
			assertEquals("新消息", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
			String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
			texts.add(text);
			Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
			// The expected page is the www asset prefix plus the message's url field.
			String page = "file:///android_asset/www/" + (text.equals("First") ? "one.html" : "two.html?id=7");
			assertEquals(page, tap.getStringExtra("url"));
			// Opening the tap intent must load that page, so it also passes MainActivity's www
			// check.
			assertEquals(page, MainActivityTest.pageLoaded(tap));
		}
		// Sorted because the order of posted notifications is not asserted.
		Collections.sort(texts);
		assertEquals(List.of("First", "Second"), texts);
	}

	@Test
	public void withoutNetworkNothingIsPolled() throws Exception {
		setDeviceId("NO-NETWORK");
		// isNetworkAvailable is asserted false first, so an absent request is not just a slow
		// poller.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(PushService.isNetworkAvailable(context));
		Robolectric.buildService(PushService.class).create();
		Thread.sleep(3000);
		synchronized (requests) {
			for (String request : requests) {
				assertFalse(request, request.contains("imei=NO-NETWORK"));
			}
		}
	}

	@Test
	public void afterAFailedPollTheServicePausesBeforePollingAgain() throws Exception {
		setDeviceId("EMPTY-REPLY");
		Robolectric.buildService(PushService.class).create();
		Thread.sleep(5000);
		int polls = 0;
		synchronized (requests) {
			for (String request : requests) {
				polls += request.contains("imei=EMPTY-REPLY") ? 1 : 0;
			}
		}
		// Empty replies for 5 s must give 2 to 4 polls, about one every 1.25 to 2.5 s, which shows
		// a pause between polls.
		assertTrue("polls in 5 s: " + polls, polls >= 2 && polls <= 4);
	}

	/** Starts a server that answers each request with its method, path and body, a line each; returns its URL. */
	private static String echoServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestMethod() + "\n" + exchange.getRequestURI() + "\n"
					+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static String closedPortUrl() throws IOException {
		// The socket closes on return, so the URL names a port with no listener and connections to
		// it fail.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	@Test
	public void getHtmlJoinsTheLinesOfTheBodyOrGivesEmpty() throws IOException {
		// The echo body is the lines "GET", "/page?id=7" and an empty body; getHtml joins lines
		// without separators, and a failed connection gives "".
		assertEquals("GET/page?id=7", PushService.getHtml(echoServer() + "/page?id=7"));
		assertEquals("", PushService.getHtml(closedPortUrl() + "/page"));
	}

	@Test
	public void getMessagePostsTheQueryAsAFormOrGivesEmptyObject() throws IOException {
		String server = echoServer();
		// getMessage POSTs to the path with the query as the form body, so the echo joins to
		// "POST/form" plus the query; a failed connection gives "{}".
		assertEquals("POST/formtitle=hi&url=a.html", PushService.getMessage(server + "/form?title=hi&url=a.html"));
		assertEquals("POST/formtitle=hi", PushService.getMessage(server + "/form?title=hi"));
		assertEquals("{}", PushService.getMessage(closedPortUrl() + "/form?title=hi"));
	}
}

/*
 * Drives MainActivity from a test as its host would. launch builds and resumes the activity, then
 * drains the main looper. call numbers a message and passes it to post, which is send followed by
 * reply. reply keeps draining the looper and polling the WebView's last evaluated script for the
 * callbackId, and between polls it answers any pending permission request through allow. The
 * fields are set only by launch, so a Start made with new Start() has them null.
 */
package com.welnebex.protocol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.health.connect.client.testing.FakePermissionController;

import com.getcapacitor.MessageHandler;
import com.welnebex.protocol.stubs.ShadowHealthConnectClient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: plays the host's part and no more. It gives the device a WebView, starts MainActivity,
 * posts each line of a messages file through the bridge as the web layer does, answers each
 * permission request with Allow and prints each reply that reaches the WebView.
 *
 * mvn test -Dtest=Start -Dmessages=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public WebView webView;
	/**
	 * Source of callbackIds for call, kept per Start: the first call uses "1", the next "2". Two
	 * Start objects can therefore reuse the same ids.
	 */
	private int nextId = 0;

	@Test
	public void run() throws Exception {
		String file = System.getProperty("messages");
		// Without -Dmessages the test returns at once, so an ordinary test run passes it.
		if (file == null) return;
		Start app = launch(new Intent(Intent.ACTION_MAIN));
		for (String line : Files.readAllLines(Paths.get(file))) {
			// Each line waits for its own reply, so a line whose callbackId never gets an answer
			// ends the run with an AssertionError.
			if (!line.trim().isEmpty()) System.out.println(app.post(line));
		}
	}

	/** Starts MainActivity with the given launch intent, as the launcher or a notification does. */
	public static Start launch(Intent intent) {
		PackageInfo webViewPackage = new PackageInfo();
		webViewPackage.packageName = "com.google.android.webview";
		webViewPackage.versionName = "131.0.6778.200";
		// The shadow WebView is given a current WebView package before the activity is built, so
		// code that looks up the installed WebView package finds one.
		ShadowWebView.setCurrentWebViewPackage(webViewPackage);
		Start app = new Start();
		app.controller = Robolectric.buildActivity(MainActivity.class,
			intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		app.activity = app.controller.get();
		app.webView = app.activity.getBridge().getWebView();
		// Runs the tasks that startup queued on the main looper before any message is posted.
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	/** Posts one bridge message and returns the reply that the WebView gets for its callbackId. */
	public String post(String json) throws InterruptedException {
		return reply(send(json));
	}

	/** Posts one bridge message without waiting and returns its callbackId. */
	public String send(String json) {
		((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(json);
		// Pulls the callbackId out of a single-line message, e.g.
		// {"callbackId":"7","pluginId":"X"} gives 7. If no callbackId matches, the whole message
		// comes back unchanged, and reply then never finds it.
		return json.replaceAll(".*\"callbackId\"\\s*:\\s*\"([^\"]*)\".*", "$1");
	}

	/** Calls a plugin method with the given options as the web layer does and waits for its reply. */
	public String call(String plugin, String method, String options) throws InterruptedException {
		return post("{\"callbackId\":\"" + (++nextId) + "\",\"pluginId\":\"" + plugin
			+ "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
	}

	/** The object that a reply hands to window.Capacitor.fromNative. */
	public static JSONObject parse(String reply) throws JSONException {
		// Takes the text between the first '(' and the last ')' of the script, so
		// fromNative({"a":1}) gives {"a":1}.
		return new JSONObject(reply.substring(reply.indexOf('(') + 1, reply.lastIndexOf(')')));
	}

	/** Waits for the reply to callbackId, allowing what the app asks for on the way. */
	public String reply(String id) throws InterruptedException {
		// Up to 1000 rounds with a 10 ms sleep each, roughly ten seconds, before giving up. Only
		// the most recent evaluated script is checked, so the awaited reply must be the last one
		// after an idle.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String js = shadowOf(webView).getLastEvaluatedJavascript();
			if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
			allow();
			// The pause lets work running off the main looper finish before the next poll.
			Thread.sleep(10);
		}
		throw new AssertionError("no reply to " + id);
	}

	private void allow() {
		// Peeks first, so that a started-for-result intent that is not a permission request stays
		// queued.
		ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
		if (asked == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) return;
		shadowOf(activity).getNextStartedActivityForResult();
		String[] permissions = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		Application app = RuntimeEnvironment.getApplication();
		// Grants on the shadow application make later permission checks pass, just as Allow does
		// on a device.
		shadowOf(app).grantPermissions(permissions);
		// As on the device: the notification permission enables notifications, and Health
		// Connect holds the health permissions.
		Set<String> health = new HashSet<>();
		for (String permission : permissions) {
			if (permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
				shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
			}
			if (permission.startsWith("android.permission.health.")) health.add(permission);
		}
		((FakePermissionController) ShadowHealthConnectClient.client().getPermissionController()).grantPermissions(health);
		// Every requested permission is reported PERMISSION_GRANTED. The result is delivered to
		// the activity in the same form the system permission dialog returns.
		int[] results = new int[permissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}
}

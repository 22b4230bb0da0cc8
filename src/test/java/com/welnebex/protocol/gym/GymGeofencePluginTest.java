/*
 * Tests the GymGeofence plugin through the bridge, using Start for launches and calls. Location
 * permissions are granted on the Robolectric application, positions come from the shadow
 * LocationManager, and posted notifications are read from the shadow NotificationManager. The
 * helpers moveTo and posted drain the main looper, so geofence events and notification work finish
 * before the assertions. The direct GymGeofence and GymStore calls check that state saved or set
 * through the bridge is what arrival handling reads.
 */
package com.welnebex.protocol.gym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.welnebex.protocol.Start;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GymGeofencePluginTest {
	/**
	 * The radius of 200 lies inside the 100 to 1000 range that setGymClampsTheRadius expects.
	 */
	private static final String GYM = "{\"lat\":52.37,\"lng\":4.89,\"radius\":200,\"label\":\"Iron Hall\"}";
	private final Application app = RuntimeEnvironment.getApplication();

	private JSONObject call(Start start, String method, String options) throws Exception {
		return Start.parse(start.call("GymGeofence", method, options));
	}

	private void grantAll() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
	}

	/**
	 * Fixes are timestamped now, so the newest-location lookup picks this one. Draining the looper
	 * lets main-looper location listeners react, and any resulting PendingIntent is delivered.
	 */
	private void moveTo(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(12f);
		l.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Drains the looper first so queued posting work runs. Returns null when nothing is posted
	 * under NOTIFICATION_ID.
	 */
	private Notification posted() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(GymGeofence.NOTIFICATION_ID);
	}

	/**
	 * Builds setHints options with one hint keyed by GymStore.today(), e.g.
	 * {"hints":{"<today>":{"t":"Leg day"}},"active":true}.
	 */
	private String hints(boolean active) {
		return "{\"hints\":{\"" + GymStore.today() + "\":{\"t\":\"Leg day\"}},\"active\":" + active + "}";
	}

	@Test
	public void getStatusReportsCoarseLocation() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		JSONObject data = call(Start.launch(new Intent(Intent.ACTION_MAIN)), "getStatus", "{}").getJSONObject("data");
		assertEquals("coarse", data.getString("location"));
		assertEquals("denied", data.getString("background"));
		assertFalse(data.getBoolean("registered"));
		assertEquals(35, data.getInt("sdk"));
	}

	@Test
	public void permissionRequestsAllowedRegisterTheEnrolledGym() throws Exception {
		Start start = Start.launch(new Intent(Intent.ACTION_MAIN));
		// Notifications are switched off first, so requestNotifications has to go through the
		// permission request that Start.allow answers. setGym is refused for lack of location
		// permission, yet the later registered=true shows the gym stayed enrolled. After the
		// location grant, requestBackground registers the fence.
		shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		assertEquals("location_permission", call(start, "setGym", GYM).getJSONObject("data").getString("reason"));
		assertEquals("granted", call(start, "requestLocation", "{}").getJSONObject("data").getString("location"));
		JSONObject data = call(start, "requestBackground", "{}").getJSONObject("data");
		assertEquals("granted", data.getString("background"));
		assertTrue(data.getBoolean("registered"));
		assertEquals("granted", call(start, "requestNotifications", "{}").getJSONObject("data").getString("notifications"));
	}

	@Test
	public void openAppSettingsOpensThisAppsDetails() throws Exception {
		call(Start.launch(new Intent(Intent.ACTION_MAIN)), "openAppSettings", "{}");
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
		assertEquals("package:com.welnebex.protocol", opened.getDataString());
	}

	@Test
	public void getCurrentPositionNeedsPermissionAndAFix() throws Exception {
		Start start = Start.launch(new Intent(Intent.ACTION_MAIN));
		assertEquals("PERMISSION", call(start, "getCurrentPosition", "{}").getJSONObject("error").getString("code"));
		grantAll();
		assertEquals("UNAVAILABLE", call(start, "getCurrentPosition", "{}").getJSONObject("error").getString("code"));
		moveTo(48.85, 2.35);
		JSONObject data = call(start, "getCurrentPosition", "{}").getJSONObject("data");
		assertEquals(48.85, data.getDouble("lat"), 1e-9);
		assertEquals(2.35, data.getDouble("lng"), 1e-9);
		assertEquals(12.0, data.getDouble("accuracy"), 1e-6);
	}

	@Test
	public void setGymThenArrivalPostsTheNotification() throws Exception {
		grantAll();
		Start start = Start.launch(new Intent(Intent.ACTION_MAIN));
		call(start, "setHints", hints(true));
		JSONObject data = call(start, "setGym", GYM).getJSONObject("data");
		assertEquals("", data.getString("reason"));
		assertTrue(data.getBoolean("registered"));
		moveTo(52.0, 4.0);
		assertNull(posted());
		moveTo(52.3705, 4.8905);
		Notification n = posted();
		assertEquals("You're at Iron Hall", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Today: Leg day. Tap to start.", n.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(GymStore.notifiedToday(app));
	}

	@Test
	public void setGymRejectsBadCoordinates() throws Exception {
		JSONObject reply = call(Start.launch(new Intent(Intent.ACTION_MAIN)), "setGym", "{\"lat\":95,\"lng\":4.89}");
		assertFalse(reply.getBoolean("success"));
		assertFalse(GymStore.hasGym(app));
	}

	@Test
	public void setGymClampsTheRadius() throws Exception {
		Start start = Start.launch(new Intent(Intent.ACTION_MAIN));
		call(start, "setGym", "{\"lat\":1,\"lng\":2}");
		assertEquals(150f, GymStore.radius(app), 0f);
		call(start, "setGym", "{\"lat\":1,\"lng\":2,\"radius\":50}");
		assertEquals(100f, GymStore.radius(app), 0f);
		call(start, "setGym", "{\"lat\":1,\"lng\":2,\"radius\":5000}");
		assertEquals(1000f, GymStore.radius(app), 0f);
	}

	@Test
	public void registerGivesTheReasonItCannot() {
		String[] reason = new String[1];
		GymGeofence.register(app, (ok, r) -> reason[0] = r);
		assertEquals("no_gym", reason[0]);
		GymStore.saveGym(app, 1, 2, 150f, "");
		GymGeofence.register(app, (ok, r) -> reason[0] = r);
		assertEquals("location_permission", reason[0]);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		GymGeofence.register(app, (ok, r) -> reason[0] = r);
		assertEquals("background_permission", reason[0]);
	}

	@Test
	public void clearGymRemovesTheFence() throws Exception {
		grantAll();
		Start start = Start.launch(new Intent(Intent.ACTION_MAIN));
		call(start, "setHints", hints(true));
		call(start, "setGym", GYM);
		JSONObject data = call(start, "clearGym", "{}").getJSONObject("data");
		assertFalse(data.getBoolean("hasGym"));
		assertFalse(data.getBoolean("registered"));
		moveTo(52.37, 4.89);
		assertNull(posted());
	}

	@Test
	public void arrivalIsGatedByActiveDoneAndOncePerDay() throws Exception {
		grantAll();
		Start start = Start.launch(new Intent(Intent.ACTION_MAIN));
		call(start, "setGym", GYM);
		call(start, "setHints", hints(false));
		assertFalse(GymGeofence.notifyArrival(app, false));
		call(start, "setHints", "{\"active\":true,\"doneDay\":\"" + GymStore.today() + "\"}");
		assertFalse(GymGeofence.notifyArrival(app, false));
		call(start, "setHints", hints(true));
		call(start, "markNotified", "{}");
		assertFalse(GymGeofence.notifyArrival(app, false));
		assertNull(posted());
	}

	@Test
	public void testAlertPostsWithoutMarkingTheDay() throws Exception {
		Start start = Start.launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(call(start, "testAlert", "{}").getJSONObject("data").getBoolean("sent"));
		assertEquals("You're at the gym", posted().extras.getString(Notification.EXTRA_TITLE));
		assertFalse(GymStore.notifiedToday(app));
	}

	@Test
	public void notificationTapOpensTodayOnce() throws Exception {
		Start start = Start.launch(new Intent(Intent.ACTION_MAIN));
		String listener = start.send("{\"callbackId\":\"tap\",\"pluginId\":\"GymGeofence\","
			+ "\"methodName\":\"addListener\",\"options\":{\"eventName\":\"arrivalTap\"}}");
		call(start, "testAlert", "{}");
		posted().contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		start.controller.newIntent(tap);
		assertTrue(start.reply(listener).contains("\"success\":true"));
		assertTrue(call(start, "consumeArrival", "{}").getJSONObject("data").getBoolean("open"));
		assertFalse(call(start, "consumeArrival", "{}").getJSONObject("data").getBoolean("open"));
		// A cold start from the same tap keeps the flag until the web layer asks.
		Start cold = Start.launch(tap);
		assertTrue(call(cold, "consumeArrival", "{}").getJSONObject("data").getBoolean("open"));
	}

	@Test
	public void everyStartReArmsTheEnrolledGym() throws Exception {
		grantAll();
		GymStore.saveGym(app, 52.37, 4.89, 200f, "Iron Hall");
		GymStore.saveHints(app, "{}", "", true);
		Start start = Start.launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(call(start, "getStatus", "{}").getJSONObject("data").getBoolean("registered"));
		moveTo(52.37, 4.89);
		assertEquals("Today's session is ready. Tap to open it.", posted().extras.getString(Notification.EXTRA_TEXT));
	}
}

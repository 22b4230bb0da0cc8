/*
 * Tests the HealthConnect plugin through the bridge, backed by the FakeHealthConnectClient that
 * ShadowHealthConnectClient hands out. Helpers grant the read permissions and insert records
 * straight into that fake, and bridge calls then check status, permission requests, reading,
 * disconnecting and how the Health Connect screens are opened. The SDK status is read on every
 * call, so a test can change it after launch.
 */
package com.welnebex.protocol.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.WeightRecord;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.testing.FakeHealthConnectClient;
import androidx.health.connect.client.testing.FakePermissionController;
import androidx.health.connect.client.units.Mass;

import com.welnebex.protocol.Start;
import com.welnebex.protocol.stubs.ShadowHealthConnectClient;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthConnectPluginTest {
	/**
	 * Truncated to milliseconds so that times derived from it, printed with toString, can match
	 * the time strings the plugin reports.
	 */
	static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.MILLIS);
	private final Application app = RuntimeEnvironment.getApplication();

	static JSONObject call(Start start, String method, String options) throws Exception {
		return Start.parse(start.call("HealthConnect", method, options));
	}

	/**
	 * runBlocking lets Java wait on the suspending insertRecords; the lambda passes the
	 * continuation it is given.
	 */
	static void insert(Record... records) throws InterruptedException {
		BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
			(scope, cont) -> ShadowHealthConnectClient.client().insertRecords(Arrays.asList(records), cont));
	}

	static void grant() {
		((FakePermissionController) ShadowHealthConnectClient.client().getPermissionController())
			.grantPermissions(HealthReader.READ_PERMISSIONS);
	}

	/**
	 * HRV records carry no zone offset, and the read test expects no "offset" on them.
	 */
	static HeartRateVariabilityRmssdRecord hrv(Duration ago, double ms) {
		return new HeartRateVariabilityRmssdRecord(NOW.minus(ago), null, ms, Metadata.manualEntry());
	}

	@Test
	public void getStatusListsTheGrants() throws Exception {
		// After granting HealthReader.READ_PERMISSIONS, getStatus is expected to list nine grants,
		// with READ_WEIGHT first.
		grant();
		JSONObject data = call(Start.launch(new Intent(Intent.ACTION_MAIN)), "getStatus", "{}").getJSONObject("data");
		assertEquals("ok", data.getString("availability"));
		assertEquals(9, data.getJSONArray("granted").length());
		assertEquals("android.permission.health.READ_WEIGHT", data.getJSONArray("granted").getString(0));
	}

	@Test
	public void requestPermissionsAllowedThenReadThenDisconnect() throws Exception {
		Start start = Start.launch(new Intent(Intent.ACTION_MAIN));
		// Before any grant, read fails with NO_PERMISSION. requestPermissions is answered by
		// Start.allow, which grants the health permissions in the fake controller.
		assertEquals("NO_PERMISSION", call(start, "read", "{}").getJSONObject("error").getString("code"));
		assertEquals(9, call(start, "requestPermissions", "{}").getJSONObject("data").getJSONArray("granted").length());
		Instant bed = NOW.minus(Duration.ofHours(10));
		insert(
			new WeightRecord(NOW.minus(Duration.ofDays(2)), ZoneOffset.ofHoursMinutes(5, 30), Mass.kilograms(81.5), Metadata.manualEntry()),
			new SleepSessionRecord(bed, null, bed.plus(Duration.ofHours(8)), ZoneOffset.UTC, Metadata.manualEntry(), null, null,
				Arrays.asList(
					new SleepSessionRecord.Stage(bed, bed.plus(Duration.ofHours(5)), SleepSessionRecord.STAGE_TYPE_LIGHT),
					new SleepSessionRecord.Stage(bed.plus(Duration.ofHours(5)), bed.plus(Duration.ofHours(6)), SleepSessionRecord.STAGE_TYPE_DEEP),
					new SleepSessionRecord.Stage(bed.plus(Duration.ofHours(6)), bed.plus(Duration.ofHours(7)), SleepSessionRecord.STAGE_TYPE_AWAKE),
					new SleepSessionRecord.Stage(bed.plus(Duration.ofHours(7)), bed.plus(Duration.ofHours(8)), SleepSessionRecord.STAGE_TYPE_REM))),
			hrv(Duration.ofDays(3), 40), hrv(Duration.ofHours(1), 55));
		// With since set one day back, the weight from two days ago is still returned, but HRV 40
		// from three days ago is dropped and HRV 55 is kept.
		String since = NOW.minus(Duration.ofDays(1)).toString();
		JSONObject data = call(start, "read", "{\"since\":\"" + since + "\"}").getJSONObject("data");
		assertFalse(data.getBoolean("truncated"));
		JSONArray records = data.getJSONArray("records");
		assertEquals(3, records.length());
		JSONObject weight = records.getJSONObject(0);
		assertEquals("weight", weight.getString("t"));
		assertEquals(81.5, weight.getDouble("v"), 1e-9);
		assertEquals(NOW.minus(Duration.ofDays(2)).toString(), weight.getString("time"));
		// The weight's offset of +05:30 gives 5*3600 + 30*60 = 19800 seconds.
		assertEquals(19800, weight.getInt("offset"));
		assertEquals(FakeHealthConnectClient.DEFAULT_PACKAGE_NAME, weight.getString("pkg"));
		JSONObject sleep = records.getJSONObject(1);
		assertEquals("sleep", sleep.getString("t"));
		// Sleep is 8 hours minus 1 hour awake, which is 25200 s. Its time is the session end, and
		// offset 0 comes from the UTC end offset.
		assertEquals(7 * 3600, sleep.getLong("v"));
		assertEquals(bed.plus(Duration.ofHours(8)).toString(), sleep.getString("time"));
		assertEquals(3600, sleep.getLong("deep"));
		assertEquals(3600, sleep.getLong("rem"));
		assertEquals(0, sleep.getInt("offset"));
		JSONObject hrv = records.getJSONObject(2);
		assertEquals("hrv", hrv.getString("t"));
		assertEquals(55, hrv.getDouble("v"), 1e-9);
		assertFalse(hrv.has("offset"));

		// disconnect empties the grants, and reading fails again afterwards.
		JSONObject disconnected = call(start, "disconnect", "{}").getJSONObject("data");
		assertEquals(0, disconnected.getJSONArray("granted").length());
		assertEquals(0, call(start, "getStatus", "{}").getJSONObject("data").getJSONArray("granted").length());
		assertEquals("NO_PERMISSION", call(start, "read", "{}").getJSONObject("error").getString("code"));
	}

	@Test
	public void availabilityFollowsTheSdkStatusAndTheProvider() throws Exception {
		Start start = Start.launch(new Intent(Intent.ACTION_MAIN));
		ShadowHealthConnectClient.setSdkStatus(HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED);
		assertEquals("missing", call(start, "getStatus", "{}").getJSONObject("data").getString("availability"));
		PackageInfo provider = new PackageInfo();
		provider.packageName = HealthConnectPlugin.PROVIDER;
		shadowOf(app.getPackageManager()).installPackage(provider);
		assertEquals("update", call(start, "getStatus", "{}").getJSONObject("data").getString("availability"));
		ShadowHealthConnectClient.setSdkStatus(HealthConnectClient.SDK_UNAVAILABLE);
		JSONObject data = call(start, "getStatus", "{}").getJSONObject("data");
		assertEquals("unsupported", data.getString("availability"));
		assertEquals(0, data.getJSONArray("granted").length());
		assertEquals("UNAVAILABLE", call(start, "read", "{}").getJSONObject("error").getString("code"));
	}

	@Test
	public void openHealthConnectOpensSettingsElseTheListings() throws Exception {
		Start start = Start.launch(new Intent(Intent.ACTION_MAIN));
		call(start, "openHealthConnect", "{}");
		// When Health Connect is available, its home settings screen opens.
		assertEquals("android.health.connect.action.HEALTH_HOME_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

		ShadowHealthConnectClient.setSdkStatus(HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED);
		call(start, "openHealthConnect", "{}");
		Intent store = shadowOf(app).getNextStartedActivity();
		// When an update is required, the store listing is opened in the com.android.vending
		// package.
		assertEquals("com.android.vending", store.getPackage());
		assertTrue(store.getDataString().startsWith("market://details?id=com.google.android.apps.healthdata"));

		// Without the store app, the web listing opens in a browser.
		shadowOf(app).checkActivities(true);
		// checkActivities(true) makes startActivity fail for intents with no handler, so the store
		// intent fails. This browser handles https VIEW, and the plugin falls back to the web
		// listing.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		assertTrue(call(start, "openHealthConnect", "{}").getBoolean("success"));
		assertEquals("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata",
			shadowOf(app).getNextStartedActivity().getDataString());
	}
}

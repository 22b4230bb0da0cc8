/*
 * Calls HealthReader.read directly on records inserted into the fake client, using the
 * HealthConnectPluginTest helpers. It checks the 30-day window, how since narrows only HRV, the
 * 6000-record cap with its truncated flag, and how sleep seconds are counted from stages.
 */
package com.welnebex.protocol.health;

import static com.welnebex.protocol.health.HealthConnectPluginTest.NOW;
import static com.welnebex.protocol.health.HealthConnectPluginTest.grant;
import static com.welnebex.protocol.health.HealthConnectPluginTest.hrv;
import static com.welnebex.protocol.health.HealthConnectPluginTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.WeightRecord;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.units.Mass;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthReaderTest {
	/**
	 * Nine hours ago, so every 8-hour session ends one hour before NOW.
	 */
	private static final Instant BED = NOW.minus(Duration.ofHours(9));
	private final Application app = RuntimeEnvironment.getApplication();

	private static WeightRecord weight(Duration ago) {
		return new WeightRecord(NOW.minus(ago), null, Mass.kilograms(80), Metadata.manualEntry());
	}

	private static SleepSessionRecord sleep(SleepSessionRecord.Stage... stages) {
		return new SleepSessionRecord(BED, null, BED.plus(Duration.ofHours(8)), null, Metadata.manualEntry(), null, null,
			Arrays.asList(stages));
	}

	private static SleepSessionRecord.Stage stage(int fromHour, int toHour, int type) {
		return new SleepSessionRecord.Stage(BED.plus(Duration.ofHours(fromHour)), BED.plus(Duration.ofHours(toHour)), type);
	}

	/**
	 * Renders each record as its type followed by its integer value, e.g. "weight80 hrv2 hrv3".
	 */
	private String types(String since) throws Exception {
		HealthReader.Result result = HealthReader.read(app, since);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < result.records.length(); i++) {
			out.append(result.records.getJSONObject(i).getString("t")).append(result.records.getJSONObject(i).getInt("v")).append(' ');
		}
		return out.toString().trim();
	}

	@Test
	public void windowIsThirtyDaysAndSinceOnlyNarrowsHrv() throws Exception {
		grant();
		insert(weight(Duration.ofDays(31)), weight(Duration.ofDays(29)),
			hrv(Duration.ofDays(31), 1), hrv(Duration.ofDays(10), 2), hrv(Duration.ofMinutes(30), 3));
		assertEquals("weight80 hrv2 hrv3", types(null));
		assertEquals("weight80 hrv2 hrv3", types("not a time"));
		assertEquals("weight80 hrv2 hrv3", types(NOW.minus(Duration.ofDays(60)).toString()));
		assertEquals("weight80 hrv3", types(NOW.minus(Duration.ofDays(5)).toString()));
		// A watermark in the future reads the last minute.
		assertEquals("weight80", types(NOW.plus(Duration.ofDays(1)).toString()));
	}

	@Test
	public void readStopsAtTheCapAndSaysSo() throws Exception {
		grant();
		Record[] many = new Record[6001];
		// The weights lie 60 to 6060 seconds in the past. Together with one HRV there are 6002
		// records, so the cap of 6000 is hit.
		for (int i = 0; i < many.length; i++) many[i] = weight(Duration.ofSeconds(i + 60));
		insert(many);
		insert(hrv(Duration.ofHours(1), 50));
		HealthReader.Result result = HealthReader.read(app, null);
		assertEquals(6000, result.records.length());
		assertTrue(result.truncated);
	}

	@Test
	public void sleepCountsAsleepStagesElseTheWholeSession() throws Exception {
		grant();
		insert(
			sleep(stage(0, 1, SleepSessionRecord.STAGE_TYPE_LIGHT), stage(1, 2, SleepSessionRecord.STAGE_TYPE_AWAKE),
				stage(2, 3, SleepSessionRecord.STAGE_TYPE_SLEEPING)),
			sleep(stage(0, 1, SleepSessionRecord.STAGE_TYPE_AWAKE)),
			sleep());
		// The first session counts light and sleeping, 1 h each, as 7200 s and skips the awake
		// stage. A session with only awake stages, or with no stages at all, counts whole, as 8 h
		// = 28800 s.
		assertEquals("sleep7200 sleep28800 sleep28800", types(null));
	}
}

/*
 * Launches MainActivity through Start and checks that the bridge registered both the GymGeofence
 * and HealthConnect plugins. It also checks that a GymGeofence getStatus call succeeds and reports
 * no gym on a fresh start.
 */
package com.welnebex.protocol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsWithBothPluginsAndAnswersGetStatus() throws Exception {
		Start app = Start.launch(new Intent(Intent.ACTION_MAIN));
		assertNotNull(app.activity.getBridge().getPlugin("GymGeofence"));
		assertNotNull(app.activity.getBridge().getPlugin("HealthConnect"));
		String reply = app.call("GymGeofence", "getStatus", "{}");
		assertTrue(reply, reply.contains("\"success\":true") && reply.contains("\"hasGym\":false"));
	}
}

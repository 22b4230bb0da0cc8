/*
 * Registers the gym geofence and health plugins before super.onCreate builds the Capacitor bridge,
 * so the web layer can call both.
 */
package com.welnebex.protocol;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.welnebex.protocol.gym.GymGeofencePlugin;
import com.welnebex.protocol.health.HealthConnectPlugin;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerPlugin(GymGeofencePlugin.class);
		registerPlugin(HealthConnectPlugin.class);
		super.onCreate(savedInstanceState);
	}
}

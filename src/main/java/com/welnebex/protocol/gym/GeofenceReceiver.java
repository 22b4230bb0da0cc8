package com.welnebex.protocol.gym;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/*
 * Fires when the user steps into their registered gym region, wakes the app
 * process, and posts the arrival notification.
 */
public class GeofenceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the action set by GymGeofence.geofenceIntent is handled, so any other broadcast to
		// this receiver is ignored.
		if (intent == null || !GymGeofence.ACTION_GEOFENCE.equals(intent.getAction())) return;
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		if (event == null || event.hasError()) return;
		// Only ENTER is registered, but any other transition is dropped here as well.
		if (event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) return;
		// Deferred transitions still notify; the once-per-day gate in notifyArrival
		// keeps repeats from spamming.
		GymGeofence.notifyArrival(context, false);
	}
}

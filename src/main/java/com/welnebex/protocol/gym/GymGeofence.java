/*
 * Registers one circular, enter-only geofence around the stored gym and posts the arrival
 * notification when it fires. register reads the location and radius from GymStore. It checks for
 * a gym, then fine location, then background location, in that order. It reports the outcome
 * through a Done callback with a reason code and records a registered flag in the same
 * preferences. Without force, notifyArrival only posts for an active enrolled gym whose day is not
 * yet notified or done, then marks the day notified.
 */
package com.welnebex.protocol.gym;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.welnebex.protocol.MainActivity;
import com.welnebex.protocol.R;

/*
 * Owns geofence registration + the arrival notification. Registration requires
 * ACCESS_BACKGROUND_LOCATION already granted; otherwise it reports why.
 */
public final class GymGeofence {
	static final String GEOFENCE_ID = "primary_gym";
	static final String CHANNEL = "gym_arrival";
	static final int NOTIFICATION_ID = 8101;
	static final String ACTION_GEOFENCE = "com.welnebex.protocol.GYM_GEOFENCE";
	public static final String ACTION_OPEN_TODAY = "com.welnebex.protocol.OPEN_TODAY";
	static final float MIN_RADIUS = 100f;

	private GymGeofence() {}

	/**
	 * Callback for register: reason is empty on success, otherwise no_gym, location_permission,
	 * background_permission or geofence_unavailable.
	 */
	interface Done { void done(boolean ok, String reason); }

	static boolean granted(Context c, String perm) {
		return ContextCompat.checkSelfPermission(c, perm) == PackageManager.PERMISSION_GRANTED;
	}

	static boolean fineGranted(Context c) {
		return granted(c, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	static boolean coarseGranted(Context c) {
		return granted(c, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	static boolean backgroundGranted(Context c) {
		// Before Android 10 there is no separate background permission, so fine location stands in
		// for it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return fineGranted(c);
		return granted(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
	}

	static boolean notificationsEnabled(Context c) {
		return NotificationManagerCompat.from(c).areNotificationsEnabled();
	}

	private static PendingIntent geofenceIntent(Context c) {
		Intent i = new Intent(c, GeofenceReceiver.class).setAction(ACTION_GEOFENCE);
		// FLAG_MUTABLE on Android 12+ lets Play services add the event extras. The fixed request
		// code 4711 and action let unregister rebuild a matching PendingIntent to remove the
		// fence.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT
			| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
		return PendingIntent.getBroadcast(c, 4711, i, flags);
	}

	static void register(Context context, Done done) {
		Context c = context.getApplicationContext();
		if (!GymStore.hasGym(c)) { if (done != null) done.done(false, "no_gym"); return; }
		if (!fineGranted(c)) { if (done != null) done.done(false, "location_permission"); return; }
		if (!backgroundGranted(c)) { if (done != null) done.done(false, "background_permission"); return; }
		try {
			// The radius is floored at MIN_RADIUS: a stored 80 becomes 100, while 250 stays 250.
			Geofence g = new Geofence.Builder()
				.setRequestId(GEOFENCE_ID)
				.setCircularRegion(GymStore.lat(c), GymStore.lng(c),
					Math.max(MIN_RADIUS, GymStore.radius(c)))
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
				.setNotificationResponsiveness(15000)
				.build();
			// An initial trigger of 0 means none, so registering while already inside the region
			// does not notify at once.
			GeofencingRequest req = new GeofencingRequest.Builder()
				.setInitialTrigger(0)
				.addGeofence(g)
				.build();
			// The outcome arrives later on a listener, and the registered flag mirrors the latest
			// result for the plugin's status.
			LocationServices.getGeofencingClient(c).addGeofences(req, geofenceIntent(c))
				.addOnSuccessListener(v -> {
					GymStore.prefs(c).edit().putBoolean("registered", true).apply();
					if (done != null) done.done(true, "");
				})
				.addOnFailureListener(e -> {
					GymStore.prefs(c).edit().putBoolean("registered", false).apply();
					if (done != null) done.done(false, "geofence_unavailable");
				});
		} catch (Exception e) {
			// Exceptions thrown while building or submitting the request, such as a
			// SecurityException, are reported like an API failure but leave the registered flag
			// unchanged.
			if (done != null) done.done(false, "geofence_unavailable");
		}
	}

	static void unregister(Context context) {
		Context c = context.getApplicationContext();
		// The flag is cleared before removal is tried, so status reads unregistered even if
		// removal throws.
		GymStore.prefs(c).edit().putBoolean("registered", false).apply();
		try { LocationServices.getGeofencingClient(c).removeGeofences(geofenceIntent(c)); } catch (Exception ignored) {}
	}

	private static void ensureChannel(Context c) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = c.getSystemService(NotificationManager.class);
			if (nm == null) return;
			// An existing channel is left as it is, so a changed name or importance here does not
			// reach installs that already created it.
			if (nm.getNotificationChannel(CHANNEL) != null) return;
			NotificationChannel ch = new NotificationChannel(CHANNEL, "Gym arrival",
				NotificationManager.IMPORTANCE_HIGH);
			ch.setDescription("Opens today's planned session when you arrive at your primary gym");
			nm.createNotificationChannel(ch);
		}
	}

	/** Builds + posts the one-per-day arrival notification. Returns true if posted. */
	static boolean notifyArrival(Context context, boolean force) {
		Context c = context.getApplicationContext();
		// force skips the enrollment, active and once-per-day checks, but not the
		// notifications-enabled check below.
		if (!force) {
			if (!GymStore.hasGym(c) || !GymStore.active(c)) return false;
			if (GymStore.notifiedToday(c) || GymStore.doneToday(c)) return false;
		}
		if (!notificationsEnabled(c)) return false;
		ensureChannel(c);
		String title = GymStore.todayTitle(c);
		String lab = GymStore.label(c);
		// A label of North gives "You're at North"; a null or empty label falls back to the
		// generic headline.
		String headline = (lab != null && !lab.isEmpty()) ? ("You're at " + lab) : "You're at the gym";
		String body = title == null
			? "Today's session is ready. Tap to open it."
			: ("Today: " + title + ". Tap to start.");
		Intent open = new Intent(c, MainActivity.class)
			.setAction(ACTION_OPEN_TODAY)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		// Request code 4712 keeps this tap intent separate from the geofence broadcast.
		PendingIntent tap = PendingIntent.getActivity(c, 4712, open, flags);
		NotificationCompat.Builder nb = new NotificationCompat.Builder(c, CHANNEL)
			.setSmallIcon(R.drawable.ic_stat_sg)
			.setColor(Color.parseColor("#4E9FE5"))
			.setContentTitle(headline)
			.setContentText(body)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setCategory(NotificationCompat.CATEGORY_REMINDER)
			.setDefaults(NotificationCompat.DEFAULT_ALL)
			.setAutoCancel(true)
			.setContentIntent(tap);
		try {
			// Posting can throw SecurityException without notification permission; that counts as
			// not posted, and the day stays unmarked.
			NotificationManagerCompat.from(c).notify(NOTIFICATION_ID, nb.build());
		} catch (SecurityException e) {
			return false;
		}
		// Forced posts leave the day unmarked, so a test alert does not use up the real arrival
		// notification.
		if (!force) GymStore.markNotified(c);
		return true;
	}
}

/*
 * Gives the web layer, through Capacitor, gym enrollment, permission requests, a one-shot position
 * fix and arrival handling. Most calls resolve with the snapshot from status: permission states,
 * enrollment, and whether the fence is registered. setGym saves the gym and registers it through
 * GymGeofence. setHints and markNotified store what notifyArrival checks later without the web
 * view. A notification tap, seen in the launch intent or a new intent, sets pendingOpen, which
 * consumeArrival reads and clears.
 */
package com.welnebex.protocol.gym;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

/*
 * Capacitor bridge for gym enrollment, arrival geofencing and the related permissions.
 */
@CapacitorPlugin(
	name = "GymGeofence",
	permissions = {
		@Permission(alias = "location", strings = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
		}),
		@Permission(alias = "background", strings = {
			Manifest.permission.ACCESS_BACKGROUND_LOCATION
		}),
		@Permission(alias = "notifications", strings = {
			Manifest.permission.POST_NOTIFICATIONS
		})
	}
)
public class GymGeofencePlugin extends Plugin {
	// Set when the activity was opened from the arrival notification; only consumeArrival resets
	// it.
	private boolean pendingOpen = false;

	@Override
	public void load() {
		Context c = getContext();
		// Re-arm the geofence for an enrolled gym whenever the plugin loads.
		if (GymStore.hasGym(c)) GymGeofence.register(c, null);
		Activity a = getActivity();
		Intent launch = a != null ? a.getIntent() : null;
		// The action is swapped for ACTION_MAIN once seen, so a later load using the same launch
		// intent does not set pendingOpen again.
		if (launch != null && GymGeofence.ACTION_OPEN_TODAY.equals(launch.getAction())) {
			pendingOpen = true;
			launch.setAction(Intent.ACTION_MAIN);
		}
	}

	@Override
	protected void handleOnNewIntent(Intent intent) {
		super.handleOnNewIntent(intent);
		// The event is retained until a web listener consumes it, and pendingOpen is also set for
		// callers that poll consumeArrival.
		if (intent != null && GymGeofence.ACTION_OPEN_TODAY.equals(intent.getAction())) {
			pendingOpen = true;
			notifyListeners("arrivalTap", new JSObject(), true);
		}
	}

	private JSObject status() {
		Context c = getContext();
		JSObject o = new JSObject();
		// Fine wins over coarse, so coarse is reported only when fine is missing.
		String location = GymGeofence.fineGranted(c) ? "granted"
			: GymGeofence.coarseGranted(c) ? "coarse" : "denied";
		o.put("location", location);
		o.put("background", GymGeofence.backgroundGranted(c) ? "granted" : "denied");
		o.put("notifications", GymGeofence.notificationsEnabled(c) ? "granted" : "denied");
		o.put("hasGym", GymStore.hasGym(c));
		// True only when a gym is stored, the last registration succeeded and background access is
		// still granted, since revoking that access does not update the flag.
		o.put("registered", GymStore.hasGym(c)
			&& GymStore.prefs(c).getBoolean("registered", false)
			&& GymGeofence.backgroundGranted(c));
		o.put("sdk", Build.VERSION.SDK_INT);
		boolean rationale = false;
		Activity a = getActivity();
		if (a != null) {
			rationale = ActivityCompat.shouldShowRequestPermissionRationale(a,
				Manifest.permission.ACCESS_FINE_LOCATION);
		}
		o.put("locationRationale", rationale);
		return o;
	}

	@PluginMethod
	public void getStatus(PluginCall call) {
		call.resolve(status());
	}

	@PluginMethod
	public void requestLocation(PluginCall call) {
		if (GymGeofence.fineGranted(getContext())) { call.resolve(status()); return; }
		requestPermissionForAlias("location", call, "afterPermission");
	}

	@PluginMethod
	public void requestNotifications(PluginCall call) {
		// Before Android 13 there is no runtime notification permission to ask for, so the current
		// state is returned.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
			|| GymGeofence.notificationsEnabled(getContext())) {
			call.resolve(status());
			return;
		}
		requestPermissionForAlias("notifications", call, "afterPermission");
	}

	@PluginMethod
	public void requestBackground(PluginCall call) {
		Context c = getContext();
		// Before Android 10 background access comes with fine location, so nothing separate is
		// requested.
		if (GymGeofence.backgroundGranted(c) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			call.resolve(status()); return;
		}
		if (!GymGeofence.fineGranted(c)) { call.resolve(status()); return; } // needs foreground first
		requestPermissionForAlias("background", call, "afterPermission");
	}

	@PermissionCallback
	private void afterPermission(PluginCall call) {
		if (GymStore.hasGym(getContext())) {
			GymGeofence.register(getContext(), (ok, reason) -> call.resolve(status()));
		} else {
			call.resolve(status());
		}
	}

	@PluginMethod
	public void openAppSettings(PluginCall call) {
		try {
			Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", getContext().getPackageName(), null));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(i);
		} catch (Exception ignored) {}
		call.resolve();
	}

	@PluginMethod
	public void getCurrentPosition(PluginCall call) {
		Context c = getContext();
		if (!GymGeofence.fineGranted(c) && !GymGeofence.coarseGranted(c)) {
			call.reject("Location permission is not granted", "PERMISSION");
			return;
		}
		FusedLocationProviderClient fused = LocationServices.getFusedLocationProviderClient(c);
		CancellationTokenSource cts = new CancellationTokenSource();
		// A one-element array lets the lambdas share a mutable flag; the handler and the Task
		// listeners all run on the main thread.
		boolean[] handled = { false };
		Handler h = new Handler(Looper.getMainLooper());
		Runnable fallback = () -> {
			// Fall back to the last known location rather than failing.
			if (handled[0]) return;
			cts.cancel();
			fused.getLastLocation()
				.addOnSuccessListener(last -> {
					if (handled[0]) return;
					handled[0] = true;
					if (last != null) call.resolve(position(last));
					else call.reject("Could not get a location fix", "UNAVAILABLE");
				})
				.addOnFailureListener(e -> {
					if (handled[0]) return;
					handled[0] = true;
					call.reject("Could not get a location fix", "UNAVAILABLE");
				});
		};
		h.postDelayed(fallback, 15000);
		try {
			int prio = GymGeofence.fineGranted(c) ? Priority.PRIORITY_HIGH_ACCURACY
				: Priority.PRIORITY_BALANCED_POWER_ACCURACY;
			fused.getCurrentLocation(prio, cts.getToken())
				.addOnSuccessListener(loc -> {
					if (handled[0]) return;
					// A null fix cancels the timer and runs the fallback now instead of waiting.
					if (loc == null) { h.removeCallbacks(fallback); fallback.run(); return; }
					handled[0] = true;
					h.removeCallbacks(fallback);
					call.resolve(position(loc));
				})
				.addOnFailureListener(e -> {
					if (handled[0]) return;
					h.removeCallbacks(fallback); fallback.run();
				});
		} catch (Exception e) {
			// A synchronous failure cancels the timer and rejects without trying the last
			// location.
			h.removeCallbacks(fallback);
			if (!handled[0]) { handled[0] = true; call.reject("Location services are unavailable", "UNAVAILABLE"); }
		}
	}

	private static JSObject position(Location loc) {
		JSObject o = new JSObject();
		o.put("lat", loc.getLatitude());
		o.put("lng", loc.getLongitude());
		o.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : 0.0);
		return o;
	}

	@PluginMethod
	public void setGym(PluginCall call) {
		Double lat = call.getDouble("lat"), lng = call.getDouble("lng");
		// Out-of-range coordinates, such as lat 91, get the same rejection as missing ones.
		if (lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
			call.reject("lat and lng are required"); return;
		}
		Double r = call.getDouble("radius", 150.0);
		// The radius is clamped to 100..1000 metres: 50 becomes 100, 2000 becomes 1000, and an
		// absent radius uses 150.
		float radius = (float) Math.min(1000, Math.max(GymGeofence.MIN_RADIUS, r != null ? r : 150.0));
		String label = call.getString("label", "");
		GymStore.saveGym(getContext(), lat, lng, radius, label);
		// The gym stays saved even when registration fails; reason tells the web layer why, and is
		// empty on success.
		GymGeofence.register(getContext(), (ok, reason) -> {
			JSObject o = status();
			o.put("reason", reason);
			call.resolve(o);
		});
	}

	@PluginMethod
	public void clearGym(PluginCall call) {
		// Removes the fence and clears the flag, then deletes the stored gym, so status reports
		// hasGym and registered as false.
		GymGeofence.unregister(getContext());
		GymStore.clearGym(getContext());
		call.resolve(status());
	}

	@PluginMethod
	public void setHints(PluginCall call) {
		// Hints are stored as raw JSON text, and todayTitle later reads the t field under today's
		// yyyy-MM-dd key.
		JSObject hints = call.getObject("hints", new JSObject());
		GymStore.saveHints(getContext(),
			hints == null ? "{}" : hints.toString(),
			call.getString("doneDay", ""),
			Boolean.TRUE.equals(call.getBoolean("active", false)));
		call.resolve();
	}

	@PluginMethod
	public void markNotified(PluginCall call) {
		GymStore.markNotified(getContext());
		call.resolve();
	}

	@PluginMethod
	public void consumeArrival(PluginCall call) {
		JSObject o = new JSObject();
		// Reading and clearing happen together, so only the first call after a tap sees open true.
		o.put("open", pendingOpen);
		pendingOpen = false;
		call.resolve(o);
	}

	@PluginMethod
	public void testAlert(PluginCall call) {
		JSObject o = new JSObject();
		// A forced post skips the daily gates and leaves the day unmarked, but still needs
		// notifications enabled.
		o.put("sent", GymGeofence.notifyArrival(getContext(), true));
		call.resolve(o);
	}
}

package com.welnebex.protocol.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/*
 * Stand-in for Google Play services' location service, which is not on this device: a Robolectric
 * shadow of LocationServices. Its geofencing client keeps the registered fences and watches
 * Android's LocationManager; when a location moves from outside a fence to inside it, it sends the
 * fence's PendingIntent with an ENTER event in the extras that GeofencingEvent.fromIntent reads.
 * Its fused client answers with the newest location that the LocationManager knows. The state
 * belongs to the running application and starts empty with each new one.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {
	private static final Map<PendingIntent, List<Geofence>> fences = new HashMap<>();
	private static final Set<String> inside = new HashSet<>();
	private static Context owner;

	@Implementation
	protected static GeofencingClient getGeofencingClient(Context context) {
		return client(GeofencingClient.class, context);
	}

	@Implementation
	protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return client(FusedLocationProviderClient.class, context);
	}

	private static <T> T client(Class<T> type, Context context) {
		Context app = context.getApplicationContext();
		if (app != owner) {
			owner = app;
			fences.clear();
			inside.clear();
			LocationManager lm = app.getSystemService(LocationManager.class);
			for (String provider : lm.getAllProviders()) {
				lm.requestLocationUpdates(provider, 0, 0, ShadowLocationServices::moved, Looper.getMainLooper());
			}
		}
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "addGeofences":
					fences.put((PendingIntent) args[1], ((GeofencingRequest) args[0]).getGeofences());
					return Tasks.forResult(null);
				case "removeGeofences":
					fences.remove(args[0]);
					return Tasks.forResult(null);
				case "getCurrentLocation":
				case "getLastLocation":
					// getCurrentLocation here returns the newest last-known location at once, or
					// null, instead of computing a fresh fix as Play services does. Its priority
					// and cancellation arguments are ignored.
					return Tasks.forResult(newest(app));
				default:
					throw new UnsupportedOperationException(method.getName());
			}
		}));
	}

	private static Location newest(Context app) {
		LocationManager lm = app.getSystemService(LocationManager.class);
		Location newest = null;
		for (String provider : lm.getAllProviders()) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
		}
		return newest;
	}

	private static void moved(Location location) {
		for (Map.Entry<PendingIntent, List<Geofence>> entry : new HashMap<>(fences).entrySet()) {
			for (Geofence fence : entry.getValue()) {
				float[] distance = new float[1];
				Location.distanceBetween(fence.getLatitude(), fence.getLongitude(),
					location.getLatitude(), location.getLongitude(), distance);
				// Only ENTER is sent, and only on a location update. Exit and dwell transitions,
				// which Play services also reports, are never sent here.
				if (distance[0] > fence.getRadius()) { inside.remove(fence.getRequestId()); continue; }
				if (!inside.add(fence.getRequestId())
					|| (fence.getTransitionTypes() & Geofence.GEOFENCE_TRANSITION_ENTER) == 0) continue;
				Parcel parcel = Parcel.obtain();
				((Parcelable) fence).writeToParcel(parcel, 0);
				ArrayList<byte[]> triggering = new ArrayList<>();
				triggering.add(parcel.marshall());
				parcel.recycle();
				Intent event = new Intent()
					.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
					.putExtra("com.google.android.location.intent.extra.geofence_list", triggering)
					.putExtra("com.google.android.location.intent.extra.triggering_location", location);
				try {
					entry.getKey().send(owner, 0, event);
				} catch (PendingIntent.CanceledException ignored) {
					fences.remove(entry.getKey());
				}
			}
		}
	}
}

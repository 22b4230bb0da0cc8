package com.welnebex.protocol.gym;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/*
 * Everything the geofence needs while the WebView is not running lives here:
 * the gym coordinates, the per-day planned titles, and the active/notified flags.
 * The plugin writes it; the geofence receiver reads the same file after Android
 * wakes the process for a boundary crossing.
 */
final class GymStore {
	private static final String FILE = "nxp_gym";

	private GymStore() {}

	static SharedPreferences prefs(Context c) {
		// applicationContext: the receiver hands us its context and the file must still resolve
		return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	static boolean hasGym(Context c) {
		SharedPreferences p = prefs(c);
		// All three keys must be present. clearGym removes them together, which disables the gym.
		return p.getBoolean("enabled", false) && p.contains("lat") && p.contains("lng");
	}

	static void saveGym(Context c, double lat, double lng, float radius, String label) {
		// Doubles are stored as raw long bits because SharedPreferences has no double type, so
		// reads must use longBitsToDouble.
		prefs(c).edit()
			.putBoolean("enabled", true)
			.putLong("lat", Double.doubleToRawLongBits(lat))
			.putLong("lng", Double.doubleToRawLongBits(lng))
			.putFloat("radius", radius)
			.putString("label", label == null ? "" : label)
			.apply();
	}

	static void clearGym(Context c) {
		prefs(c).edit()
			.remove("enabled").remove("lat").remove("lng").remove("radius").remove("label")
			.apply();
	}

	/**
	 * The 0L default only appears when hasGym is false.
	 */
	static double lat(Context c) { return Double.longBitsToDouble(prefs(c).getLong("lat", 0L)); }
	static double lng(Context c) { return Double.longBitsToDouble(prefs(c).getLong("lng", 0L)); }
	static float radius(Context c) { return prefs(c).getFloat("radius", 150f); }
	static String label(Context c) { return prefs(c).getString("label", ""); }

	// Local calendar day as yyyy-MM-dd.
	static String today() {
		// Locale.US keeps ASCII digits so this matches the day keys in hints and doneDay. The
		// default time zone makes the day roll over at local midnight.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/** Stores the per-day hints, the day marked done and the active flag. */
	static void saveHints(Context c, String hintsJson, String doneDay, boolean active) {
		prefs(c).edit()
			.putString("hints", hintsJson == null ? "{}" : hintsJson)
			.putString("doneDay", doneDay == null ? "" : doneDay)
			.putBoolean("active", active)
			.apply();
	}

	/** Today's planned title from the stored hints, or null if there is none. */
	static String todayTitle(Context c) {
		try {
			JSONObject hints = new JSONObject(prefs(c).getString("hints", "{}"));
			JSONObject today = hints.optJSONObject(today());
			if (today == null) return null;
			String t = today.optString("t", "");
			// An empty title counts as none, so the notification falls back to generic text.
			return t.isEmpty() ? null : t;
		} catch (Exception e) {
			// Malformed hints JSON yields null rather than stopping the notification.
			return null;
		}
	}

	static boolean active(Context c) { return prefs(c).getBoolean("active", false); }

	static boolean doneToday(Context c) { return today().equals(prefs(c).getString("doneDay", "")); }

	static boolean notifiedToday(Context c) { return today().equals(prefs(c).getString("notifiedDay", "")); }

	static void markNotified(Context c) {
		prefs(c).edit().putString("notifiedDay", today()).apply();
	}
}

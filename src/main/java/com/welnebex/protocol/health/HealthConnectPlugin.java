/*
 * Exposes Health Connect to the JS layer and hands the SDK work itself to HealthReader. Each
 * status reply comes from status(), which turns the Android version and the SDK status into an
 * availability string and lists granted permissions only when that string is "ok". A permission
 * request keeps its PluginCall saved across the permission screen, with its id held in
 * pendingCallId until onPermissionResult resolves it. Blocking work runs on one single-thread
 * executor, which handleOnDestroy shuts down.
 */
package com.welnebex.protocol.health;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Native Health Connect bridge: reports availability and granted permissions, requests
 * read access, reads the vitals and returns them as plain records to the JS layer,
 * opens Health Connect (or its Play listing) and revokes access.
 */
@CapacitorPlugin(name = "HealthConnect")
public class HealthConnectPlugin extends Plugin {

    static final String PROVIDER = "com.google.android.apps.healthdata";
    /**
     * Checked in load and in availability: below this level the launcher is never registered and
     * availability is always "unsupported".
     */
    static final int MIN_SDK = Build.VERSION_CODES.P; // Health Connect requires Android 9+

    /**
     * A single thread, so status, read and revoke tasks run one at a time in the order they were
     * queued, and HealthReader can block it on coroutine calls.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ActivityResultLauncher<Set<String>> permissionLauncher;
    /**
     * Callback id of the saved call waiting for a permission result; volatile because it is
     * written from the plugin call thread and the UI thread and read in the result callback.
     */
    private volatile String pendingCallId;

    @Override
    public void load() {
        if (Build.VERSION.SDK_INT < MIN_SDK) return;
        try {
            // The result set from the contract is ignored and the status is queried again instead.
            // Any failure here leaves the launcher null, and requestPermissions then only resolves
            // with the current status.
            permissionLauncher = bridge.registerForActivityResult(
                HealthReader.permissionContract(),
                (Set<String> ignored) -> onPermissionResult()
            );
        } catch (Throwable t) {
            permissionLauncher = null;
        }
    }

    // MARK: — Availability + status

    private String availability() {
        if (Build.VERSION.SDK_INT < MIN_SDK) return "unsupported";
        try {
            int sdk = HealthReader.sdkStatus(getContext());
            if (sdk == HealthReader.AVAILABLE) return "ok";
            // A required update is reported as "update" only when the provider package is on the
            // device, else as "missing"; any other SDK status, or a thrown error, falls through to
            // "unsupported".
            if (sdk == HealthReader.UPDATE_REQUIRED) return providerInstalled() ? "update" : "missing";
        } catch (Throwable ignored) {}
        return "unsupported";
    }

    private boolean providerInstalled() {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
            // next line means the provider is installed.
            getContext().getPackageManager().getPackageInfo(PROVIDER, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private JSObject status() {
        String availability = availability();
        JSArray granted = new JSArray();
        // Granted permissions are queried only when the provider is available; otherwise, or if
        // the query throws, the list stays empty.
        if ("ok".equals(availability)) {
            try {
                for (String perm : HealthReader.granted(getContext())) granted.put(perm);
            } catch (Throwable ignored) {}
        }
        JSObject result = new JSObject();
        result.put("availability", availability);
        result.put("granted", granted);
        result.put("sdk", Build.VERSION.SDK_INT);
        return result;
    }

    // MARK: — Permissions

    @PluginMethod
    public void getStatus(PluginCall call) {
        worker.execute(() -> call.resolve(status()));
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // With no launcher or no usable provider, no screen is shown, but the call still resolves
        // with the current status so JS can see the availability.
        if (permissionLauncher == null || !"ok".equals(availability())) {
            worker.execute(() -> call.resolve(status()));
            return;
        }
        // Resolve any in-flight request first.
        if (pendingCallId != null) {
            // A new request replaces an in-flight one: the earlier saved call is resolved with the
            // current status and released, so it is not left kept alive.
            PluginCall previous = bridge.getSavedCall(pendingCallId);
            if (previous != null) {
                worker.execute(() -> {
                    previous.resolve(status());
                    bridge.releaseCall(previous);
                });
            }
        }
        // Keep-alive and saveCall let the call outlive this method until onPermissionResult or the
        // launch failure handler resolves it; the id is stored before launching so the result
        // callback can find it.
        call.setKeepAlive(true);
        bridge.saveCall(call);
        pendingCallId = call.getCallbackId();

        getActivity().runOnUiThread(() -> {
            try {
                permissionLauncher.launch(HealthReader.READ_PERMISSIONS);
            } catch (Throwable t) {
                // The permission screen could not be launched: release the saved call and reject.
                pendingCallId = null;
                bridge.releaseCall(call);
                // Only an Exception is passed on as the cause; an Error is dropped and the reject
                // carries just the message.
                call
                    .reject("Health Connect could not be opened", t instanceof Exception ? (Exception) t : null);
            }
        });
    }

    private void onPermissionResult() {
        // Reading and clearing the id first means a repeated callback finds null and returns
        // instead of resolving the call twice.
        String id = pendingCallId;
        pendingCallId = null;
        if (id == null) return;
        PluginCall call = bridge.getSavedCall(id);
        if (call == null) return;
        worker.execute(() -> {
            call.resolve(status());
            bridge.releaseCall(call);
        });
    }

    // MARK: — Read

    @PluginMethod
    public void read(PluginCall call) {
        String since = call.getString("since");
        // Availability is checked on the calling thread before anything is queued; the read itself
        // goes to the worker because HealthReader blocks.
        if (!"ok".equals(availability())) {
            call.reject("Health Connect is not available on this phone", "UNAVAILABLE");
            return;
        }
        Context context = getContext();
        worker.execute(() -> {
            try {
                HealthReader.Result result = HealthReader.read(context, since);
                JSObject out = new JSObject();
                out.put("records", result.records);
                out.put("truncated", result.truncated);
                call.resolve(out);
            } catch (SecurityException e) {
                // HealthReader.read throws SecurityException when no read permission is granted,
                // which JS receives as NO_PERMISSION.
                call.reject("Health Connect access has not been allowed", "NO_PERMISSION", e);
            } catch (Throwable t) {
                call.reject(
                    "Health Connect could not be read",
                    "READ_FAILED",
                    (Exception) (t instanceof Exception ? t : null)
                );
            }
        });
    }

    // MARK: — Open / remove

    @PluginMethod
    public void openHealthConnect(PluginCall call) {
        String availability = availability();
        Context context = getContext();
        Intent intent;
        // An available provider opens its settings screen, using the platform action from Android
        // 14 and the library action below it; every other availability goes to the store listing.
        if ("ok".equals(availability)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intent = new Intent("android.health.connect.action.HEALTH_HOME_SETTINGS");
            } else {
                intent = new Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS");
            }
        } else {
            // Not installed or outdated — send the user to Play to get it.
            String market = "market://details?id=" + PROVIDER + "&url=healthconnect%3A%2F%2Fonboarding";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
            // Pinning the intent to the store package makes startActivity throw when that app is
            // missing, which sends control to the web listing fallback below.
            intent.setPackage("com.android.vending");
            intent.putExtra("overlay", true);
            intent.putExtra("callerId", context.getPackageName());
        }
        // Starting an activity from a Context that is not an Activity requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // Fall back to the Play Store web listing.
            try {
                String play = "https://play.google.com/store/apps/details?id=" + PROVIDER;
                Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse(play));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
                call.resolve();
            } catch (Exception e1) {
                call.reject("Health Connect could not be opened", e1);
            }
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        Context context = getContext();
        worker.execute(() -> {
            if ("ok".equals(availability())) {
                try {
                    HealthReader.revokeAll(context);
                } catch (Throwable ignored) {}
            }
            // Revoke failures are swallowed, and granted is forced to an empty array whatever
            // status() read, so JS always sees access as removed.
            JSObject result = status();
            result.put("granted", new JSArray(Collections.emptyList()));
            call.resolve(result);
        });
    }

    @Override
    protected void handleOnDestroy() {
        // shutdown refuses new tasks but still runs the ones already queued, so calls in flight
        // still resolve.
        worker.shutdown();
        super.handleOnDestroy();
    }
}

package com.welnebex.protocol.stubs;

import android.content.Context;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.testing.FakeHealthConnectClient;
import androidx.health.connect.client.testing.FakePermissionController;

import java.time.Clock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/*
 * Stand-in for the device's Health Connect, which Robolectric lacks: a shadow of
 * HealthConnectClient's companion that hands out one FakeHealthConnectClient (connect-testing)
 * for the running application, which keeps the records and grants. Health Connect answers
 * available unless a test's own call to setSdkStatus says otherwise.
 */
@Implements(className = "androidx.health.connect.client.HealthConnectClient$Companion", isInAndroidSdk = false)
public class ShadowHealthConnectClient {
	private static Context owner;
	private static FakeHealthConnectClient client;
	private static int sdkStatus;

	@Implementation
	protected int getSdkStatus(Context context, String providerPackageName) {
		own(context);
		// Both the device and providerPackageName are ignored here: the status is whatever
		// setSdkStatus last set, SDK_AVAILABLE by default. The library's getSdkStatus checks the
		// platform and the installed provider.
		return sdkStatus;
	}

	@Implementation
	protected HealthConnectClient getOrCreate(Context context, String providerPackageName) {
		own(context);
		if (sdkStatus != HealthConnectClient.SDK_AVAILABLE) throw new IllegalStateException("Service not available");
		return client;
	}

	/** The Health Connect of the running application, where a test inserts records and grants. */
	public static FakeHealthConnectClient client() {
		own(RuntimeEnvironment.getApplication());
		return client;
	}

	public static void setSdkStatus(int status) {
		own(RuntimeEnvironment.getApplication());
		sdkStatus = status;
	}

	private static void own(Context context) {
		Context app = context.getApplicationContext();
		if (app == owner) return;
		owner = app;
		client = new FakeHealthConnectClient(FakeHealthConnectClient.DEFAULT_PACKAGE_NAME, Clock.systemUTC(),
			new FakePermissionController(false));
		sdkStatus = HealthConnectClient.SDK_AVAILABLE;
	}
}

/*
 * Checks that Health Connect's rationale intents resolve to HealthRationaleActivity, and that the
 * screen shows the expected texts in order. The policy button opens an https page, and the close
 * button finishes the activity.
 */
package com.welnebex.protocol.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welnebex.protocol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthRationaleActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Resolves only within this app's package and returns the target of an activity-alias, or else
	 * the activity name, so aliases count as their target.
	 */
	private String target(Intent intent) {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0);
		return info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name;
	}

	@Test
	public void healthConnectOpensTheRationaleWithPolicyAndClose() {
		Intent show = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE");
		assertEquals(HealthRationaleActivity.class.getName(), target(show));
		assertEquals(HealthRationaleActivity.class.getName(), target(new Intent(Intent.ACTION_VIEW_PERMISSION_USAGE)
			.addCategory("android.intent.category.HEALTH_PERMISSIONS")));

		HealthRationaleActivity screen = Robolectric.buildActivity(HealthRationaleActivity.class, show).setup().get();
		// The layout path is content frame, then ScrollView, then its child group. Child 0 is the
		// title, 5 the stop text, 6 the policy button and 7 close, so reordering the views breaks
		// these indices.
		ViewGroup content = (ViewGroup) ((ScrollView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(app.getString(R.string.health_rationale_title), ((TextView) content.getChildAt(0)).getText().toString());
		assertEquals(app.getString(R.string.health_rationale_stop), ((TextView) content.getChildAt(5)).getText().toString());
		Button policy = (Button) content.getChildAt(6);
		assertEquals(app.getString(R.string.health_rationale_policy), policy.getText().toString());
		policy.performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertTrue(opened.getDataString().startsWith("https://"));
		content.getChildAt(7).performClick();
		assertTrue(screen.isFinishing());
	}
}

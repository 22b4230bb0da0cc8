/*
 * Builds the rationale screen entirely in code, as a vertical column of string-resource paragraphs
 * and two buttons inside a scrolling container with a fixed background colour. Padding and gaps go
 * through dp(), so spacing scales with screen density, and text sizes are given in sp, so they
 * follow the user's font scale. The policy button opens the policy page in a viewer, and the close
 * button finishes the activity.
 */
package com.welnebex.protocol.health;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welnebex.protocol.R;

/**
 * The Health Connect permission-rationale screen.
 *
 * Explains what the app reads from Health Connect and why.
 *
 * Deliberately plain and dependency-free: a scrollable list of read-only explanations,
 * a link to the full privacy policy, and a Close button.
 */
public class HealthRationaleActivity extends Activity {

    private static final String POLICY_URL = "https://www.vendor.example/app-privacy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same padding on all four sides; on a density-2.0 screen dp(24) gives 48 px.
        int pad = dp(24);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);

        // The title has no top margin; each later paragraph is separated by the 16 or 14 dp passed
        // to block().
        content.addView(text(R.string.health_rationale_title, 22, Color.WHITE, true), block(0));
        content.addView(text(R.string.health_rationale_reads, 16, 0xFFE6ECF5, false), block(16));
        content.addView(text(R.string.health_rationale_why, 16, 0xFFE6ECF5, false), block(14));
        content.addView(text(R.string.health_rationale_where, 16, 0xFFE6ECF5, false), block(14));
        content.addView(text(R.string.health_rationale_never, 16, 0xFFE6ECF5, false), block(14));
        content.addView(text(R.string.health_rationale_stop, 16, 0xFFE6ECF5, false), block(14));

        Button policy = new Button(this);
        policy.setText(R.string.health_rationale_policy);
        policy.setAllCaps(false);
        policy.setOnClickListener(view -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(POLICY_URL)));
            } catch (Exception ignored) {
                // No browser available — the text on screen is still complete.
            }
        });
        content.addView(policy, block(24));

        Button close = new Button(this);
        close.setText(R.string.health_rationale_close);
        close.setAllCaps(false);
        close.setOnClickListener(view -> finish());
        content.addView(close, block(8));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0B1220);
        // fitsSystemWindows pads the scroll view clear of the system bars, and fillViewport
        // stretches the content to at least the viewport height when it is shorter.
        scroll.setFitsSystemWindows(true);
        scroll.setFillViewport(true);
        // The content is full width but wraps its height, which lets the ScrollView scroll once
        // the text is taller than the screen.
        scroll.addView(content, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        setContentView(scroll);
    }

    private TextView text(int res, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(res);
        // The sp unit is scaled by the user's font-size setting, and the 1.25 multiplier on the
        // next line adds a quarter of extra line height.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.25f);
        view.setGravity(Gravity.START);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private LinearLayout.LayoutParams block(int topDp) {
        // Every block is full width and wraps its height; only the top margin changes between
        // blocks.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(topDp);
        return params;
    }

    private int dp(int value) {
        // applyDimension multiplies by the display density and Math.round gives whole pixels; for
        // example, 14 dp at density 2.75 is 38.5, which rounds to 39.
        return Math.round(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics())
        );
    }
}

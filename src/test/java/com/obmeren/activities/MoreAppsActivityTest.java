/*
 * Checks that tapping rows in the more-apps list starts a view intent. With only an https handler
 * registered, the row opens the web page; once a market handler exists, the other row opens a
 * market link. handles registers a fake viewer activity, so that checkActivities can resolve each
 * intent.
 */
package com.obmeren.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.camscanner.documents.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsActivityTest {

    /**
     * Registers a component named after the scheme, whose filter matches ACTION_VIEW, DEFAULT and
     * that scheme. With checkActivities on, starting an intent that nothing handles would throw
     * instead of being recorded.
     */
    private void handles(MoreAppsActivity activity, String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void storeRowsOpenTheMarketOrElseTheWebPage() {
        MoreAppsActivity activity = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        shadowOf(activity.getApplication()).checkActivities(true);
        handles(activity, "https");

        activity.findViewById(R.id.ragduLayout).performClick();
        assertEquals("https", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // The market handler is added only here, so the first click could resolve only to https.
        handles(activity, "market");
        activity.findViewById(R.id.tapeVoiceLayout).performClick();
        assertEquals("market://details?id=", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}

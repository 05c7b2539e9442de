/*
 * Launches the main activity and checks that both store buttons are visible with their English
 * labels. It then waits for the cache service's LOADED broadcast and checks the cache file name,
 * printing both results to the console.
 */
package com.briravia.amrdiab2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start; README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsStoreButtonsAndLoadsDefaultCache() {
        // The harness is created before the activity so that the broadcasts sent during launch are
        // captured.
        AppHarness harness = new AppHarness();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button rate = activity.findViewById(R.id.rate_app);
        Button more = activity.findViewById(R.id.more_apps);
        assertEquals("Rate this app", rate.getText().toString());
        assertEquals("More apps", more.getText().toString());
        assertTrue(rate.getVisibility() == View.VISIBLE && more.getVisibility() == View.VISIBLE);
        System.out.println("MainActivity shows: " + rate.getText() + " | " + more.getText());

        harness.await(() -> harness.got("LOADED", null));
        String file = harness.all("LOADED", null).get(0).getStringExtra(AppHarness.EXTRA + "FILENAME");
        // The expected name is the package name followed by "_cache.dat".
        assertEquals("com.briravia.amrdiab2019_cache.dat", file);
        System.out.println("AudioCacheService started; the app got LOADED " + file);
    }
}

/*
 * Clicks the main activity's two store buttons under different device manufacturer values and
 * checks which link each one opens. A missing activity start counts as null. For one manufacturer,
 * market links open until unresolved activities are refused; then the web links, resolvable
 * through a registered fake browser, are opened instead. For the other manufacturers, only the
 * rate button opens a store link, and the other button shows an error toast.
 */
package com.briravia.amrdiab2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's two store buttons on each kind of device. */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets a freshly set-up
     * activity.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private String click(int button) {
        activity.findViewById(button).performClick();
        // Takes the next recorded activity start, which also removes it, so each click sees only
        // its own intent.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        return opened == null ? null : opened.getDataString();
    }

    private void addBrowserFor(String url) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // Registers a resolver for a VIEW intent on exactly this URL, so that intent resolves once
        // activity checking is on.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    @Test
    public void playDeviceOpensMarketLinksAndStorelessDeviceOpensWebPages() {
        ShadowBuild.setManufacturer("Google");
        assertEquals("market://details?id=com.briravia.amrdiab2019", click(R.id.rate_app));
        assertEquals("market://developer?id=Briravia", click(R.id.more_apps));

        // With checking on, an activity start that nothing resolves fails; the market links then
        // fail and the buttons fall back to the web URLs registered below.
        shadowOf(activity.getApplication()).checkActivities(true);
        addBrowserFor("http://play.google.com/store/apps/details?id=com.briravia.amrdiab2019");
        addBrowserFor("http://play.google.com/store/apps/developer?id=Briravia");
        assertEquals("http://play.google.com/store/apps/details?id=com.briravia.amrdiab2019", click(R.id.rate_app));
        assertEquals("http://play.google.com/store/apps/developer?id=Briravia", click(R.id.more_apps));
    }

    @Test
    public void amazonAndLocalStoreDevicesOpenTheirStores() {
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/android?p=com.briravia.amrdiab2019", click(R.id.rate_app));
        // For this manufacturer the second button opens nothing and shows the unable-to-open
        // message as a toast.
        assertNull(click(R.id.more_apps));
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals("appmarket://details?id=com.briravia.amrdiab2019", click(R.id.rate_app));
        assertNull(click(R.id.more_apps));
        // Both second-button clicks opened nothing, yet the test expects only one toast to have
        // been counted.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}

/*
 * Static helpers: callers check the manufacturer, turn a details sublink into a store-specific
 * link, and open it through openMarketLink. A fallback link is used when no app handles the first.
 */
package com.briravia.amrdiab2019;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * This picks and opens the app store link for the device: the Amazon Appstore on Amazon devices,
 * the maker's own store where the maker ships one in place of Google Play (Huawei's AppGallery),
 * else Google Play.
 */
public class StoreLauncher {

    public static boolean isAmazonDevice() {
        // Case-insensitive match on Build.MANUFACTURER, as in hasLocalMarket.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Appstore's id for a details sublink, or "" where the Appstore has no page for it.
     */
    public static String resolveAmazonId(String linkUrl) {
        // For example, details?id=com.x becomes android?p=com.x.
        return linkUrl.startsWith("details?id=") ? "android?p=" + linkUrl.substring("details?id=".length()) : "";
    }

    public static boolean hasLocalMarket() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * AppGallery's link for a details sublink, or null where it has none.
     */
    public static String resolveLocalMarketUrl(Context con, String linkUrl) {
        return linkUrl.startsWith("details?") ? "appmarket://" + linkUrl : null;
    }

    /**
     * This opens url, or fallbackUrl where no app takes url.
     */
    public static void openMarketLink(Context con, String url, String fallbackUrl) {
        try {
            con.startActivity(viewIntent(con, url));
        } catch (ActivityNotFoundException e) {
            // If no app handles fallbackUrl either, this second ActivityNotFoundException reaches
            // the caller.
            con.startActivity(viewIntent(con, fallbackUrl));
        }
    }

    private static Intent viewIntent(Context con, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(con instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}

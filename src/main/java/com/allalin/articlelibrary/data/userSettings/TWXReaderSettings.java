/*
 * Process-wide static settings. The application id comes from BuildConfig. The analytics base URL
 * stays null until setAnalyticsUrl is called, and every later read returns the last value set.
 */
package com.allalin.articlelibrary.data.userSettings;

import com.allalin.pageslibrary.BuildConfig;

public final class TWXReaderSettings {

    private static String analyticsUrl;

    public static String applicationId() {
        return BuildConfig.APPLICATION_ID;
    }

    // The analytics server's base URL, ending in '/'; the app sets it.
    public static String analyticsUrl() {
        return analyticsUrl;
    }

    public static void setAnalyticsUrl(String url) {
        analyticsUrl = url;
    }
}

/*
 * Tests GoogleplayAction and StoreLauncher.getAppId under Robolectric. open() runs the action once
 * and returns the data of the single activity it started, or null. onlyBrowserFor turns on
 * activity checking and resolves only the given web link, so the store's own scheme fails and
 * StoreLauncher falls back to the web link.
 */
package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoogleplayActionTest {
    private static final String P = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz";
    private final Application app = RuntimeEnvironment.getApplication();

    private String open() {
        new GoogleplayAction().runIntent(app);
        // Until checkActivities is on, Robolectric records any started activity, so the first link
        // is returned as is.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) return null;
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Each run may start at most one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        return started.getDataString();
    }

    private Intent onlyBrowserFor(String link) {
        // With checking on, starting an activity that nothing resolves throws
        // ActivityNotFoundException.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        return web;
    }

    @Test
    public void googlePlayOpensMarketElseWebPageElseToast() {
        assertEquals("market://details?id=" + P, open());

        String page = "http://play.google.com/store/apps/details?id=" + P;
        Intent web = onlyBrowserFor(page);
        assertEquals(page, open());

        // Once the browser is removed both links fail, nothing is started, and the toast text is
        // checked instead.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(web, "browser");
        assertNull(open());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonDeviceOpensAmazonStoreElseAmazonWebLink() {
        // StoreLauncher compares the manufacturer to "Amazon" ignoring case, so "AMAZON" counts.
        // The finally resets the build for the other tests.
        ShadowBuild.setManufacturer("AMAZON");
        try {
            assertEquals("amzn://apps/android?p=" + P, open());

            String page = "http://www.amazon.com/gp/mas/dl/android?p=" + P;
            onlyBrowserFor(page);
            assertEquals(page, open());
        } finally {
            ShadowBuild.reset();
        }
    }

    @Test
    public void appIdIsTheIdParameterOfTheSublink() {
        // The id parameter can be anywhere among the parameters. With no id, or only a name such
        // as uid that merely contains "id=", the result is "".
        assertEquals("android?p=com.x", StoreLauncher.getAppId("details?id=com.x&hl=en"));
        assertEquals("android?p=com.y", StoreLauncher.getAppId("details?hl=en&id=com.y"));
        assertEquals("", StoreLauncher.getAppId("details?hl=en"));
        assertEquals("", StoreLauncher.getAppId("details?hl=en&uid=com.z"));
    }
}

package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store links for GoogleplayAction.
 */
final class StoreLauncher {

    /**
     * Link pattern of a custom store, with %s for the app's package. This build is made for
     * Google Play, so it is empty.
     */
    private static final String CUSTOM_STORE_LINK = "";

    private StoreLauncher() {
    }

    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean hasCustomStore() {
        return CUSTOM_STORE_LINK.length() > 0;
    }

    static String getCustomStoreLink(Context context, String sublink) {
        return String.format(CUSTOM_STORE_LINK, getPackage(sublink));
    }

    /**
     * The app's part of Amazon's store links, or "" when the sublink names no package.
     */
    static String getAppId(String sublink) {
        String packageName = getPackage(sublink);
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /**
     * The id parameter of a sublink such as "details?id=com.x&hl=en", or "".
     */
    private static String getPackage(String sublink) {
        for (String parameter : sublink.substring(sublink.indexOf('?') + 1).split("&")) {
            if (parameter.startsWith("id="))
                return parameter.substring(3);
        }
        return "";
    }

    /**
     * Opens link, else fallbackLink, else shows a toast.
     */
    static void openLink(Context context, String link, String fallbackLink) {
        if (!view(context, link) && !view(context, fallbackLink))
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }

    private static boolean view(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

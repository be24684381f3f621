/*
 * Builds a store link from a string resource and opens it through StoreLauncher, picking the link
 * format by which store StoreLauncher reports.
 */
package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens the store link configured in the string resources.
 */
public class GoogleplayAction {

    public GoogleplayAction() {
    }

    /**
     * Start the intent.
     */
    public void runIntent(Context context) {

        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1620718709_fa0e775023_sublink);
        
        // In this branch the sublink must yield an app id; an empty id shows a toast and nothing
        // is opened.
        if (StoreLauncher.isAmazon()) {
            String appId = StoreLauncher.getAppId(sublink);
            if (appId.length() > 0) {
                StoreLauncher.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (StoreLauncher.hasCustomStore()) {
            String customStoreLink = StoreLauncher.getCustomStoreLink(context, sublink);
            // A null or empty custom link does nothing, not even a toast.
            if (customStoreLink != null && !customStoreLink.equals("")) {
                StoreLauncher.openLink(context, customStoreLink, customStoreLink);
            }
        }
        else {
            // The first link is always the market scheme plus the sublink. The web link's base
            // depends on the prefix: details? and developer? go under the apps path over http,
            // dev? under the apps path over https, and anything else under the store root over
            // http.
            StoreLauncher.openLink(context, "market://" + sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" + sublink : sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink);
        }
        
    }

}

package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.Activity;

/*
 * What the device offers for setting a wallpaper.
 */
final class WallpaperCompat {

    // The "set as" flow is an ACTION_ATTACH_DATA intent, which every API level has.
    static boolean supportsSetAs() {
        return true;
    }

    // No wallpaper setter besides WallpaperManager, which the galleries use themselves, is known.
    static boolean hasFallback() {
        return false;
    }

    // Nothing to launch while hasFallback is false.
    static void launchFallback(Activity activity) {
    }
}

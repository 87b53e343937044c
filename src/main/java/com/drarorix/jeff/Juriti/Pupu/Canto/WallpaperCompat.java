package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.Activity;

/*
 * What the device offers for setting a wallpaper.
 */
final class WallpaperCompat {

    static boolean supportsSetAs() {
        return true;
    }

    static boolean hasFallback() {
        return false;
    }

    static void launchFallback(Activity activity) {
    }
}

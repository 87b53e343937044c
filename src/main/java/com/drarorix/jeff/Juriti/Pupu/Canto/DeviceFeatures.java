package com.drarorix.jeff.Juriti.Pupu.Canto;

/*
 * Device checks.
 */
final class DeviceFeatures {

    // No device is known on which the app may not set the wallpaper.
    static boolean isWallpaperRestricted() {
        return false;
    }
}

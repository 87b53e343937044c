package com.drarorix.jeff.Juriti.Pupu.Canto;

/*
 * Device checks.
 */
final class DeviceFeatures {

    static boolean isWallpaperRestricted() {
        return false;
    }
}

/*
 * Fixed cache settings: caching is allowed and enabled, and automatic caching is off, whatever is
 * stored.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

/*
 * The cache settings.
 */
final class CachePrefs {

    static boolean isCachingAllowed() {
        return true;
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoCacheEnabled() {
        return false;
    }
}

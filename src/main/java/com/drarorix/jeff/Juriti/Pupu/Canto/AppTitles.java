/*
 * Gives the app's title either as the label resource id from its application info or as a string;
 * a resource id of zero or less falls back to the loaded app label.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.content.Context;

/*
 * The app's title: its label, or a given string.
 */
final class AppTitles {

    static int getAppTitle(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppTitle(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

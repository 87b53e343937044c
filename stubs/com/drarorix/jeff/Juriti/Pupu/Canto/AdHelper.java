/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad slot
 * empty.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {

    static void loadAd(Activity activity, LinearLayout layout, AdConfig.Placement placement) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}

final class AdConfig {
    enum Placement { CONTENT }
}

final class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    static AdManager getInstance(Context context) {
        return INSTANCE;
    }
}

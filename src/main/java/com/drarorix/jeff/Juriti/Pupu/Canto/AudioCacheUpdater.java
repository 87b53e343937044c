package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}

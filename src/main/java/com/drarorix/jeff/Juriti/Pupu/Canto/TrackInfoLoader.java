package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.os.AsyncTask;

/*
 * Base of the tasks that fetch a track's info in the background.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}

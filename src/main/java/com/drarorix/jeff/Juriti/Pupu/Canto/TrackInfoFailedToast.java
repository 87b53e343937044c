/*
 * Runnable that removes dialog 3 from the owner screen and shows a long toast saying the track
 * info could not be read.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.widget.Toast;

final class TrackInfoFailedToast implements Runnable {
		final Audio209485 owner;
		
		TrackInfoFailedToast(Audio209485 owner){
			this.owner = owner;
		}
		
        @Override
        public final void run() {
        	owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

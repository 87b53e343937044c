/*
 * Receives the loaded metadata on the main thread, removes dialog 3 and clears the pending task.
 * It then fills the owner's info fields and shows dialog 2. A null result leaves artist, album and
 * year empty, so only the title and description appear.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

final class TrackInfoResultListener implements TrackInfoListener {
		final Audio209485 owner;
		final AudioItem track;
		
		TrackInfoResultListener(Audio209485 owner, AudioItem track){
			this.owner = owner;
			this.track = track;
		}
			
			@Override
			public final void onTrackInfo(TrackInfo info) {
				owner.removeDialog(3);
				owner.infoTask = null;
				owner.trackInfoTitle = track.title;
				if (info != null) {
					owner.trackInfoArtist = info.artist;
					owner.trackInfoAlbum = info.album;
					owner.trackInfoYear = info.year;
				} else {
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
				}
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = track.description;
				owner.trackInfoScrollY = 0;
				owner.showingTrackInfo = true;
				owner.trackInfoItem = null;
				owner.showDialog(2);
			}
		}

/*
 * Runnable that shows the owner's info dialog for a track without metadata. It removes dialog 3,
 * clears the pending task and item, blanks artist, album, year and Shoutcast text, keeps the title
 * and description, scrolls to the top and shows dialog 2.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

final class ShowPlainTrackInfo implements Runnable {
		final Audio209485 owner;
		final AudioItem track;
		
		ShowPlainTrackInfo(Audio209485 owner, AudioItem track){
			this.owner = owner;
			this.track = track;
		}

        @Override
        public final void run() {
        	owner.removeDialog(3);
        	owner.infoTask = null;
            owner.trackInfoItem = null;
            owner.trackInfoTitle = track.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = track.description;            
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

package com.drarorix.jeff.Juriti.Pupu.Canto;

final class Audio209482Closure18 implements Runnable {
		final Audio209485 owner;
		final AudioItem track;
		
		Audio209482Closure18(Audio209485 owner, AudioItem track){
			this.owner = owner;
			this.track = track;
		}

        @Override
        public final void run() {
        	owner.removeDialog(3);
        	Audio209485.access$5300(owner);
            Audio209485.access$5500(owner);
            owner.trackInfoTitle = track.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = track.description;            
            Audio209485.access$5100(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

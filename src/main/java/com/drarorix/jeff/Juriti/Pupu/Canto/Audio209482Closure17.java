package com.drarorix.jeff.Juriti.Pupu.Canto;

final class Audio209482Closure17 implements TrackInfoListener {
		final Audio209485 owner;
		final AudioItem track;
		
		Audio209482Closure17(Audio209485 owner, AudioItem track){
			this.owner = owner;
			this.track = track;
		}
			
			@Override
			public final void onTrackInfo(TrackInfo info) {
				owner.removeDialog(3);
				Audio209485.access$5300(owner);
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
				Audio209485.access$5100(owner);
				owner.showingTrackInfo = true;
				Audio209485.access$5500(owner);
				owner.showDialog(2);
			}
		}

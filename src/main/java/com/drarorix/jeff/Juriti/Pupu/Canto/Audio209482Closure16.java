package com.drarorix.jeff.Juriti.Pupu.Canto;

final class Audio209482Closure16 implements HtmlFetchTask.Listener {
		final Audio209485 owner;
		final AudioItem track;
		
		Audio209482Closure16(Audio209485 owner, AudioItem track){
			this.owner = owner;
			this.track = track;
		}
		
		@Override
		public final void onInfoFetched(ShoutcastInfo i) {
			Audio209485.access$3300(owner, track, i);
		}

		@Override
		public final void onFetchFailed(String html, int result) {
			// Only these result codes keep the fetched HTML
			switch (result) {
                case -3:
				case -1:
					owner.lastTrackInfoHtml = html;
					return;
				default:
					return;
			}
		}
	}

/*
 * Passes the result of one track's status-page fetch to its owner: success shows the info for that
 * track, an empty or non-status page stores the fetched HTML, and an IO error does nothing.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

final class LiveTrackInfoListener implements HtmlFetchTask.Listener {
		final Audio209485 owner;
		final AudioItem track;
		
		LiveTrackInfoListener(Audio209485 owner, AudioItem track){
			this.owner = owner;
			this.track = track;
		}
		
		@Override
		public final void onInfoFetched(ShoutcastInfo info) {
			owner.showTrackInfo(track, info);
		}

		@Override
		public final void onFetchFailed(String html, int result) {
			// Only these result codes keep the fetched HTML
			switch (result) {
				case HtmlFetchTask.EMPTY_PAGE:
				case HtmlFetchTask.NOT_STATUS_PAGE:
					owner.lastTrackInfoHtml = html;
					return;
				default:
					return;
			}
		}
	}

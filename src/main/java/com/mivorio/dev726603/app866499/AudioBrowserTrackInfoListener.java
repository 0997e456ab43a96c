package com.mivorio.dev726603.app866499;

/**
 * Fills the track-info dialog from loaded tags. A null trackInfo gives empty artist, album and
 * genre, and comment is always empty.
 */
final class AudioBrowserTrackInfoListener implements TrackInfoCallback {
		final Audio503752 audioBrowser;
		final AudioItem item;

		AudioBrowserTrackInfoListener(Audio503752 audioBrowser, AudioItem item) {
			this.audioBrowser=audioBrowser;
			this.item=item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			audioBrowser.removeDialog(3);
			// Fields are cleared before the new values are set.
			Audio503752.clearTrackInfoFields(audioBrowser);
			audioBrowser.title=item.title;
			if (trackInfo!=null) {
				audioBrowser.artist=trackInfo.artist;
				audioBrowser.album=trackInfo.album;
				audioBrowser.genre= trackInfo.year;
			} else {
				audioBrowser.artist ="";
				audioBrowser.album ="";
				audioBrowser.genre ="";
			}
			audioBrowser.comment ="";
			audioBrowser.url=item.uri;
			Audio503752.updateTrackInfoViews(audioBrowser);
			audioBrowser.showingTrackInfo =true;
			Audio503752.prepareTrackInfoDialog(audioBrowser);
			audioBrowser.showDialog(2);
		}
	}

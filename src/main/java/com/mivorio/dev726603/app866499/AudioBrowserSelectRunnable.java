/*
 * Replaces dialog 3 with dialog 2 for an item that has no fetched metadata. It fills only the
 * title and URI from the item, blanks the other fields, refreshes the views and marks the track
 * info as shown.
 */
package com.mivorio.dev726603.app866499;

final class AudioBrowserSelectRunnable implements Runnable {
		final Audio503752 audioBrowser;
		final AudioItem item;

		AudioBrowserSelectRunnable(Audio503752 audioBrowser, AudioItem item) {
			this.audioBrowser=audioBrowser;
			this.item=item;
		}

		@Override
		public final void run() {
			audioBrowser.removeDialog(3);
			Audio503752.clearTrackInfoFields(audioBrowser);
			Audio503752.prepareTrackInfoDialog(audioBrowser);
			audioBrowser.title=item.title;
			audioBrowser.artist = "";
			audioBrowser.album = "";
			audioBrowser.genre = "";
			audioBrowser.comment = "";
			audioBrowser.url=item.uri;
			Audio503752.updateTrackInfoViews(audioBrowser);
			audioBrowser.showingTrackInfo =true;
			audioBrowser.showDialog(2);
		}
	}

package com.mivorio.dev726603.app866499;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from an audio file. A tag the file does not hold is null.
 */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String genre;

	TrackInfo(MediaMetadataRetriever tags) {
		title = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
	}
}

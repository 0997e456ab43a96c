package com.mivorio.dev726603.app866499;

/**
 * Receives, on the main thread, the tags AssetMetadataTask or StreamInfoTask read: null when the
 * file could not be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}

package com.mivorio.dev726603.app866499;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened by the screen with AssetManager.openFd. The
 * descriptor is closed when read.
 */
public class AssetMetadataTask extends MetadataTask<TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(Object... files) {
		AssetFileDescriptor file = (AssetFileDescriptor) files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Not a file the retriever can read.
			return null;
		} finally {
			try {
				retriever.release();
				file.close();
			} catch (IOException e) {
				// already released
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}

package com.mivorio.dev726603.app866499;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status of a live stream: the /7.html page on the stream's host.
 */
public class MetadataFetchTask extends MetadataTask<ShoutcastInfo> {

	/**
	 * Called on the main thread. A failed read calls onError, then onShoutcastInfo with null.
	 */
	public interface DownloadCallback {
		void onShoutcastInfo(ShoutcastInfo info);

		/**
		 * code -1: the page holds no status line; -3: the server answered with an HTTP error.
		 * In both, html is the page it returned. code -2: the server could not be reached, html
		 * is null.
		 */
		void onError(String html, int code);
	}

	private final DownloadCallback callback;
	private String html;
	private int error;

	public MetadataFetchTask(DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(Object... streams) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL((String) streams[0]), "/7.html").openConnection();
			// A Shoutcast server sends the status page to browsers only, and the stream to others.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			html = read(ok ? connection.getInputStream() : connection.getErrorStream());
			error = ok ? -1 : -3;
			return ok ? ShoutcastInfo.parse(html) : null;
		} catch (IOException e) {
			html = null;
			error = -2;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				page.write(buffer, 0, n);
			}
			in.close();
		}
		return page.toString("UTF-8");
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			callback.onError(html, error);
		}
		callback.onShoutcastInfo(info);
	}
}

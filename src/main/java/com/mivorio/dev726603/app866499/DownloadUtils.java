package com.mivorio.dev726603.app866499;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP download of one file, reporting progress to a callback that may cancel it.
 */
public final class DownloadUtils {

    public interface Callback {
        /** Bytes between two progress reports. */
        int getUpdateThreshold();

        void setTotalBytes(long totalBytes);

        /** Returns true when the download is to stop. */
        boolean reportProgress(long progressBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Downloads fromUri into toFile, sending acceptHeader as Accept when given. A response other
     * than 200 or of an unacceptable MIME type is an IOException. A failed or cancelled download
     * leaves no file behind; a cancelled one returns normally.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : null;
            if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextReport = callback.getUpdateThreshold();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        if (callback.reportProgress(bytes)) {
                            return;
                        }
                        nextReport = bytes + callback.getUpdateThreshold();
                    }
                }
                complete = !callback.reportProgress(bytes);
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}

/*
 * Fetches one URL with a blocking GET and writes its body to a file. The caller hears from it only
 * through ProgressListener: setTotalBytes once with the announced length, getBufferSize once to
 * set the reporting step, then onProgress as bytes arrive. A true answer from onProgress ends the
 * download quietly, without an exception. A non-2xx status or a listed MIME type throws
 * IOException before any file is created.
 */
package com.allefen.atifaslam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Blocking HTTP GET into a file. The body goes to a temp file that is renamed on success, so no
 * partial target survives a failure or a cancel.
 */
public final class HttpDownloader {
    private HttpDownloader() {
    }

    public static void download(String fromUri, File target, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request; since redirects are followed, the code checked is
            // that of the final answer.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and case is ignored, so "Audio/MPEG; charset=x"
                // matches a listed "audio/mpeg".
                String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                for (String bad : unacceptableMimeTypes) {
                    if (mime.equalsIgnoreCase(bad)) throw new IOException("Unacceptable content type " + mime + ": " + fromUri);
                }
            }
            // getContentLength gives -1 when the length is unknown, which the listener sees as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // A report comes once at least step more bytes have arrived since the last one. With
            // step 8192 and reads of 5000 bytes, reports fall at 10000 and 20000. The floor of 1
            // keeps next moving forward.
            long step = Math.max(listener.getBufferSize(), 1);
            File temp = new File(target.getPath() + ".part");
            boolean written = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long next = step;
                long reported = -1;
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= next) {
                        next = bytes + step;
                        reported = bytes;
                        // Returning here leaves written false, so the finally deletes the partial
                        // temp file and the connection is still closed.
                        if (listener.onProgress(bytes)) return;
                    }
                }
                // the last report, so even a file smaller than one step is reported once
                if (bytes != reported && listener.onProgress(bytes)) return;
                written = true;
            } finally {
                if (!written) temp.delete();
            }
            // If the first rename fails, the old target is deleted and the rename tried once more;
            // if that also fails, the temp file is removed and the call throws.
            if (!temp.renameTo(target) && !(target.delete() && temp.renameTo(target))) {
                temp.delete();
                throw new IOException("Unable to write " + target);
            }
        } finally {
            connection.disconnect();
        }
    }

    public interface ProgressListener {
        int getBufferSize();

        void setTotalBytes(long total);

        /** @return true to cancel: the download stops and its partial file is deleted */
        boolean onProgress(long bytesSoFar);
    }
}

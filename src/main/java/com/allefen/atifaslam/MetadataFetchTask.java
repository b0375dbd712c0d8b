package com.allefen.atifaslam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's status from its SHOUTcast v1 server: the page {@code /7.html} on the
 * stream's host and port, whose body is
 * {@code currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle}.
 */
public class MetadataFetchTask extends TrackInfoTask<String, LookupResult> {
    /** The answer holds no {@code <body>...</body>}. */
    static final int ERROR_NOT_PARSEABLE = -1;
    /** The server could not be read. */
    static final int ERROR_IO = -2;
    /** No SHOUTcast v1 server: HTTP 404, or a page whose body is not the status line. */
    static final int ERROR_NOT_SHOUTCAST = -3;

    private static final int TIMEOUT_MS = 15000;
    // The status page is short; a server that answers with its audio stream is cut off here.
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final ResultListener listener;
    private String streamUrl;
    private int errorCode;

    public interface ResultListener {
        void onResult(LookupResult result);

        /** {@code url} is the stream URL that was asked; {@code onResult(LookupResult.empty())} follows. */
        void onFailure(String url, int code);
    }

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LookupResult doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            URL stream = new URL(streamUrl);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // SHOUTcast v1 answers other clients with the stream instead of the page.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    errorCode = ERROR_NOT_SHOUTCAST;
                    return null;
                }
                if (code / 100 != 2) {
                    errorCode = ERROR_IO;
                    return null;
                }
                page = readPage(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        }
        return parse(page);
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private LookupResult parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int open = lower.indexOf("<body>");
        int close = open < 0 ? -1 : lower.indexOf("</body>", open);
        if (close < 0) {
            errorCode = ERROR_NOT_PARSEABLE;
            return null;
        }
        // The song title is the last field and may itself hold commas.
        String[] fields = page.substring(open + "<body>".length(), close).trim().split(",", 7);
        if (fields.length < 7) {
            errorCode = ERROR_NOT_SHOUTCAST;
            return null;
        }
        LookupResult result = new LookupResult(fields[6]);
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_SHOUTCAST;
            return null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onFailure(streamUrl, errorCode);
            listener.onResult(LookupResult.empty());
        }
    }
}

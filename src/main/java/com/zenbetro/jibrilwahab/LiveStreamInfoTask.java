/*
 * Runs one statistics request per task. doInBackground derives the 7.html address from the stream
 * URI, downloads the page and parses its body. onPostExecute then hands the result to whichever of
 * the listener or the callback the constructor set. Any failure along the way, network or parse,
 * comes out as a null result that onPostExecute replaces with the empty statistics, so receivers
 * never get null. The uri field carries the request from the first step to the second. parse is
 * static and package-visible, so it also works on a page obtained some other way.
 */
package com.zenbetro.jibrilwahab;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the listener statistics of a live stream from the SHOUTCAST-style page 7.html on the
 * stream's host and port. The page body is one comma-separated line: current listeners, stream
 * status (1 online, 0 offline), peak listeners, max listeners, unique listeners, bitrate and the
 * song title, which may itself hold commas. A page that cannot be fetched or parsed gives
 * StreamStatistics.empty().
 */
class LiveStreamInfoTask extends TrackInfoTask<String, StreamStatistics> {

    /**
     * Receives the statistics, or StreamStatistics.empty() when the page gave none. Declared here
     * so that LiveStreamInfoTask.Callback does not name the inherited TrackInfoTask.Callback.
     */
    interface Callback {
        void onStatisticsReceived(StreamStatistics stats);
    }

    /**
     * Used for both the connect and each read, so no single wait lasts longer than ten seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * The non-greedy group stops at the first closing tag, and DOTALL lets the body span lines.
     * Attributes on the body tag are allowed.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackInfoTaskListener listener;
    private final Callback callback;
    /** Set in doInBackground, read in onPostExecute. */
    private String uri;

    LiveStreamInfoTask(TrackInfoTaskListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    LiveStreamInfoTask(Callback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected StreamStatistics doInBackground(String... uris) {
        // Only the first uri is used. It is kept so onPostExecute can report which stream the
        // result belongs to.
        uri = uris[0];
        try {
            return parse(fetchPage(uri));
        } catch (IOException e) {
            e.printStackTrace();
            // A null from here or from parse is turned into StreamStatistics.empty() in
            // onPostExecute.
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamStatistics stats) {
        // Each constructor sets exactly one of listener and callback, so this choice picks the one
        // that was given.
        if (listener != null) {
            // The uri goes back with every result: the activity keeps it and does not fetch that
            // stream again.
            listener.trackInfoReceived(uri, stats != null ? stats : StreamStatistics.empty());
        } else {
            callback.onStatisticsReceived(stats != null ? stats : StreamStatistics.empty());
        }
    }

    /**
     * Returns the body of http://host:port/7.html for the stream's host and port, or null when the
     * server answers with anything but 200.
     */
    private static String fetchPage(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTCAST servers send the stream itself, not the page, to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; a non-200 answer reads no body and leads to a
            // null, and so to empty statistics.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // Decoding only after every byte is collected keeps a multi-byte character that is
                // split across two reads intact.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Runs even when reading throws, so the connection is released on every path.
            connection.disconnect();
        }
    }

    /**
     * Parses a 7.html page, for example "<body>12,1,34,100,9,128,Artist - Song</body>". Returns
     * null when the page is null, has no body, has fewer than seven fields or a count that is not
     * a number.
     */
    static StreamStatistics parse(String page) {
        if (page == null) {
            return null;
        }
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit keeps the commas of the song title in the last field.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Trimming accepts spaces around the numbers, as in "12, 1, 34". A blank or
                // non-numeric count ends the parse with null.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The song title is HTML text: entities such as &amp; are decoded.
        @SuppressWarnings("deprecation")
        String songTitle = Html.fromHtml(fields[6]).toString().trim();
        return new StreamStatistics(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], songTitle);
    }
}

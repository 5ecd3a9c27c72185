package unnamed;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page (/7.html on the stream's host and port) of a live stream:
 * "current listeners,status,peak,max,unique,bitrate,song title". A {@link MetadataTask.StatusListener}
 * is also told the outcome for the stream URL: 200 when the page was read, -1 when the request
 * failed (no connection or an HTTP error), -3 when the reply was no status page.
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;

    private String url;
    private int statusCode;

    public ShoutcastMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the stream itself, not the page, to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                statusCode = -1;
                return null;
            }
            StreamMetadata metadata = parse(read(connection.getInputStream()));
            statusCode = metadata != null ? HttpURLConnection.HTTP_OK : -3;
            return metadata;
        } catch (IOException e) {
            statusCode = -1;
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener instanceof StatusListener) ((StatusListener) listener).onStatus(url, statusCode);
        super.onPostExecute(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line's fields, or null when the page does not hold them. */
    private static StreamMetadata parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) return null;
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

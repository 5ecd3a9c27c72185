package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** The HTTP requests of the app's downloads. */
public final class HttpUtils {

    /** Told of a download's size and progress; onProgress returns true to stop it. */
    public interface DownloadListener {
        int getProgressIncrement();

        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long total);
    }

    private HttpUtils() {
    }

    /**
     * Connects to the URL, following redirects between http and https too, and throws for an
     * HTTP error status.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectTimeout, int readTimeout) throws IOException {
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && redirects < 5) {
                connection.disconnect();
                url = new URL(new URL(url), location).toString();
            } else if (status >= 400) {
                String message = "HTTP " + status + " " + connection.getResponseMessage();
                connection.disconnect();
                throw new IOException(message);
            } else {
                return connection;
            }
        }
    }

    /** Whether the reply's content type, without its parameters, is one of the given ones. */
    public static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        return types.contains(type.trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the reply to a ".part" file beside the target and renames it at the end, so that a
     * target that exists is always complete. The listener hears of every increment and of the end;
     * when it asks to stop, the part is deleted and nothing else happens.
     */
    public static void downloadToFile(HttpURLConnection connection, File target, DownloadListener listener)
            throws IOException {
        listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
        File part = new File(target.getPath() + ".part");
        boolean complete = false;
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                boolean stopped = false;
                for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= listener.getProgressIncrement()) {
                        reported = done;
                        stopped = listener.onProgress(done);
                    }
                }
                complete = !stopped && (reported == done || !listener.onProgress(done));
            } finally {
                out.close();
            }
        } finally {
            in.close();
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
        if (complete && !part.renameTo(target)) {
            part.delete();
            throw new IOException("Unable to write " + target);
        }
    }
}

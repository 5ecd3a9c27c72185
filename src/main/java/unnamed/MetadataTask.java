package unnamed;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info off the main thread. Unless cancelled, a task tells
 * its listener exactly once, on the main thread: a {@link Listener} gets a StreamMetadata
 * ({@link StreamMetadata#empty()} when there is none), a {@link TrackInfoListener} gets the
 * TrackInfo its task read (null when there is none).
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    public interface Listener {
        void onMetadataReady(StreamMetadata metadata);
    }

    /** Also told the outcome of each status-page query (see ShoutcastMetadataTask). */
    public interface StatusListener extends Listener {
        void onStatus(String url, int statusCode);
    }

    protected final Listener listener;
    protected final TrackInfoListener trackInfoListener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
        this.trackInfoListener = null;
    }

    protected MetadataTask(TrackInfoListener trackInfoListener) {
        this.listener = null;
        this.trackInfoListener = trackInfoListener;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (trackInfoListener != null) {
            trackInfoListener.onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : null);
        } else if (listener != null) {
            listener.onMetadataReady(result instanceof StreamMetadata ? (StreamMetadata) result : StreamMetadata.empty());
        }
    }
}

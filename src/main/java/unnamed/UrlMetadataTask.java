/*
 * Reads a remote file's artist, album and year off the calling thread. doInBackground points a
 * MediaMetadataRetriever at the URL, readTags turns what it extracts into a TrackInfo, and release
 * frees the retriever on every path, whether reading succeeded or not.
 */
package unnamed;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file (see MetadataTask for what it reports). */
public class UrlMetadataTask extends MetadataTask<String> {

    public UrlMetadataTask(Listener listener) {
        super(listener);
    }

    public UrlMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        // With no trackInfoListener set, nothing is read and no retriever is made.
        if (trackInfoListener == null) return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A URL the retriever cannot open or read gives null, the same result as a file
            // without tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The retriever's artist, album and year, or null when it has none of them. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One tag is enough for a result: a file with only a year still yields a TrackInfo whose
        // artist and album are null.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failure here is swallowed, so freeing the retriever never replaces the result
            // already chosen in doInBackground.
            retriever.release();
        } catch (Exception e) {
            // Already released.
        }
    }
}

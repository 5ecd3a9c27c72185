/*
 * Reads a track's tags from an asset's descriptor in the background; MetadataTask hands the result
 * to the listener. A plain Listener makes it return null without reading.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a file bundled in the app's assets (see MetadataTask for what it reports). */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The finally still releases the retriever and closes the descriptor on this early
            // return.
            if (trackInfoListener == null) return null;
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return UrlMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            UrlMetadataTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }
}

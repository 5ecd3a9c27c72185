package unnamed;

/** A live stream's server status: online flag, listener counts, bitrate (kbps) and song title. */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String songTitle = "";

    /** The one instance that stands for "no status known"; callers compare with it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

package unnamed;

/** Told a file's tags by AssetMetadataTask or UrlMetadataTask: null when none can be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}

package unnamed;

/** A file's tags; a field is null when the file does not carry it. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}

package unnamed;

/** How the user prefers to play remote tracks. */
public enum StreamMode {
    STREAM
}

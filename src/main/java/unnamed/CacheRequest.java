package unnamed;

/** A pending request to the audio cache service; the screens hold none yet. */
public class CacheRequest {
}

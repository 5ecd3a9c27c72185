package unnamed;

/**
 * The user's audio cache choices. The app has no settings screen for them, so they keep their
 * defaults: downloaded files are kept, and queued downloads are taken up again.
 */
public class CachePreferences {

    public static boolean isSaveCachedEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}

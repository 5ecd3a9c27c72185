package unnamed;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Turns the web screens' links into the form that is handed to other apps. */
public class UriRewriter {

    /** The link handed to the app of the given request code: the code names no change to it. */
    public static Uri rewrite(Uri uri, int code) {
        return uri;
    }

    /**
     * A link that another app can open: an intent: link's browser_fallback_url (an error when it
     * has none), any other link as it is.
     */
    public static Uri resolve(Uri uri) throws URISyntaxException {
        if (!"intent".equals(uri.getScheme())) return uri;
        String fallback = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url");
        if (fallback == null) throw new URISyntaxException(uri.toString(), "no browser_fallback_url");
        return Uri.parse(fallback);
    }
}

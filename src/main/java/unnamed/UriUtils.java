package unnamed;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** What the web screens need to know about a link, and its text for a message. */
public class UriUtils {

    private static final int MAX_DISPLAY_LENGTH = 60;

    /** A link to a screen of this app. */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** A web or bundled page, which the WebView shows itself. */
    public static boolean isInternalLink(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || uri.toString().startsWith("file:///android_asset/");
    }

    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String trimForDisplay(String text) {
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** A tel: link with just the number that the dialer takes (digits, +, *, #). */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}

package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts what the web screens' links ask for in this app or in other apps. */
public class LinkLauncher {

    private static final String NAVIGATION_PAGE = "com.mivorio.dev665279.app978709.NAVIGATION_PAGE";

    /**
     * Opens an app link, mivorio://Screen/page.html: the app's screen of that class name, showing
     * that bundled page. False when there is no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        try {
            Intent intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + uri.getHost()));
            String page = uri.getPath();
            if (page != null && page.length() > 1) intent.putExtra(NAVIGATION_PAGE, page);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Hands the URL to a browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A message composer for an sms: or smsto: link, its ?body= as the message text. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(parts[0]), null));
        if (parts.length > 1) {
            for (String param : parts[1].split("&")) {
                if (param.startsWith("body=")) intent.putExtra("sms_body", Uri.decode(param.substring(5)));
            }
        }
        return intent;
    }
}

/*
 * Robolectric tests for three web screens. Each test opens a screen by tapping its title in the
 * launcher, then calls the screen's WebViewClient callbacks directly, because ShadowWebView
 * renders nothing and only records loaded URLs, history and back calls. The tests then check which
 * intents the screen starts, which toasts it shows, which URL it loads and whether it finishes.
 * The link table feeds two tests: one where an app answers each link and one where no app does.
 */
package com.mivorio.dev665279.app978709;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Each row holds a link, the intent action it should start, and the name of the string
     * resource toasted when no app can handle it; the name is resolved by getIdentifier at run
     * time, so a renamed resource fails only in that test.
     */
    private static final String[][] LINKS = {
            {"tel:+15550100", Intent.ACTION_DIAL, "dialer_not_available"},
            {"mailto:hello@example.com", Intent.ACTION_VIEW, "no_email_clients_configured"},
            {"geo:0,0?q=Main+Street+1", Intent.ACTION_VIEW, "no_app_found_to_open_map_location"},
            {"market://details?id=com.mivorio.dev665279.app978709", Intent.ACTION_VIEW, "no_app_found_to_open_market_link"},
    };

    /** Starts the screen by tapping its title in the launcher. */
    private static <T extends MivorioActivity> T open(Class<T> type, int title) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.tap(launcher, launcher.getString(title));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Checking the launcher's intent before building the screen makes a wrong title-to-screen
        // mapping fail here rather than inside a later assertion.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // Runs whatever setup posted to the main looper, so tests read the screen's state after it
        // has settled.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static WebView webView(MivorioActivity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    private static WebViewClient client(MivorioActivity screen) {
        return shadowOf(webView(screen)).getWebViewClient();
    }

    private static String page(MivorioActivity screen, String name) {
        return "file:///android_asset/" + screen.getClass().getSimpleName() + "/" + name;
    }

    private static void assertOpens(Class<? extends MivorioActivity> type, int title, int content) throws Exception {
        MivorioActivity screen = open(type, title);
        assertEquals(screen.getString(title), screen.getSupportActionBar().getTitle());
        String url = shadowOf(webView(screen)).getLastLoadedUrl();
        assertEquals(screen.getString(content), url);
        assertEquals(page(screen, "index.html"), url);
        // Opening the path without the asset prefix throws IOException if the page is not bundled,
        // so the string resource cannot name a missing file.
        screen.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    @Test
    public void eachScreenShowsItsTitleAndLoadsItsPage() throws Exception {
        assertOpens(Website738214.class, R.string.Website738214_activity_title, R.string.Website738214_webview_content);
        assertOpens(Website738215.class, R.string.Website738215_activity_title, R.string.Website738215_webview_content);
        assertOpens(Website738218.class, R.string.Website738218_activity_title, R.string.Website738218_webview_content);
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsThePage() {
        Website738215 screen = open(Website738215.class, R.string.Website738215_activity_title);
        assertNotNull(screen.refreshItem);
        String other = page(screen, "archive.html");
        // ShadowWebView fires no page events, so the test calls onPageStarted and onPageFinished
        // itself; the refresh item carries an action view only between the two.
        client(screen).onPageStarted(webView(screen), other, null);
        assertNotNull(screen.refreshItem.getActionView());
        client(screen).onPageFinished(webView(screen), other);
        assertNull(screen.refreshItem.getActionView());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh loads the page last seen starting, here archive.html rather than the index
        // loaded at setup.
        assertEquals(other, shadowOf(webView(screen)).getLastLoadedUrl());
    }

    @Test
    public void appLinksStartTheMatchingIntent() {
        Website738218 screen = open(Website738218.class, R.string.Website738218_activity_title);
        for (String[] link : LINKS) {
            assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), link[0]));
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[1], intent.getAction());
            // Comparing the decoded data string means percent-escaping inside the intent's URI
            // does not affect the match.
            assertEquals(link[0], Uri.decode(intent.getData().toString()));
        }
    }

    @Test
    public void linkWithoutAppShowsToast() {
        Website738218 screen = open(Website738218.class, R.string.Website738218_activity_title);
        // With checkActivities on, starting an activity that nothing resolves throws, so each link
        // takes the no-app path; shouldOverrideUrlLoading must still return true and leave a
        // toast.
        shadowOf(screen.getApplication()).checkActivities(true);
        for (String[] link : LINKS) {
            assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), link[0]));
            int message = screen.getResources().getIdentifier(link[2], "string", screen.getPackageName());
            assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void appLinkOpensTheScreenOnItsBundledPage() {
        Website738214 screen = open(Website738214.class, R.string.Website738214_activity_title);
        // The mivorio link names the target screen and the page; the started intent, built into
        // Website738218, must load hours.html from that screen's own asset folder.
        assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "mivorio://Website738218/hours.html"));
        Website738218 target = Robolectric.buildActivity(Website738218.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals(page(target, "hours.html"), shadowOf(webView(target)).getLastLoadedUrl());
    }

    @Test
    public void webLinkStaysInWebView() {
        Website738214 screen = open(Website738214.class, R.string.Website738214_activity_title);
        // Returning false lets the WebView load the page itself, so no activity is started.
        assertFalse(client(screen).shouldOverrideUrlLoading(webView(screen), page(screen, "about.html")));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void backWalksHistoryBeforeLeaving() {
        Website738214 screen = open(Website738214.class, R.string.Website738214_activity_title);
        ShadowWebView web = shadowOf(webView(screen));
        web.pushEntryToHistory(page(screen, "index.html"));
        web.pushEntryToHistory(page(screen, "about.html"));

        // With two history entries the first back press goes back once and keeps the screen; the
        // second finds nothing to go back to and finishes it.
        pressBack(screen);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(screen.isFinishing());
        pressBack(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void upReturnsToLauncher() {
        Website738215 screen = open(Website738215.class, R.string.Website738215_activity_title);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backAfterRendererCrashLeavesTheScreen() {
        backAfterRendererCrash(open(Website738214.class, R.string.Website738214_activity_title));
        backAfterRendererCrash(open(Website738215.class, R.string.Website738215_activity_title));
        backAfterRendererCrash(open(Website738218.class, R.string.Website738218_activity_title));
    }

    private static void backAfterRendererCrash(MivorioActivity screen) {
        // The detail reports a crash; the client must return true, which tells the WebView
        // framework it handled the gone renderer, and a back press must then finish the screen.
        assertTrue(client(screen).onRenderProcessGone(webView(screen), new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        pressBack(screen);
        assertTrue(screen.isFinishing());
    }

    private static void pressBack(MivorioActivity screen) {
        // Sends both key down and key up, since an activity may act on either one.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}

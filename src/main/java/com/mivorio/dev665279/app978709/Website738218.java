/*
 * Hosts one web page in a WebView and sends link taps, load errors, location prompts and downloads
 * to the matching Android handlers. PageViewClient decides in handleUrl whether a URL loads in
 * place or goes to another app, and records it in lastUrl. PageChromeClient answers storage-quota
 * and geolocation prompts, parking a geolocation callback that onRequestPermissionsResult later
 * completes. onCreate configures the WebView, then loads a bundled asset page, saved state or the
 * default URL resource. The fields currentUrl, pageLoading, isResumed and refreshItem tie the
 * clients to the menu and lifecycle.
 */
package com.mivorio.dev665279.app978709;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

import unnamed.AdLoader;
import unnamed.LinkLauncher;
import unnamed.RefreshIndicator;
import unnamed.ThemeHelper;
import unnamed.UriRewriter;
import unnamed.UriUtils;

public class Website738218 extends MivorioActivity {
    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the style has not been resolved yet; onCreate fills it from ThemeHelper only while
     * it still holds -1.
     */
    int styleId = -1;

    private int lastIndex = -1;

    /**
     * When set, links are converted to web links and opened with other apps.
     */
    private boolean handleDeepLinks = false;

    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
     * mid-load still shows the spinning refresh item.
     */
    private boolean pageLoading = false;

    /**
     * Controls both the WebView geolocation setting in onCreate and the prompt handler; while
     * false, every site request for location is answered with a denial.
     */
    private boolean geolocationEnabled = false;

    /**
     * One switch for five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Holds the WebView's geolocation callback and origin while a permission request or rationale
     * dialog is open; onRequestPermissionsResult invokes the callback and clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Last page that started loading, skipping about:blank so the error placeholder never
     * overwrites it; used to match failing URLs, for Retry and for the refresh menu item.
     */
    private String currentUrl;
    /**
     * Set by onResume and cleared by onPause; the connection error dialog is shown only while it
     * is true.
     */
    private boolean isResumed;
    /**
     * Null until onCreateOptionsMenu runs, so every refresh-indicator call checks it first.
     */
    MenuItem refreshItem;

    WebView webView;

    final class PageViewClient extends WebViewClient {
        private PageViewClient() {
        }

        /**
         * The last URL handled or opened, used as the retry target when navigation lands on
         * about:blank; starts empty.
         */
        String lastUrl = "";

        /**
         * The URI is recorded before launching, so even a failed launch becomes the retry target.
         * Any exception counts as failure and returns false; passing 0 as toastMessage suppresses
         * the toast.
         */
        private boolean startActivityWithToast(String action, Uri uri, int toastMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (final Exception ex) {
                if (toastMessage != 0) {
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like startActivityWithToast, but the intent comes from LinkLauncher.createSmsIntent with
         * the original scheme, and a failure always shows the generic no-app message.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = LinkLauncher.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (final Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL was consumed here and the WebView must not load it, false to
         * let the WebView load it. Checks run in order: app links, fixed schemes, deep-link mode,
         * the asset root, about:blank retry, then everything else.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App URIs are checked before any scheme test, so they are always handed to
            // LinkLauncher and never load in the WebView.
            if (UriUtils.isAppLink(uri)) {
                // Try to open the file
                if (!LinkLauncher.openAppLink(Website738218.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            // The tel URI is converted to a dial URI and rewritten before ACTION_DIAL; true is
            // returned whether or not a dialer opened, so the WebView does not try to load it.
            if ("tel".equals(scheme)) {
                startActivityWithToast(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // SMS links are handled here only when deep-link mode is off; with it on they fall
            // through to the deep-link branch below.
            if (!handleDeepLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentForUri(UriRewriter.rewrite(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startActivityWithToast(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startActivityWithToast(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startActivityWithToast(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startActivityWithToast(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In deep-link mode, internal links load in place and every other link is resolved to
            // a web URI and opened outside the WebView.
            if (handleDeepLinks) {
                Uri universalWebUri = null;
                String universalWebUriString = null;
                try {
                    if (UriUtils.isInternalLink(uri)) {
                        // Load it in the WebView
                        lastUrl = url;
                        return false;
                    }

                    universalWebUri = UriRewriter.resolve(uri);
                    universalWebUriString = universalWebUri.toString();

                    // Only ActivityNotFoundException is caught here, showing a toast; any other
                    // exception from resolving or opening reaches the outer catch.
                    try {
                        // We'll try to open this URL in other apps, if we fail show error message.
                        LinkLauncher.openInBrowser(view.getContext(), universalWebUriString);
                    } catch (final ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = universalWebUriString;
                    return true;
                } catch (final Exception e) {
                    // If the failure came after resolving, universalWebUri is set and its text is
                    // shown; otherwise the original URI is shown, shortened when it is an internal
                    // link. The link is consumed in every case.
                    String errorMessage;
                    if (UriUtils.isInternalLink(uri)) {
                        errorMessage = getString(R.string.failed_to_open_url, UriUtils.trimForDisplay(UriUtils.toDisplayString(uri)));
                    } else {
                        if (universalWebUri != null) {
                            Toast.makeText(Website738218.this.getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.toDisplayString(universalWebUri)),
                                    Toast.LENGTH_SHORT).show();
                            lastUrl = universalWebUriString;
                            return true;
                        }

                        errorMessage = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    }
                    Toast.makeText(Website738218.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            }

            // The bundled asset root loads in the WebView without being recorded in lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            if ("about:blank".equalsIgnoreCase(url)) {
                // Retry the link that led to the blank page
                Uri lastUri = Uri.parse(lastUrl);
                // If lastUrl uses one of the listed schemes it is dispatched through handleUrl
                // again; any other value is loaded straight into the WebView. For example, after a
                // tel link set lastUrl, a move to about:blank repeats the dial attempt.
                boolean isDeeplink = lastUri != null
                        && ("mivorio".equals(lastUri.getScheme())
                        || "tel".equals(lastUri.getScheme())
                        || "mailto".equals(lastUri.getScheme())
                        || "geo".equals(lastUri.getScheme())
                        || "market".equals(lastUri.getScheme())
                        || "vnd.youtube".equals(lastUri.getScheme())
                        || "sms".equals(lastUri.getScheme())
                        || "smsto".equals(lastUri.getScheme())
                );
                if (isDeeplink) {
                    handleUrl(view, lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Any other URL, such as an ordinary https page, is recorded and loaded in the
            // WebView.
            lastUrl = url;
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Pairs with onPageStarted: clears the loading flag and stops the indicator, then
            // syncs cookies so they persist.
            pageLoading = false;
            if (refreshItem != null) {
                RefreshIndicator.stop(refreshItem);
            }
            CookieSyncManager.getInstance().sync();

            // Once the blank error placeholder has loaded, history is cleared so canGoBack in
            // onKeyDown is false and back leaves the activity rather than returning to the failed
            // page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;

            // Does nothing visible until the menu exists; onCreateOptionsMenu catches up via
            // pageLoading.
            showRefreshLoading();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; both overloads share the same dialog logic.
            showConnectionErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionErrorDialog(view, request.getUrl().toString());
        }

        /**
         * Only errors for the page in currentUrl are handled, so a failing image or script with a
         * different URL is ignored. Loading about:blank does not change currentUrl, so Retry
         * reloads the original page.
         */
        private void showConnectionErrorDialog(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Replace the failed page with a blank one
                view.loadUrl("about:blank");

                // The placeholder still loads while in the background, but the dialog needs a
                // visible, non-finishing activity.
                if (!isResumed || isFinishing()) {
                    // Only show the dialog while the activity is in the foreground
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Website738218.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");

                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Attempt to load the URL again
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

            // After the renderer dies the WebView is destroyed and the field set to null;
            // lifecycle, back-key, save and refresh code check for null before using it. Returning
            // true reports the crash as handled.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Request-based overload from API 24; routes to the same handleUrl as the String
            // overload.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded in lastUrl and consumed by returning true, so
            // nothing loads.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            else {
                lastUrl = url;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }

        @Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the site's estimate; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Three outcomes: deny when geolocation is off, grant when both location permissions are
         * already held, otherwise ask the user and finish the callback later.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // Don't allow location for WebView
                callback.invoke(origin, false, false);
                return;
            }

            // Check if the permission was already granted
            if (ContextCompat.checkSelfPermission(Website738218.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Website738218.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Permission was already allowed
                callback.invoke(origin, true, false);
                return;
            }

            // Permission is missing, request permission
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            // When no rationale is needed for either permission the system request goes out
            // directly; otherwise an explanation dialog comes first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Website738218.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Website738218.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Request permission directly
                ActivityCompat.requestPermissions(Website738218.this, locationPermissions, 1);
            } else {
                // Show alert first
                String alertMessage = getString(R.string.location_permission_request);
                // OK starts the system request, whose result completes the callback later; Cancel
                // denies at once. The third invoke argument false means the decision is not
                // retained.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Website738218.this, locationPermissions, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Deny location access
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };

                // Dismissing the dialog by back or outside tap counts as a denial so the page is
                // not left waiting for an answer.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(Website738218.this);
                builder.setMessage(alertMessage)
                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
            }
        }
    }

    // Calls a no-argument WebView method by name, ignoring any failure
    private void invokeWebViewMethod(String name) {
        // Looked up by name at run time; a null webView after a renderer crash makes the call a
        // no-op.
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore method not found
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume; both rely on the instance
        // created in onCreate.
        CookieSyncManager.getInstance().stopSync();

        // Cleared so connection errors during the pause replace the page without showing a dialog.
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        isResumed = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Without a pending prompt, for example after the activity was recreated, the
                // result goes to the superclass.
                if (pendingGeoCallback == null || pendingGeoOrigin == null) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }

                // Granted only if at least one result exists and all are granted; an empty array
                // counts as denied, and [GRANTED, DENIED] gives false.
                boolean granted = (grantResults.length > 0);
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }

                pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                // Cleared so a later result cannot invoke the same callback twice.
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website738218_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolve the activity style once
        if (styleId == -1) {
            styleId = ThemeHelper.getStyleId(this);
        }

        setToolbarTitle(R.string.Website738218_activity_title);

        // Must run before anything calls CookieSyncManager.getInstance, which onResume, onPause
        // and onPageFinished all do.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        // Both clients are installed before any URL loads, so the first navigation already passes
        // through handleUrl.
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie control exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Allow third-party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // The download is offered to an app that handles its MIME type; if none exists,
                // the URL is opened through LinkLauncher instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException ex) {
                    LinkLauncher.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev665279.app978709.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            webView.loadUrl("file:///android_asset/Website738218" + page);
        }
        // Restore any previous state
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Website738218_webview_content));
        }

        // The content ad is loaded after the WebView setup; onDelayedAdLoad repeats the same load
        // into the same layout.
        LinearLayout contentAd = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAd, AdLoader.Placement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate; skipped after a renderer crash has nulled the
        // WebView.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the WebView client can start and stop the refresh indicator on this item.
        refreshItem = menu.findItem(R.id.refresh);
        // A load that began before the menu existed gets its indicator now.
        if (pageLoading) {
            showRefreshLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; with no history left, including after the blank
        // placeholder cleared it, the activity's default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Safe to call before the menu exists; it only acts once refreshItem is set.
     */
    protected final void showRefreshLoading() {
        if (refreshItem != null) {
            RefreshIndicator.start(refreshItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl instead of reloading means that after an error the failed
                    // page is fetched again rather than the blank placeholder; reload is the
                    // fallback before any page has started.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAd = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAd, AdLoader.Placement.CONTENT);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

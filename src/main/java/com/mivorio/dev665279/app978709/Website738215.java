/*
 * Shows web content in a WebView inside the app's toolbar activity. The start page is a bundled
 * asset named by an intent extra, the saved WebView state, or a configured start URL. PageClient
 * keeps the page in the WebView or hands special schemes to other apps, and keeps currentUrl and
 * lastUrl so it can show a retry dialog over a blank page after a load error. ChromeClient answers
 * geolocation prompts and stores the callback and origin until onRequestPermissionsResult can
 * answer them. The lifecycle methods pause and resume the WebView and cookie syncing, and toggle
 * the resumed flag that controls when error dialogs appear.
 */
package com.mivorio.dev665279.app978709;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Website738215 extends MivorioActivity {
	WebView webView;
	int styleId = -1;
	/**
	 * Last URL that started loading, not counting about:blank; it is used by the error filter, the
	 * Retry button and the refresh item.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; connection error dialogs are only shown while it is set.
	 */
	private boolean resumed;
	private int pendingRequestCode = -1;
	/**
	 * When true, handleUrl skips the SMS branch and opens any link that is not internal in a
	 * browser instead of the WebView.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can restart the
	 * spinner when the menu is built during a load.
	 */
	private boolean loading = false;
	/**
	 * While false, every geolocation prompt is denied at once and the WebView setting is never
	 * switched on.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the zoom and wide-viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Pending geolocation answer, kept from the prompt until the permission result or a dialog
	 * choice answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both location permissions are requested together under request code 1.
	 */
	private final static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Null until the options menu is inflated, so every use checks it first.
	 */
	MenuItem refreshItem;
	
	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB yields a quota of 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// If both permissions are already held, the page is allowed at once; the retain flag
			// is false, so the WebView asks again next time.
			if (ContextCompat.checkSelfPermission(Website738215.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Website738215.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			// Stored before either branch because the answer arrives later, through the dialog or
			// onRequestPermissionsResult.
			geoCallback = callback;
			geoOrigin = origin;
			// If the system says a rationale should be shown, a dialog explains the request first,
			// and the permissions are requested only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Website738215.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Website738215.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int choice) {
						switch (choice) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request code 1 must match the check in onRequestPermissionsResult,
							// or the stored callback is never answered.
							ActivityCompat.requestPermissions(Website738215.this,
									locationPermissions, 1);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							geoCallback.invoke(geoOrigin, false, false);
							break;
						}
					}
				};
				// Dismissing the dialog without a button counts as a denial, so the page still
				// gets an answer.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				};
				new AlertDialog.Builder(Website738215.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
			} else {
				// Request permissions
				ActivityCompat.requestPermissions(Website738215.this,
						locationPermissions, 1);
			}
		}
	}
	final class PageClient extends WebViewClient {
		/**
		 * URL of the last navigation this client handled or handed off; it is replayed when
		 * about:blank is loaded.
		 */
		String lastUrl = "";

        /**
         * Only errors for the current main URL count, so a failing image or script with a
         * different URL is ignored. The view is then blanked, and onPageStarted does not record
         * about:blank as currentUrl, so Retry reloads the failed page.
         */
        private void showConnectionError(final WebView view, String url) {
            if (currentUrl == null || !currentUrl.equals(url)) {
                return;
            }
            view.loadUrl("about:blank");
            // The dialog is skipped when the activity is paused or finishing, because there is no
            // foreground window to show it in.
            if (resumed &&
                    !isFinishing()) {
                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(Website738215.this);
                dialogBuilder.setTitle("No Internet connection");
                dialogBuilder.setMessage("Please check your connection and try again.");
                dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        }

        @Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				RefreshIndicator.stop(refreshItem);
			}
			// Cookies are pushed to storage after each page.
			CookieSyncManager.getInstance().sync();
			// Clearing history on the blank error page means the back key in onKeyDown finds
			// nothing to return to.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			// Starts the toolbar spinner; onPageFinished stops it again.
			startRefreshAnimation();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
            // Both error overloads pass the failing URL to showConnectionError, and the URL filter
            // there decides whether the error is shown.
            showConnectionError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.O)
		@Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are consumed even when they fail to open; the toast shows the link and
            // lastUrl still records it.
            if (UriUtils.isAppLink(uri)) {
                if (!LinkLauncher.openAppLink(Website738215.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				launchActivity(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!useExternalHandler) {
				// SMS
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					launchIntent(UriRewriter.rewrite(uri, 5432), scheme);
					return true;
				}
			}
			if ("mailto".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Internal links return false and stay in the WebView. Other links are resolved and
			// opened in a browser, and any exception on the way falls through to the toast choice
			// below.
			if (useExternalHandler) {
				Uri externalUrl = null;
                String directUrl = null;
                try {
                    if (UriUtils.isInternalLink(uri)) {
                        lastUrl = url;
                        // Let it be handled automatically
                        return false;
                    }
					externalUrl = UriRewriter.resolve(uri);
                    directUrl = externalUrl.toString();
                    try {
						LinkLauncher.openInBrowser(view.getContext(), directUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(
								getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = directUrl;
					return true;
				} catch (Exception e) {
					// Ignore
				}
                int toastStringId;
                String urlForToast;
                if (UriUtils.isInternalLink(uri)) {
                    toastStringId = R.string.failed_to_open_url;
                    urlForToast = UriUtils.trimForDisplay(UriUtils.toDisplayString(uri));
                } else if (externalUrl != null) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(externalUrl)), Toast.LENGTH_SHORT).show();
                    lastUrl = directUrl;
                    return true;
                } else {
                    toastStringId = R.string.failed_to_open_url;
                    urlForToast = UriUtils.toDisplayString(uri);
                }
                Toast.makeText(
                        getApplicationContext(),
                        getString(
                                toastStringId, urlForToast), Toast.LENGTH_SHORT).show();
                lastUrl = url;
			    return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// A blank load replays the previous navigation. For example, if lastUrl is
			// "mailto:a@b", it goes back through handleUrl and the mail app is launched again; an
			// ordinary http URL is loaded in the view.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
                boolean openedByApp = false;
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastUriScheme) || "tel".equals(lastUriScheme) ||
                        "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) ||
                        "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) ||
                        "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme)) {
                        openedByApp = true;
                    }
                }
                if (openedByApp) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
			} else {
				// Every other URL is remembered and left to the WebView.
				lastUrl = url;
			}
			return false;
		}

		/**
		 * lastUrl is set before the attempt, so the about:blank replay works even when no app can
		 * handle the intent. A failResourceId of 0 suppresses the toast.
		 */
		private boolean launchActivity(String action, Uri uri,
				int failResourceId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
			}
			if (failResourceId != 0) {
				Toast.makeText(
						getApplicationContext(),
						failResourceId,
						Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		private boolean launchIntent(Uri uri,
				String scheme) {
			lastUrl = uri.toString();

			try {
				// The intent is built by LinkLauncher from the rewritten URI and the original
				// scheme; any failure ends in the no-app toast.
				Intent intent = LinkLauncher.createSmsIntent(uri, scheme);

				startActivity(intent);
				return true;
			} catch (Exception e) {
			}
			Toast.makeText(
					getApplicationContext(),
					R.string.no_app_found_to_open_url,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		/**
		 * Both overloads share handleUrl, so scheme routing is the same on every API level.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
				String url) {
            boolean result;
            // A null or empty URL is consumed without loading and stored as lastUrl.
            if (url == null ||
                    url.equals("")) {
                lastUrl = url;
                result = true;
            } else {
                result = handleUrl(view, Uri.parse(url));
            }
            return result;
		}

		@TargetApi(Build.VERSION_CODES.FROYO)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view,
					url);
		}
	}

	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			RefreshIndicator.start(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website738215_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is checked by the shared static checker under the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Calls a no-argument public WebView method by name through reflection. It does nothing when
	 * webView is null, for example after the render process died, and lookup or invocation
	 * failures are ignored.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) {
			return;
		}
		try {
			WebView.class.getMethod(methodName).invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	@SuppressLint({ "SdCardPath", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 means not yet resolved, so the style is looked up once.
		if (styleId == -1) {
			styleId = ThemeHelper.getStyleId(this);
		}
		setToolbarTitle(R.string.Website738215_activity_title);
		// Must come before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		// Both clients are attached before any URL is loaded, so the first navigation already goes
		// through PageClient.
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(
				true);
		webView.getSettings()
				.setJavaScriptCanOpenWindowsAutomatically(
						true);
		webView.getSettings().setLightTouchEnabled(
				true);
		webView.getSettings().setDatabaseEnabled(
				true);
		// Web databases are kept under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(
				true);
		// On API 21 and above, mixed content is allowed in compatibility mode and third-party
		// cookies are accepted for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(
					WebSettings.PluginState.ON);
		}
		// One flag drives zoom controls, zoom support, overview mode and the wide viewport; the
		// on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are offered to any app that can view the URL with its MIME type; if none
		// exists, the URL is opened in a browser instead.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (android.content.ActivityNotFoundException e) {
					LinkLauncher.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String pageUrl = "";

		Intent intent = getIntent();
		if (intent != null) {
			pageUrl = intent
					.getStringExtra("com.mivorio.dev665279.app978709.NAVIGATION_PAGE");
		}
		if (pageUrl == null || pageUrl.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website738215_webview_content));
			}
		} else {
			webView.loadUrl("file:///android_asset/"
					+ "Website738215" + pageUrl);
		}
		// The content ad is loaded once here and again by onDelayedAdLoad.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdLoader.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a page is already loading when the menu is built, the spinner is started right away.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdLoader.Placement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first, and the activity handles it only when there is
		// no history.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			if (webView != null) {
				// Reloading currentUrl instead of calling reload() matters after an error, because
				// the view then shows about:blank; reload() is used only when no URL has been
				// recorded.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else{
					webView.reload();
				}
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// From here on, connection errors no longer raise a dialog.
		resumed = false;
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1 with a pending geolocation callback is handled here; everything else
		// goes to the superclass.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		boolean allowed = false;
		// Access is allowed only if the results are non-empty and all granted, e.g. [GRANTED,
		// DENIED] gives false, and an empty array from a cancelled request also gives false.
		if (grantResults.length > 0) {
			for (int result: grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allowed = false;
					break;
				}
				allowed = true;
			}
		}
		geoCallback.invoke(geoOrigin, allowed, false);
		// Cleared after answering, so a repeated result cannot invoke the same callback twice.
		geoCallback = null;
		geoOrigin = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the WebView
        if (webView != null) {
        	// Paired with restoreState in onCreate, which is used when no asset page extra is
        	// given.
        	webView.saveState(outState);
        }
    }
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// The layout must provide webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}

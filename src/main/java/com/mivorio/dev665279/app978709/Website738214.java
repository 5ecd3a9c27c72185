/*
 * Shows a web page inside a WebView, with refresh, back navigation, downloads, geolocation prompts
 * and an ad slot. onCreate configures the WebView and attaches ChromeClient, which handles storage
 * quota and geolocation prompts, and PageClient, which routes each URL, tracks loading state and
 * reports connection errors. PageClient.handleUrl decides which links go to other apps (app links,
 * tel, sms, mailto, geo, market, vnd.youtube) and which load inline. Its lastUrl lets a redirect
 * to about:blank replay the previous target. currentUrl, set in onPageStarted, is shared by the
 * refresh item, the retry dialog and the error filter, while a pending geolocation callback waits
 * in locationCallback and locationOrigin until a dialog button or onRequestPermissionsResult
 * answers it.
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

public class Website738214 extends MivorioActivity {
	
	/**
	 * Set to null in onRenderProcessGone, which is why the key, lifecycle and menu handlers check
	 * it before use.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs; beginRefresh and onPageFinished skip the indicator
	 * while it is null.
	 */
	MenuItem refreshItem;
	/**
	 * -1 means the style has not been resolved yet.
	 */
	int styleId = -1;
	/**
	 * True between onResume and onPause; the connection error dialog is only shown while it is
	 * true.
	 */
	private boolean resumed;
	private int lastCode = -1;
	/**
	 * When false, sms and smsto links go to an SMS intent and ordinary web links load inside the
	 * WebView.
	 */
	private boolean openLinksExternally = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu created mid-load can still start the
	 * refresh indicator.
	 */
	private boolean pageLoading = false;
	/**
	 * When false, the WebView geolocation setting stays off and every page prompt is denied at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the zoom, overview and wide-viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Held while a permission dialog or system request is pending, then cleared by
	 * onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	/**
	 * Last URL started other than about:blank; refresh and retry reload it.
	 */
	private String currentUrl;
	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult checks.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };				
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * onKeyDown consumes the back key while the WebView has history, so this is reached only when
	 * that key is passed to the superclass.
	 */
	@Override
	public void onBackPressed()
	{
        super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resolve the activity style once
		if (styleId == -1)
			styleId = ThemeHelper.getStyleId(this);
		// Set the title
		setToolbarTitle(R.string.Website738214_activity_title);		
		// Creates the sync manager that onResume, onPause and onPageFinished later fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);
    	// Add webview
    	webView = findViewById(R.id.webView1);
		// The clients are attached before any load so prompts and redirects from the first page
		// reach them.
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageClient());
      	webView.getSettings().setJavaScriptEnabled(true);
      	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's private data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName()+ "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie acceptance are only available from Lollipop
		// on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    	{
	        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    	}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to any app that can view its URL and MIME type; if none exists, the
        // URL goes to the browser instead.
        webView.setDownloadListener(new DownloadListener(){ 
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength){
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try{
                	startActivity(viewIntent);
                }catch(ActivityNotFoundException e){
                	LinkLauncher.openInBrowser(webView.getContext(), url);
                }
            } 
        }); 
		String page = "";
		Intent intent = getIntent();
		if (intent != null)
		{
		    page = intent.getStringExtra("com.mivorio.dev665279.app978709.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals(""))
		{			
	    	webView.loadUrl("file:///android_asset/Website738214" + page);
	    } else
	    if (savedInstanceState != null)
	    	webView.restoreState(savedInstanceState);
	    else
	    	webView.loadUrl(getString(R.string.Website738214_webview_content));	    	
		// Show ad
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdLoader.Placement.CONTENT);
	}

	/**
	 * Handles page requests for more storage and for the device location.
	 */
	final class ChromeClient extends WebChromeClient
	{		
		@Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
        	long currentQuota, long estimatedSize, long totalUsedQuota,
        	WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota
            // whatever the current quota is.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) { 
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Website738214.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Website738214.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// Both permissions are already held, so the origin is allowed; false as the
					// third argument keeps the WebView from remembering the choice.
					callback.invoke(origin, true, false);
				}
				else
				{
					// A newer prompt overwrites any callback still pending from an earlier one.
					locationCallback = callback;
					locationOrigin = origin;
					// The rationale dialog only appears when the system says an explanation is
					// due, typically after an earlier denial.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website738214.this, Manifest.permission.ACCESS_FINE_LOCATION) || 
						ActivityCompat.shouldShowRequestPermissionRationale(Website738214.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String description = getString(R.string.location_permission_request);
		                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialogInterface, int which) {
		                        switch (which) {
		                            case DialogInterface.BUTTON_POSITIVE:
		                                // The answer arrives later in onRequestPermissionsResult
		                                // under request code 1.
		                                ActivityCompat.requestPermissions(Website738214.this, locationPermissions, 1);
		                                break;
	
		                            case DialogInterface.BUTTON_NEGATIVE:
		                                // Permission denied
		                                locationCallback.invoke(locationOrigin, false, false);
		                                break;
		                        }
		                    }
		                };
	
		                // Dismissing the dialog by back or outside touch denies the origin, just
		                // like Cancel.
		                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		                    @Override
		                    public void onCancel(DialogInterface dialogInterface) {
		                        // Permission denied
		                        locationCallback.invoke(locationOrigin, false, false);
		                    }
		                };
	
		                new AlertDialog.Builder(Website738214.this)
		                        .setMessage(description)
		                        .setPositiveButton(android.R.string.ok, listener)
		                        .setNegativeButton(android.R.string.cancel, listener)
		                        .setOnCancelListener(cancelListener)
		                        .create()
		                        .show();
					}
					else {
						// No rationale to show, request the permissions directly;
						// the result arrives in onRequestPermissionsResult
						ActivityCompat.requestPermissions(Website738214.this,
								locationPermissions, 1);
					}
				}
			}
			else
				callback.invoke(origin, false, false);
	    }
	    
	}    

	/**
	 * Decides for each navigation whether the WebView loads it or another app takes it, and tracks
	 * loading state.
	 */
	final class PageClient extends WebViewClient {
		
		/**
		 * Last URL handled or passed through; handleUrl replays it when a page redirects to
		 * about:blank.
		 */
		String lastUrl = "";
		
		/**
		 * lastUrl is recorded before the attempt, so even a failed launch can be replayed. Any
		 * exception shows the toast unless errorKey is 0; callers in handleUrl ignore the return
		 * value.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int errorKey) {
			lastUrl = uri.toString();
			try {
				Intent viewIntent = new Intent(action, uri);
				startActivity(viewIntent);
				return true;
			}
			catch (Exception e) {
				if (errorKey != 0)
					Toast.makeText(getApplicationContext(), errorKey, Toast.LENGTH_SHORT).show();	    
				return false;
			}
		}
	          
		/**
		 * LinkLauncher builds the intent from the URI and its original scheme, sms or smsto.
		 */
		private boolean openExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent newIntent = LinkLauncher.createSmsIntent(uri, scheme);
				startActivity(newIntent);
				return true;
			}
			catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();	    
			}
			return false;
		}
		
		/**
		 * Returns true when the URL is consumed and the WebView must not load it, false to let it
		 * load. The checks run in order: app links, fixed schemes, external mode, then inline
		 * special cases.
		 */
		private boolean handleUrl(WebView view, Uri urlUri) {
			// Handle special URLs
			String scheme = urlUri.getScheme();
			String urlString = urlUri.toString();
			// A failed app link shows a toast but still counts as handled, so the WebView does not
			// try to load it.
			if (UriUtils.isAppLink(urlUri)) {
				if (!LinkLauncher.openAppLink(Website738214.this, urlUri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(urlUri)), Toast.LENGTH_SHORT).show();	    
				lastUrl = urlUri.toString();
				// Handled
				return true;
			}
			else
			if ("tel".equals(scheme)) {
				// The tel URI is converted to a dial URI and opened with ACTION_DIAL.
				launchIntentWithFallback(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.toDialUri(urlUri), 5432), R.string.dialer_not_available);
				// Handled
				return true;
			}
			else
			if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme)) ) {
				// In external mode sms and smsto skip this branch and reach the external-link
				// branch below.
				openExternalIntent(UriRewriter.rewrite(urlUri, 5432), scheme);
				// Handled
				return true;
			}
			else
			if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(urlUri, 5418), R.string.no_email_clients_configured);
				// Handled
				return true;
			}
			else
			if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(urlUri, 5418), R.string.no_app_found_to_open_map_location);
				// Handled
				return true;
			}
			else
			if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(urlUri, 5432), R.string.no_app_found_to_open_market_link);
				// Handled
				return true;
			}
			else
			if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(urlUri, 5383), R.string.no_app_found_to_open_url);
				// Handled
				return true;
			}
			else
				if (openLinksExternally) {
					// These track how far the external attempt got, so the failure message can
					// show the most specific URI.
					Uri attemptedUri = null;
					String directUrl = null;
					boolean resolved = false;
					try {
						// Internal links still load inside the WebView in external mode.
						if (UriUtils.isInternalLink(urlUri)) {
							lastUrl = urlString;
							// Not handled
							return false;
						}
						attemptedUri = UriRewriter.resolve(urlUri);
						directUrl = attemptedUri.toString();
						resolved = true;
					}
					catch (Exception ex) {
					}
					// A missing browser only shows a toast; the link still counts as handled.
					if (resolved) {
						try {
							try {
								LinkLauncher.openInBrowser(view.getContext(), directUrl);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();	    
							}
							lastUrl = directUrl;
							// Handled
							return true;
						}
						catch (Exception ex) {
						}
					}
					// Opening the link failed
					if (UriUtils.isInternalLink(urlUri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.trimForDisplay(UriUtils.toDisplayString(urlUri))), Toast.LENGTH_SHORT).show();	    
					}
					else
					if (attemptedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(attemptedUri)), Toast.LENGTH_SHORT).show();	    
						lastUrl = directUrl;
						// Handled
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(urlUri)), Toast.LENGTH_SHORT).show();	    
					}
					lastUrl = urlString;
					// Handled
					return true;
				}
				else {
					// Let the WebView load its own asset path
					if ("file:///android_asset/webkit/".equals(urlString)) {
						// Not handled
						return false;
					}
					// Handle redirection to a blank page
					if ("about:blank".equalsIgnoreCase(urlString)) {
						// If lastUrl used one of the listed external schemes, it goes through
						// handleUrl again and reopens that app, because those branches return
						// before reaching this one. For example, a tel link followed by
						// about:blank relaunches the dialer; any other lastUrl reloads in the
						// WebView.
						Uri lastUri = Uri.parse(lastUrl);
						if (lastUri != null) {
							String lastUriScheme = lastUri.getScheme();
							if ("mivorio".equals(lastUriScheme) ||
								"tel".equals(lastUriScheme) ||
								"mailto".equals(lastUriScheme) ||
								"geo".equals(lastUriScheme) ||
								"market".equals(lastUriScheme) ||
								"vnd.youtube".equals(lastUriScheme) ||
								"sms".equals(lastUriScheme) ||
								"smsto".equals(lastUriScheme))
							{
								handleUrl(view, lastUri);
							}
							else
								view.loadUrl(lastUrl); 
						}
						else 
							view.loadUrl(lastUrl); 
						// Handled
						return true;
					}
				}
			// Not handled
			lastUrl = urlString;
			// Ordinary URLs load inline and are remembered in lastUrl.
			return false;
		}
	  
		/**
		 * Newer WebViews call this overload; older ones call the string overload below, and both
		 * end in handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	    {
			return handleUrl(view, request.getUrl());
		}
	  
		
		/**
		 * Only errors for the page in currentUrl react, so failing sub-resources with other URLs
		 * are ignored. The page is blanked, and the dialog only opens while the activity is
		 * resumed and not finishing.
		 */
		private void showConnectionError(final WebView view, final String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Website738214.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// onPageStarted does not record about:blank, so currentUrl still names
							// the failed page here.
							if (currentUrl != null)
								view.loadUrl(currentUrl);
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
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		 public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		 }

		@Override
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		 }

		/**
		 * about:blank is excluded so that blanking after an error keeps the failed URL for retry
		 * and refresh.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			beginRefresh();
		}
			 
		@Override
		public void onPageFinished(WebView view, String url) {	      
			pageLoading = false;
			if (refreshItem != null)
				RefreshIndicator.stop(refreshItem);
			// Flushes cookies to storage once each page is done.
			CookieSyncManager.getInstance().sync();
	    	// Clearing history at the blank page means back no longer steps into earlier pages and
	    	// the activity handles the key.
	    	if (url.equals("about:blank"))
	    		view.clearHistory();
		}
		 
		@Override	
		public void onLoadResource(WebView view, String url) {
		}

		@Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	    {
		    return super.shouldInterceptRequest(view, url);
	    }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed so nothing loads.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}		
		 
        /**
         * After the renderer dies the WebView is destroyed and dropped, and returning true reports
         * the crash as handled.
         */
        @Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail)
		{
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back steps through WebView history before the activity sees the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved history is restored in onCreate when no page extra is present.
		if (webView != null)
			webView.saveState(outState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Calls WebView.onResume by name; a missing or failing method is ignored.
		invokeWebViewMethod("onResume");
		// Cookie syncing runs only while the activity is in the foreground.
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView by name, mirroring onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	/**
	 * Invokes the specified method on the web view by reflection.
	 * @param methodName The name of the method to call.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// Reflection failures are swallowed, so the call does nothing when the method is
				// absent.
				WebView.class.getMethod(methodName).invoke(webView);
			} 
			catch (NoSuchMethodException e) {

			}
			catch (IllegalAccessException e) {

			}
			catch (InvocationTargetException e) {
				
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The menu can be created after a load started, so pageLoading restarts the indicator.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			beginRefresh();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website738214_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected boolean isParentReachable()
	{
		// "material" is passed to the shared checker as is.
		return parentChecker.isReachable(this, "material");
	}
	
	protected final void beginRefresh()
	{
		if (refreshItem != null)
			RefreshIndicator.start(refreshItem);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case R.id.refresh:
				{
					// Loading currentUrl rather than reloading returns to the failed page after an
					// error blanked the view; reload is only used before any page has started.
					if (webView != null)
						if (currentUrl != null)
							webView.loadUrl(currentUrl);
						else
							webView.reload();
					return true;
				}
		}
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public void onDelayedAdLoad()
	{
		// Repeats the content ad load from onCreate.
		super.onDelayedAdLoad();
		// Show ad
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdLoader.Placement.CONTENT);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending callback is answered here; all other results go to
		// the superclass.
		if (requestCode == 1 && locationCallback != null && locationOrigin != null) { 
			// An empty result counts as denied
			boolean allGranted = false;
	        // Access is granted only if every result is granted, so [GRANTED, DENIED] gives false
	        // and an empty array also denies.
	        if (grantResults.length > 0) {
	        	allGranted = true;
	            for (int result : grantResults) {
	                if (result != PackageManager.PERMISSION_GRANTED) {
	                	allGranted = false;
	                	break;
	                }
	            }
	        }
			locationCallback.invoke(locationOrigin, allGranted, false);
			// Clearing the pending fields keeps a later result from reusing a callback that was
			// already answered.
			locationCallback = null;
			locationOrigin = null;
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	@Override
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
	
}

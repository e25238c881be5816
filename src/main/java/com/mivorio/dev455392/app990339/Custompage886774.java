/*
 * Shows a web page in a WebView inside a toolbar activity, with a content ad below it. onCreate
 * sets up the WebView and picks what to load: an asset page named by an intent extra, else saved
 * state, else a URL from string resources. PageWebViewClient tracks pageUrl, the last real page
 * started, and lastUrl, the last link it handled. It sends special schemes to other apps and
 * replaces a failed main page with about:blank plus a retry dialog. PageChromeClient answers
 * geolocation prompts, parking the callback and origin in fields that onRequestPermissionsResult
 * later completes and clears. The lifecycle methods pause and resume the WebView and cookie sync
 * and keep the resumed flag that the error dialog checks.
 */
package com.mivorio.dev455392.app990339;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

public class Custompage886774 extends MivorioActivity {


WebView webView;
/**
 * -1 means the ad type is not yet known; onCreate asks AdTypeHelper only in that case.
 */
int adType = -1;
private int pendingFlag = -1;
/**
 * When true, links that match none of the fixed scheme branches and are not web links are
 * converted and handed to another app, while web links stay in the WebView.
 */
private boolean externalLinksEnabled = true;
/**
 * True between onPageStarted and onPageFinished, so onCreateOptionsMenu can start the refresh
 * indicator if the menu is built in the middle of a load.
 */
private boolean loading = false;
/**
 * Nothing in this class sets this to true, so onCreate skips enabling geolocation and every prompt
 * in PageChromeClient is answered with a denial.
 */
private boolean geolocationEnabled = false;
/**
 * Drives all five zoom and viewport settings in onCreate at once.
 */
private boolean zoomEnabled = true;
MenuItem refreshItem;
/**
 * Set in onResume and cleared in onPause; the connection error dialog is shown only while it is
 * true.
 */
private boolean resumed;
/**
 * Both permissions are requested together under request code 1, the code
 * onRequestPermissionsResult matches.
 */
private static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
/**
 * Holds the WebView's pending geolocation prompt while the rationale dialog or system permission
 * dialog is open; cleared together with geoOrigin once answered.
 */
private GeolocationPermissions.Callback geoCallback = null;
private String geoOrigin = null;

/**
 * Calls a public no-argument WebView method by name through reflection. It returns quietly when
 * webView is null, which happens after a render process crash, and when the method is missing,
 * inaccessible or throws.
 */
private void invokeWebViewMethod(String name)
{
	if (webView == null)
	{
		return;
	}
	try
	{
		java.lang.reflect.Method method = WebView.class.getMethod(name);
		method.invoke(webView);
	} catch (NoSuchMethodException nsme)
	{
		//do nothing, just proceed
	} catch (IllegalAccessException iae)
	{
		//do nothing, just proceed
	} catch (java.lang.reflect.InvocationTargetException ite)
	{
		//do nothing, just proceed
	}
}

/**
 * URL of the last page started that was not about:blank; refresh and Retry load it, and error
 * handling compares failing URLs against it.
 */
private String pageUrl;

@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	if (this.adType == -1)
	{
		this.adType = com.mivorio.dev455392.app990339.AdTypeHelper.getAdType(this);
	}
			this.setToolbarTitle(R.string.Custompage886774_activity_title);
	
	// The sync manager must exist before the getInstance calls in onPause, onResume and
	// onPageFinished.
	android.webkit.CookieSyncManager.createInstance(Custompage886774.this);
	this.webView = (WebView)findViewById(R.id.webView1);
	// Both clients are attached before any loadUrl, so the first load already goes through their
	// link and error handling.
	this.webView.setWebChromeClient(new Custompage886774.PageChromeClient());
	if (geolocationEnabled)
	{
		this.webView.getSettings().setGeolocationEnabled(true);
	}
	this.webView.setWebViewClient(new Custompage886774.PageWebViewClient());
	this.webView.getSettings().setJavaScriptEnabled(true);
	this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	this.webView.getSettings().setLightTouchEnabled(true);
	this.webView.getSettings().setDatabaseEnabled(true);
	// Web databases are kept under the app's own data directory, built from the package name.
	this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
	this.webView.getSettings().setDomStorageEnabled(true);
	// Mixed content mode and third-party cookie settings exist only from Lollipop on.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	}
	
	if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) { 
		this.webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
	}
	this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	// Pinch zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
	// hidden.
	this.webView.getSettings().setDisplayZoomControls(false);
	this.webView.getSettings().setSupportZoom(zoomEnabled);
	this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	this.webView.getSettings().setUseWideViewPort(zoomEnabled);
	
	// Each download is offered to another app as a view intent carrying the URL and its MIME type.
	webView.setDownloadListener(new android.webkit.DownloadListener()
        {
          public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
          {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            try
            {
              startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex)
            {
              // no app for this file type: hand the URL over instead
              LinkLauncher.openUrl(webView.getContext(), url);
            }
          }
        });
	String page = "";
	Intent intent = getIntent();
	if (intent != null) {
		page = intent.getStringExtra("com.mivorio.dev455392.app990339.NAVIGATION_PAGE");
	}
	if ((page != null) && (!page.equals(""))) {
		page = "file:///android_asset/Custompage886774".concat(page);
		this.webView.loadUrl(page);
	} else {
	// Saved state is restored only when no page extra was given; a fresh start with neither loads
	// the URL from resources.
	if (savedInstanceState != null) {
		webView.restoreState(savedInstanceState);
	}
	else {
		this.webView.loadUrl(this.getString(R.string.Custompage886774_webview_content));
	}
	}
	// The ad goes in after the content is set up; onDelayedAdLoad repeats the same load later.
	LinearLayout adLayout =  (LinearLayout) findViewById(R.id.contentAdLayout);
	com.mivorio.dev455392.app990339.ContentAdLoader.load(this, adLayout, AdConfig.Placement.CONTENT);
}

final class PageChromeClient extends WebChromeClient {
	/**
	 * Grants twice the size the page asked for. For example, an estimate of 5 MB yields a 10 MB
	 * quota.
	 */
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		quotaUpdater.updateQuota(estimatedSize * 2L);
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		if (geolocationEnabled)
		{
			// A missing fine or coarse permission triggers a request. With both granted the origin
			// is allowed at once, without being remembered.
			if ((android.support.v4.content.ContextCompat.checkSelfPermission(Custompage886774.this, Manifest.permission.ACCESS_FINE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED)
			|| (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage886774.this, Manifest.permission.ACCESS_COARSE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED)) {
			// Stored before asking because the answer arrives later, in the dialog listeners or in
			// onRequestPermissionsResult.
			geoCallback = callback;
			geoOrigin = origin;
				// The explanation dialog appears only when the system says one is due. OK requests
				// the permissions, while Cancel or dismissing the dialog denies the origin.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage886774.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage886774.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage886774.this, locationPermissions,1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
							}
						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					};
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage886774.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener);
					android.support.v7.app.AlertDialog dialog = builder.create();
					dialog.show();
				}
				else
				{
					ActivityCompat.requestPermissions(Custompage886774.this, locationPermissions,1);
				}
			}
			else
			{
				callback.invoke(origin, true,false);
			}
		}
		else
		{
			callback.invoke(origin, false, false);
		}
	}

}

final class PageWebViewClient extends WebViewClient {

/**
 * The last link handled. A later request for about:blank replays or reloads it.
 */
String lastUrl = "";

/**
 * Older error callback; it and the request-based variant below both lead to showErrorDialog.
 */
public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	showErrorDialog(view, failingUrl);
}

@TargetApi(android.os.Build.VERSION_CODES.N)
public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
	showErrorDialog(view, request.getUrl().toString());
}

private void showErrorDialog(final WebView view, String url) {
	// Only a failure of the main page, whose URL equals pageUrl, is acted on. Failing
	// sub-resources are ignored.
	if ((Custompage886774.this.pageUrl != null) && (Custompage886774.this.pageUrl.equals(url)))
	{
		// The blank page hides the error page. onPageStarted skips about:blank, so pageUrl still
		// names the real page for Retry.
		view.loadUrl("about:blank");
		// The dialog is skipped while the activity is paused or finishing.
		boolean showMessage = (resumed) && (!isFinishing());
		
		if (showMessage)
		{
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage886774.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (Custompage886774.this.pageUrl != null)
						{
							view.loadUrl(Custompage886774.this.pageUrl);
						}
					}
				});
			builder.setNegativeButton("Cancel", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
			builder.create().show();
		}
	}
}

	public void onPageFinished(WebView view, String url)
	{
		loading = false;
		if (null != refreshItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		CookieSyncManager.getInstance().sync();
		// History is cleared once the blank page finishes, so onKeyDown finds nothing to go back
		// to and Back leaves the activity.
		if (url.equals("about:blank"))
		{
			view.clearHistory();
		}
	}

	public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon)
	{
		if (!url.equals("about:blank"))
		{
			pageUrl = url; //IMPORTANT: If Action Menu Item "Refresh" called for not loaded page "about:blank" it should load again pageUrl
		}
		loading = true;
		startRefreshing();
	}

	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
	{
		// Returning true tells the system the crash was handled so the app keeps running. webView
		// is nulled, and every later use of it checks for null.
		if (null != webView) {
			webView.destroy();
			webView = null;
		}
		return true;
	}

	/**
	 * Request-based variant used from API 24; it shares handleUrlLoading with the string variant.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request)
	{
			  return handleUrlLoading(view, request.getUrl());
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
	  // A null or empty URL is consumed, so nothing loads, and is recorded as lastUrl.
	  if ((url == null) || (url.equals(""))) {
	  lastUrl = url;
	  return true;
	  }
	  return handleUrlLoading(view, Uri.parse(url));
	}

	/**
	 * Returns true when the link was dealt with here and the WebView must not load it, and false
	 * to let the WebView load it. The checks run in order: app links, fixed schemes, external
	 * handling, then asset and blank-page cases.
	 */
	private boolean handleUrlLoading(WebView view, Uri uri) {
	String scheme = uri.getScheme();
	String uriStr = uri.toString();
			// App links go to LinkLauncher. A toast shows the link's display form if it could not
			// be opened.
			if (LinkUtils.isAppLink(uri)) {
				if (false == LinkLauncher.openUri(Custompage886774.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, LinkUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
	}
			
    if("tel".equals(scheme)) {
		// tel links open the dialer on the number LinkUtils extracts, passed through
		// UriUtils.withCode.
		startIntentForUri(Intent.ACTION_DIAL, UriUtils.withCode(LinkUtils.getDialTarget(uri), 5432), R.string.dialer_not_available);
		return true;
	  } else if(!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
	openExternalUri(UriUtils.withCode(uri, 5432), scheme);
	return true;
	} else  if ("mailto".equals(scheme)) {
		startIntentForUri(Intent.ACTION_VIEW, UriUtils.withCode(uri, 5418), R.string.no_email_clients_configured);
		return true;
	} else if ("geo".equals(scheme)) {
		startIntentForUri(Intent.ACTION_VIEW, UriUtils.withCode(uri, 5418), R.string.no_app_found_to_open_map_location);
		return true;
	} else if ("market".equals(scheme)) {
		startIntentForUri(Intent.ACTION_VIEW, UriUtils.withCode(uri, 5432), R.string.no_app_found_to_open_market_link);
		return true;
	} else if ("vnd.youtube".equals(scheme)) {
		startIntentForUri(Intent.ACTION_VIEW, UriUtils.withCode(uri, 5383), R.string.no_app_found_to_open_url);
		return true;
    }
	// Every path in this block returns, so the checks after it run only when externalLinksEnabled
	// is false.
	if (externalLinksEnabled) {
	String externalUrl = null;
	Uri intentUri = null;
	try {
		  if (LinkUtils.isWebLink(uri)) {
			  lastUrl = uriStr;
			  return false;
		  }
		  intentUri = UriUtils.toExternalUri(uri);
		  externalUrl = intentUri.toString();
							try {
	LinkLauncher.openUrl(view.getContext(), externalUrl);
		  } catch (ActivityNotFoundException exc) {
			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		  }
	  lastUrl = externalUrl;
	  return true;
	}
	catch (Exception e)
	{
		// The toast uses the best form available: a formatted web URL, the converted URI if
		// conversion succeeded, or the raw link.
		if (LinkUtils.isWebLink(uri)) {
			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, LinkUtils.formatDisplayUrl(LinkUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
		} else if (intentUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, LinkUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, LinkUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
		}
		lastUrl = uriStr;
		return true;
	}
	}
		// The asset webkit folder loads inside the view as is.
		if ("file:///android_asset/webkit/".equals(uriStr)) {
			return false;
		}
		if ("about:blank".equalsIgnoreCase(uriStr))
		{
			// a blank page after an app link: repeat that link, else reload the last page
			Uri lastUri = Uri.parse(lastUrl);
			String lastScheme = null;
			if (lastUri != null) {
				lastScheme = lastUri.getScheme();
			}
			// If the earlier link used a scheme handled outside the view, it is replayed. For
			// example, lastUrl "tel:123" reopens the dialer instead of loading "tel:123" in the
			// page.
			if ((("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme)))) {
				handleUrlLoading(view, lastUri);
			} else {
				view.loadUrl(lastUrl);
			}
			return true;
		} else
		{
			lastUrl = uriStr;
			return false;
		}
	}

/**
 * Records lastUrl before trying, so an about:blank replay repeats this link even if opening it
 * failed.
 */
private boolean openExternalUri(Uri uri, String scheme) {
		lastUrl = uri.toString();
		try {
			Intent intent = LinkLauncher.createIntent(uri, scheme);
			startActivity(intent);
			return true;
		} catch (Exception exc) {
			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

/**
 * Records lastUrl, then starts the intent. A noAppStringId of 0 suppresses the failure toast.
 */
private boolean startIntentForUri(String action, Uri uri, int noAppStringId) {
		lastUrl = uri.toString();
		try {
			Intent intent = new Intent(action, uri);
			startActivity(intent);
			return true;
		} catch (Exception exc) {
			if (noAppStringId != 0)
			{
				Toast.makeText(getApplicationContext(), noAppStringId, Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}

	@Override
	public void onLoadResource(WebView view, String url)
	{
	return;
	}

}



@Override
 public void onBackPressed() {
        super.onBackPressed();
 }
 
@Override
  public boolean onKeyDown(int keyCode,  KeyEvent event){
	// Back steps through the WebView's history first; the activity handles it only when there is
	// no history or no WebView.
	if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack()))
	{
		this.webView.goBack();
		return true;
	}
   return super.onKeyDown(keyCode, event);
  }
  

@Override
  public void onSaveInstanceState(Bundle outState)
  {
	// The state saved here is what onCreate restores when no page extra is given.
	if (webView != null)
	{
		webView.saveState(outState);
	}
  }
  
  /**
   * Expands the refresh item's action view as a loading indicator; onPageFinished collapses it.
   * Before the menu exists this does nothing.
   */
  protected final void startRefreshing() {
  if (null != refreshItem) {
		  android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	  }
  }
  
  @Override
  public void onStart()  
  {
    super.onStart();
  }
  
  @Override
  public void onPause()
  {
	super.onPause();
	// Called through reflection so a missing or already destroyed WebView is tolerated.
	invokeWebViewMethod("onPause");
	CookieSyncManager.getInstance().stopSync();
	resumed = false;
  }
  
  @Override
  public void onResume()
  {
	super.onResume();
	invokeWebViewMethod("onResume");
	CookieSyncManager.getInstance().startSync();
	resumed = true;
  }  
  
  @Override
  public void onStop() 
  {
    super.onStop();
  }
  
  @Override
  public void onDestroy(){
  // After a render process crash webView is null and has already been destroyed.
  if (webView != null) {
    webView.destroy();
  }
  super.onDestroy();
  }
  
@Override
public boolean onCreateOptionsMenu(Menu menu) {
getMenuInflater().inflate(R.menu.webview_options_menu, menu);
// Kept so page loads can drive the refresh indicator; if a load is already running, the indicator
// starts right away.
refreshItem = menu.findItem(R.id.refresh);
if (loading) {
			startRefreshing();
		}
return super.onCreateOptionsMenu(menu);
 }

@Override
public boolean onOptionsItemSelected(MenuItem item) {
 int itemId = item.getItemId();
if (itemId == R.id.refresh) {
			if (webView != null) {
				// pageUrl is preferred, so refreshing while about:blank is shown brings back the
				// real page; reload is used only before any page has started.
				if (pageUrl != null) {
					webView.loadUrl(pageUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
return super.onOptionsItemSelected(item);
 }

@Override
protected boolean isToolbarEnabled()
{
  return true;
}

@Override
 protected boolean isParentReachable()
{
	    return helper.isReachable(this, "material");
}

@Override
protected boolean getHandleCustomWindowColor()
 {
	    return false;
 }
 
@Override
protected boolean isDetailActivity()
 {
	    return false;
 }

@Override
public String[] getParentClassNamesArray()
 {
	    return getResources().getStringArray(R.array.activity_000_classes);
 }

 /**
  * One theme helper shared by all instances, used to check whether the parent screen is reachable.
  */
 private static MivorioActivity.ThemeHelper helper = new MivorioActivity.ThemeHelper();

 @Override
 protected void setContentView(){
	    setContentView(R.layout.webview_main);
	 }

@Override
 protected String getActivityTitleForAnalytics(){
	return getString(R.string.Custompage886774_activity_title);
}

@Override
 protected String getActivityTypeForAnalytics(){
	return "Custom Page";
 }

@Override
public void onDelayedAdLoad(){
	super.onDelayedAdLoad();
	com.mivorio.dev455392.app990339.ContentAdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
    final int PERMISSION_REQUEST_CODE = 1;
	// Acts only on request code 1 while a geolocation prompt is pending; other results go to the
	// superclass.
	if ((requestCode == PERMISSION_REQUEST_CODE) && (geoCallback != null) && (geoOrigin != null))
	{
		boolean havePermission = true;
		// An empty result, as when the request is interrupted, counts as denied, and so does any
		// single denied permission.
		if (grantResults.length > 0)
		{
			for (int result: grantResults)
			{
				if(result != PackageManager.PERMISSION_GRANTED) {
					havePermission = false;
					break;
				}
			}
		}
		else
		{
			havePermission = false;
		}
		geoCallback.invoke(geoOrigin, havePermission, false);
		// Cleared so a later result without a pending prompt falls through to the superclass
		// instead of reusing this callback.
		geoCallback = null;
		geoOrigin = null;
	}
	else
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
 }
}

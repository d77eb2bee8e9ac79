/*
 * Keeps the screen on and shows a bundled HTML page full screen in a WebView, giving that page a
 * small JavaScript bridge named ia. onCreate sets up the window and the WebView, gets the signage
 * service singleton and registers a network callback. onResume loads the page only the first time,
 * through loadUrl guarded by mLoaded. When the network is lost or unavailable, the callback posts
 * MSG_OFFLINE to the Handler, which forces a reload on the main thread. The back key and the
 * bridge's finish both post MSG_FINISH, so the activity closes on that same path.
 */
package com.norrelio.solution;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrelio.compat.app.ActivityCompat;
import com.norrelio.compat.net.ConnectivityManagerCompat;
import com.norrelio.compat.net.NetworkCompat;

import org.json.JSONObject;

public class MainActivity extends ActivityCompat implements Handler.Callback {
	private static final boolean DEBUG = true;
	private static final int MSG_ONLINE = 1;
	private static final int MSG_OFFLINE = 2;
	private static final int MSG_FINISH = 3;
	/**
	 * Sent to the page both in software_info and in the error message for an unknown query, so
	 * scripts can tell which queries this build answers.
	 */
	private static final int JS_API_VER = 20200310;
	private static final String TAG = "SolutionMainActivity";
	private static final String LOCAL_DEFAULT_URL = "file:///android_asset/solution/index.html";

	private final boolean mSupportZoom = true;
	private final boolean mSupportViewport = true;
	private final boolean mLoadWithOverviewMode = true;
	private final boolean mIgnoreCertificateErrors = false;
	/**
	 * Serialises the network callback bodies that update mNetworkConnected and post messages.
	 */
	private final Object mLock = new Object();

	private WebView mWebView;
	private WebSettings mWebSettings;
	private NorreLioSignageService mNorreLioSignageService;
	private ConnectivityManagerCompat mConnectivityManagerCompat;
	private String mUrl;
	/**
	 * Set after the first load, so later onResume calls keep the current page; only a forced load,
	 * as from MSG_OFFLINE, reloads it.
	 */
	private boolean mLoaded;
	private boolean mFileAccessEnabled;
	private boolean mNetworkConnected;
	private Handler mHandler;

	static {
		// Only debug builds allow remote debugging. Applies to every WebView in the process and runs
		// once when the class loads.
		WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Together with FLAG_KEEP_SCREEN_ON, these let the activity wake the screen, show over the
		// lock screen and stay on.
		setTurnScreenOn(true);
		setShowWhenLocked(true);
		setStickyImmersiveFullscreenModeEnabled(true);

		mWebView = findViewById(R.id.webView);
		mWebSettings = mWebView.getSettings();
		mUrl = LOCAL_DEFAULT_URL;
		mLoaded = false;
		mFileAccessEnabled = true;
		// A scale of 0 leaves the initial zoom to the WebView's default, which the wide viewport
		// and overview settings below then shape.
		mWebView.setInitialScale(0);
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		mWebView.setClickable(true);
		mWebView.setLongClickable(true);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new WebViewClientImpl());
		mWebView.setWebChromeClient(new WebChromeClientImpl());
		// Exposes an Extender to page scripts as the global ia; only the methods marked
		// @JavascriptInterface (get and finish) can be called from scripts.
		mWebView.addJavascriptInterface(new Extender(), "ia");
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setDatabaseEnabled(true);
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setAppCacheEnabled(true);
		mWebSettings.setAppCachePath(getCacheDir().getPath());
		mWebSettings.setMediaPlaybackRequiresUserGesture(false); // for auto play video
		// All three file-access settings follow mFileAccessEnabled, which is set to true above, so
		// the asset page can load neighbouring files and read across origins.
		mWebSettings.setAllowFileAccess(mFileAccessEnabled); // for local file
		mWebSettings.setAllowFileAccessFromFileURLs(mFileAccessEnabled); // for import resource from local file
		mWebSettings.setAllowUniversalAccessFromFileURLs(mFileAccessEnabled); // for cross origin - CORS error
		mWebSettings.setBuiltInZoomControls(true); // for zoom
		mWebSettings.setSupportZoom(true); // for zoom
		mWebSettings.setDisplayZoomControls(false); // for zoom
		mWebSettings.setUseWideViewPort(true); // for viewport
		mWebSettings.setLoadWithOverviewMode(true); // for viewport

		mNorreLioSignageService = NorreLioSignageService.getInstance(this);
		mConnectivityManagerCompat = ConnectivityManagerCompat.getInstance(this);
		mConnectivityManagerCompat.registerDefaultNetworkCallback(mNetworkCallbackCompat);
		// The initial state comes from the active network info; later changes arrive through
		// mNetworkCallbackCompat.
		NetworkInfo networkInfo = mConnectivityManagerCompat.getActiveNetworkInfo();
		mNetworkConnected = networkInfo != null && networkInfo.isConnected();
		if (DEBUG) Logd("initial network is " + (mNetworkConnected ? "connected" : "disconnected"));
		// Built on the main thread, so messages from the network callback and from the bridge are
		// handled there by handleMessage.
		mHandler = new Handler(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mWebView.destroy();
		mConnectivityManagerCompat.unregisterNetworkCallback(mNetworkCallbackCompat);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.onResume();

		// Not forced, so only the first resume loads mUrl; later resumes keep the page and its
		// state.
		loadUrl(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	@Override
	public void onBackPressed() {
		// Posts a message instead of finishing directly, so the back key and the page's ia.finish
		// go through the same handleMessage path.
		mHandler.obtainMessage(MSG_FINISH).sendToTarget();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if (DEBUG)
			Logd("msg: " + msg.what);
		// Other message codes are ignored, but the method still returns true so every message
		// counts as handled.
		if (msg.what == MSG_OFFLINE) {
			loadUrl(true);
		} else if (msg.what == MSG_FINISH) {
			setResult(Activity.RESULT_OK);
			finish();
		}

		return true;
	}
	
	private class WebChromeClientImpl extends WebChromeClient{
	}

	/**
	 * A non-null url replaces mUrl even when nothing loads, so the next first or forced load uses
	 * it; for example, two onResume calls load once, while every MSG_OFFLINE reloads.
	 */
	private void loadUrl(boolean bForce, final String url) {
		if (url != null)
			mUrl = url;
		if (!mLoaded || bForce) {
			mWebView.clearHistory();
			mWebView.loadUrl(mUrl);
			if (DEBUG) Logd("loadUrl: " + mUrl);
			mLoaded = true;
		}
	}

	private void loadUrl(boolean bForce) {
		loadUrl(bForce, null);
	}

	private class WebViewClientImpl extends WebViewClient {
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancels every load that hits a certificate error, so such pages and resources fail
			// instead of loading.
			handler.cancel();
		}
	}
	
	/**
	 * Each method takes mLock before changing mNetworkConnected; onLost and onUnavailable also
	 * post MSG_OFFLINE so that the reload runs on the main thread, where WebView calls must
	 * happen.
	 */
	private final ConnectivityManagerCompat.NetworkCallbackCompat mNetworkCallbackCompat = new ConnectivityManagerCompat.NetworkCallbackCompat() {
		@Override
		public void onAvailable(NetworkCompat networkCompat) {
			synchronized (mLock) {
				mNetworkConnected = true;
				if (DEBUG)
					Logd("network is connected");
			}
		}

		@Override
		public void onLost(NetworkCompat networkCompat) {
			synchronized (mLock) {
				if (DEBUG)
					Logd("network is disconnected");
				mNetworkConnected = false;
				mHandler.obtainMessage(MSG_OFFLINE).sendToTarget();
			}
		}

		@Override
		public void onUnavailable() {
			synchronized (mLock) {
				if (DEBUG)
					Logd("network is unavailable");
				mNetworkConnected = false;
				mHandler.obtainMessage(MSG_OFFLINE).sendToTarget();
			}
		}
	};
	
	/**
	 * Bridge methods run on a WebView background thread and are synchronized on this object, so
	 * page calls are handled one at a time and finish must post to mHandler.
	 */
	private class Extender {
		Extender() {
			
		}

		@JavascriptInterface
		public synchronized String get(String query) {
			// Always returns a JSON object string; keys added before an exception are kept,
			// because the catch drops the error.
			JSONObject json = new JSONObject();
			try {
				if(query == null) {
					json.put("success", false);
					json.put("message", "query string is null");
				} else if(query.equals("access_token")) {
					String message = "";
					String access_token = null;
					boolean success = false;
					if (mNorreLioSignageService != null) {
						// getMagicToken returns null when the service is not bound or the call
						// fails, yet success stays true, and JSONObject.put with a null value
						// removes the key, so access_token is then absent.
						access_token = mNorreLioSignageService.getMagicToken();
						success = true;
					} else
						message = "cannot bind signage service";
					json.put("access_token", access_token);
					json.put("success", success);
					json.put("message", message);
				} else if (query.equals("software_info")) {
					// getSoftwareInfo returns its object even if the package lookup fails, so
					// success is true while the apk keys may be missing.
					JSONObject info = getSoftwareInfo();
					boolean success = info != null;
					json.put(query, info);
					json.put("success", success);
					json.put("message", "");
				} else {
					// Putting null removes the key, so for an unknown query x the result holds
					// only success false and the message "x is not supported at api version:
					// 20200310".
					json.put(query, null);
					json.put("success", false);
					json.put("message", query + " is not supported at api version: " + JS_API_VER);
				}
			} catch(Exception ex) {
			}
			return json.toString();
		}

		@JavascriptInterface
		public synchronized void finish() {
			// Posted so that the activity finishes on the main thread rather than on the bridge
			// thread.
			mHandler.obtainMessage(MSG_FINISH).sendToTarget();
		}
	}

	private JSONObject getSoftwareInfo() {
		PackageManager packageManager = getPackageManager();
		JSONObject json = new JSONObject();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			json.put("apk.versionName", packageInfo.versionName);
			// From API 28 the int versionCode is deprecated, so getLongVersionCode is used there;
			// it packs the major version and the version code into one long.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) json.put("apk.versionCode", packageInfo.versionCode);
			else json.put("apk.versionCode", packageInfo.getLongVersionCode());
			json.put("JavaScriptPlugin.version", JS_API_VER);
		} catch (Exception ex) {
		}
		return json;
	}

	private void Logi(String msg) {
		if (DEBUG)
			Log.i(TAG, msg);
	}

	private void Logd(String msg) {
		if (DEBUG)
			Log.d(TAG, msg);
	}
	
	private void Loge(String msg) {
		if (DEBUG)
			Log.e(TAG, msg);
	}
}

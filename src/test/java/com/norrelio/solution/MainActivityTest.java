/*
 * Exercises MainActivity under Robolectric: window flags and the first page load, sticky immersive
 * mode, certificate errors, teardown of the WebView and network callback, the queries and finish
 * call reached through the JavaScript interface object registered as ia, and reloading when the
 * network goes away. launch builds and resumes the activity and drains the main looper before the
 * WebView is fetched. setUp releases the signage-service binding first, so no console connection
 * carries over between cases.
 */
package com.norrelio.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.norrelio.adapi.ISignageService;
import com.norrelio.console.SignageService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The page expected on the first resume and again after a lost or unavailable network.
	 */
	private static final String LOCAL_DEFAULT_URL = "file:///android_asset/solution/index.html";

	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	private WebView mWebView;

	@Before
	public void setUp() {
		// Drops any binding left by an earlier case, so each launch starts without a console
		// unless the case installs one.
		NorreLioSignageService.release();
	}

	private void launch() {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		// setup() runs create through resume, and idling then runs whatever those steps posted to
		// the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		mActivity = mController.get();
		mWebView = mActivity.findViewById(R.id.webView);
	}

	private Object ia(String name, Object... args) throws Exception {
		Object ia = shadowOf(mWebView).getJavascriptInterface("ia");
		// Takes the first public method with the given name whatever its parameters, so overloads
		// are not told apart. The looper is idled after the call so work it posted has run before
		// the caller asserts.
		for (Method method : ia.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				Object result = method.invoke(ia, args);
				shadowOf(Looper.getMainLooper()).idle();
				return result;
			}
		}
		throw new NoSuchMethodException(name);
	}

	private JSONObject get(String query) throws Exception {
		return new JSONObject((String) ia("get", query));
	}

	@Test
	public void opensFullScreenAndLoadsThePageOnTheFirstResumeOnly() {
		launch();
		assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(shadowOf(mActivity).getTurnScreenOn());
		assertTrue(shadowOf(mActivity).getShowWhenLocked());
		assertEquals(LOCAL_DEFAULT_URL, shadowOf(mWebView).getLastLoadedUrl());

		// Loading another URL and then cycling pause and resume shows that the second resume does
		// not load the default page again.
		mWebView.loadUrl("about:blank");
		mController.pause().resume();
		assertTrue(shadowOf(mWebView).wasOnPauseCalled());
		assertTrue(shadowOf(mWebView).wasOnResumeCalled());
		assertEquals("about:blank", shadowOf(mWebView).getLastLoadedUrl());
	}

	/** Keeps what the app last set for remote WebView debugging. */
	@Implements(WebView.class)
	public static class DebuggingShadowWebView extends ShadowWebView {
		/**
		 * Null until the app calls setWebContentsDebuggingEnabled, so asserting FALSE also proves
		 * that the call was made.
		 */
		static Boolean sDebuggingEnabled;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled) {
			sDebuggingEnabled = enabled;
		}
	}

	/** instrumentedPackages gives this case its own sandbox, where MainActivity's class loads afresh. */
	@Test
	@Config(shadows = DebuggingShadowWebView.class, instrumentedPackages = "com.norrelio.solution")
	public void aReleaseBuildAllowsNoRemoteWebViewDebugging() {
		launch();
		assertEquals(Boolean.FALSE, DebuggingShadowWebView.sDebuggingEnabled);
	}

	@Test
	public void stickyImmersiveModeComesBackWithTheFocus() {
		launch();
		View decorView = mActivity.getWindow().getDecorView();
		assertTrue((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		// Clearing the flags and then giving focus back must restore them.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		mActivity.onWindowFocusChanged(true);
		assertTrue((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

		// With the mode off, the setter writes VISIBLE and a later focus change leaves it that
		// way.
		mActivity.setStickyImmersiveFullscreenModeEnabled(false);
		mActivity.onWindowFocusChanged(true);
		assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decorView.getSystemUiVisibility());
	}

	@Test
	public void aCertificateErrorCancelsTheLoad() {
		launch();
		final boolean[] cancelled = { false };
		// The SslError is passed as null, so the client must cancel without reading it.
		shadowOf(mWebView).getWebViewClient().onReceivedSslError(mWebView, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);
	}

	@Test
	public void destroyFreesTheWebViewAndTheNetworkCallback() {
		launch();
		ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Exactly one callback is registered while the activity runs, and none are left after
		// destroy.
		assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());
		mController.pause().stop().destroy();
		assertTrue(shadowOf(mWebView).wasDestroyCalled());
		assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());
	}

	@Test
	public void accessTokenIsTheBoundConsolesToken() throws Exception {
		ComponentName console = new ComponentName("com.norrelio.console", "com.norrelio.console.SignageService");
		Intent intent = new Intent().setComponent(console);
		// The console's binder answers any bindService for that component, so the binding the
		// activity makes receives it.
		ISignageService signageService = (ISignageService) Robolectric.setupService(SignageService.class).onBind(intent);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, console, signageService.asBinder());
		launch();

		JSONObject reply = get("access_token");
		assertTrue(reply.getBoolean("success"));
		// The console keeps one token per package name, so asking it again yields the token the
		// page got.
		assertEquals(signageService.getMagicToken("com.norrelio.solution"), reply.getString("access_token"));
	}

	@Test
	public void accessTokenIsNullWhenNoConsoleIsBound() throws Exception {
		launch();
		JSONObject reply = get("access_token");
		assertTrue(reply.getBoolean("success"));
		// The reply must leave the key out entirely; a JSON null value would make has() true.
		assertFalse(reply.has("access_token"));
	}

	@Test
	public void softwareInfoComesFromTheInstalledPackage() throws Exception {
		launch();
		JSONObject reply = get("software_info");
		assertTrue(reply.getBoolean("success"));
		JSONObject info = reply.getJSONObject("software_info");
		assertEquals(BuildConfig.VERSION_NAME, info.getString("apk.versionName"));
		assertEquals(BuildConfig.VERSION_CODE, info.getLong("apk.versionCode"));
		// 20200310 is also the API version quoted in the message for unsupported queries below.
		assertEquals(20200310, info.getInt("JavaScriptPlugin.version"));
	}

	@Test
	public void otherQueriesAreNotSupported() throws Exception {
		launch();
		JSONObject reply = get("weather");
		assertFalse(reply.getBoolean("success"));
		assertFalse(reply.has("weather"));
		assertEquals("weather is not supported at api version: 20200310", reply.getString("message"));

		// A null query gets its own message instead of the unsupported-query one.
		reply = get(null);
		assertFalse(reply.getBoolean("success"));
		assertEquals("query string is null", reply.getString("message"));
	}

	@Test
	public void backAndIaFinishCloseWithResultOk() throws Exception {
		launch();
		// Back must finish with RESULT_OK rather than Activity's default RESULT_CANCELED.
		mActivity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());

		// A second launch gives a fresh activity and WebView for the finish path through the ia
		// helper.
		launch();
		ia("finish");
		assertTrue(mActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
	}

	@Test
	public void aLostOrUnavailableNetworkReloadsThePageWithItsHistoryCleared() {
		launch();
		ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Runs once with onLost and once with onUnavailable; each pass first builds a back history
		// so that its clearing can be seen.
		for (boolean lost : new boolean[] { true, false }) {
			shadowOf(mWebView).pushEntryToHistory(LOCAL_DEFAULT_URL);
			shadowOf(mWebView).pushEntryToHistory("about:blank");
			mWebView.loadUrl("about:blank");
			assertTrue(mWebView.canGoBack());
			for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
				if (lost) callback.onLost(ShadowNetwork.newInstance(1));
				else callback.onUnavailable();
			}
			// The callbacks may post their work, so the looper is idled before the URL and history
			// are checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(LOCAL_DEFAULT_URL, shadowOf(mWebView).getLastLoadedUrl());
			assertFalse(mWebView.canGoBack());
		}
	}
}

/*
 * Runs MainActivity end to end under Robolectric and asserts nothing. It maps the console
 * component to the console's binder, then launches and resumes the activity and prints the loaded
 * URL. Through reflection on the WebView's registered interface object, it calls get for each
 * comma-separated query and then finish, printing each reply and the closing state and result
 * code.
 */
package com.norrelio.solution;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.norrelio.console.SignageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

/**
 * The app's start: does Android's part (binds the console stand-in, launches MainActivity), then
 * asks ia.get as the page would for each query of -Dqueries and closes through ia.finish().
 * Not one of the tests that mvn test runs: mvn test -Dtest=SolutionStart -Dqueries=a,b
 */
@RunWith(RobolectricTestRunner.class)
public class SolutionStart {
	@Test
	public void start() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		ComponentName console = new ComponentName("com.norrelio.console", "com.norrelio.console.SignageService");
		Intent intent = new Intent().setComponent(console);
		// The mapping has to exist before the launch so the activity's bindService finds the
		// binder.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, console,
			Robolectric.setupService(SignageService.class).onBind(intent));

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		// Idling runs the work the launch posted before the page's calls are made.
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity activity = controller.get();
		WebView webView = activity.findViewById(R.id.webView);
		System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());

		Object ia = shadowOf(webView).getJavascriptInterface("ia");
		Method get = ia.getClass().getMethod("get", String.class);
		get.setAccessible(true);
		// Defaults to access_token and software_info; the split on commas does no trimming, so
		// spaces stay part of a query.
		for (String query : System.getProperty("queries", "access_token,software_info").split(",")) {
			System.out.println("ia.get(\"" + query + "\"): " + get.invoke(ia, query));
		}

		// getMethod finds only public methods, so get and finish must be public on that object's
		// class.
		Method finish = ia.getClass().getMethod("finish");
		finish.setAccessible(true);
		finish.invoke(ia);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("finished: " + activity.isFinishing() + ", result code: " + shadowOf(activity).getResultCode());
	}
}

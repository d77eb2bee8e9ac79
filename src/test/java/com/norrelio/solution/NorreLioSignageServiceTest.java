/*
 * Tests NorreLioSignageService against a console binder that counts calls: the version gate on
 * forwarded calls, and that release unbinds so the next getInstance binds again. bind maps the
 * console component to the given binder, gets the instance and idles the looper so the connection
 * is made before use. setUp releases first, so every case binds fresh.
 */
package com.norrelio.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.norrelio.adapi.ISignageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NorreLioSignageServiceTest {
	private static final ComponentName CONSOLE = new ComponentName("com.norrelio.console", "com.norrelio.console.SignageService");

	/** A console of a given version that counts the calls it is given. */
	private static class Console extends ISignageService.Stub {
		private final int mVersion;
		/**
		 * Counts requestPermission and saveBugReport calls, so a skipped call shows up as a lower
		 * count.
		 */
		private int mCalls;

		Console(int version) {
			mVersion = version;
		}

		@Override
		public int getRemoteVersion() {
			return mVersion;
		}

		@Override
		public String getMagicToken(String packageName) {
			return "token of " + packageName;
		}

		@Override
		public void requestPermission(String permissionName, int permission) {
			mCalls++;
		}

		@Override
		public void saveBugReport(String bugcode) {
			mCalls++;
		}
	}

	private final Application mApplication = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		NorreLioSignageService.release();
	}

	private NorreLioSignageService bind(Console console) {
		shadowOf(mApplication).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(CONSOLE), CONSOLE, console);
		NorreLioSignageService service = NorreLioSignageService.getInstance(mApplication);
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	@Test
	public void callsReachTheConsoleFromVersion20190419Only() {
		Console console = new Console(20190419);
		NorreLioSignageService service = bind(console);
		assertEquals(20190419, service.getVersion());
		// Console echoes its argument, so this shows the service passes its own package name,
		// com.norrelio.solution.
		assertEquals("token of com.norrelio.solution", service.getMagicToken());
		service.requestPermission("android.permission.REBOOT", 1);
		service.saveBugReport("E42");
		assertEquals(2, console.mCalls);

		NorreLioSignageService.release();
		// One below 20190419, so both calls are dropped before reaching the console and the count
		// stays 0.
		Console older = new Console(20190418);
		service = bind(older);
		service.requestPermission("android.permission.REBOOT", 1);
		service.saveBugReport("E42");
		assertEquals(0, older.mCalls);
	}

	@Test
	public void releaseUnbindsAndTheNextGetInstanceBindsAnew() {
		NorreLioSignageService first = bind(new Console(20190419));
		NorreLioSignageService.release();
		// release moves the one connection from bound to unbound, and the next getInstance makes a
		// new instance that binds one connection again.
		assertEquals(1, shadowOf(mApplication).getUnboundServiceConnections().size());
		assertTrue(shadowOf(mApplication).getBoundServiceConnections().isEmpty());
		assertNotSame(first, NorreLioSignageService.getInstance(mApplication));
		assertEquals(1, shadowOf(mApplication).getBoundServiceConnections().size());
	}
}

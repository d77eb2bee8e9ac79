/*
 * Binds to a signage service in a console package and forwards calls to its ISignageService
 * binder. getInstance creates a single instance whose constructor resolves the console package
 * name and starts the bind. The binder arrives later through the static ServiceConnection, so
 * calls made before then hit a null binder, catch the exception and return 0, null or nothing.
 * release unbinds and clears the instance so the next getInstance binds again.
 */
package com.norrelio.solution;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.ISignageService;
import com.norrelio.compat.pm.PackageManagerCompat;

public class NorreLioSignageService {
	private static final boolean DEBUG = true;
	private static final String TAG = "NorreLioSignageService";
	/**
	 * All state is static, so every instance shares one context, one binder and one connection;
	 * calling the public constructor directly overwrites mContext and binds again.
	 */
	private static NorreLioSignageService g_NorreLioSignageService;
	private static Context mContext;
	private static ISignageService mSignageService;

	/**
	 * The context is kept for release to unbind with; any failure while resolving or binding is
	 * swallowed and leaves the binder null.
	 */
	public NorreLioSignageService(Context context) {
		mContext = context;
		try {
			String consolePackageName = PackageManagerCompat.getInstance(mContext)
				.canonicalToCurrentPackageName("com.norrelio.console");
			if(DEBUG) Logd("consolePackageName: " + consolePackageName);
			Intent itConsole = new Intent().setClassName(consolePackageName, "com.norrelio.console.SignageService");
			context.bindService(itConsole, mSignageServiceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception ex) {
			// nothing to do
		}
	}

	/**
	 * 0 means that no service answered: it is not yet bound, it has disconnected or the remote
	 * call failed.
	 */
	public int getVersion() {
		try {
			return mSignageService.getRemoteVersion();
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	public String getMagicToken() {
		try {
			// The token is requested for a fixed package name, not for getPackageName(), so the
			// request stays the same even though APPLICATION_ID carries a flavor suffix.
			return mSignageService.getMagicToken("com.norrelio.solution");
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public void requestPermission(final String PermissionName, final int nPermission) {
		try {
			// The remote version is queried before each call, costing one extra binder call;
			// services below 20190419 only produce an error log.
			if(mSignageService.getRemoteVersion() >= 20190419) mSignageService.requestPermission(PermissionName, nPermission);
			else Loge("requestPermission not supported");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void saveBugReport(String bugcode) {
		try {
			if(mSignageService.getRemoteVersion() >= 20190419) mSignageService.saveBugReport(bugcode);
			else Loge("saveBugReport not supported");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * onServiceDisconnected clears the binder so that calls fail quickly until the system
	 * reconnects the BIND_AUTO_CREATE binding and onServiceConnected sets it again.
	 */
	private static ServiceConnection mSignageServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iservice) {
			Logi("onServiceConnected, SignageService");
			mSignageService = ISignageService.Stub.asInterface(iservice);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Logi("onServiceDisconnected, SignageService");
			mSignageService = null;
		}
	};

	/**
	 * Creates the instance lazily; the first caller's context is kept, and contexts passed later
	 * are ignored until release.
	 */
	public static synchronized NorreLioSignageService getInstance(Context context) {
		if(g_NorreLioSignageService == null) g_NorreLioSignageService = new NorreLioSignageService(context);
		return g_NorreLioSignageService;
	}

	/**
	 * Unbinds through the context stored at creation and clears the binder and the singleton, so the
	 * next getInstance binds again.
	 */
	public static synchronized void release() {
		if(g_NorreLioSignageService != null) {
			try {
				mContext.unbindService(mSignageServiceConnection);
			} catch (Exception e) {}
			mSignageService = null;
			g_NorreLioSignageService = null;
		}
	}

	private static void Logi(String msg) {
		if (DEBUG) Log.i(TAG, msg);
	}

	private static void Logd(String msg) {
		if (DEBUG) Log.d(TAG, msg);
	}

	private static void Loge(String msg) {
		if (DEBUG) Log.e(TAG, msg);
	}
}

// Stand-in for the console app's SignageService (package com.norrelio.console), which can't be had here.
package com.norrelio.console;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.ISignageService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Issues one random magic token a package name and logs permission requests and bug reports.
 */
public class SignageService extends Service {
	private static final String TAG = "SignageService";
	private static final int REMOTE_VERSION = 20190419;

	private final Map<String, String> mMagicTokens = new HashMap<>();

	private final ISignageService.Stub mBinder = new ISignageService.Stub() {
		@Override
		public int getRemoteVersion() {
			return REMOTE_VERSION;
		}

		@Override
		public String getMagicToken(String packageName) {
			synchronized (mMagicTokens) {
				String magicToken = mMagicTokens.get(packageName);
				if(magicToken == null) {
					magicToken = UUID.randomUUID().toString();
					mMagicTokens.put(packageName, magicToken);
				}
				return magicToken;
			}
		}

		@Override
		public void requestPermission(String permissionName, int permission) {
			Log.i(TAG, "requestPermission: " + permissionName + ", " + permission);
		}

		@Override
		public void saveBugReport(String bugcode) {
			Log.i(TAG, "saveBugReport: " + bugcode);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}

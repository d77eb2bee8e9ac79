/*
 * Keeps one flag for sticky immersive full screen and writes it to the window's decor view both
 * when the flag is set and each time the window regains focus, so flags cleared in the meantime
 * are set again.
 */
package com.norrelio.compat.app;

import android.app.Activity;
import android.view.View;

/**
 * Activity with sticky immersive full screen mode. While it is enabled the status and navigation
 * bars are hidden again whenever the window gets its focus back.
 */
public class ActivityCompat extends Activity {
	private static final int STICKY_IMMERSIVE_FULLSCREEN = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

	private boolean mStickyImmersiveFullscreenModeEnabled;

	public void setStickyImmersiveFullscreenModeEnabled(final boolean enabled) {
		mStickyImmersiveFullscreenModeEnabled = enabled;
		applySystemUiVisibility();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus changes nothing, and with the mode off a focus change leaves the flags
		// alone.
		if(hasFocus && mStickyImmersiveFullscreenModeEnabled) applySystemUiVisibility();
	}

	private void applySystemUiVisibility() {
		try {
			// Turning the mode off writes SYSTEM_UI_FLAG_VISIBLE, which clears every flag set
			// before, not only these six.
			getWindow().getDecorView().setSystemUiVisibility(mStickyImmersiveFullscreenModeEnabled ? STICKY_IMMERSIVE_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE);
		} catch (Exception ex) {
			// no window yet, nothing to do
		}
	}
}

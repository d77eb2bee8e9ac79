/*
 * Wraps an Android Display and, when the platform offers the DisplayEx extension, also a proxy of
 * that display cast to DisplayEx, so callers can set and read user rotation and video formats.
 * Instances come only from getDisplay or getDisplays, which look displays up through
 * DisplayManager. Each extension method first checks that the proxy exists and that EX_VERSION
 * reaches that method's minimum, and it logs any failure through onException. Rotation calls then
 * fall back to the system settings ACCELEROMETER_ROTATION and USER_ROTATION on the default
 * display. Video-format calls instead return an empty array, false or VideoFormatCompat.INVALID.
 */
package com.norrelio.compat.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.DisplayEx;
import android.view.Surface;
import android.view.VideoFormatEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

public class DisplayCompat {
	private static final boolean DEBUG = true;
	private static final String TAG = "DisplayCompat";
	public static final int DEFAULT_DISPLAY = 0;
	/**
	 * The USER_ROTATION_* codes are this class's own values, not Surface constants; the settings
	 * fallback maps codes 0 to 3 onto Surface.ROTATION_0 to ROTATION_270 and code 4 onto
	 * auto-rotation, and INVALID is only ever returned by getUserRotationEx.
	 */
	public static final int USER_ROTATION_0 = 0;
	public static final int USER_ROTATION_90 = 1;
	public static final int USER_ROTATION_180 = 2;
	public static final int USER_ROTATION_270 = 3;
	public static final int USER_ROTATION_AUTO = 4;
	public static final int USER_ROTATION_INVALID = -1;

	/**
	 * Read once when the class loads; the constructor builds a DisplayEx proxy only when it is
	 * above zero, and each method compares it against its own minimum before calling the proxy.
	 */
	public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.view.DisplayEx");

	/**
	 * Logs the failure together with EX_VERSION, so a log shows which extension level the failing
	 * call ran against; DEBUG is fixed to true, so every failure is logged.
	 */
	private static void onException(Throwable t) {
		if(DEBUG) Log.d(TAG, "EX_VERSION=" + EX_VERSION, t);
	}

	/**
	 * Returns null when DisplayManager has no display with that id, so callers must check before
	 * use.
	 */
	public static DisplayCompat getDisplay(final Context context, final int displayId) {
		Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(displayId);
		if(display == null) return null;
		return new DisplayCompat(context, display);
	}

	public static DisplayCompat[] getDisplays(final Context context) {
		Display[] displays;
		// A null array from DisplayManager becomes an empty array, so callers can loop without a
		// null check.
		if((displays = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) == null) return new DisplayCompat[0];
		DisplayCompat[] displayCompats = new DisplayCompat[displays.length];
		for (int i = 0; i < displayCompats.length; i++) {
			displayCompats[i] = new DisplayCompat(context, displays[i]);
		}
		return displayCompats;
	}
	
	private final Context mContext;
	private final Display mDisplay;
	private final DisplayEx mDisplayEx;

	/**
	 * If ProxyUtil.wrap throws, mDisplayEx stays null, so every extension method on this instance
	 * takes its fallback path instead of failing.
	 */
	private DisplayCompat(final Context context, final Display display) {
		DisplayEx displayEx = null;

		try {
			if(EX_VERSION > 0) {
				displayEx = (DisplayEx)ProxyUtil.wrap(display, new Class[] {
					DisplayEx.class
				});
			}
		} catch (Exception ex) {
			onException(ex);
		}

		mContext = context;
		mDisplay = display;
		mDisplayEx = displayEx;
	}

	public Display getDisplay() {
		return mDisplay;
	}

	public int getDisplayId() {
		return mDisplay.getDisplayId();
	}

	/**
	 * Returns as soon as the extension call succeeds; if the proxy is missing, EX_VERSION is below
	 * the minimum or the call throws, the settings fallback runs.
	 */
	public void setUserRotationEx(final int rotation) {
		try {
			if(mDisplayEx != null && EX_VERSION >= 20180720) {
				mDisplayEx.setUserRotationEx(rotation);
				return;
			}
		} catch (Exception ex) {
			onException(ex);
		}
		// fall back to the system settings, only possible for the default display
		try {
			// Settings are written only for the default display; for any other id, and for codes
			// outside 0 to 4, nothing changes and no error is reported.
			if(getDisplayId() == Display.DEFAULT_DISPLAY) {
				int accelerometerRotation;

				switch (rotation) {
				// Each fixed rotation first writes 0 to ACCELEROMETER_ROTATION to turn
				// auto-rotation off and then writes the matching Surface rotation; for example,
				// USER_ROTATION_90 writes 0 and then Surface.ROTATION_90.
				case USER_ROTATION_0: {
					accelerometerRotation = 0;
					Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, accelerometerRotation);
					Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_0);
					break;
				}
				case USER_ROTATION_90: {
					accelerometerRotation = 0;
					Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, accelerometerRotation);
					Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_90);
					break;
				}
				case USER_ROTATION_180: {
					accelerometerRotation = 0;
					Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, accelerometerRotation);
					Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_180);
					break;
				}
				case USER_ROTATION_270: {
					accelerometerRotation = 0;
					Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, accelerometerRotation);
					Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_270);
					break;
				}
				case USER_ROTATION_AUTO: {
					// Auto mode turns auto-rotation on only when the device reports an
					// accelerometer; with none, or if the lookup throws, it writes 0, leaving the
					// display locked at ROTATION_0.
					try {
						SensorManager sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
						Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
						boolean deviceHasAccelerometer = accelerometer != null;
						accelerometerRotation = deviceHasAccelerometer ? 1 : 0;
					} catch (Exception sub_ex) {
						accelerometerRotation = 0;
					}
					Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, accelerometerRotation);
					Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_0);
					break;
				}
				}
			}
		} catch (Exception ex) {
			onException(ex);
		}
	}

	/**
	 * Mirrors setUserRotationEx: the extension is tried first, then the settings of the default
	 * display, and USER_ROTATION_INVALID is returned when neither yields a value.
	 */
	public int getUserRotationEx() {
		try {
			if(mDisplayEx != null && EX_VERSION >= 20180720) {
				return mDisplayEx.getUserRotationEx();
			}
		} catch (Exception ex) {
			onException(ex);
		}
		// fall back to the system settings, only possible for the default display
		try {
			if(getDisplayId() == Display.DEFAULT_DISPLAY) {
				// A non-zero ACCELEROMETER_ROTATION takes precedence, so USER_ROTATION_AUTO is
				// reported even while a fixed USER_ROTATION is still stored; a missing setting
				// counts as 0.
				if(Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0) {
					return USER_ROTATION_AUTO;
				}

				// A stored value outside the four Surface rotations falls through the switch and
				// ends as USER_ROTATION_INVALID.
				switch (Settings.System.getInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_0)) {
				case Surface.ROTATION_0: {
					return USER_ROTATION_0;
				}
				case Surface.ROTATION_90: {
					return USER_ROTATION_90;
				}
				case Surface.ROTATION_180: {
					return USER_ROTATION_180;
				}
				case Surface.ROTATION_270: {
					return USER_ROTATION_270;
				}
				}
			}
		} catch (Exception ex) {
			onException(ex);
		}
		return USER_ROTATION_INVALID;
	}

	/**
	 * Converts each VideoFormatEx through VideoFormatCompat.valueOf in the same order; a null
	 * result or any exception, including one from valueOf, yields an empty array rather than null.
	 */
	public VideoFormatCompat[] getSupportedVideoFormatsEx() {
		try {
			if(mDisplayEx != null && EX_VERSION >= 20180919) {
				VideoFormatEx[] videoFormatExs = mDisplayEx.getSupportedVideoFormatsEx();
				if(videoFormatExs != null) {
					VideoFormatCompat[] videoFormatCompats = new VideoFormatCompat[videoFormatExs.length];
					for (int i = 0; i < videoFormatCompats.length; i++) {
						videoFormatCompats[i] = VideoFormatCompat.valueOf(videoFormatExs[i]);
					}
					return videoFormatCompats;
				}
			}
		} catch (Exception ex) {
			onException(ex);
		}
		return new VideoFormatCompat[0];
	}

	public boolean requestVideoFormatEx(final VideoFormatCompat videoFormatCompat) {
		try {
			if(mDisplayEx != null && EX_VERSION >= 20180919) {
				// A null videoFormatCompat throws here, the exception is caught, and the method
				// returns false.
				return mDisplayEx.requestVideoFormatEx(videoFormatCompat.getVideoFormatEx());
			}
		} catch (Exception ex) {
			onException(ex);
		}
		return false;
	}

	/**
	 * VideoFormatCompat.INVALID is returned whenever the extension is unavailable or throws.
	 */
	public VideoFormatCompat getVideoFormatEx() {
		try {
			if(mDisplayEx != null && EX_VERSION >= 20180919) {
				return VideoFormatCompat.valueOf(mDisplayEx.getVideoFormatEx());
			}
		} catch (Exception ex) {
			onException(ex);
		}
		return VideoFormatCompat.INVALID;
	}

	public boolean setPreferredVideoFormatEx(final VideoFormatCompat videoFormatCompat) {
		try {
			if(mDisplayEx != null && EX_VERSION >= 20180919) {
				// Same gating and null handling as requestVideoFormatEx; false means the extension
				// either refused the format or could not be called.
				return mDisplayEx.setPreferredVideoFormatEx(videoFormatCompat.getVideoFormatEx());
			}
		} catch (Exception ex) {
			onException(ex);
		}
		return false;
	}

	public VideoFormatCompat getPreferredVideoFormatEx() {
		try {
			if(mDisplayEx != null && EX_VERSION >= 20180919) {
				return VideoFormatCompat.valueOf(mDisplayEx.getPreferredVideoFormatEx());
			}
		} catch (Exception ex) {
			onException(ex);
		}
		return VideoFormatCompat.INVALID;
	}
}

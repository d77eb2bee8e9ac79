/*
 * Checks DisplayCompat and its helpers under Robolectric: display lookup by id, reading back user
 * rotation on the default display and not on others, neutral video-format answers where the
 * extension is absent, the annotation reader's fallback to 0, and ProxyUtil's forwarding of calls
 * and exceptions. The rotation case changes its expectation for AUTO by adding an accelerometer
 * midway, so the order of its steps matters.
 */
package com.norrelio.compat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.DisplayEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DisplayCompatTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void displaysAreWrappedAndAnUnknownIdIsNull() {
		// Robolectric starts with the default display, so adding one gives the two counted below;
		// 42 matches no display id and gives null.
		ShadowDisplayManager.addDisplay("w100dp-h200dp");
		assertEquals(2, DisplayCompat.getDisplays(mContext).length);
		assertEquals(DisplayCompat.DEFAULT_DISPLAY, DisplayCompat.getDisplay(mContext, DisplayCompat.DEFAULT_DISPLAY).getDisplayId());
		assertNull(DisplayCompat.getDisplay(mContext, 42));
	}

	@Test
	public void eachUserRotationIsReadBackOnTheDefaultDisplay() {
		DisplayCompat displayCompat = DisplayCompat.getDisplay(mContext, DisplayCompat.DEFAULT_DISPLAY);
		// The loop treats USER_ROTATION_0 through USER_ROTATION_270 as consecutive ints and checks
		// each one in turn.
		for (int rotation = DisplayCompat.USER_ROTATION_0; rotation <= DisplayCompat.USER_ROTATION_270; rotation++) {
			displayCompat.setUserRotationEx(rotation);
			assertEquals(rotation, displayCompat.getUserRotationEx());
		}
		// Without an accelerometer AUTO locks the display at 0.
		displayCompat.setUserRotationEx(DisplayCompat.USER_ROTATION_AUTO);
		assertEquals(DisplayCompat.USER_ROTATION_0, displayCompat.getUserRotationEx());

		// Once an accelerometer exists, AUTO is kept and read back as AUTO.
		shadowOf((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		displayCompat.setUserRotationEx(DisplayCompat.USER_ROTATION_AUTO);
		assertEquals(DisplayCompat.USER_ROTATION_AUTO, displayCompat.getUserRotationEx());
	}

	@Test
	public void anotherDisplayHasNoUserRotation() {
		// addDisplay returns the new display's id, which getDisplay then wraps.
		DisplayCompat displayCompat = DisplayCompat.getDisplay(mContext, ShadowDisplayManager.addDisplay("w100dp-h200dp"));
		displayCompat.setUserRotationEx(DisplayCompat.USER_ROTATION_90);
		assertEquals(DisplayCompat.USER_ROTATION_INVALID, displayCompat.getUserRotationEx());
		// The default display still reads 0, so the set on the other display did not reach it.
		assertEquals(DisplayCompat.USER_ROTATION_0, DisplayCompat.getDisplay(mContext, DisplayCompat.DEFAULT_DISPLAY).getUserRotationEx());
	}

	@Test
	public void videoFormatsAreNeutralWhereTheDisplayLacksTheExtension() {
		// 20180919 is the version declared by the annotation on DisplayEx.
		assertEquals(20180919, DisplayCompat.EX_VERSION);
		DisplayCompat displayCompat = DisplayCompat.getDisplay(mContext, DisplayCompat.DEFAULT_DISPLAY);
		// Where the display lacks the extension, reads give an empty array or INVALID and requests
		// give false; assertSame requires the shared INVALID instance itself, not just an equal
		// one.
		assertEquals(0, displayCompat.getSupportedVideoFormatsEx().length);
		assertFalse(displayCompat.requestVideoFormatEx(VideoFormatCompat.INVALID));
		assertSame(VideoFormatCompat.INVALID, displayCompat.getVideoFormatEx());
		assertFalse(displayCompat.setPreferredVideoFormatEx(VideoFormatCompat.INVALID));
		assertSame(VideoFormatCompat.INVALID, displayCompat.getPreferredVideoFormatEx());
	}

	@Test
	public void aClassWithoutTheAnnotationHasNoExtensionVersion() {
		// String carries no such annotation and the second name loads no class, so both take the 0
		// fallback.
		assertEquals(0, FrameworkExtensionInterfaceCompat.getVersion("java.lang.String"));
		assertEquals(0, FrameworkExtensionInterfaceCompat.getVersion("android.view.NoSuchEx"));
	}

	/** Has DisplayEx's rotation methods without implementing it, as the device's Display does. */
	public static class RotatingDisplay {
		public int getUserRotationEx() {
			return DisplayCompat.USER_ROTATION_180;
		}

		public void setUserRotationEx(int rotation) {
			// Throwing lets the test see the target's own exception come through the proxy
			// unwrapped.
			throw new IllegalArgumentException("rotation " + rotation);
		}
	}

	@Test
	public void theProxyCallsTheTargetsMethodAndPassesItsExceptionOn() {
		// The proxy's class loader comes from DisplayEx, the first and only interface given.
		DisplayEx displayEx = (DisplayEx) ProxyUtil.wrap(new RotatingDisplay(), new Class[] { DisplayEx.class });
		assertEquals(DisplayCompat.USER_ROTATION_180, displayEx.getUserRotationEx());
		try {
			displayEx.setUserRotationEx(7);
			fail();
		} catch (IllegalArgumentException ex) {
			// The message proves the target's IllegalArgumentException arrived itself, not a
			// reflection wrapper around it.
			assertEquals("rotation 7", ex.getMessage());
		}
	}
}

/*
 * Drives DisplayCompat once under Robolectric: it sets the default display's user rotation from a
 * system property, then prints the rotation read back, the number of supported video formats and
 * whether the current format is INVALID.
 */
package com.norrelio.compat.view;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The compat library's example: sets the default display's user rotation to -Drotation (0-4) and
 * prints what DisplayCompat reads back. Not one of the tests that mvn test runs:
 * mvn test -Dtest=DisplayCompatExample -Drotation=1
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayCompatExample {
	@Test
	public void run() {
		DisplayCompat displayCompat = DisplayCompat.getDisplay(RuntimeEnvironment.getApplication(), DisplayCompat.DEFAULT_DISPLAY);
		// Without -Drotation the value is 0; a non-number throws NumberFormatException and ends
		// the run.
		displayCompat.setUserRotationEx(Integer.parseInt(System.getProperty("rotation", "0")));
		System.out.println("getUserRotationEx: " + displayCompat.getUserRotationEx());
		System.out.println("supported video formats: " + displayCompat.getSupportedVideoFormatsEx().length);
		System.out.println("current video format is INVALID: " + (displayCompat.getVideoFormatEx() == VideoFormatCompat.INVALID));
	}
}

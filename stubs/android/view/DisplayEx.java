// Stand-in for the device framework's DisplayEx, which can't be had here: only what DisplayCompat calls.
package android.view;

import android.annotation.FrameworkExtensionInterface;

/**
 * The device's Display has these methods without implementing this interface.
 */
@FrameworkExtensionInterface(version = 20180919)
public interface DisplayEx {
	void setUserRotationEx(int rotation);

	int getUserRotationEx();

	VideoFormatEx[] getSupportedVideoFormatsEx();

	boolean requestVideoFormatEx(VideoFormatEx videoFormatEx);

	VideoFormatEx getVideoFormatEx();

	boolean setPreferredVideoFormatEx(VideoFormatEx videoFormatEx);

	VideoFormatEx getPreferredVideoFormatEx();
}

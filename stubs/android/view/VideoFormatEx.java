// Stand-in for the device framework's VideoFormatEx, which can't be had here: a plain class.
package android.view;

public class VideoFormatEx {
}

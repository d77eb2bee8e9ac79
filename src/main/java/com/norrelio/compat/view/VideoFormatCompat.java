/*
 * Wraps a possibly null VideoFormatEx; valueOf maps null to the shared INVALID instance, so
 * callers can test for no format with ==.
 */
package com.norrelio.compat.view;

import android.view.VideoFormatEx;

/**
 * Wraps a VideoFormatEx. INVALID stands for no format.
 */
public class VideoFormatCompat {
	public static final VideoFormatCompat INVALID = new VideoFormatCompat(null);

	public static VideoFormatCompat valueOf(final VideoFormatEx videoFormatEx) {
		// A non-null argument always gets a fresh wrapper, so two wrappers of one format are not
		// ==.
		return videoFormatEx == null ? INVALID : new VideoFormatCompat(videoFormatEx);
	}

	private final VideoFormatEx mVideoFormatEx;

	private VideoFormatCompat(final VideoFormatEx videoFormatEx) {
		mVideoFormatEx = videoFormatEx;
	}

	public VideoFormatEx getVideoFormatEx() {
		return mVideoFormatEx;
	}
}

/*
 * Maps a package name to its current name through the PackageManager's batch lookup, and hands the
 * name back unchanged when no mapping comes back or the call fails.
 */
package com.norrelio.compat.pm;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Wraps the PackageManager. A failure is caught and a neutral value returned.
 */
public class PackageManagerCompat {
	public static PackageManagerCompat getInstance(final Context context) {
		return new PackageManagerCompat(context);
	}

	private final PackageManager mPackageManager;

	private PackageManagerCompat(final Context context) {
		mPackageManager = context.getPackageManager();
	}

	/**
	 * The package's current name after a rename, else the given name itself.
	 */
	public String canonicalToCurrentPackageName(final String packageName) {
		try {
			String[] currentNames = mPackageManager.canonicalToCurrentPackageNames(new String[] { packageName });
			// Only a one-element result with a non-null entry is used; a null array, another
			// length or a null entry falls through to returning the input.
			if(currentNames != null && currentNames.length == 1 && currentNames[0] != null) return currentNames[0];
		} catch (Exception ex) {
			// not renamed or not known
		}
		return packageName;
	}
}

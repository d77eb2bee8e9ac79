/*
 * Loads a class by name and returns the int version from its first annotation whose type has the
 * matching simple name, falling back to 0 on any failure along the way.
 */
package com.norrelio.compat.annotation;

import java.lang.annotation.Annotation;

/**
 * Reads the version that a framework extension interface declares in its FrameworkExtensionInterface
 * annotation. Only the device's framework has that annotation, so it is read by reflection.
 */
public class FrameworkExtensionInterfaceCompat {
	private static final String ANNOTATION_NAME = "FrameworkExtensionInterface";

	/**
	 * Returns 0 when the class or its annotation is missing or reading fails.
	 */
	public static int getVersion(final String className) {
		try {
			for (Annotation annotation : Class.forName(className).getAnnotations()) {
				Class<? extends Annotation> annotationType = annotation.annotationType();
				// The match is on the simple name only, so an annotation type of that name in any
				// package counts.
				if(ANNOTATION_NAME.equals(annotationType.getSimpleName())) {
					return (Integer) annotationType.getMethod("version").invoke(annotation);
				}
			}
		} catch (Exception ex) {
			// no framework extension
		}
		return 0;
	}
}

/*
 * Builds a dynamic proxy whose handler looks up a public method by name and parameter types on the
 * target's runtime class and invokes it.
 */
package com.norrelio.compat.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Lets an object stand for interfaces that it does not implement but whose methods it has.
 */
public class ProxyUtil {
	/**
	 * Each call goes to the target's public method of the same name and parameter types. A call
	 * the target has no such method for fails; what the target throws reaches the caller as itself.
	 */
	public static Object wrap(final Object target, final Class<?>[] interfaces) {
		// interfaces must be non-empty, since its first entry supplies the class loader.
		return Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, (proxy, method, args) -> {
			try {
				// equals, hashCode and toString on the proxy are routed this same way.
				return target.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
			} catch (InvocationTargetException ex) {
				throw ex.getCause();
			}
		});
	}
}

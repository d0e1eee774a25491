/*
 * Finds methods declared directly on one class by name and parameter types through reflection, and
 * remembers each failed combination so that repeat requests skip the lookup and return null.
 * Inherited methods are not found. The stored target object is only handed back through getTarget.
 */
package com.tm.util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Caches lookups of declared methods and remembers the names that are unavailable.
 */
public final class MethodCache {
	@SuppressWarnings("unused")
	private final String tag = "RO.Reflection.Test";

	private HashSet<String> unavailableMethods = null;
	private Object target = null;
	private Class targetClass = null;

	public MethodCache(Object target, Class targetClass) {
		this.target = target;
		this.targetClass = targetClass;
		unavailableMethods = new HashSet<String>();
	}

	public final Object getTarget() {
		return target;
	}

	public final Method findMethod(String methodName, Class[] methodParamTypes) {
		Method method = null;
		// The key joins the name with the array's text, for example "start[int, class
		// java.lang.String]", or "startnull" for a null array.
		String methodKey = methodName + Arrays.toString(methodParamTypes);
		if (!unavailableMethods.contains(methodKey)) {
			try {
				method = targetClass.getDeclaredMethod(methodName, methodParamTypes);
				new StringBuilder("method >>").append(methodName).append("<< available");
			} catch (NoSuchMethodException e) {
				// save the method as unavailable
				e.printStackTrace();
				unavailableMethods.add(methodKey);
				e.toString();
			}

		} else {
			for (Object unavailableMethod : unavailableMethods) {
			}
		}
		return method;
	}

}

/*
 * Stand-in for the Xposed framework's XposedHelpers (compile-only): finds a method by class name,
 * class loader and parameter types, and attaches the hook given last.
 */
package de.robv.android.xposed;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() {}

    public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName,
                                         Object... parameterTypesAndCallback) {
        int n = parameterTypesAndCallback.length - 1;
        if (n < 0 || !(parameterTypesAndCallback[n] instanceof XC_MethodHook)) {
            throw new IllegalArgumentException("no callback defined");
        }
        Class<?>[] types = Arrays.copyOf(parameterTypesAndCallback, n, Class[].class);
        try {
            Class<?> clazz = Class.forName(className, false, classLoader);
            Method method = clazz.getDeclaredMethod(methodName, types);
            XposedBridge.hookMethod(method, (XC_MethodHook) parameterTypesAndCallback[n]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("method not found: " + className + "#" + methodName, e);
        }
    }
}

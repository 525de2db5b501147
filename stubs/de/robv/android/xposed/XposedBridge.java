/*
 * Stand-in for the Xposed framework's XposedBridge (compile-only; LSPosed supplies the real one
 * on a device). log prints the module's lines. The framework's part is here too: hooks that
 * XposedHelpers attaches are recorded per method, and invokeHooked runs a hooked method the way
 * the framework would, with its before and after callbacks around the original.
 */
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {}

    public static void log(String text) {
        System.out.println("LSPosed-Bridge: " + text);
    }

    static void hookMethod(Member method, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /** Calls the method as the framework does once it is hooked; without hooks it is a plain call. */
    public static Object invokeHooked(Method method, Object thisObject, Object... args) throws Throwable {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam(method, thisObject, args);
        List<XC_MethodHook> hooks = HOOKS.getOrDefault(method, List.of());
        for (XC_MethodHook hook : hooks) hook.beforeHookedMethod(param);
        if (!param.returnEarly) {
            try {
                method.setAccessible(true);
                param.setResult(method.invoke(thisObject, args));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        for (XC_MethodHook hook : hooks) hook.afterHookedMethod(param);
        return param.getResult();
    }
}

/*
 * Keeps one replacement per Method in a static map and runs it when a stub body calls in; unlike
 * Xposed, parameter types given as class-name strings are rejected.
 */
package de.robv.android.xposed;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Xposed framework (the host that loads modules). No JVM here can redirect a method
 * body, so a hooked method's body hands its call to {@link #callHookedMethod}.
 */
public final class XposedHelpers {
    private static final Map<Method, XC_MethodReplacement> replacements = new ConcurrentHashMap<>();

    private XposedHelpers() {
    }

    public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName,
                                         Object... parameterTypesAndCallback) throws ClassNotFoundException {
        int last = parameterTypesAndCallback.length - 1;
        Class<?>[] types = Arrays.copyOf(parameterTypesAndCallback, last, Class[].class);
        Method method;
        try {
            method = classLoader.loadClass(className).getDeclaredMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(className + "#" + methodName + Arrays.toString(types));
        }
        replacements.put(method, (XC_MethodReplacement) parameterTypesAndCallback[last]);
    }

    /** What the framework does when a hooked method is called: the replacement runs, the body does not. */
    public static Object callHookedMethod(Object thisObject, String methodName, Class<?>[] types, Object... args)
            throws Throwable {
        Method method = thisObject.getClass().getDeclaredMethod(methodName, types);
        XC_MethodReplacement replacement = replacements.get(method);
        if (replacement == null) {
            throw new IllegalStateException(method + " is not hooked");
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        param.args = args;
        return replacement.replaceHookedMethod(param);
    }
}

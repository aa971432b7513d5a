/*
 * Param lacks Xposed's method field and result setters.
 */
package de.robv.android.xposed;

/** Stand-in for the Xposed framework (the host that loads modules): a callback on a hooked method. */
public abstract class XC_MethodHook {
    public static class MethodHookParam {
        public Object thisObject;
        public Object[] args;
    }
}

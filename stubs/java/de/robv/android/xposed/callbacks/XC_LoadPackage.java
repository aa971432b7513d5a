/*
 * Lacks Xposed's appInfo and processName fields.
 */
package de.robv.android.xposed.callbacks;

/** Stand-in for the Xposed framework (the host that loads modules): what it tells a module of the app loaded. */
public abstract class XC_LoadPackage {
    public static class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}

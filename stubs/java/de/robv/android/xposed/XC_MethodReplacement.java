/*
 * Lacks Xposed's DO_NOTHING and returnConstant.
 */
package de.robv.android.xposed;

/** Stand-in for the Xposed framework (the host that loads modules): a hook that runs instead of the method's body. */
public abstract class XC_MethodReplacement extends XC_MethodHook {
    protected abstract Object replaceHookedMethod(MethodHookParam param) throws Throwable;
}

/*
 * Each j6 overload only forwards to callHookedMethod, so it throws until the module has hooked it.
 */
package com.aide.ui.build.packagingservice;

import de.robv.android.xposed.XposedHelpers;

import java.io.DataInputStream;
import java.util.Collection;

/**
 * Stand-in for AIDE's packaging builder, a host app that can't be had here. The j6 bodies hand the call
 * to the Xposed stand-in, as the framework redirects a hooked method; AIDE's own dexer is not part of it.
 */
public class ExternalPackagingService$b$b {
    /** Multidex on or off. */
    private final boolean aM;

    public ExternalPackagingService$b$b(boolean aM) {
        this.aM = aM;
    }

    /** The dex path for a class file path: X.class to X.dex beside it. */
    private String Hw(String classFile) {
        return classFile.substring(0, classFile.length() - ".class".length()) + ".dex";
    }

    public void j6(String classFile) throws Throwable {
        XposedHelpers.callHookedMethod(this, "j6", new Class<?>[]{String.class}, classFile);
    }

    public byte[] j6(DataInputStream in, String name, int flags) throws Throwable {
        return (byte[]) XposedHelpers.callHookedMethod(this, "j6",
                new Class<?>[]{DataInputStream.class, String.class, int.class}, in, name, flags);
    }

    public void j6(String zipFile, Collection<String> classFiles, Collection<String> libraryFiles) throws Throwable {
        XposedHelpers.callHookedMethod(this, "j6",
                new Class<?>[]{String.class, Collection.class, Collection.class}, zipFile, classFiles, libraryFiles);
    }
}

/*
 * Loads each entry named in assets/xposed_init into one package, then feeds the files in
 * aide.inputs to the three j6 overloads and prints each result or failure.
 */
import com.aide.ui.build.packagingservice.ExternalPackagingService$b$b;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import mivaria.d8.D8Dex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host run, a stand-in for the module's hosts: does Xposed's part (loads the entries named in
 * assets/xposed_init into a package) and AIDE's part (calls the builder's j6 overloads on the files
 * given), with Robolectric as the Android host. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class XposedHost {
    private interface Call {
        String run() throws Throwable;
    }

    private static void call(String what, Call call) {
        try {
            System.out.println(what + ": " + call.run());
        } catch (Throwable e) {
            System.out.println(what + " failed: " + e);
        }
    }

    @Test
    public void run() throws Exception {
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = System.getProperty("aide.package", "com.aide.ui");
        param.classLoader = XposedHost.class.getClassLoader();
        try (InputStream in = param.classLoader.getResourceAsStream("assets/xposed_init")) {
            // Splits on any whitespace, so unlike Xposed a line that starts with # is taken as a
            // class name.
            for (String entryClass : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\\s+")) {
                Object entry = Class.forName(entryClass, true, param.classLoader).getDeclaredConstructor().newInstance();
                // Only load-package entries run; Xposed also calls zygote entries.
                if (entry instanceof IXposedHookLoadPackage) {
                    call("load " + entryClass, () -> {
                        ((IXposedHookLoadPackage) entry).handleLoadPackage(param);
                        return param.packageName;
                    });
                }
            }
        }

        ExternalPackagingService$b$b builder =
                new ExternalPackagingService$b$b(Boolean.parseBoolean(System.getProperty("aide.multidex", "false")));
        List<String> classFiles = new ArrayList<>();
        List<String> otherFiles = new ArrayList<>();
        for (String file : System.getProperty("aide.inputs").split(",")) {
            if (file.endsWith(".class")) {
                classFiles.add(file);
                call("j6(" + file + ")", () -> {
                    builder.j6(file);
                    String dex = D8Dex.getOutputDexFile(builder, file);
                    return dex + " " + new File(dex).length() + " bytes";
                });
            } else {
                otherFiles.add(file);
                call("j6(stream of " + file + ")", () -> {
                    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                        return builder.j6(in, file, 0).length + " dex bytes";
                    }
                });
            }
        }
        String out = System.getProperty("aide.out");
        call("j6(" + out + ", " + classFiles + ", " + otherFiles + ")", () -> {
            builder.j6(out, classFiles, otherFiles);
            StringBuilder written = new StringBuilder();
            File[] dexFiles = new File(out).getAbsoluteFile().getParentFile().listFiles((dir, name) -> name.endsWith(".dex"));
            Arrays.sort(dexFiles);
            for (File dex : dexFiles) {
                written.append("\n  ").append(dex).append(' ').append(dex.length()).append(" bytes");
            }
            return written.toString();
        });
    }
}

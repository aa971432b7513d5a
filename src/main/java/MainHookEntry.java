/*
 * Replaces three overloads of method j6 on ExternalPackagingService$b$b with calls into D8Dex, but
 * only inside loaded packages whose name contains "aide". The String overload compiles one input
 * file and writes its dex where the hooked instance says. The DataInputStream overload returns dex
 * bytes directly. The overload taking a String and two collections merges all inputs into dex
 * files beside the given path. The hooked instance is passed along whenever D8Dex must read its
 * state, and the original method bodies never run.
 */
import mivaria.d8.D8Dex;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.DataInputStream;
import java.util.Collection;

public class MainHookEntry implements IXposedHookLoadPackage {
    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam loadPackageParam) throws Throwable {

        // This is a substring test, so any package with aide anywhere in its name gets hooked; all
        // other packages return before any hook is installed.
        if (!loadPackageParam.packageName.contains("aide")){
            return;
        }
        // Hook AIDE的D8实现,绕转到自己的实现


        XposedHelpers.findAndHookMethod("com.aide.ui.build.packagingservice.ExternalPackagingService$b$b",
                loadPackageParam.classLoader,
                "j6",
                String.class,
                new XC_MethodReplacement() {
                    @Override
                    protected Object replaceHookedMethod(MethodHookParam methodHookParam) throws Throwable {
                        // thisObject is passed so D8Dex can ask this same instance for the output
                        // dex path; returning null suits a method whose result is discarded.
                        D8Dex.compileAndWriteDex(methodHookParam.thisObject, (String) methodHookParam.args[0]);
                        return null;
                    }
                });

        XposedHelpers.findAndHookMethod("com.aide.ui.build.packagingservice.ExternalPackagingService$b$b",
                loadPackageParam.classLoader,
                "j6",
                DataInputStream.class,
                String.class,
                int.class,
                new XC_MethodReplacement() {
                    @Override
                    protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
                        // The int argument is forwarded but compileStreamToDexBytes does not read
                        // it; the caller receives classes.dex bytes or an empty array.
                        return D8Dex.compileStreamToDexBytes((DataInputStream) param.args[0],
                                (String) param.args[1],
                                (int) param.args[2]);
                    }
                });

        XposedHelpers.findAndHookMethod("com.aide.ui.build.packagingservice.ExternalPackagingService$b$b",
                loadPackageParam.classLoader,
                "j6",
                String.class,
                Collection.class,
                Collection.class,
                new XC_MethodReplacement() {
                    @Override
                    protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
                        // The first Collection is read as class-file paths and the second as library
                        // paths, so the argument order matters.
                        D8Dex.mergeDexFiles(param.thisObject, (String) param.args[0],
                                (Collection<String>) param.args[1],
                                (Collection<String>) param.args[2]);
                        return null;
                    }
                });

    }
}

/*
 * Runs D8 in debug mode over dex data, zip archives and single class files held in memory, writing
 * to a temporary zip under the application's d8cache directory. Each public entry point goes
 * through process. compileAndWriteDex and compileStreamToDexBytes feed one input and take
 * classes.dex from the temporary zip. mergeDexFiles feeds many inputs and copies every dex entry
 * beside the target. The static initializer sets cacheDir once through ActivityThread, and the
 * class fails to load if that lookup throws.
 */
package mivaria.d8;

import android.content.Context;

import com.android.tools.r8.CompilationMode;
import com.android.tools.r8.D8;
import com.android.tools.r8.D8Command;
import com.android.tools.r8.OutputMode;
import com.google.common.io.Files;
import com.google.common.util.concurrent.MoreExecutors;
import com.android.tools.r8.origin.Origin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class D8Dex {
    /**
     * Path of the d8cache directory under the application cache; getTempFile puts each single-file
     * temporary zip here.
     */
    private static final String cacheDir;
    public static void compileAndWriteDex(Object classInstance,String classFile) throws Exception {

        // The temporary zip is deleted in finally whether D8 or the copy succeeds or throws.
        File temp = getTempFile();
        try {
            // The file named by classFile is the input (class, dex or zip bytes). The destination
            // comes from getOutputDexFile.
            process(temp.getPath(), Arrays.asList(readFile(classFile)));

            // Asked only after D8 has succeeded; if the output has no classes.dex entry, nothing
            // is written and no error is raised.
            String dexFileName = getOutputDexFile(classInstance,classFile);

            try(ZipFile zf = new ZipFile(temp)) {
                ZipEntry entry = zf.getEntry("classes.dex");
                if (entry != null){
                    try (InputStream in = zf.getInputStream(entry)) {
                        Files.write(readAllBytes(in), new File(dexFileName));
                    }
                }
            }

        } finally {
            temp.delete();
        }
    }

     public static byte[] compileStreamToDexBytes(DataInputStream inputStream,String str1,int intValue) throws Exception {

         File temp = getTempFile();
         try {
             // The whole stream is buffered as one input, so process may treat it as dex, zip or a
             // single class file.
             process(temp.getPath(), Arrays.asList(readAllBytes(inputStream)));

             try(ZipFile zf = new ZipFile(temp)) {
                 ZipEntry entry = zf.getEntry("classes.dex");
                 if (entry != null){
                     try (InputStream in = zf.getInputStream(entry)) {
                         return readAllBytes(in);
                     }
                 }
             }

         } finally {
             temp.delete();
         }
         // Reached when the temporary zip holds no classes.dex, so callers get an empty array
         // rather than null.
         return new byte[]{};
     }


    public static void mergeDexFiles(Object classInstance,String zipFile,Collection<String> classFiles,Collection<String> libraryFiles) throws Exception {
         // Read before any compiling, so a missing field fails the merge before D8 runs.
         boolean isMultiDEX = isMultiDexEnabled(classInstance);
         String temp_zip_file = zipFile + ".zip";
         List<byte[]> toMerge = new ArrayList<>();
         for (String clzF : classFiles){
             // Drops the last five characters and appends dex, so A.class becomes A.dex; when that
             // dex already exists it is merged instead of the class file.
             String dexF = clzF.substring(0,clzF.length()-5) + "dex";
             if (new File(dexF).exists()){
                 clzF = dexF;
             }
             toMerge.add(readFile(clzF));
         }
        for (String libF : libraryFiles){
             // Libraries check a sibling with .dex appended, e.g. lib.jar looks for lib.jar.dex,
             // and otherwise use the library's own bytes.
             String dexF = libF + ".dex";
             if (new File(dexF).exists()){
                 libF = dexF;
             }
             toMerge.add(readFile(libF));
        }
        // The temporary archive here is zipFile plus .zip and stays on disk after the entries are
        // copied.
        process(temp_zip_file,toMerge);


        // Output goes into the directory containing zipFile, and each entry keeps its own name
        // such as classes.dex or classes2.dex.
        File out_path = new File(zipFile).getParentFile();
        int countDex = 0;
        try (ZipFile zf = new ZipFile(temp_zip_file)){
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()){
                ZipEntry zipEntry = entries.nextElement();
                String entryName = zipEntry.getName();
                if (!entryName.endsWith(".dex")){
                    continue;
                }
                countDex++;
                try (InputStream inputStream = zf.getInputStream(zipEntry)){
                    byte[] bytes = readAllBytes(inputStream);
                    try (FileOutputStream fos = new FileOutputStream(new File(out_path,entryName))){
                        fos.write(bytes);
                        fos.flush();
                    }
                }
            }
        }

        // This check runs after the files are written, so with multidex off and more than one dex,
        // the dex files are already on disk when the exception is thrown.
        if (!isMultiDEX && countDex>1){
            throw new RuntimeException("先启用MultiDex，再编译");
        }
    }

    public static byte[] readFile(String path) throws IOException {

        return Files.toByteArray(new File(path));
    }

    public static byte[] readAllBytes(InputStream inputStream) throws IOException {

        // Reads 16 KB chunks until read returns -1 and never closes the stream, which lets process
        // read just the current entry of a ZipInputStream and then move on.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(65536);

        byte[] bufferArray = new byte[16384];

        while (true){
            int read = inputStream.read(bufferArray);
            if (read == -1){
                break;
            }
            bos.write(bufferArray,0,read);
        }

        return bos.toByteArray();
    }

    /**
     * Classifies each byte array by its leading bytes. Dex data is added as-is, zip archives are
     * scanned for class entries, and anything else is added as one class file.
     */
    public static void process(String tempFile,List<byte[]> toMerge) throws Exception {
        D8Command.Builder builder = D8Command.builder();
        builder.setMode(CompilationMode.DEBUG);
        builder.setMinApiLevel(26);
        // With an output path ending in .zip, D8 writes an archive holding classes.dex plus
        // further numbered dex entries when needed.
        builder.setOutput(Paths.get(tempFile), OutputMode.DexIndexed);
        for (byte[] bytes : toMerge){
            if (isDex(bytes)){
                builder.addDexProgramData(bytes, Origin.unknown());
                continue;
            }
            if (isZip(bytes)){
                try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(bytes))){
                    while (true) {
                        ZipEntry zipEntry = zipInputStream.getNextEntry();
                        if (zipEntry == null) {
                            break;
                        }
                        String name = zipEntry.getName();
                        // Excludes module-info and everything under META-INF so these are not
                        // compiled as program classes.
                        if (name.endsWith(".class") && !name.endsWith("module-info.class") && !name.startsWith("META-INF/")) {
                            builder.addClassProgramData(readAllBytes(zipInputStream), Origin.unknown());
                        }
                    }
                }
                continue;
            }

            // class byte
            builder.addClassProgramData(bytes, Origin.unknown());
        }
        // A direct executor runs D8's work on the calling thread, so process returns only once the
        // output zip is complete.
        D8.run(builder.build(),MoreExecutors.newDirectExecutorService());
    }

    // Reads AIDE's multidex flag from the builder instance by its obfuscated field name
    public static boolean isMultiDexEnabled(Object instance) throws Exception {

        Class<?> builderClass = instance.getClass();
        // getDeclaredField searches only the runtime class itself, not superclasses, so an
        // instance whose class lacks the field throws NoSuchFieldException.
        Field aM  = builderClass.getDeclaredField("aM");
        aM.setAccessible(true);
        return aM.getBoolean(instance);
    }

    // Asks AIDE's builder instance, via its obfuscated method, where the dex for a class file goes
    public static String getOutputDexFile(Object instance, String classFile) throws Exception {
        Class<?> builderClass = instance.getClass();
        // As with the field lookup, only the runtime class's own declared methods are searched;
        // the result is cast to String without a check.
        Method Hw = builderClass.getDeclaredMethod("Hw", String.class);
        Hw.setAccessible(true);
        return (String) Hw.invoke(instance,classFile);
    }

    public static File getTempFile(){
        return new File(cacheDir,System.currentTimeMillis() + ".zip");
    }

    public static boolean isDex(byte[] bytes) {
        // Compares the first five bytes to a fixed signature; arrays shorter than five bytes never
        // count as dex.
        return bytes.length >= 5 && bytes[0] == 100 && bytes[1] == 101 && bytes[2] == 120 && bytes[3] == 10 && bytes[4] == 48;
    }
    public static boolean isZip(byte[] bytes) {
        // Compares the first four bytes to a fixed signature; shorter arrays never count as zip.
        return bytes.length >= 4 && bytes[0] == 80 && bytes[1] == 75 && bytes[2] == 3 && bytes[3] == 4;
    }

    static {
        try {
            // Reflection reaches ActivityThread to get the current Application, whose cache
            // directory hosts d8cache.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
            Object activityThread = currentActivityThreadMethod.invoke(null);
            Method currentApplicationMethod = activityThreadClass.getDeclaredMethod("currentApplication");
            Context application = (Context) currentApplicationMethod.invoke(activityThread);
            File f = new File(application.getCacheDir(),"d8cache");
            f.mkdirs();
            cacheDir = f.getPath();
        } catch (Exception e) {
            // Any failure, including a null application, leaves the class unusable, because the
            // static final cacheDir cannot stay unset.
            throw new ExceptionInInitializerError(e);
        }
    }
}

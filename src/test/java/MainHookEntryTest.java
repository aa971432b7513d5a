/*
 * Tests the module by loading it into the com.aide.ui package as the Xposed host would, then
 * calling the builder's three j6 overloads, whose bodies run the module's replacements. The inputs
 * are D8Dex's own compiled class and the jar that holds hamcrest's Matcher, both real bytecode
 * from the test classpath. Each result is checked by its dex magic and by type descriptors found
 * in its bytes. Outputs land beside their inputs, so every input is written to a per-test
 * temporary folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.aide.ui.build.packagingservice.ExternalPackagingService$b$b;
import com.android.tools.r8.CompilationFailedException;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import mivaria.d8.D8Dex;

import org.hamcrest.Matcher;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.tools.ToolProvider;

@RunWith(RobolectricTestRunner.class)
public class MainHookEntryTest {
    private static final String BUILDER = "com.aide.ui.build.packagingservice.ExternalPackagingService$b$b";
    /**
     * Type descriptors, the form a dex string table stores class names in; assertDexHolds searches
     * the output bytes for them.
     */
    private static final String D8DEX = "Lmivaria/d8/D8Dex;";
    private static final String MATCHER = "Lorg/hamcrest/Matcher;";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ExternalPackagingService$b$b builder = new ExternalPackagingService$b$b(false);

    /** Loads the module into a package as Xposed does, and returns the classes it looked up. */
    private static List<String> load(String packageName) throws Throwable {
        List<String> lookedUp = new ArrayList<>();
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = packageName;
        // Records every class name asked of it before delegating, so a test can see which classes
        // the module looked up.
        param.classLoader = new ClassLoader(MainHookEntryTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                lookedUp.add(name);
                return super.loadClass(name, resolve);
            }
        };
        new MainHookEntry().handleLoadPackage(param);
        return lookedUp;
    }

    @Before
    public void loadIntoAide() throws Throwable {
        // Every test needs the hooks in place, because an unhooked j6 reaches callHookedMethod,
        // which throws IllegalStateException; hooks are kept by Method in a static map, so loading
        // again replaces them.
        load("com.aide.ui");
    }

    private static byte[] d8DexClass() throws Exception {
        try (InputStream in = MainHookEntryTest.class.getResourceAsStream("/mivaria/d8/D8Dex.class")) {
            return in.readAllBytes();
        }
    }

    private static byte[] matcherJar() throws Exception {
        // The code source of Matcher is the hamcrest jar, so these bytes are a whole jar, not one
        // class.
        return Files.readAllBytes(new File(Matcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath());
    }

    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private byte[] dex(byte[] input) throws Throwable {
        return builder.j6(new DataInputStream(new ByteArrayInputStream(input)), "input", 0);
    }

    private static void assertDexHolds(byte[] dex, String... descriptors) {
        // ISO-8859-1 maps each byte to exactly one char, so a descriptor can be found by plain
        // substring search; a dex file starts with the magic dex and a newline.
        String text = new String(dex, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("dex\n"));
        for (String descriptor : descriptors) {
            assertTrue(descriptor, text.contains(descriptor));
        }
    }

    @Test
    public void hooksTheBuilderInAideOnlyAndLooksUpNothingElsewhere() throws Throwable {
        // Three lookups of the builder, one for each hooked j6 overload, while any other package
        // is left untouched.
        assertEquals(Collections.nCopies(3, BUILDER), load("com.aide.ui"));
        assertEquals(List.of(), load("com.android.settings"));
    }

    @Test
    public void dexesOneClassFileToTheBuildersDexPath() throws Throwable {
        // The output is expected beside the input, with .class swapped for .dex.
        builder.j6(write("D8Dex.class", d8DexClass()).getPath());
        assertDexHolds(Files.readAllBytes(new File(tmp.getRoot(), "D8Dex.dex").toPath()), D8DEX);
    }

    @Test
    public void dexesAStream() throws Throwable {
        assertDexHolds(dex(matcherJar()), MATCHER);
    }

    @Test
    public void takesEachInputByItsFirstBytes() throws Throwable {
        // The first bytes choose how an input is read: a class file is dexed, and a dex passed
        // back in still gives a dex holding D8Dex.
        byte[] fromClass = dex(d8DexClass());
        assertDexHolds(fromClass, D8DEX);
        assertDexHolds(dex(fromClass), D8DEX);
        // Bytes of neither kind fail with CompilationFailedException, and D8Dex's temp folder must
        // hold no leftover files afterwards.
        assertThrows(CompilationFailedException.class, () -> dex("neither".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(List.of(), List.of(D8Dex.getTempFile().getParentFile().list()));
    }

    @Test
    public void mergesClassFilesAndLibrariesIntoTheZipFilesFolder() throws Throwable {
        builder.j6(new File(tmp.getRoot(), "app.zip").getPath(),
                List.of(write("D8Dex.class", d8DexClass()).getPath()), List.of(write("lib.jar", matcherJar()).getPath()));
        // The merged output goes to classes.dex in the zip file's folder.
        assertDexHolds(Files.readAllBytes(new File(tmp.getRoot(), "classes.dex").toPath()), D8DEX, MATCHER);
    }

    @Test
    public void takesThePrecompiledDexBesideAClassFileOrLibrary() throws Throwable {
        byte[] notInput = "neither".getBytes(StandardCharsets.US_ASCII);
        // The inputs below are not valid bytecode, so the merge can succeed only by taking these
        // dex files written beside them, X.dex for X.class and lib.jar.dex for lib.jar.
        write("D8Dex.dex", dex(d8DexClass()));
        write("lib.jar.dex", dex(matcherJar()));
        builder.j6(new File(tmp.getRoot(), "app.zip").getPath(),
                List.of(write("D8Dex.class", notInput).getPath()), List.of(write("lib.jar", notInput).getPath()));
        assertDexHolds(Files.readAllBytes(new File(tmp.getRoot(), "classes.dex").toPath()), D8DEX, MATCHER);
    }

    @Test
    public void refusesMoreThanOneDexUnlessMultidexIsOn() throws Throwable {
        List<String> sources = new ArrayList<>(List.of("-d", tmp.getRoot().getPath()));
        List<String> classFiles = new ArrayList<>();
        for (int c = 0; c < 2; c++) {
            StringBuilder source = new StringBuilder("class Many" + c + " {\n");
            // Two classes of 33000 methods plus a constructor each give over 66000 method
            // references, more than the 65536 one dex can index, so the output must span two dex
            // files.
            for (int i = 0; i < 33000; i++) {
                source.append("void m").append(i).append("() {}\n");
            }
            sources.add(write("Many" + c + ".java", source.append('}').toString().getBytes(StandardCharsets.US_ASCII)).getPath());
            classFiles.add(new File(tmp.getRoot(), "Many" + c + ".class").getPath());
        }
        // Zero means javac compiled both sources into the temporary folder.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, sources.toArray(new String[0])));
        String zipFile = new File(tmp.getRoot(), "app.zip").getPath();

        // With multidex off the builder throws with this exact message, yet classes2.dex has
        // already been written by then.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> builder.j6(zipFile, classFiles, List.of()));
        assertEquals("先启用MultiDex，再编译", refused.getMessage());
        assertTrue(new File(tmp.getRoot(), "classes2.dex").exists());
        // The same inputs go through once multidex is on.
        new ExternalPackagingService$b$b(true).j6(zipFile, classFiles, List.of());
    }
}

/*
 * Turns a snippet of patch code into a compiled CodeImpl subclass and returns an instance of it.
 * The constructor fixes a unique class name CodeImpl<n> in package valvirel.handle.armr.patch and
 * its class header. compile wraps the snippet in the fixed and user imports and that header, runs
 * javac through a JavacFileManager built for the guest loader, and loads the output with a new
 * ARMRClassLoader. That loader is cached per guest ClassLoaderReference, so a later compile for
 * the same reference only creates a new instance. Error text is rewritten to name the patched
 * class and sent to the ArmrLogger.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.Environment;

@Inaccessible
public class CodeBlock {
    
    static final char NEW_LINE = '\n';

    private static final LogCategory LOG_CATEGORY = LogCategory.ARMR;

    /**
     * Read once at class initialization; when set, compile errors are also printed to the console
     * as severe messages.
     */
    private static final boolean SHOW_ERRORS = Flag.getBoolean("com.obnonex.ShowARMRErrors");

    private static final CodeBlockConsoleLogger CODE_BLOCK_CONSOLE_LOGGER = CodeBlockConsoleLogger.makeInstance();

    private static final String PACKAGE = "valvirel.handle.armr.patch";
    public static final String PACKAGE_SLASH_NAME = PACKAGE.replace('.', '/');

    /**
     * Shared by all blocks and starting at 1, so successive blocks get the names CodeImpl1,
     * CodeImpl2 and so on.
     */
    private static final AtomicInteger UNIQUE_ID = new AtomicInteger(1);

    /**
     * Concatenated without spaces or newlines. The package must equal PACKAGE, because
     * getClassName is used to find the compiled class.
     */
    private static final String PACKAGE_AND_IMPORTS_HEADER = "package valvirel.handle.armr.patch;" +
                                                             "import renlera.patch.*;" +
                                                             "import renlera.java.*;" +
                                                             "import renlera.core.*;";

    private final String classTemplate;

    private final String language;

    private final String[] imports;

    private final String simpleName;

    private final String patchCode;

    /**
     * Created on the first successful compile; maps each guest loader reference to the
     * ARMRClassLoader holding this block's class.
     */
    private HashMap<ClassLoaderReference, ARMRClassLoader> activeLoaders;

    /**
     * Dotted name of the class being patched, set by each compile and used to rewrite error text.
     */
    private String patchedClass;

    CodeBlock(String language, String[] imports, String patchCode) {
        this.language = language;
        this.imports = imports;

        this.simpleName = CodeImpl.PATCH_CLASS_NAME_PREFIX + UNIQUE_ID.getAndIncrement();

        this.patchCode = patchCode;

        // Built once, since the simple name of a block never changes.
        classTemplate = classTemplate(simpleName);
    }

    /**
     * Takes an internal slash-separated name, e.g. "valvirel/handle/armr/patch/CodeImpl7". Being
     * a prefix test, it also matches names that merely start that way, such as nested classes.
     */
    public static boolean isArmrPatchCanonicalSlashNamePrefix(String internalName) {
        return internalName.startsWith(PACKAGE_SLASH_NAME + '/' + CodeImpl.PATCH_CLASS_NAME_PREFIX);
    }

    private static String classTemplate(String simpleName) {
        // The Inaccessible annotation is added only when the application JRE is Java 5 or later
        // and the environment is virtualized. The class is always final and extends CodeImpl, and
        // the snippet supplies its members.
        return (Environment.getEnvironment().getApplicationJRE().isJava5Plus() && Environment.getEnvironment().isVirtualized()?
                '@' + Inaccessible.class.getName() + ' ' : "") +
                "final class " + simpleName + " extends " + CodeImpl.class.getName() + " { ";
    }

    /**
     * Strips only leading and trailing '\n' characters and keeps the interior ones:
     * "\n\nfoo\nbar\n" appends "foo\nbar". A string made only of newlines leaves startIndex equal
     * to length and appends nothing.
     */
    static void appendWithoutNewLines(StringBuilder builder, String s) {
        int length = s.length();
        if(length == 0) return;
        int startIndex = 0;
        while(startIndex < length && NEW_LINE == s.charAt(startIndex)) startIndex++;
        while(length > startIndex && NEW_LINE == s.charAt(length - 1)) length--;
        builder.append(s, startIndex, length);
    }

    /**
     * Example: imports {"java.util.List", " java.io.*; "} add "import java.util.List; import
     * java.io.*; " after the header. A semicolon is appended only when the trimmed import lacks
     * one. The closing brace goes on its own line, so a snippet ending in a // comment cannot
     * comment it out.
     */
    private String generateSourceCode() {
        StringBuilder builder = new StringBuilder();
        builder.append(PACKAGE_AND_IMPORTS_HEADER);
        if (this.imports != null) {
            for (String i : this.imports) {
                String s = i.trim();
                builder.append("import ").append(s);
                if (!s.endsWith(";")) builder.append(";");
                builder.append(' ');
            }
        }
        builder.append(classTemplate);
        appendWithoutNewLines(builder, patchCode);
        builder.append(NEW_LINE).append('}');

        return builder.toString();
    }

    String getLanguage() {
        return language;
    }

    private String getClassName() {
        return PACKAGE + '.' + simpleName;
    }

    /**
     * Synchronized because activeLoaders and patchedClass are per-block state. Returns null when
     * compilation or loading fails, and the finally block then reports the error.
     */
    synchronized CodeImpl compile(ArmrLogger logger, ArmrPatch patchRule, ClassLoaderReference loader, String name, byte[] classFile) {
        CodeImpl c = null;
        String err = null;
        JavacFileManager fm = null;
        try {
            // Keeps the text before the first '.', so "com/x/Foo.bar" gives "com.x.Foo".
            patchedClass = name.substring(0, name.indexOf(".")).replace('/', '.');
            if (activeLoaders != null) {
                ARMRClassLoader l = activeLoaders.get(loader);
                if (l != null) {
                    // Reuse skips javac entirely. If the class is unexpectedly missing, only the
                    // self-test hook reacts, and instantiation is still attempted.
                    Class<?> code = l.findLoadedGuestClass(getClassName());
                    if (code == null) {
                        BuiltInSelfTest.ARMR.failIfEnabled("Unexpected compilation state");
                    }
                    // code already loaded - instantiate it again and return
                    return CodeBlockTrampoline.runNewInstance(code);
                }
            }
            // Built per compile from the guest loader, the imports and the target class bytes, and
            // closed in finally on every path from here on.
            fm = JavacFileManager.getInstance(loader, imports, name, classFile);
            String src = generateSourceCode();

            // Does nothing unless the ShowARMRCompilation flag is set.
            CODE_BLOCK_CONSOLE_LOGGER.showCompilation(name, patchRule.getLocation(), src);

            List<JavaFileObject> files = new ArrayList<JavaFileObject>();
            files.add(new JavacFileManager.SourceCodeBuffer(getClassName(), src));

            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();

            JavaCompiler javaCompiler = JavacFileManager.getJavaCompiler();
            StringWriter out = new StringWriter();
            boolean result;
            // compilations on the shared compiler are serialized
            synchronized (javaCompiler) {
                result = javaCompiler.getTask(out,
                        fm,
                        diagnostics,
                        JavacFileManager.getJavaCompilerOptions(),
                        null /*no annotations*/,
                        files).call();
            }
            // The compiler's own output comes first, then each diagnostic on its own line, then a
            // count: two diagnostics end with "2 errors". The return still runs finally, which
            // reports err.
            if (!result) {
                StringBuilder builder = new StringBuilder();
                List<Diagnostic<? extends JavaFileObject>> errors = diagnostics.getDiagnostics();
                builder.append(out.toString());
                if (!errors.isEmpty()) {
                    builder.append('\n');
                    for (Diagnostic<? extends JavaFileObject> error : errors) {
                        builder.append(error).append('\n');
                    }
                    // add count
                    builder.append('\n').append(errors.size()).append(errors.size() == 1 ? " error" : " errors");
                }

                err = builder.toString();
                return null;
            } else {
                // fm.getGeneratedClasses holds javac's output, which the new loader defines on
                // demand when getClassName is requested.
                ARMRClassLoader cl = Environment.getEnvironment().newARMRClassLoader(loader, fm.getGeneratedClasses());
                Class<?> cb = cl.loadClass(getClassName());
                c = CodeBlockTrampoline.runNewInstance(cb);
                // The loader is cached only after instantiation succeeds, so a failure leaves no
                // entry and the next call compiles again.
                if (activeLoaders == null) activeLoaders = new HashMap<ClassLoaderReference, ARMRClassLoader>();
                activeLoaders.put(loader, cl);
            }
        } catch (Throwable t) {
            VMLog.error(LOG_CATEGORY, t);
            // A ClassNotFoundException is reported by its full toString, type plus message. Other
            // throwables give only their message, or their class name when that message is null or
            // empty.
            if (t instanceof ClassNotFoundException) {
                err = t.toString();
            } else {
                err = t.getMessage();
            }
            if (err == null || err.length() == 0) err = t.getClass().getName();
            c = null;
        } finally {
            if (fm != null) {
                try {
                    fm.close();
                } catch (IOException e) {
                   //ignore
                }
            }
            // err is set both by javac failures and by caught throwables; a successful compile or
            // reuse leaves it null and reports nothing.
            if (err != null) {
                VMLog.info(LOG_CATEGORY, "Javac error: " + err);
                // E.g. "valvirel.handle.armr.patch.CodeImpl3" becomes "com.x.Foo" in the reported
                // text.
                String patchedError = err.replace(getClassName(), patchedClass);

                if (SHOW_ERRORS) {
                    StringBuilder builder = new StringBuilder("invalid ARMR patch for ").append(name).append(" at ").append(patchRule.getLocation());
                    // Puts the header and the error text on separate lines without doubling the
                    // newline when the diagnostics already begin with one.
                    if (!patchedError.startsWith("\n")) {
                        builder.append("\n");
                    }

                    builder.append(patchedError);
                    ConsoleLogger.severe(builder.toString());
                }
                // The logger always receives the rewritten text, whether or not the console flag
                // is set.
                logger.logRuleLinkError(patchRule, patchedError);
            }
        }
        return c;
    }

}

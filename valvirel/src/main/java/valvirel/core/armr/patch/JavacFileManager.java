package valvirel.core.armr.patch;

import drlvm.unsafe.Inaccessible;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;

import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.JavacCompilerLoader;

/**
 * The file manager of one compilation of patch code. The Java runtime's own classes come from the
 * compiler's standard file manager. The class path is what the generated class sees once loaded
 * (see {@link ARMRClassLoader}): the patch API of the agent (renlera.*, CodeImpl, Inaccessible) and
 * otherwise the classes of the patched class's loader, with the patched class itself read from the
 * bytes it is being defined from. The compiled classes stay in memory, in
 * {@link #getGeneratedClasses()}.
 */
@Inaccessible
public final class JavacFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {

    private static final List<String> OPTIONS = Collections.unmodifiableList(Arrays.asList("-g", "-nowarn", "-proc:none"));

    private static final String CLASS = JavaFileObject.Kind.CLASS.extension;

    /**
     * A class of the agent's patch API, which finds the jar of the API.
     */
    private static final String AGENT_CLASS = CodeImpl.class.getName().replace('.', '/') + CLASS;

    private final ClassLoader guestLoader;
    private final ClassLoader agentLoader = JavacFileManager.class.getClassLoader();
    /**
     * The resource names of classes looked up by name as well, for loaders that cannot list a
     * package: the patched class and the single-type imports.
     */
    private final List<String> namedClasses = new ArrayList<String>();
    private final String patchedClass;
    private final byte[] classFile;
    private final Map<String, GeneratedClassBuffer> generatedClasses = new ConcurrentHashMap<String, GeneratedClassBuffer>();

    private JavacFileManager(StandardJavaFileManager standard, ClassLoader guestLoader, String[] imports,
                             String patchedClass, byte[] classFile) {
        super(standard);
        this.guestLoader = guestLoader;
        this.patchedClass = patchedClass;
        this.classFile = classFile;
        namedClasses.add(patchedClass + CLASS);
        if (imports != null) {
            for (String i : imports) {
                String name = i.trim();
                if (name.endsWith(";")) {
                    name = name.substring(0, name.length() - 1).trim();
                }
                if (!name.startsWith("static ") && !name.endsWith("*")) {
                    namedClasses.add(name.replace('.', '/') + CLASS);
                }
            }
        }
    }

    /**
     * @param name the patched function, "pkg/Cls.method(desc)"
     * @param classFile the class file the patched class is being defined from
     */
    static JavacFileManager getInstance(ClassLoaderReference loader, String[] imports, String name, byte[] classFile) throws IOException {
        StandardJavaFileManager standard = getJavaCompiler().getStandardFileManager(null, null, StandardCharsets.UTF_8);
        standard.setLocation(StandardLocation.CLASS_PATH, Collections.<File>emptyList());
        return new JavacFileManager(standard, ClassLoaderSupport.asClassLoader(loader), imports,
                name.substring(0, name.indexOf('.')), classFile);
    }

    static JavaCompiler getJavaCompiler() {
        JavaCompiler compiler = JavacCompilerLoader.getJavaCompiler();
        if (compiler == null) {
            throw new IllegalStateException("No Java compiler: ARMR patches need a Java runtime that has one");
        }
        return compiler;
    }

    static Iterable<String> getJavaCompilerOptions() {
        return OPTIONS;
    }

    Map<String, GeneratedClassBuffer> getGeneratedClasses() {
        return generatedClasses;
    }

    /**
     * The classes the generated class is served from the agent, as {@link ARMRClassLoader} serves
     * them.
     */
    private static boolean isAgentClass(String binaryName) {
        return binaryName.startsWith("renlera.") || binaryName.equals(CodeImpl.class.getName())
                || binaryName.equals(Inaccessible.class.getName());
    }

    @Override
    public Iterable<JavaFileObject> list(Location location, String packageName, Set<JavaFileObject.Kind> kinds,
                                         boolean recurse) throws IOException {
        if (location != StandardLocation.CLASS_PATH || !kinds.contains(JavaFileObject.Kind.CLASS)) {
            return super.list(location, packageName, kinds, recurse);
        }
        String path = packageName.replace('.', '/');
        List<JavaFileObject> classes = new ArrayList<JavaFileObject>();
        Set<String> names = listPackage(guestLoader, path, namedClasses);
        if (isInPackage(patchedClass + CLASS, path)) {
            names.add(patchedClass + CLASS);
        }
        for (String name : names) {
            String binaryName = binaryName(name);
            if (!isAgentClass(binaryName)) {
                classes.add(new ClassBuffer(guestLoader, binaryName, name.equals(patchedClass + CLASS) ? classFile : null));
            }
        }
        if (packageName.startsWith("renlera.") || isInPackage(AGENT_CLASS, path)
                || isInPackage(Inaccessible.class.getName().replace('.', '/') + CLASS, path)) {
            for (String name : listPackage(agentLoader, path, Collections.singletonList(AGENT_CLASS))) {
                if (isAgentClass(binaryName(name))) {
                    classes.add(new ClassBuffer(agentLoader, binaryName(name), null));
                }
            }
        }
        return classes;
    }

    private static String binaryName(String resourceName) {
        return resourceName.substring(0, resourceName.length() - CLASS.length()).replace('/', '.');
    }

    private static boolean isInPackage(String resourceName, String path) {
        return resourceName.lastIndexOf('/') == path.length() && resourceName.startsWith(path)
                || path.length() == 0 && resourceName.indexOf('/') < 0;
    }

    /**
     * @return the resource names of the classes of the package that the loader finds in the jars
     *         and folders holding the package or one of the named classes
     */
    private static Set<String> listPackage(ClassLoader loader, String path, List<String> named) throws IOException {
        Set<String> names = new LinkedHashSet<String>();
        if (loader == null) {
            return names;
        }
        Set<String> places = new LinkedHashSet<String>();
        for (URL url : Collections.list(loader.getResources(path))) {
            places.add(url.toString());
        }
        for (String name : named) {
            URL url = loader.getResource(name);
            String place = url == null ? "" : url.toString();
            if (place.endsWith(name)) {
                places.add(place.substring(0, place.length() - name.length()) + path);
            }
        }
        for (String place : places) {
            if (place.startsWith("jar:")) {
                URL jar = new URL(place.substring(0, place.indexOf("!/") + 2));
                Enumeration<JarEntry> entries = ((JarURLConnection) jar.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.endsWith(CLASS) && isInPackage(name, path)) {
                        names.add(name);
                    }
                }
            } else if (place.startsWith("file:")) {
                String[] files = new File(URI.create(place)).list();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].endsWith(CLASS)) {
                        names.add(path.length() == 0 ? files[i] : path + '/' + files[i]);
                    }
                }
            }
        }
        return names;
    }

    @Override
    public String inferBinaryName(Location location, JavaFileObject file) {
        if (file instanceof ClassBuffer) {
            return ((ClassBuffer) file).binaryName;
        }
        return super.inferBinaryName(location, file);
    }

    @Override
    public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind,
                                               FileObject sibling) throws IOException {
        if (kind != JavaFileObject.Kind.CLASS) {
            return super.getJavaFileForOutput(location, className, kind, sibling);
        }
        GeneratedClassBuffer buffer = new GeneratedClassBuffer(className);
        generatedClasses.put(className, buffer);
        return buffer;
    }

    /**
     * A class on the class path, read from the given bytes or else as a resource of its loader.
     */
    private static final class ClassBuffer extends SimpleJavaFileObject {
        private final ClassLoader loader;
        private final String binaryName;
        private final byte[] bytes;

        ClassBuffer(ClassLoader loader, String binaryName, byte[] bytes) {
            super(URI.create("class:///" + binaryName.replace('.', '/') + CLASS), Kind.CLASS);
            this.loader = loader;
            this.binaryName = binaryName;
            this.bytes = bytes;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            if (bytes != null) {
                return new ByteArrayInputStream(bytes);
            }
            InputStream in = loader.getResourceAsStream(binaryName.replace('.', '/') + CLASS);
            if (in == null) {
                throw new IOException("Cannot read class " + binaryName);
            }
            return in;
        }
    }

    /**
     * The source of a generated class. Its name is the class name, which compile errors show.
     */
    static final class SourceCodeBuffer extends SimpleJavaFileObject {
        private final String className;
        private final String source;

        SourceCodeBuffer(String className, String source) {
            super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
            this.className = className;
            this.source = source;
        }

        @Override
        public String getName() {
            return className;
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            return source;
        }
    }

    /**
     * A class the compiler wrote.
     */
    public static final class GeneratedClassBuffer extends SimpleJavaFileObject {
        private final String name;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        GeneratedClassBuffer(String name) {
            super(URI.create("mem:///" + name.replace('.', '/') + CLASS), Kind.CLASS);
            this.name = name;
        }

        @Override
        public OutputStream openOutputStream() {
            return bytes;
        }

        public String getName() {
            return name;
        }

        public byte[] getBytes() {
            return bytes.toByteArray();
        }
    }
}

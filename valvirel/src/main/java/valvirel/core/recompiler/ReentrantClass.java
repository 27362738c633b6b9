/*
 * Tracks one class through the recompiler pipeline and can dump its bytes to disk for debugging.
 * The constructor lets native agents transform the bytes, then builds a ReentrantClassVisitor over
 * them. run() checks the package and the class file version, then recompiles the methods,
 * replacing the stored bytes when the visitor changed anything. defineClass() then defines the
 * class through its loader, or reuses the existing definition, and caches it in the queue.
 * ProcessState enforces that order, and each step checks that it runs in its own phase; static
 * settings read once control dump directory and naming, and LookupKey gives class-name keys that
 * match dotted and slash forms.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.env.NativeAgentSupport;

/** 
 * @see Recompiler
 */
@Inaccessible
public final class ReentrantClass
{
	private final static LogCategory    LOG_CATEGORY                = LogCategory.RECOMPILER;
	/**
	 * When false, verifyClassFileVersion skips the major-version check for every class.
	 */
	private final static boolean        VERIFY_CLASS_FILE_VERSION   = Flag.getBoolean("com.obnonex.VerifyClassFileVersion");

	/**
	 * Application JRE info, looked up on first use by verifyClassFileVersion and then kept for all
	 * later instances.
	 */
	private static JREInfo  appJRE;

	private final static boolean    IS_DEBUG    = BuiltInSelfTest.RECOMPILER.isEnabled()|| DebugOptions.isDebug();

	/**
	 * Dump settings, fixed once by the static initializer below; saveToDisk ends up true only when
	 * a usable target directory was given.
	 */
	private final static boolean    saveToDisk;
	private final static File       savePath;
	private final static boolean    saveWithDirs;
	/**
	 * Counters for dump file name suffixes; both are incremented under the ReentrantClass.class
	 * lock so concurrent saves get distinct numbers.
	 */
	private static int              saveRedefineIndex = 0;
	private static int              saveBeforeIndex = 0;

	static {
		// The value is a comma-separated option list, e.g. "true,file=out,+dirs" turns dumping on
		// into directory out with package subdirectories; it is read only when the unlock flag for
		// advanced debug options is also set.
		String switchValue = Flag.getValue("com.obnonex.LogCompilation");

		boolean    sSaveToDisk     = false;
		File       sSavePath       = null;
		boolean    sSaveWithDirs   = false;

		if (switchValue != null && Flag.getBoolean("com.obnonex.UnlockAdvancedDebugOptions")) {
			String[] cmdList = switchValue.split(",");
			for (String cmd : cmdList) {
				if (cmd.equals("true")) {
					sSaveToDisk = true;
				} else if (cmd.equals("+dirs")) {
					sSaveWithDirs = true;
				} else if (cmd.startsWith("file=")) {
					String d = cmd.substring("file=".length(), cmd.length());
					sSavePath = new File(d);
				} else if (cmd.equals("+before")) {
					// recognised, but has no effect
				}
			}
		}

		// Dumping without a file= directory is switched off silently; a directory that can't be
		// created, isn't a directory or isn't writable switches it off with a warning.
		if (sSaveToDisk) {
			if (sSavePath == null) {
				sSaveToDisk = false;
			} else {
				boolean error = false;
				if (!sSavePath.exists()) {
					if (!sSavePath.mkdirs()) {
						error = true;
					}
				}
				if (error || !(sSavePath.isDirectory() && sSavePath.canWrite())) {
					sSaveToDisk = false;
					ConsoleLogger.warning("LogCompilation", "invalid directory '" + sSavePath + "'");
				} else {
					try {
						// Stale .class dumps from an earlier run are removed first; a failure here
						// is only logged and dumping stays enabled.
						cleanSavePath(sSavePath);
					} catch (Throwable x) {
						VMLog.errorWithTrace(LOG_CATEGORY, x);
					}
				}
			}
		}

		saveToDisk = sSaveToDisk;
		savePath = sSavePath;
		saveWithDirs = sSaveWithDirs;
	}

	/**
	 * Recurses into subdirectories and deletes only regular files ending in .class, keeping other
	 * files and the directories. listFiles returns null on an I/O error, which just ends that
	 * branch.
	 */
	private static void cleanSavePath(File d) throws IOException {
		File[] files = d.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(".class")) {
					file.delete();
				} else if (file.isDirectory()) {
					cleanSavePath(file);
				}
			}
		}
	}


	/**
	 * Phases of one class in declaration order: run() drives the first two, defineClass() the
	 * third, and nextState moves to the following ordinal.
	 */
	enum ProcessState {
		PROCESS_CLASS_STATE,
		PROCESS_METHODS_STATE,
		DEFINE_CLASS_STATE,
		DEFINED_STATE;

		/** Returns the next state in the process cycle.
		 * @return next state
		 */
		ProcessState nextState() {
			// Wraps around: DEFINED_STATE has ordinal 3, and (3 + 1) % 4 = 0 gives
			// PROCESS_CLASS_STATE.
			int nextIndex = (this.ordinal() + 1) % ProcessState.values().length;
			return ProcessState.values()[nextIndex];
		}

		/**
		 * Called on the expected state with the actual one; a mismatch logs an assertion failure
		 * and throws AssertionError, so each pipeline step runs only in its own phase.
		 */
		void checkState(ProcessState state) {
			if (this != state) {
				VMLog.__assert(false, "wrong state=" + state);
				throw new AssertionError("wrong state=" + state);
			}
		}
	}

	private ProcessState  state = ProcessState.PROCESS_CLASS_STATE;

	private final ReentrantQueue  queue;
	ReentrantClass        nextClass;
	ReentrantClass        prevClass;

	private ClassLoaderReference  classLoader;

	/**
	 * Class already loaded under this name, or null for a first definition; non-null also makes
	 * dump names get a counter suffix.
	 */
	private Class<?>       currentDefinition;
	/**
	 * True to define a new class through the loader; false makes defineClass reuse
	 * currentDefinition.
	 */
	private boolean        doDefine;

	private Class<?>       definedClass;

	private final String                name;
	private ClassFileInfo                classFile;
	private final boolean               isObnonexClass;
	/**
	 * Name read from the parsed class file by the visitor, which can differ from the requested
	 * name; the checks below treat it as slash-separated.
	 */
	private final String                realName;

	private LookupKey thisClassKey; // lazily created lookup key of this class

	private final ReentrantClassVisitor classVisitor;

	ReentrantClass(final Recompiler recompiler, ReentrantQueue queue,
	               ClassLoaderReference defLoader, Class<?> definedClass,
	               String name, ClassFileInfo classFile, boolean isObnonexClass, boolean doDefine)
	{
		this.queue = queue;

		this.name = name;
		this.isObnonexClass = isObnonexClass;

		this.currentDefinition = definedClass;
		this.doDefine   = doDefine;

		setClassLoaderBackend(defLoader);

		// Native agents get the raw bytes first; a non-null result replaces the class file from
		// offset 0 before the visitor is built, so parsing and recompiling see the transformed
		// bytes.
		byte[] codeBytes = NativeAgentSupport.transform(
				defLoader, name,
				classFile.getBytes(), classFile.getStartIndex(), classFile.getLength()
		);

		if (codeBytes != null) {
			classFile.reset(codeBytes, 0, codeBytes.length);
		}

		this.classFile = classFile;

		this.classVisitor = new ReentrantClassVisitor(
				recompiler, this, name, classFile.getBytes(), classFile.getStartIndex(), classFile.getLength()
		);

		this.realName = classVisitor.getClassName();
	}

	ClassFileInfo getClassFileInfo() {
		return classFile;
	}

	LookupKey getClassKey() {
		if (thisClassKey == null) {
			thisClassKey = new LookupKey(realName);
		}

		return thisClassKey;
	}

	boolean isAlreadyLoaded() {
		return (currentDefinition != null);
	}

	Class getCurrentDefinition() {
		return currentDefinition;
	}

	// Access methods
	public Class<?> getDefinedClass() {
		// Valid only after defineClass has run; earlier calls fail the state check.
		ProcessState.DEFINED_STATE.checkState(state);

		return definedClass;
	}

	public boolean isCodeModified() {
		return classVisitor.isCodeModified();
	}

	public byte[] getRecompiledClassFile() {
		// The bytes are final only once methods have been processed, so earlier states throw.
		if (getState() == ProcessState.DEFINE_CLASS_STATE || getState() == ProcessState.DEFINED_STATE) {
			return classFile.getBytesTrimmed();
		} else {
			throw RecompilerError.invalidState();
		}
	}

	boolean isObnonexClass() {
		return isObnonexClass;
	}

	// Pipeline
	void defineClass() {
		// Requires run() to have reached DEFINE_CLASS_STATE; afterwards the state is
		// DEFINED_STATE.
		ProcessState.DEFINE_CLASS_STATE.checkState(state);

		if (IS_DEBUG) {
			String x = doDefine ? "Defining preprocessed class=" : "Redefining preprocessed class=";

			VMLog.debug(
					LogCategory.PRE_PROC_QUEUE,
					x + realName + " with classloader=" + classLoader + ReentrantQueue.logQueue(queue)
			);
		}

		// Shadows the realName field from here on: the loader gets the requested name encoded for
		// this loader, not the name parsed from the class file.
		final String realName = NSLRSupport.encodeName(classLoader, name);
		Class<?> clazz = null;

		if (doDefine) {
			clazz = classLoader.defineProcessedGuestClass(
					realName,
					classFile.getBytes(), classFile.getStartIndex(), classFile.getLength(),
					classVisitor.getMemberInfo()
			);
		} else {
			clazz = currentDefinition;
		}

		definedClass = clazz;

		if (clazz != null) {
			// Caches under the slash form, e.g. java.util.Foo becomes java/util/Foo; a null class
			// is not cached.
			queue.addToCache(new LookupKey(clazz.getName().replace('.', '/')), clazz);
		}

		state = state.nextState();
	}

	/** Advances the class through its processing states until it is ready to be defined.
	 * @throws RecompilerInterrupt .*/
	void run() throws RecompilerInterrupt {
		// Each process step advances the state itself, so the loop runs processClass, then
		// processMethods, and stops at DEFINE_CLASS_STATE. A RecompilerInterrupt from
		// processMethods leaves the state unchanged, so a later call resumes at the methods phase.
		for (;;) {
			switch (state) {
				case PROCESS_METHODS_STATE:
					processMethods();
					break;
				case PROCESS_CLASS_STATE:
					processClass();
					break;
				case DEFINE_CLASS_STATE:
					return;
				case DEFINED_STATE:
					return;
				default:
					VMLog.__assert(false, "invalid state=" + state);
					throw new AssertionError("invalid state=" + state);
			}
		}
	}

	/** Throws a SecurityException if the class loader prohibits the package of this class.
	 */
	private void isDisallowedClass() {
		// do not disallow built-in classes
		if (isObnonexClass && realName.startsWith("valvirel/")) {
			return;
		}

		// The loader takes a dotted name and returns the prohibited package name, or null when the
		// class is allowed.
		String realClassName = realName.replace('/', '.');

		String prohibitedPackage = classLoader.isDisallowedClass(realClassName);
		if (prohibitedPackage == null) { return; }
		throw new SecurityException("Prohibited package name: " + prohibitedPackage);
	}

	/** Checks that the class is allowed and that its class file version is supported.
	 */
	private void processClass() {
		ProcessState.PROCESS_CLASS_STATE.checkState(state);

		isDisallowedClass();
		verifyClassFileVersion();
		state = state.nextState();
	}

	private void verifyClassFileVersion() {
		if (VERIFY_CLASS_FILE_VERSION
				&& !isObnonexClass
				&& !realName.startsWith("valvirel/"))
		{
			if (appJRE == null) {
				appJRE = Environment.getEnvironment().getApplicationJRE();
			}

			int majorVersion = classFile.getMajorVersion();

			// E.g. a class of major version 61 under an application JRE whose maximum is 55 throws
			// with a message ending "version 61.0".
			if (majorVersion > appJRE.getMajorClassVersion()) {
				throw new UnsupportedClassVersionError( realName + " : Unsupported major.minor version " + majorVersion + ".0");
			}
		}
	}

	/** Replace the incoming byte code with the replacement.
	 * @throws RecompilerInterrupt .*/
	private void processMethods() throws RecompilerInterrupt {
		ProcessState.PROCESS_METHODS_STATE.checkState(state);

		byte[] codeBytes;
		// recompile returns null when nothing changed; the existing bytes then stay and are what
		// gets saved below.
		if ((codeBytes = classVisitor.recompile()) != null) {
			classFile.reset(codeBytes);
		}

		if (saveToDisk) {
			saveToDisk();
		}

		state = state.nextState();
	}

	private final void saveToDisk() {
		if (!saveToDisk || savePath == null) { return; }

		String name = realName;
		// A redefinition adds a counter suffix, e.g. a/B+3, so repeated dumps of the same class
		// don't overwrite each other.
		if (currentDefinition != null) {
			int idx;
			synchronized (ReentrantClass.class) {
				idx = ++saveRedefineIndex;
			}

			name += "+" + idx;
		}

		saveToDisk(name, classFile.getBytes(), classFile.getStartIndex(), classFile.getLength());
	}

	/**
	 * Dumps bytes under name-N with its own counter; dots in the name become slashes so the file
	 * layout matches the other dumps.
	 */
	static void saveBeforeToDisk(final String name, byte[] classFile, int startIndex, int length) {
		if (!saveToDisk || savePath == null) { return; }

		final String clsName = name.replace('.', '/');
		int idx;
		synchronized (ReentrantClass.class) {
			idx = ++saveBeforeIndex;
		}

		saveToDisk(clsName + "-" + idx, classFile, startIndex, length);
	}

	private static void saveToDisk(String name, byte[] classFile, int startIndex, int length)
	{
		if (!saveToDisk || savePath == null) { return; }

		try {
			String cf = name + ".class";

			FileOutputStream os = null;
			File classFileName = null;

			// With +dirs, a/b/C.class goes to savePath/a/b/C.class, creating the directories;
			// without it slashes become underscores, giving savePath/JVC_a_b_C.class.
			if (saveWithDirs) {
				int sepIdx = cf.lastIndexOf('/');
				if (sepIdx < 0) {
					classFileName = new File(savePath, cf);
				} else {
					String sfxDir = cf.substring(0, sepIdx);
					String sfxName = cf.substring(sepIdx+1, cf.length());

					String pfxDir = sfxDir.replace('/', File.separatorChar);
					File pfxDirFile = new File(savePath, pfxDir);
					pfxDirFile.mkdirs();

					classFileName = new File(pfxDirFile, sfxName);
				}
			} else {
				String fully = cf.replace('/', '_');
				classFileName = new File(savePath, "JVC_" + fully);
			}

			os = new FileOutputStream(classFileName);
			try {
				os.write(classFile, startIndex, length);
				os.flush();
			} finally {
				os.close();
			}
		} catch (Throwable x) {
			VMLog.errorWithTrace(LOG_CATEGORY, x);
		}
	}

	public String getClassName() {
		return realName;
	}

	public ClassLoaderReference getClassLoaderReference() {
		return classLoader;
	}

	public void setClassLoaderBackend(ClassLoaderReference classLoaderReference) {
		this.classLoader = classLoaderReference;
	}

	@Override
	public String toString() {
		String ce = this.realName;
		if (ce == null) {
			ce = this.name;
		}

		return ce + "[state=" + state + "]";
	}

	public ProcessState getState() {
		return state;
	}

	/**
	 * Class-name key that treats dotted and slash forms as the same name: both hash and equality
	 * read '.' as '/'. It keeps whichever form it was given and derives the other on demand.
	 */
	static final class LookupKey
	{
		private final int hashCode;

		private String slashName;
		private String dotName;

		LookupKey(String key) {
			int hc = 0;
			boolean hasDot = false;
			for (int i = 0, l = key.length(); i < l; i++) {
				char c = key.charAt(i);
				if (c == '.') {
					c = '/';
					hasDot = true;
				}
				// Same formula as String.hashCode over the slash form, e.g. "a.b" and "a/b" both
				// give ((97*31)+47)*31+98 = 94772.
				hc = (31 * hc) + c;
			}

			this.hashCode = hc;

			if (hasDot) {
				slashName = null;
				dotName = key;
			} else {
				slashName = key;
				dotName = null;
			}
		}

		public String getInternalName() {
			if (slashName == null) {
				slashName = dotName.replace('.', '/');
			}

			return slashName;
		}

		public String getName() {
			if (dotName == null) {
				dotName = slashName.replace('/', '.');
			}

			return dotName;
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj) return true;

			if (obj instanceof LookupKey) {
				LookupKey cmp = (LookupKey)obj;
				// The stored hash is a cheap pre-filter before the character comparison.
				return hashCode == cmp.hashCode && equalsName(cmp);
			}

			return false;
		}

		/**
		 * Same forms are compared directly; mixed forms are walked character by character with '.'
		 * and '/' accepted as equal, so "a.b" equals "a/b".
		 */
		private boolean equalsName(LookupKey cmp) {
			String str = slashName;
			String cmpStr = cmp.slashName;

			if (str != null) {
				if (cmpStr != null) {
					return str.equals(cmpStr);
				}
				cmpStr = cmp.dotName;
			} else {
				if (cmpStr == null) {
					return dotName.equals(cmp.dotName);
				}
				str = dotName;
			}

			if (str.length() != cmpStr.length()) {
				return false;
			}

			for (int i = 0, l = str.length(); i < l; i++) {
				char c = str.charAt(i);
				char cc = cmpStr.charAt(i);

				if (cc == c || (((c == '.') || (c == '/')) && ((cc == '.') || (cc == '/')))) {
					// chars are equal
				} else {
					return false;
				}
			}

			return true;
		}

		@Override
		public final int hashCode() {return hashCode;}

		@Override
		public final String toString() {
			return getInternalName();
		}
	}

}

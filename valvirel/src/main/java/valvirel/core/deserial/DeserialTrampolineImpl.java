/*
 * Hooks ObjectInputStream so that every read of an object is bracketed by the deserialization
 * backend. The entry hooks signal that a boundary was entered. The matching exit hooks rethrow any
 * throwable from the hooked call, taint the returned value, and signal the exit in a finally
 * block, so entry and exit stay paired even when the read fails. String reads are only tainted and
 * do not touch the boundary. The stream constructor hook wraps the input in a byte counter. The
 * loader lookup swaps an agent-owned loader for the nearest application loader on the call stack.
 */
package valvirel.core.deserial;

import java.io.InputStream;
import java.io.ObjectInputStream;

import valvirel.core.env.Environment;
import valvirel.core.jaf.deserial.DeserialAccessController;
import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.trampolines.DeserialTrampoline;

public final class DeserialTrampolineImpl extends DeserialTrampoline {

	private static final Tainter deserializationTainter = new Tainter(TaintSource.JAVA_DESERIALIZATION);

	/**
	 * One backend instance is shared by every hook in this class, so boundary state is the same
	 * across all of them.
	 */
	private static final DeserialBackend BACKEND = DeserialBackend.getBackend();

    private static DeserialBackend getDeserialBackend() {
        return BACKEND;
    }

	@Override
	public void pauseDetection(String className) {
		getDeserialBackend().pauseDeEscalation(className);
	}

	@Override
	public void resumeDetection(String className){
		getDeserialBackend().resumeDeEscalation(className);
	}

	@Override
	protected Object readObjectImpl(ObjectInputStream ois) {
		// Only marks entry; the exit and the tainting of the result happen in the three-argument
		// readObjectImpl below.
		getDeserialBackend().boundaryEntered();
		return null;
	}

	@Override
	protected Object readUnsharedImpl(ObjectInputStream ois) {
		getDeserialBackend().boundaryEntered();
		return null;
	}
	
	/* Class Lookup */

	/**
	 * The stream is read through a counter of the bytes deserialization reads.
	 */
	@Override
	protected InputStream java_io_ObjectInputStreamImpl(InputStream in) {
		return new DeserialFilterInputStream(in, getDeserialBackend());
	}

	/**
	 * A non-null throwable is the failure of the hooked call, and it is passed on unchanged.
	 */
	protected ClassLoader latestUserDefinedLoaderImpl(Throwable t, ClassLoader cl) throws Throwable {
		if (t != null) {
			throw t;
		}
		/*
		 * The agent's own loader doesn't count as user-defined, so look up the call stack
		 * for the nearest loader that belongs to the application.
		 */
		if (Environment.getEnvironment().isObnonexLoader(cl)) {
			// Created on first use and reused for every later lookup.
			if (classContext == null) {
				classContext = new ClassContext(); // Lazily instantiate
			}
			cl = classContext.latestUserDefinedLoader();
		}
		return cl;
	}

	private static ClassContext classContext;

	static final class ClassContext extends SecurityManager {
		ClassLoader latestUserDefinedLoader() {
			// The returned array lists the classes of the methods on the current stack, innermost
			// first, so the first match is the nearest caller.
			Class[] classContext = super.getClassContext();

            if (classContext != null) {
                Environment environment = Environment.getEnvironment();
                Recompiler recompiler = Recompiler.getRecompiler();

                for (Class clazz : classContext) {
                    if (clazz != null) {
                        ClassLoader loader = clazz.getClassLoader();

						// Skips classes whose loader is null, loaders that belong to the agent,
						// and magic-accessor and VM-anonymous classes, none of which count as an
						// application loader.
						if (loader != null && !environment.isObnonexLoader(loader) && !recompiler.isMagicAccessorClass(
								clazz) && !recompiler.isVMAnonymousClass(clazz)) {
							return loader;
						}
                    }
                }
            }

			// When no frame qualifies, null is returned, and the caller then returns null as the
			// loader.
			return null;
		}
	}

	/* Tainting */

	protected Object readObjectImpl(Throwable t, Object retval, ObjectInputStream ois) throws Throwable {
		try{
			if (t != null) {
				throw t;
			}
			// The taint is applied only on success; a thrown failure leaves nothing to taint.
			return deserializationTainter.taint(retval);
		} finally {
			// Runs on both success and failure, so every boundaryEntered from readObjectImpl(ois)
			// is matched by an exit.
			getDeserialBackend().boundaryExited();
		}

	}

	protected Object readUnsharedImpl(Throwable t, Object retval, ObjectInputStream ois) throws Throwable {
		try{
			if (t != null) {
				throw t;
			}
			return deserializationTainter.taint(retval);
		} finally {
			getDeserialBackend().boundaryExited();
		}

	}

	protected String readLongUTFImpl(Throwable t, String retval, ObjectInputStream ois) throws Throwable {
		if (t != null) {
			throw t;
		}
		// The string readers only taint; unlike the object readers they neither enter nor exit a
		// boundary.
		return deserializationTainter.taint(retval);
	}

	protected String readLineImpl(Throwable t, String retval, ObjectInputStream ois) throws Throwable {
		if (t != null) {
			throw t;
		}
		return deserializationTainter.taint(retval);
	}

	protected String readStringImpl(Throwable t, String retval, ObjectInputStream ois, boolean unshared) throws Throwable {
		if (t != null) {
			throw t;
		}
		return deserializationTainter.taint(retval);
	}

	protected String readTypeStringImpl(Throwable t, String retval, ObjectInputStream ois) throws Throwable {
		if (t != null) {
			throw t;
		}
		return deserializationTainter.taint(retval);
	}

	protected String readUTFImpl(Throwable t, String retval, ObjectInputStream ois) throws Throwable {
		if (t != null) {
			throw t;
		}
		return deserializationTainter.taint(retval);
	}

	protected void hashCodeInvoked(String className) {
        getDeserialBackend().hashCodeInvoked(className) ;
	}

	@Override
	protected void checkAccess(String methodName) {
        DeserialHandle.checkAccess(methodName) ;
	}

	@Override
	protected void sleepImpl(long ms, int ns) {
        // Whether the sleep is allowed depends on the requested milliseconds; the nanosecond part
        // is not considered.
        DeserialHandle.checkAccess("java.lang.Thread.sleep()", DeserialAccessController.isSleepAllowed(ms)) ;
	}
}

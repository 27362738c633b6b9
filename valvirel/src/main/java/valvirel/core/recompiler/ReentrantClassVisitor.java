/*
 * Drives one ASM pass over a class file and decides whether the class needs new bytes. The
 * constructor builds a verifying reader over the given bytes and takes a writer from the
 * recompiler as the delegate; recompile() lets the reader feed every class event through this
 * visitor. Each event is offered in slot order to the recompiler's class consumers, and the first
 * that takes it stops the search and marks the class modified. Untaken events go to the writer,
 * with fields and methods routed through shared wrappers. Only a modified class has its writer
 * output returned, and member info gathered via addMemberInfo is later passed to the class loader.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassTooLargeException;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodTooLargeException;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.env.NSLRSupport;

/** 
 * @see Recompiler
 */
@Inaccessible
public final class ReentrantClassVisitor
    extends ClassVisitor implements Opcodes
{
    private final static boolean    IS_DEBUG                = DebugOptions.isDebug();

	/**
	 * When set, every class is marked modified in the constructor, so recompile always returns
	 * newly written bytes.
	 */
	private final static boolean    compileAllClasses   = Flag.getBoolean("com.obnonex.CompileAllClasses");

    public final static int ASM_VERSION = Opcodes.ASM9;
    public final static int EMPTY_FLAGS = 0;

    private final Recompiler recompiler;
    private final ReentrantClass reentrantClass;
    private final ClassReaderVerifier classReader;

    /**
     * Consumer slots; visit() replaces each with what its visitClass returns, and a null slot is
     * skipped for the rest of this class.
     */
    private final ClassConsumer[]           classConsumers;
    /**
     * Single wrappers reused for every field and method that no class consumer takes.
     */
    private final ReentrantFieldVisitor     fieldConsumers;
    private final ReentrantMethodVisitor    methodConsumers;

    /** List of found member info. */
    private MemberInfo  memberInfo;
	/**
	 * Set when any consumer takes over an event, or by compileAllClasses; decides whether
	 * recompile returns bytes.
	 */
	private boolean		markedAsModified;

    ReentrantClassVisitor(final Recompiler recompiler, ReentrantClass reentrantClass, final String name,
							byte[] buff, int offs, int len)
    {
        // The bundled ASM's API level, so records and sealed classes are read too.
        super(ASM_VERSION);

        this.recompiler = recompiler;
        this.reentrantClass = reentrantClass;

        try {
            classReader     = new ClassReaderVerifier(this, name, buff, offs, len);
            // cv is ClassVisitor's delegate, so every super.visitX call below forwards to this
            // writer.
            cv              = recompiler.makeClassWriter(this);
        } catch (Exception e) {
        	if (IS_DEBUG || BuiltInSelfTest.RECOMPILER.isEnabled()) {
				ConsoleLogger.warning("error loading classfile '" + name + "'");
				e.printStackTrace();
        	}
            // Reader or writer setup errors are rethrown as a class file loading error that
            // carries the name and the original bytes.
            throw ClassReaderVerifier.classFileErrorDuringLoading(
                    name, (Exception) NSLRSupport.decode(e), null,
					buff, offs, len
            );
        }

        classConsumers  = recompiler.getClassConsumers();
        fieldConsumers  = new ReentrantFieldVisitor(this);
        methodConsumers = new ReentrantMethodVisitor(this);

		if (compileAllClasses) {
			markModified();
		}
    }

	public ClassFileInfo getClassFileInfo() {
		return reentrantClass.getClassFileInfo();
	}

	public void markModified() {
		markedAsModified = true;
	}

	boolean isCodeModified() {
		return markedAsModified;
	}

	public ClassReaderVerifier getClassReader()
    {
        return classReader;
    }

    ClassWriterVisitor getClassWriter()
    {
        // Relies on cv still holding the writer set in the constructor.
        return (ClassWriterVisitor)cv;
    }

    public ReentrantClass getReentrantClass() {
        return reentrantClass;
    }

    boolean isAlreadyLoaded() {
        return reentrantClass.isAlreadyLoaded();
    }

    public Recompiler getRecompiler() {
        return recompiler;
    }

    public int getModifiers() {
        return classReader.getAccess();
    }

    public String getClassName() {
        return classReader.getClassName();
    }

    public String getSuperclass() {
        return classReader.getSuperName();
    }

    public String[] getInterfaces() {
        return classReader.getInterfaces();
    }

    public void addMemberInfo(String name, String descriptor) {
        // The previous head is handed to setNextMember of the new entry, and the result becomes
        // the head that ReentrantClass.defineClass passes to the loader.
        memberInfo = new MemberInfo(name, descriptor).setNextMember(memberInfo);
    }

    MemberInfo getMemberInfo() {
        return memberInfo;
    }

    /** Process the class file.
     * @return null if the class was not modified, otherwise the recompiled class file
     * @throws RecompilerInterrupt .*/
    byte[] recompile() throws RecompilerInterrupt {
        try {
            // EXPAND_FRAMES gives visitors uncompressed stack map frames; the reader drives all
            // the visit callbacks below before this returns.
            classReader.accept(this, ClassReader.EXPAND_FRAMES);

			// An unmodified class yields null so the caller keeps its original bytes.
			if (!isCodeModified()) {
				return null;
			}

            ClassWriterVisitor cwVisitor = (ClassWriterVisitor)this.cv;

            return cwVisitor.toByteArray();
        } catch (final RecompilerInterrupt e) {
            // passed on unchanged
            throw e;
        } catch (Throwable x) {
			if (IS_DEBUG || BuiltInSelfTest.RECOMPILER.isEnabled()
					||  Boolean.getBoolean("org.objectweb.asm.TraceErrors"))
			{
				ConsoleLogger.warning("error recompiling classfile '" + getClassName() + "'");
				x.printStackTrace();
			}

            // Too-large errors become UnsupportedOperationException with the same message and
            // stack trace before being wrapped with the class file details.
            if ((x instanceof MethodTooLargeException) || (x instanceof ClassTooLargeException)) {
                StackTraceElement[] st = x.getStackTrace();
                x = new UnsupportedOperationException(x.getMessage());
                x.setStackTrace(st);
            }

            x = NSLRSupport.decode(x);
            throw classReader.classFileErrorDuringRecompiling(x);
        }
    }
    
    /**
     * Returns true if at least one consumer stays active for this class after its visitClass call.
     */
    private boolean visitClassConsumers() {
    	boolean anyConsumerLeft = false;
		for (int i=0; i < classConsumers.length; i++) {
			if (classConsumers[i] != null) {
				ClassConsumer replacement = classConsumers[i].visitClass(this);
				classConsumers[i]       = replacement;
				if (replacement != null) {
					anyConsumerLeft = true;
				}
			}
		}
		return anyConsumerLeft;
    }
    
    private void visitMemberConsumers() {
    	fieldConsumers.visitClass();
    	methodConsumers.visitClass();
    }
    
    private void visitClassEnd() {
		for (int i=0; i < classConsumers.length; i++) {
			if (classConsumers[i] != null) {
				classConsumers[i].visitClassEnd();
			}
		}
		fieldConsumers.visitClassEnd();
		methodConsumers.visitClassEnd();    	
    }

	@Override
	public void visit(int version, int access, String name, String signature,
			          String superName, String[] interfaces)
	{
		// Consumers are offered the header in slot order; the first returning true handles it, so
		// the writer's visit is skipped and the class is marked modified.
		final boolean anyConsumerLeft = visitClassConsumers();
		boolean doJobAlready = false;
		if (anyConsumerLeft) {
			for (int i=0; i < classConsumers.length && !doJobAlready; i++) {
				ClassConsumer consumer = classConsumers[i];
				if (consumer != null) {
					doJobAlready = consumer.consume(version, access, name, signature, superName, interfaces);
				}
			}
		}
		if (!doJobAlready) {
			super.visit(version, access, name, signature, superName, interfaces);
		} else {
			markModified();
		}

		// Member wrappers are told about the class right after the header, which ASM delivers
		// before any field or method event.
		visitMemberConsumers();
	}

	@Override
	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        // A null descriptor gets no visitor, so neither consumers nor the writer see it.
        if (desc == null) return null;
		AnnotationVisitor visitorProxy = null;
		for (int i=0; i < classConsumers.length && (visitorProxy == null); i++) {
			if (classConsumers[i] != null) {
				visitorProxy = classConsumers[i].consumeAnnotation(desc, visible);
			}
		}

		if (visitorProxy == null) {
			visitorProxy = super.visitAnnotation(desc, visible);
		} else {
			markModified();
		}

		return visitorProxy;
	}

	@Override
	public void visitAttribute(Attribute attr) {
		boolean doJobAlready = false;
		for (int i=0; i < classConsumers.length && !doJobAlready; i++) {
			if (classConsumers[i] != null) {
				doJobAlready = classConsumers[i].consumeAttribute(attr);
			}
		}
		if (!doJobAlready) {
			super.visitAttribute(attr);
		} else {
			markModified();
		}
	}

	@Override
	public FieldVisitor visitField(int access, String name, String desc,
			String signature, Object constValue) {
		FieldVisitor fieldVisitor = null;
		for (int i=0; i < classConsumers.length && (fieldVisitor == null); i++) {
			if (classConsumers[i] != null) {
				fieldVisitor = classConsumers[i].consumeField(access, name, desc, signature, constValue);
			}
		}

		// No consumer took the field: the writer's field visitor is wrapped in fieldConsumers, and
		// that shared wrapper is returned.
		if (fieldVisitor == null) {
			FieldVisitor fv = super.visitField(access, name, desc, signature, constValue);
			fieldConsumers.visitField(fv, access, name, desc, signature, constValue);
			fieldVisitor = fieldConsumers;
		} else {
			markModified();
		}

		return fieldVisitor;
	}

	@Override
	public void visitInnerClass(String name, String outerName, String innerName, int access)
	{
		boolean doJobAlready = false;
		for (int i=0; i < classConsumers.length && !doJobAlready; i++) {
			if (classConsumers[i] != null) {
				doJobAlready = classConsumers[i].consumeInnerClass(name, outerName, innerName, access);
			}
		}

		if (!doJobAlready) {
			super.visitInnerClass(name, outerName, innerName, access);
		} else {
			markModified();
		}
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		MethodVisitor mv = null;
		for (int i=0; i < classConsumers.length && (mv == null); i++) {
			if (classConsumers[i] != null) {
				mv = classConsumers[i].consumeMethod(access, name, desc, signature, exceptions);
			}
		}

		// As with fields, an untaken method goes through the shared methodConsumers wrapper around
		// the writer's method visitor; a consumer-supplied visitor is returned instead and marks
		// the class modified.
		if (mv == null) {
			MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
			methodConsumers.visitMethod(visitor, access, name, desc, signature, exceptions);
			mv = methodConsumers;
		} else {
			markModified();
		}

		return mv;
	}

	@Override
	public void visitOuterClass(String owner, String name, String desc) {
		boolean doJobAlready = false;
		for (int i=0; i < classConsumers.length && !doJobAlready; i++) {
			if (classConsumers[i] != null) {
				doJobAlready = classConsumers[i].consumeOuterClass(owner, name, desc);
			}
		}
		if (!doJobAlready) {
			super.visitOuterClass(owner, name, desc);
		} else {
			markModified();
		}
	}

	@Override
	public void visitSource(String source, String debug) {
		boolean doJobAlready = false;
		for (int i=0; i < classConsumers.length && !doJobAlready; i++) {
			if (classConsumers[i] != null) {
				doJobAlready = classConsumers[i].consumeSource(source, debug);
			}
		}
		if (!doJobAlready) {
			super.visitSource(source, debug);
		} else {
			markModified();
		}
	}

	@Override
	public void visitEnd() {
		// End notifications reach consumers and member wrappers before consumeEnd is offered and
		// before the writer's visitEnd.
		visitClassEnd();
		boolean doJobAlready = false;
		for (int i=0; i < classConsumers.length && !doJobAlready; i++) {
			if (classConsumers[i] != null) {
				doJobAlready = classConsumers[i].consumeEnd();
			}
		}

		if (!doJobAlready) {
			super.visitEnd();
		} else {
			markModified();
		}
	}
}

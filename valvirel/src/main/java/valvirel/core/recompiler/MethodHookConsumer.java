package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.trampolines.BootstrapTrampoline;

/**
 * Applies the hooks the trampolines declare:
 * <ul>
 * <li>{@link InvokeHookFor}: in every class rewritten, a call (invokevirtual, invokeinterface or
 * invokestatic) of exactly the named owner, name and descriptor becomes an invokestatic of the
 * hook, followed by a checkcast to the call's type when the hook returns another reference type; for a
 * constructor (invokespecial of &lt;init&gt;, in a new or a subclass constructor) the hook takes the last
 * argument and returns the one to pass instead;</li>
 * <li>{@link EnterHookFor}: the named method first calls the hook with null, its receiver (its class
 * when static) and its arguments, and returns at once when the {@link Action} the hook returns is a
 * return; hooks for another host system are left out;</li>
 * <li>{@link ExitHookFor}: every return of the named method (and, with override, of its overrides
 * in subclasses) passes null, the receiver or class, the arguments and the value to the hook and
 * returns what the hook returns; a Throwable that ends the method is passed to the hook the same
 * way, with a zero value, and rethrown.</li>
 * </ul>
 * Constructors and class initializers are not hooked on entry or exit. The classes
 * {@link Recompiler#useInjectedMembers} names get the {@link #TAG_FIELD}, which their constructors
 * fill through the tag trampoline.
 */
@Inaccessible
public final class MethodHookConsumer extends MethodConsumer implements Opcodes {

    private static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;
    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    /**
     * The field of a tagged class that holds the object's {@link Tag}.
     */
    public static final MemberInfo TAG_FIELD = new MemberInfo("valvirel$tag", "Ljava/lang/Object;");

    private static final String ACTION_TRAMPOLINE = "valvirel/core/trampolines/ActionTrampoline";
    private static final String TAG_TRAMPOLINE = "valvirel/core/trampolines/TagTrampoline";
    private static final String INVOKE_HOOK_FOR = Type.getDescriptor(InvokeHookFor.class);
    private static final String ENTER_HOOK_FOR = Type.getDescriptor(EnterHookFor.class);
    private static final String EXIT_HOOK_FOR = Type.getDescriptor(ExitHookFor.class);

    /**
     * The hooks by hooked method, "owner/Name.name(desc)"; overriding exit hooks are listed apart.
     */
    private static final ConcurrentHashMap<String, Hook> INVOKE_HOOKS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Hook> ENTER_HOOKS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Hook> EXIT_HOOKS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Hook> OVERRIDE_EXIT_HOOKS = new ConcurrentHashMap<>();
    /**
     * The owners of the called methods, and the classes declaring entered or exited methods.
     */
    private static final Set<String> INVOKED_OWNERS = ConcurrentHashMap.newKeySet();
    private static final Set<String> HOOKED_CLASSES = ConcurrentHashMap.newKeySet();

    /**
     * A hook method and the method it hooks.
     */
    private static final class Hook {
        final String owner;
        final String name;
        final String desc;
        final String target;
        final String targetOwner;
        final String targetName;
        final String targetDesc;

        Hook(String owner, String name, String desc, String target) {
            this.owner = owner;
            this.name = name;
            this.desc = desc;
            this.target = target;
            int dot = target.indexOf('.');
            int paren = target.indexOf('(', dot);
            if (dot <= 0 || paren < 0) {
                throw new IllegalArgumentException("invalid hooked method '" + target + "'");
            }
            this.targetOwner = target.substring(0, dot);
            this.targetName = target.substring(dot + 1, paren);
            this.targetDesc = target.substring(paren);
        }

        @Override
        public String toString() {
            return owner + '.' + name + desc + " for " + target;
        }
    }

    /** Per class: its name, and the slot of its tag accessor when it is tagged, else -1. */
    private String className;
    private int tagIndex = -1;

    /** Per method. */
    private Hook enterHook;
    private Hook exitHook;
    private boolean isStatic;
    private int returnValueVariable;
    /** Starts and ends of the code ranges the exit hook's handler covers, alternately. */
    private List<Label> exitRanges;

    /**
     * Registers the hooks of a trampoline: those the classes from trampolineImplClass up to
     * {@link BootstrapTrampoline} declare on their public static methods. They apply to the classes
     * rewritten from then on.
     */
    public static synchronized void addHooks(Class<?> trampolineImplClass) {
        for (Class<?> c = trampolineImplClass; c != BootstrapTrampoline.class; c = c.getSuperclass()) {
            if (c == null) {
                BuiltInSelfTest.RECOMPILER.fail(trampolineImplClass + " is no trampoline");
                return;
            }
            readHooks(trampolineImplClass.getClassLoader(), Type.getInternalName(c));
        }
    }

    /**
     * Reads the hook annotations from the class file, so the annotation types need not be visible
     * to the bootstrap loader that defines the trampolines.
     */
    private static void readHooks(ClassLoader loader, final String owner) {
        final byte[] bytes;
        try {
            InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(owner + ".class")
                    : loader.getResourceAsStream(owner + ".class");
            bytes = readFully(in);
        } catch (Exception e) {
            BuiltInSelfTest.RECOMPILER.fail(e);
            return;
        }
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM7) {
            @Override
            public MethodVisitor visitMethod(int access, final String name, final String desc, String signature,
                                             String[] exceptions) {
                if ((access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)) != (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)) {
                    return null;
                }
                return new MethodVisitor(Opcodes.ASM7) {
                    @Override
                    public AnnotationVisitor visitAnnotation(final String annotation, boolean visible) {
                        if (!annotation.equals(INVOKE_HOOK_FOR) && !annotation.equals(ENTER_HOOK_FOR)
                                && !annotation.equals(EXIT_HOOK_FOR)) {
                            return null;
                        }
                        return new HookAnnotationReader(annotation, owner, name, desc);
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    private static byte[] readFully(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Collects the attributes of one hook annotation and registers the hook at its end.
     */
    private static final class HookAnnotationReader extends AnnotationVisitor {
        private final String annotation;
        private final String owner;
        private final String name;
        private final String desc;
        private String method;
        private boolean override;
        private final List<String> os = new ArrayList<>();

        HookAnnotationReader(String annotation, String owner, String name, String desc) {
            super(Opcodes.ASM7);
            this.annotation = annotation;
            this.owner = owner;
            this.name = name;
            this.desc = desc;
        }

        @Override
        public void visit(String name, Object value) {
            if ("method".equals(name)) {
                method = (String) value;
            } else if ("override".equals(name)) {
                override = (Boolean) value;
            }
        }

        @Override
        public AnnotationVisitor visitArray(String name) {
            return new AnnotationVisitor(Opcodes.ASM7) {
                @Override
                public void visitEnum(String name, String desc, String value) {
                    os.add(value);
                }
            };
        }

        @Override
        public void visitEnd() {
            try {
                register(annotation, new Hook(owner, name, desc, method), override, os);
            } catch (RuntimeException e) {
                BuiltInSelfTest.RECOMPILER.fail(e);
            }
        }
    }

    private static void register(String annotation, Hook hook, boolean override, List<String> os) {
        Type[] targetArgs = Type.getArgumentTypes(hook.targetDesc);
        Type targetReturn = Type.getReturnType(hook.targetDesc);
        Type[] args = Type.getArgumentTypes(hook.desc);
        Type ret = Type.getReturnType(hook.desc);
        boolean valid;
        if (annotation.equals(INVOKE_HOOK_FOR) && "<init>".equals(hook.targetName)) {
            // A constructor's hook replaces its last argument.
            valid = args.length == 1 && isReference(args[0]) && targetArgs.length > 0
                    && isReference(targetArgs[targetArgs.length - 1]) && isReference(ret);
            if (valid) {
                valid = put(INVOKE_HOOKS, hook);
                INVOKED_OWNERS.add(hook.targetOwner);
            }
        } else if (annotation.equals(INVOKE_HOOK_FOR)) {
            // Static and instance calls are told apart at the call.
            valid = (args.length == targetArgs.length && fits(args, 0, targetArgs)
                    || args.length == targetArgs.length + 1 && isReference(args[0]) && fits(args, 1, targetArgs))
                    && returns(ret, targetReturn);
            if (valid) {
                valid = put(INVOKE_HOOKS, hook);
                INVOKED_OWNERS.add(hook.targetOwner);
            }
        } else {
            boolean enter = annotation.equals(ENTER_HOOK_FOR);
            int extra = enter || targetReturn.getSort() == Type.VOID ? 0 : 1;
            valid = args.length == 2 + targetArgs.length + extra && isReference(args[0]) && isReference(args[1])
                    && fits(args, 2, targetArgs)
                    && (extra == 0 || fits(args[args.length - 1], targetReturn))
                    && (enter ? isReference(ret) : returns(ret, targetReturn));
            if (valid && enter && !os.isEmpty() && !os.contains(OSInfo.getHostInfo().name())) {
                if (IS_DEBUG) {
                    VMLog.debug(LOG_CATEGORY, "hook " + hook + " is not for " + OSInfo.getHostInfo());
                }
                return;
            }
            if (valid && override) {
                valid = put(OVERRIDE_EXIT_HOOKS, hook);
            } else if (valid) {
                valid = put(enter ? ENTER_HOOKS : EXIT_HOOKS, hook);
                HOOKED_CLASSES.add(hook.targetOwner);
            }
        }
        if (!valid) {
            BuiltInSelfTest.RECOMPILER.fail("invalid hook " + hook);
        } else if (IS_DEBUG) {
            VMLog.debug(LOG_CATEGORY, "added hook " + hook);
        }
    }

    /**
     * @return false if another hook is registered for the same method
     */
    private static boolean put(ConcurrentHashMap<String, Hook> hooks, Hook hook) {
        Hook old = hooks.putIfAbsent(hook.target, hook);
        return old == null || (old.owner.equals(hook.owner) && old.name.equals(hook.name) && old.desc.equals(hook.desc));
    }

    private static boolean isReference(Type type) {
        return type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY;
    }

    /**
     * A hook parameter takes a value of the same primitive type, or any reference for a reference.
     */
    private static boolean fits(Type parameter, Type value) {
        return isReference(parameter) ? isReference(value) : parameter.getSort() == value.getSort();
    }

    /**
     * @return true if the parameters from first on take the values
     */
    private static boolean fits(Type[] parameters, int first, Type[] values) {
        for (int i = 0; i < values.length; i++) {
            if (!fits(parameters[first + i], values[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * A hook returns the type it replaces, or a reference cast back to it.
     */
    private static boolean returns(Type hookReturn, Type type) {
        return hookReturn.equals(type) || (isReference(hookReturn) && isReference(type));
    }

    @Override
    public boolean visitClass(ClassFileInfo info) {
        String name = info.getName();
        if (name == null) {
            return false;
        }
        if (HOOKED_CLASSES.contains(name) || Recompiler.getRecompiler().useInjectedMembers(name)) {
            return true;
        }
        for (Hook hook : OVERRIDE_EXIT_HOOKS.values()) {
            if (info.getMaxLocals(hook.targetName, hook.targetDesc) >= 0) {
                return true;
            }
        }
        for (int i = 1, count = info.getConstantPoolCount(); i < count; i++) {
            String owner = info.getMethodrefClass(i);
            if (owner != null && INVOKED_OWNERS.contains(owner)
                    && INVOKE_HOOKS.containsKey(owner + '.' + info.getMethodrefName(i) + info.getMethodrefDescriptor(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor cv) {
        MethodHookConsumer consumer = (MethodHookConsumer) super.visitClass(cv);
        consumer.className = cv.getClassName();
        // A class already loaded cannot get a new field.
        consumer.tagIndex = cv.getRecompiler().useInjectedMembers(consumer.className) && !cv.isAlreadyLoaded()
                ? TagAccessor.tagClass(consumer.className) : -1;
        return consumer;
    }

    @Override
    public void visitClassEnd() {
        if (tagIndex >= 0) {
            cv.getClassWriter().visitField(ACC_PRIVATE | ACC_TRANSIENT, TAG_FIELD.getName(), TAG_FIELD.getDescriptor(),
                    null, null).visitEnd();
            cv.markModified();
        }
        super.visitClassEnd();
    }

    @Override
    public boolean consumeMethod(int access, String name, String desc, String signature, String[] exceptions) {
        super.consumeMethod(access, name, desc, signature, exceptions);
        enterHook = null;
        exitHook = null;
        isStatic = (access & ACC_STATIC) != 0;
        returnValueVariable = -1;
        if ((access & (ACC_ABSTRACT | ACC_NATIVE)) == 0 && name.charAt(0) != '<') {
            String target = className + '.' + name + desc;
            enterHook = ENTER_HOOKS.get(target);
            exitHook = EXIT_HOOKS.get(target);
            for (Hook hook : OVERRIDE_EXIT_HOOKS.values()) {
                if (exitHook == null && hook.targetName.equals(name) && hook.targetDesc.equals(desc)
                        && isSubclassOf(hook.targetOwner)) {
                    exitHook = hook;
                }
            }
        }
        return false;
    }

    /**
     * @return true if this class is the named class or extends it
     */
    private boolean isSubclassOf(String superName) {
        if (className.equals(superName)) {
            return true;
        }
        Recompiler recompiler = cv.getRecompiler();
        ClassLoaderReference loader = cv.getReentrantClass().getClassLoaderReference();
        String name = cv.getSuperclass();
        while (name != null && !name.equals(superName)) {
            Class<?> cls = recompiler.lookupClass(loader, name);
            Class<?> superclass = cls == null ? null : cls.getSuperclass();
            name = superclass == null ? null : Type.getInternalName(superclass);
        }
        return name != null;
    }

    @Override
    public boolean consumeCode() {
        if (enterHook == null && exitHook == null) {
            return false;
        }
        MethodInjector mv = getInjector();
        mv.visitCode();
        if (enterHook != null) {
            injectEnterHook(mv);
        }
        if (exitHook != null) {
            exitRanges = new ArrayList<>();
            Label start = new Label();
            mv.visitLabel(start);
            exitRanges.add(start);
        }
        return true;
    }

    @Override
    public boolean consumeInsn(int opcode) {
        if (opcode >= IRETURN && opcode <= RETURN) {
            if (exitHook != null) {
                MethodInjector mv = getInjector();
                Label end = new Label();
                mv.visitLabel(end);
                exitRanges.add(end);
                injectExitHook(mv, -1);
                mv.visitInsn(opcode);
                Label start = new Label();
                mv.visitLabel(start);
                exitRanges.add(start);
                return true;
            } else if (tagIndex >= 0 && opcode == RETURN && "<init>".equals(methodName)) {
                injectTag(getInjector());
            }
        }
        return false;
    }

    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (opcode == INVOKESPECIAL && !"<init>".equals(name) || !INVOKED_OWNERS.contains(owner)) {
            return false;
        }
        Hook hook = INVOKE_HOOKS.get(owner + '.' + name + desc);
        if (hook == null) {
            return false;
        }
        if (opcode == INVOKESPECIAL) {
            Type[] targetArgs = Type.getArgumentTypes(desc);
            MethodInjector mv = getInjector();
            mv.visitMethodInsn(INVOKESTATIC, hook.owner, hook.name, hook.desc, false);
            castResult(mv, hook, targetArgs[targetArgs.length - 1]);
            mv.visitMethodInsn(opcode, owner, name, desc, itf);
            logApplied(hook);
            return true;
        }
        Type[] args = Type.getArgumentTypes(hook.desc);
        if (args.length != Type.getArgumentTypes(desc).length + (opcode == INVOKESTATIC ? 0 : 1)) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled("hook " + hook + " does not fit the call in " + className);
            return false;
        }
        MethodInjector mv = getInjector();
        mv.visitMethodInsn(INVOKESTATIC, hook.owner, hook.name, hook.desc, false);
        castResult(mv, hook, Type.getReturnType(desc));
        logApplied(hook);
        return true;
    }

    @Override
    public boolean consumeMaxs(int maxStack, int maxLocals) {
        if (exitHook != null) {
            injectExitHandler(getInjector());
        }
        return false;
    }

    private void injectEnterHook(MethodInjector mv) {
        Type returnType = Type.getReturnType(methodDesc);
        mv.visitInsn(ACONST_NULL);
        mv.allocTempStack(1 + pushReceiverAndArguments(mv));
        mv.visitMethodInsn(INVOKESTATIC, enterHook.owner, enterHook.name, enterHook.desc, false);
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESTATIC, ACTION_TRAMPOLINE, "isReturn", "(Ljava/lang/Object;)Z", false);
        Label proceed = new Label();
        mv.visitJumpInsn(IFEQ, proceed);
        if (returnType.getSort() == Type.VOID) {
            mv.visitInsn(POP);
        } else {
            String kind = isReference(returnType) ? "Object" : returnType.getClassName();
            String desc = isReference(returnType) ? "Ljava/lang/Object;" : returnType.getDescriptor();
            mv.visitMethodInsn(INVOKESTATIC, ACTION_TRAMPOLINE,
                    "return" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1), "(Ljava/lang/Object;)" + desc, false);
            if (isReference(returnType)) {
                mv.visitTypeInsn(CHECKCAST, returnType.getInternalName());
            }
        }
        mv.visitInsn(returnType.getOpcode(IRETURN));
        mv.visitLabel(proceed);
        visitFrame(mv, "java/lang/Object");
        mv.visitInsn(POP);
        logApplied(enterHook);
    }

    /**
     * Calls the exit hook with the value on the stack, or with the Throwable in the given variable
     * (-1 for none) and a zero value, and leaves the hook's result.
     */
    private void injectExitHook(MethodInjector mv, int throwableVariable) {
        Type returnType = Type.getReturnType(methodDesc);
        int size = returnType.getSize();
        if (throwableVariable < 0 && size > 0) {
            if (returnValueVariable < 0) {
                returnValueVariable = mv.allocTempVariables(size);
            }
            mv.injectVarInsn(returnType.getOpcode(ISTORE), returnValueVariable);
        }
        if (throwableVariable < 0) {
            mv.visitInsn(ACONST_NULL);
        } else {
            mv.injectVarInsn(ALOAD, throwableVariable);
        }
        mv.allocTempStack(1 + pushReceiverAndArguments(mv) + size);
        if (size > 0) {
            if (throwableVariable < 0) {
                mv.injectVarInsn(returnType.getOpcode(ILOAD), returnValueVariable);
            } else {
                pushZero(mv, returnType);
            }
        }
        mv.visitMethodInsn(INVOKESTATIC, exitHook.owner, exitHook.name, exitHook.desc, false);
        castResult(mv, exitHook, returnType);
    }

    /**
     * Catches what ends the method outside the injected code and hands it to the exit hook.
     */
    private void injectExitHandler(MethodInjector mv) {
        Label end = new Label();
        mv.visitLabel(end);
        exitRanges.add(end);
        Label handler = new Label();
        mv.visitLabel(handler);
        visitFrame(mv, "java/lang/Throwable");
        int throwable = mv.allocTempVariables(1);
        mv.injectVarInsn(ASTORE, throwable);
        injectExitHook(mv, throwable);
        int size = Type.getReturnType(methodDesc).getSize();
        if (size > 0) {
            mv.visitInsn(size == 2 ? POP2 : POP);
        }
        mv.injectVarInsn(ALOAD, throwable);
        mv.visitInsn(ATHROW);
        for (int i = 0; i + 1 < exitRanges.size(); i += 2) {
            Label start = exitRanges.get(i);
            Label stop = exitRanges.get(i + 1);
            if (start.getOffset() != stop.getOffset()) {
                mv.visitTryCatchBlock(start, stop, handler, null);
            }
        }
        logApplied(exitHook);
    }

    private void injectTag(MethodInjector mv) {
        mv.injectVarInsn(ALOAD, 0);
        mv.injectVarInsn(ALOAD, 0);
        mv.visitLdcInsn(tagIndex);
        mv.visitMethodInsn(INVOKESTATIC, TAG_TRAMPOLINE, "codeAlloc", "(Ljava/lang/Object;I)Ljava/lang/Object;", false);
        mv.visitFieldInsn(PUTFIELD, className, TAG_FIELD.getName(), TAG_FIELD.getDescriptor());
        mv.allocTempStack(3);
    }

    /**
     * Pushes the receiver, or the class of a static method, and the arguments.
     *
     * @return the stack slots pushed
     */
    private int pushReceiverAndArguments(MethodInjector mv) {
        int local = 0;
        if (!isStatic) {
            mv.injectVarInsn(ALOAD, local++);
        } else if (getClassReader().getMajorVersion() >= V1_5) {
            mv.visitLdcInsn(Type.getObjectType(className));
        } else {
            // Class constants need class file version 49.
            mv.visitInsn(ACONST_NULL);
        }
        int pushed = 1;
        for (Type argument : Type.getArgumentTypes(methodDesc)) {
            mv.injectVarInsn(argument.getOpcode(ILOAD), local);
            local += argument.getSize();
            pushed += argument.getSize();
        }
        return pushed;
    }

    private static void pushZero(MethodInjector mv, Type type) {
        switch (type.getSort()) {
            case Type.LONG:
                mv.visitInsn(LCONST_0);
                break;
            case Type.FLOAT:
                mv.visitInsn(FCONST_0);
                break;
            case Type.DOUBLE:
                mv.visitInsn(DCONST_0);
                break;
            case Type.OBJECT:
            case Type.ARRAY:
                mv.visitInsn(ACONST_NULL);
                break;
            default:
                mv.visitInsn(ICONST_0);
                break;
        }
    }

    private static void castResult(MethodInjector mv, Hook hook, Type type) {
        if (isReference(type) && !Type.getReturnType(hook.desc).equals(type)) {
            mv.visitTypeInsn(CHECKCAST, type.getInternalName());
        }
    }

    /**
     * Declares the locals of the method's entry and one stack entry, in class files that carry
     * stack map frames.
     */
    private void visitFrame(MethodInjector mv, String stackType) {
        if (getClassReader().getMajorVersion() >= V1_6) {
            Object[] locals = getDataFlowTable().getEntryLocals();
            mv.visitFrame(F_NEW, locals.length, locals, 1, new Object[] {stackType});
        }
    }

    private void logApplied(Hook hook) {
        if (IS_DEBUG) {
            VMLog.debug(LOG_CATEGORY, "hook " + hook + " applied in " + className + '.' + methodName + methodDesc);
        }
    }
}

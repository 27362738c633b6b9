package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.util.HashMap;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.TypePath;

/**
 * Routes each method's events to the method consumers in array order and forwards whatever none of
 * them takes to the class writer, through the method's {@link MethodInjector}. A consumer whose
 * consumeMethod returns true gets the rest of that method's events alone. Instructions pass the
 * checks of {@link ClassReaderVerifier} on their way.
 */
@Inaccessible
public final class ReentrantMethodVisitor extends MethodVisitor implements Opcodes {

    private final ReentrantClassVisitor reentrantClassVisitor;
    private final ClassReaderVerifier reader;
    private final MethodConsumer[] consumers;
    /**
     * The consumers offered the current method's events: all of them, or the one that took the
     * method.
     */
    private MethodConsumer[] active;
    /**
     * Method index in class file order by name and descriptor; built for the first method.
     */
    private HashMap<String, Integer> methodIndices;
    private int currentMethod;

    ReentrantMethodVisitor(final ReentrantClassVisitor reentrantClassVisitor) {
        super(ASM7);
        this.reentrantClassVisitor = reentrantClassVisitor;
        this.reader = reentrantClassVisitor.getClassReader();
        this.consumers = reentrantClassVisitor.getRecompiler().getMethodConsumers();
    }

    void visitClass() {
        for (int i = 0; i < consumers.length; i++) {
            if (consumers[i] != null) {
                // As for fields, a consumer whose visitClass returns null sits out the whole class.
                consumers[i] = consumers[i].visitClass(reentrantClassVisitor);
                if (consumers[i] != null) {
                    consumers[i].setReentrantMethodVisitor(this);
                }
            }
        }
    }

    void visitClassEnd() {
        for (int i = 0; i < consumers.length; i++) {
            if (consumers[i] != null) {
                consumers[i].visitClassEnd();
            }
        }
    }

    void visitMethod(final MethodVisitor delegate, final int access, final String name, final String desc,
                     final String signature, final String[] exceptions) {
        currentMethod = getMethodIndex(name, desc);
        // Abstract and native methods have no code, hence no max_locals to start temporaries at.
        final MethodInjector injector = new MethodInjector(delegate,
                (access & (ACC_ABSTRACT | ACC_NATIVE)) == 0 ? reader.getMaxLocals(currentMethod) : 0);
        this.mv = injector;
        active = consumers;
        for (int i = 0; i < consumers.length; i++) {
            if (consumers[i] != null) {
                consumers[i].setInjector(injector);
            }
        }
        for (int i = 0; i < consumers.length; i++) {
            if (consumers[i] != null && consumers[i].consumeMethod(access, name, desc, signature, exceptions)) {
                active = new MethodConsumer[] {consumers[i]};
                consumed();
                break;
            }
        }
    }

    private int getMethodIndex(final String name, final String desc) {
        if (methodIndices == null) {
            methodIndices = new HashMap<>();
            final char[] buffer = new char[reader.getMaxStringLength()];
            int offset = reader.header + 6;
            offset += 2 + 2 * reader.readUnsignedShort(offset);
            for (int table = 0; table < 2; table++) {
                // The field table, then the method table; their entries have the same layout.
                final int count = reader.readUnsignedShort(offset);
                offset += 2;
                for (int i = 0; i < count; i++) {
                    if (table == 1) {
                        methodIndices.put(reader.readUTF8(offset + 2, buffer) + reader.readUTF8(offset + 4, buffer), i);
                    }
                    int attributes = reader.readUnsignedShort(offset + 6);
                    offset += 8;
                    for (; attributes > 0; attributes--) {
                        offset += 6 + reader.readInt(offset + 2);
                    }
                }
            }
        }
        return methodIndices.get(name + desc);
    }

    String getClassName() {
        return reentrantClassVisitor.getClassName();
    }

    /**
     * @return the index of the method being visited, in class file order
     */
    public int getCurrentMethod() {
        return currentMethod;
    }

    /**
     * @return the bytecode offset of the instruction being visited
     */
    public int getCurrentInstruction() {
        return reader.getCurrentInstruction();
    }

    private void consumed() {
        reentrantClassVisitor.markModified();
    }

    private void verifyOpcode() {
        reader.verifyOpcode(currentMethod, reader.getCurrentInstruction());
    }

    @Override
    public AnnotationVisitor visitAnnotationDefault() {
        for (MethodConsumer consumer : active) {
            AnnotationVisitor av;
            if (consumer != null && (av = consumer.consumeAnnotationDefault()) != null) {
                consumed();
                return av;
            }
        }
        return super.visitAnnotationDefault();
    }

    @Override
    public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
        for (MethodConsumer consumer : active) {
            AnnotationVisitor av;
            if (consumer != null && (av = consumer.consumeAnnotation(desc, visible)) != null) {
                consumed();
                return av;
            }
        }
        return super.visitAnnotation(desc, visible);
    }

    @Override
    public AnnotationVisitor visitTypeAnnotation(final int typeRef, final TypePath typePath, final String desc,
                                                 final boolean visible) {
        for (MethodConsumer consumer : active) {
            AnnotationVisitor av;
            if (consumer != null && (av = consumer.consumeTypeAnnotation(typeRef, typePath, desc, visible)) != null) {
                consumed();
                return av;
            }
        }
        return super.visitTypeAnnotation(typeRef, typePath, desc, visible);
    }

    @Override
    public AnnotationVisitor visitParameterAnnotation(final int parameter, final String desc, final boolean visible) {
        for (MethodConsumer consumer : active) {
            AnnotationVisitor av;
            if (consumer != null && (av = consumer.consumeParameterAnnotation(parameter, desc, visible)) != null) {
                consumed();
                return av;
            }
        }
        return super.visitParameterAnnotation(parameter, desc, visible);
    }

    @Override
    public void visitAttribute(final Attribute attr) {
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeAttribute(attr)) {
                consumed();
                return;
            }
        }
        super.visitAttribute(attr);
    }

    @Override
    public void visitCode() {
        reader.startVerifyCode();
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeCode()) {
                consumed();
                return;
            }
        }
        super.visitCode();
    }

    @Override
    public void visitFrame(final int type, final int nLocal, final Object[] local, final int nStack, final Object[] stack) {
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeFrame(type, nLocal, local, nStack, stack)) {
                consumed();
                return;
            }
        }
        super.visitFrame(type, nLocal, local, nStack, stack);
    }

    @Override
    public void visitInsn(final int opcode) {
        verifyOpcode();
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeInsn(opcode)) {
                consumed();
                return;
            }
        }
        super.visitInsn(opcode);
    }

    @Override
    public void visitIntInsn(final int opcode, final int operand) {
        verifyOpcode();
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeIntInsn(opcode, operand)) {
                consumed();
                return;
            }
        }
        super.visitIntInsn(opcode, operand);
    }

    @Override
    public void visitVarInsn(final int opcode, final int var) {
        verifyOpcode();
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeVarInsn(opcode, var)) {
                consumed();
                return;
            }
        }
        super.visitVarInsn(opcode, var);
    }

    @Override
    public void visitTypeInsn(final int opcode, final String type) {
        verifyOpcode();
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeTypeInsn(opcode, type)) {
                consumed();
                return;
            }
        }
        super.visitTypeInsn(opcode, type);
    }

    @Override
    public void visitFieldInsn(final int opcode, final String owner, final String name, final String desc) {
        verifyOpcode();
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeFieldInsn(opcode, owner, name, desc)) {
                consumed();
                return;
            }
        }
        super.visitFieldInsn(opcode, owner, name, desc);
    }

    @Override
    public void visitMethodInsn(final int opcode, final String owner, final String name, final String desc,
                                final boolean itf) {
        verifyOpcode();
        reader.verifyMethodInsn(opcode, desc, itf, currentMethod, reader.getCurrentInstruction());
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeMethodInsn(opcode, owner, name, desc, itf)) {
                consumed();
                return;
            }
        }
        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    @Override
    public void visitInvokeDynamicInsn(final String name, final String desc, final Handle bsm, final Object... bsmArgs) {
        verifyOpcode();
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeInvokeDynamicInsn(name, desc, bsm, bsmArgs)) {
                consumed();
                return;
            }
        }
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }

    @Override
    public void visitJumpInsn(final int opcode, final Label label) {
        verifyOpcode();
        reader.verifyJumpInsn(opcode, label);
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeJumpInsn(opcode, label)) {
                consumed();
                return;
            }
        }
        super.visitJumpInsn(opcode, label);
    }

    @Override
    public void visitLabel(final Label label) {
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeLabel(label)) {
                consumed();
                return;
            }
        }
        super.visitLabel(label);
    }

    @Override
    public void visitLdcInsn(final Object cst) {
        verifyOpcode();
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeLdcInsn(cst)) {
                consumed();
                return;
            }
        }
        super.visitLdcInsn(cst);
    }

    @Override
    public void visitIincInsn(final int var, final int increment) {
        verifyOpcode();
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeIincInsn(var, increment)) {
                consumed();
                return;
            }
        }
        super.visitIincInsn(var, increment);
    }

    @Override
    public void visitTableSwitchInsn(final int min, final int max, final Label dflt, final Label... labels) {
        verifyOpcode();
        reader.verifySwitchInsn(dflt, labels);
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeTableSwitchInsn(min, max, dflt, labels)) {
                consumed();
                return;
            }
        }
        super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    @Override
    public void visitLookupSwitchInsn(final Label dflt, final int[] keys, final Label[] labels) {
        verifyOpcode();
        reader.verifySwitchInsn(dflt, labels);
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeLookupSwitchInsn(dflt, keys, labels)) {
                consumed();
                return;
            }
        }
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    @Override
    public void visitMultiANewArrayInsn(final String desc, final int dims) {
        verifyOpcode();
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeMultiANewArrayInsn(desc, dims)) {
                consumed();
                return;
            }
        }
        super.visitMultiANewArrayInsn(desc, dims);
    }

    @Override
    public void visitTryCatchBlock(final Label start, final Label end, final Label handler, final String type) {
        reader.verifyTryCatchBlock(start, end, handler, type);
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeTryCatchBlock(start, end, handler, type)) {
                consumed();
                return;
            }
        }
        super.visitTryCatchBlock(start, end, handler, type);
    }

    @Override
    public void visitLocalVariable(final String name, final String desc, final String signature, final Label start,
                                   final Label end, final int index) {
        reader.verifyLocalVariable(name, desc);
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeLocalVariable(name, desc, signature, start, end, index)) {
                consumed();
                return;
            }
        }
        super.visitLocalVariable(name, desc, signature, start, end, index);
    }

    @Override
    public void visitLineNumber(final int line, final Label start) {
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeLineNumber(line, start)) {
                consumed();
                return;
            }
        }
        super.visitLineNumber(line, start);
    }

    @Override
    public void visitMaxs(final int maxStack, final int maxLocals) {
        reader.endVerifyCode();
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeMaxs(maxStack, maxLocals)) {
                consumed();
                return;
            }
        }
        super.visitMaxs(maxStack, maxLocals);
    }

    @Override
    public void visitEnd() {
        for (MethodConsumer consumer : active) {
            if (consumer != null && consumer.consumeEnd()) {
                consumed();
                return;
            }
        }
        super.visitEnd();
    }
}

/*
 * Abstract base for per-method consumers in the recompiler, with a default for every method-level
 * callback. Before callbacks run, the package sets the reentrant method visitor and the injector;
 * consumeMethod then records the current method's flags, name and descriptor. getDataFlowTable
 * uses that recorded identity to decide whether its cached table must be rebuilt. Most
 * instruction-level callbacks forward to consumeInstructions, so a subclass can override that one
 * method to answer for all of them.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.TypePath;

import valvirel.core.config.BuiltInSelfTest;

public abstract class MethodConsumer extends Consumer {

    /**
     * Supplies the current method and instruction indices used by getCurrentOpcode.
     */
    private ReentrantMethodVisitor reentrantMethodVisitor;
    /**
     * Set per class through setInjector and cleared at class end.
     */
    protected MethodInjector mv;
    /**
     * Created lazily and reused across methods; rebuilt when the method identity changes.
     */
    protected DataFlowTable dataFlowTable;
    protected int accessFlags;
    protected String methodName;
    protected String methodDesc;

    protected MethodConsumer() {
    }

    protected MethodConsumer(ReentrantClassVisitor cv) {
        super(cv);
    }

    /* package-private */ final void setReentrantMethodVisitor(ReentrantMethodVisitor reentrantMethodVisitor) {
        this.reentrantMethodVisitor = reentrantMethodVisitor;
    }

    /**
     * Retrieve a typed injector for the current method.
     * Retrieving the injector marks the current class as modified.
     *
     * @return the method injector.
     */
    protected final MethodInjector getInjector() {
        // Reports through the self-test hook when no injector is set. The class is marked modified
        // on every call, even when the caller only reads.
        if (mv == null) {
            BuiltInSelfTest.RECOMPILER.fail("Injector not set");
        }
        cv.markModified();
        return mv;
    }

    protected DataFlowTable getDataFlowTable() {
        // consumeMethod must already have run, or methodName is null and the comparison throws
        // NullPointerException.
        if (dataFlowTable == null) {
            dataFlowTable = new DataFlowTable();
        }
        if (!methodName.equals(dataFlowTable.getMethodName()) || !methodDesc.equals(dataFlowTable.getMethodDesc())) {
            // Rebuilding calls getInjector, so the first table request for each method also marks
            // the class modified.
            dataFlowTable.readMethod(getReentrantMethod(), getInjector(), accessFlags, methodName, methodDesc);
        }
        return dataFlowTable;
    }

    /* package-private */ final void setInjector(MethodInjector mv) {
        this.mv = mv;
    }

    public ReentrantMethodVisitor getReentrantMethod() {
        return reentrantMethodVisitor;
    }

    public int getCurrentMethod() {
        return reentrantMethodVisitor.getCurrentMethod();
    }

    public int getCurrentInstruction() {
        return reentrantMethodVisitor.getCurrentInstruction();
    }

    /**
     * Load the instruction index from the instruction offsets map,
     * and then retrieve the opcode from the class data.
     *
     * @return the opcode of the instruction currently being visited
     */
    public int getCurrentOpcode() {
        ClassReaderVerifier reader = getClassReader();
        // Maps the (method, instruction) pair to a byte offset in the class data and reads the
        // opcode byte stored there.
        return reader.readByte(reader.getInstructionIndex(getCurrentMethod(), getCurrentInstruction()));
    }

    public abstract boolean visitClass(ClassFileInfo classFileInfo);

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor cv) {
        // Narrows the return type; the cast throws ClassCastException if the superclass returns
        // anything other than a MethodConsumer.
        return (MethodConsumer) super.visitClass(cv);
    }

    @Override
    public void visitClassEnd() {
        super.visitClassEnd();
        // Cleared after the superclass finishes, so a later class cannot reuse this injector until
        // setInjector runs again.
        mv = null;
    }

    public boolean consumeMethod(int accessFlags, String methodName, String descriptor, String signature, String[] exceptions) {
        // Subclasses that override this must call it, because getDataFlowTable and other callers
        // rely on these three fields.
        this.methodName = methodName;
        this.methodDesc = descriptor;
        this.accessFlags = accessFlags;
        return false;
    }

    public boolean consumeInstructions() {
        // Default for every instruction-level callback below that forwards here; false unless
        // overridden.
        return false;
    }

    public AnnotationVisitor consumeAnnotationDefault() {
        return null;
    }

    public AnnotationVisitor consumeAnnotation(String desc, boolean visible) {
        return null;
    }

    public AnnotationVisitor consumeTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
        return null;
    }

    public AnnotationVisitor consumeParameterAnnotation(int parameter, String desc, boolean visible) {
        return null;
    }

    public boolean consumeAttribute(Attribute attr) {
        return false;
    }

    public boolean consumeCode() {
        return false;
    }

    public boolean consumeFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        return consumeInstructions();
    }

    public boolean consumeInsn(int opcode) {
        return consumeInstructions();
    }

    public boolean consumeIntInsn(int opcode, int operand) {
        return consumeInstructions();
    }

    public boolean consumeVarInsn(int opcode, int var) {
        return consumeInstructions();
    }

    public boolean consumeTypeInsn(int opcode, String type) {
        return consumeInstructions();
    }

    public boolean consumeFieldInsn(int opcode, String owner, String name, String desc) {
        return consumeInstructions();
    }

    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        return consumeInstructions();
    }

    public boolean consumeInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        return consumeInstructions();
    }

    public boolean consumeJumpInsn(int opcode, Label label) {
        return consumeInstructions();
    }

    public boolean consumeLabel(Label label) {
        return consumeInstructions();
    }

    public boolean consumeLdcInsn(Object cst) {
        return consumeInstructions();
    }

    public boolean consumeIincInsn(int var, int increment) {
        return consumeInstructions();
    }

    public boolean consumeTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        return consumeInstructions();
    }

    public boolean consumeLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        return consumeInstructions();
    }

    public boolean consumeMultiANewArrayInsn(String desc, int nDimensions) {
        return consumeInstructions();
    }

    public boolean consumeTryCatchBlock(Label start, Label end, Label handler, String type) {
        return consumeInstructions();
    }

    public boolean consumeLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        return consumeInstructions();
    }

    public boolean consumeLineNumber(int line, Label start) {
        return consumeInstructions();
    }

    /**
     * Like consumeEnd, consumeCode and consumeAttribute, this is not routed through
     * consumeInstructions and must be overridden separately.
     */
    public boolean consumeMaxs(int maxStack, int maxLocals) {
        return false;
    }

    public boolean consumeEnd() {
        return false;
    }
}

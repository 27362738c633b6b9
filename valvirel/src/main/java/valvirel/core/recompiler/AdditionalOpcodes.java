package valvirel.core.recompiler;

/**
 * Opcodes of the class file format that ASM's {@link org.objectweb.asm.Opcodes} leaves out (ldc_w,
 * ldc2_w, wide, goto_w, jsr_w); the verifier names them by value.
 */
public interface AdditionalOpcodes {
}

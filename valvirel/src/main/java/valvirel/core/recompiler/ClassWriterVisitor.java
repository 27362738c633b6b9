package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.ClassWriter;

/**
 * The class writer at the end of the recompiler's visitor chain. It starts from the constant pool of
 * the class read and computes neither frames nor maximums: the frames read are written back, and
 * injected code declares its own frames and the stack and locals it adds (see
 * {@link MethodInjector}), so no class is ever loaded to write one.
 */
@Inaccessible
public final class ClassWriterVisitor extends ClassWriter {

    public ClassWriterVisitor(ReentrantClassVisitor visitor) {
        super(visitor.getClassReader(), 0);
    }
}

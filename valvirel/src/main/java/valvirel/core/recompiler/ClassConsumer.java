package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;

/**
 * Consumer of class-level visit events. Each consume method returns true (or a visitor) to take the
 * event, which then does not reach the class writer; the defaults take nothing.
 */
@Inaccessible
public abstract class ClassConsumer extends Consumer {

    /**
     * Pre-filter on the raw class file: false when the consumer has nothing to do in the class.
     */
    public abstract boolean visitClass(ClassFileInfo classFileInfo);

    @Override
    public ClassConsumer visitClass(ReentrantClassVisitor cv) {
        return (ClassConsumer) super.visitClass(cv);
    }

    public boolean consume(int version, int access, String name, String signature, String superName, String[] interfaces) {
        return false;
    }

    public AnnotationVisitor consumeAnnotation(String desc, boolean visible) {
        return null;
    }

    public boolean consumeAttribute(Attribute attr) {
        return false;
    }

    public FieldVisitor consumeField(int access, String name, String desc, String signature, Object value) {
        return null;
    }

    public boolean consumeInnerClass(String name, String outerName, String innerName, int access) {
        return false;
    }

    public MethodVisitor consumeMethod(int access, String name, String desc, String signature, String[] exceptions) {
        return null;
    }

    public boolean consumeOuterClass(String owner, String name, String desc) {
        return false;
    }

    public boolean consumeSource(String source, String debug) {
        return false;
    }

    public boolean consumeEnd() {
        return false;
    }
}

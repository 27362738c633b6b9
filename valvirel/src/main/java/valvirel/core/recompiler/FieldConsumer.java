package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;

/**
 * Consumer of field visit events. A consumer that takes a field gets that field's later events
 * alone; the defaults take nothing.
 *
 * @see ReentrantFieldVisitor
 */
@Inaccessible
public abstract class FieldConsumer extends Consumer {

    private ReentrantFieldVisitor reentrantFieldVisitor;

    /**
     * Pre-filter on the raw class file: false when the consumer has nothing to do in the class.
     */
    public abstract boolean visitClass(ClassFileInfo classFileInfo);

    @Override
    public FieldConsumer visitClass(ReentrantClassVisitor cv) {
        return (FieldConsumer) super.visitClass(cv);
    }

    /* package-private */ final void setReentrantFieldVisitor(ReentrantFieldVisitor reentrantFieldVisitor) {
        this.reentrantFieldVisitor = reentrantFieldVisitor;
    }

    /**
     * @param fv the class writer's visitor of the field
     */
    public boolean consumeField(FieldVisitor fv, int access, String name, String desc, String signature, Object value) {
        return false;
    }

    public AnnotationVisitor consumeAnnotation(String desc, boolean visible) {
        return null;
    }

    public boolean consumeAttribute(Attribute attr) {
        return false;
    }

    public boolean consumeEnd() {
        return false;
    }
}

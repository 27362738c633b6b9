/*
 * Routes one class's field events to an array of field consumers from the recompiler, and forwards
 * whatever they decline to the delegate visitor. visitClass must run first: it lets each consumer
 * replace itself or drop out for this class, and links it back to this visitor. visitField then
 * sets the delegate and records which consumer, if any, claimed the field. Annotation, attribute
 * and end events go only to that consumer; if none claimed the field, they go to each consumer in
 * turn until one accepts. Every accepted event marks the class modified, and visitClassEnd
 * notifies the remaining consumers.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

@Inaccessible
final class ReentrantFieldVisitor extends FieldVisitor implements Opcodes {

  private final FieldConsumer[] consumers;
  private final ReentrantClassVisitor reentrantClassVisitor;
  /**
   * The consumer that claimed the current field; null means none did, so later events for the
   * field are offered to every consumer.
   */
  private FieldConsumer fieldConsumer;

  ReentrantFieldVisitor(final ReentrantClassVisitor reentrantClassVisitor) {
    super(ASM7);
    this.consumers = reentrantClassVisitor.getRecompiler().getFieldConsumers();
    this.reentrantClassVisitor = reentrantClassVisitor;
  }

  void visitClass() {
    for (int i = 0; i < consumers.length; i++) {
      if (consumers[i] != null) {
        // The result is written back into the same array slot, so a consumer that returns null is
        // skipped by every later loop for this class.
        consumers[i] = consumers[i].visitClass(reentrantClassVisitor);
        if (consumers[i] != null) {
          consumers[i].setReentrantFieldVisitor(this);
        }
      }
    }
  }

  void visitField(final FieldVisitor delegateFieldVisitor, final int access, final String fieldName,
                  final String descriptor, final String signature, final Object value) {
    // Setting fv makes the super calls below forward unclaimed events to this field's delegate.
    this.fv = delegateFieldVisitor;
    // Reset so a consumer that claimed the previous field gets no events for this one.
    fieldConsumer = null;
    boolean consumed = false;
    // Stops at the first consumer returning true; with three consumers where the second claims,
    // the third is never asked.
    for (int i = 0; i < consumers.length && !consumed; i++) {
      if (consumers[i] != null) {
        consumed = consumers[i].consumeField(delegateFieldVisitor, access, fieldName, descriptor, signature, value);
        if (consumed) {
          fieldConsumer = consumers[i];
        }
      }
    }
    if (consumed) {
      reentrantClassVisitor.markModified();
    }
  }

  void visitClassEnd() {
    fieldConsumer = null;
    for (int i = 0; i < consumers.length; i++) {
      if (consumers[i] != null) {
        consumers[i].visitClassEnd();
      }
    }
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String annotationDescriptor, final boolean visible) {
    AnnotationVisitor delegateVisitor = null;
    if (fieldConsumer == null) {
      for (int i = 0; i < consumers.length && delegateVisitor == null; i++) {
        if (consumers[i] != null) {
          delegateVisitor = consumers[i].consumeAnnotation(annotationDescriptor, visible);
        }
      }
    } else {
      delegateVisitor = fieldConsumer.consumeAnnotation(annotationDescriptor, visible);
    }
    // No consumer took the annotation, so ASM's default forwards it to fv, or returns null if fv
    // is null.
    if (delegateVisitor == null) {
      delegateVisitor = super.visitAnnotation(annotationDescriptor, visible);
    } else {
      reentrantClassVisitor.markModified();
    }
    return delegateVisitor;
  }

  @Override
  public void visitAttribute(final Attribute attribute) {
    boolean consumed = false;
    if (fieldConsumer == null) {
      for (int i = 0; i < consumers.length && !consumed; i++) {
        if (consumers[i] != null) {
          consumed = consumers[i].consumeAttribute(attribute);
        }
      }
    } else {
      consumed = fieldConsumer.consumeAttribute(attribute);
    }
    if (!consumed) {
      super.visitAttribute(attribute);
    } else {
      reentrantClassVisitor.markModified();
    }
  }

  @Override
  public void visitEnd() {
    boolean consumed = false;
    if (fieldConsumer == null) {
      for (int i = 0; i < consumers.length && !consumed; i++) {
        if (consumers[i] != null) {
          consumed = consumers[i].consumeEnd();
        }
      }
    } else {
      consumed = fieldConsumer.consumeEnd();
    }
    // When a consumer takes the end event, the delegate's visitEnd is not called here.
    if (!consumed) {
      super.visitEnd();
    } else {
      reentrantClassVisitor.markModified();
    }
  }
}

package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.lang.reflect.Constructor;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Base of the consumers the recompiler offers the parts of a class to. The instance an environment
 * supplies is a prototype: for each class, {@link #visitClass(ReentrantClassVisitor)} returns the
 * instance that serves it, so classes processed at the same time on several threads do not share
 * state.
 */
@Inaccessible
public abstract class Consumer implements Cloneable {

    /**
     * The class being processed; null in a prototype.
     */
    protected ReentrantClassVisitor cv;

    protected Consumer() {
    }

    protected Consumer(ReentrantClassVisitor cv) {
        this.cv = cv;
    }

    public ClassReaderVerifier getClassReader() {
        return cv.getClassReader();
    }

    /**
     * @return the consumer for the class: by default a copy of this one bound to it, null to take no
     *         part in it
     */
    public Consumer visitClass(ReentrantClassVisitor cv) {
        try {
            Consumer consumer = (Consumer) clone();
            consumer.cv = cv;
            return consumer;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Called when the class has been visited, before the class writer ends it.
     */
    public void visitClassEnd() {
    }

    /**
     * Instantiates a consumer through its no-argument constructor.
     */
    public static Consumer load(Class<? extends Consumer> type) {
        try {
            Constructor<? extends Consumer> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow(e);
        }
    }
}

package valvirel.core.utils;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

public final class InstrumentationUtils {

    private InstrumentationUtils() {}

    /**
     * canRetransform must be true for the transformer to see retransformClasses calls.
     */
    public static void addTransformerJava6Plus(Instrumentation inst, ClassFileTransformer transformer,
                                               boolean canRetransform) {
        inst.addTransformer(transformer, canRetransform);
    }

    public static void addTransformerJava5(Instrumentation inst, ClassFileTransformer transformer) {
        inst.addTransformer(transformer);
    }

    public static void retransformClasses(Instrumentation inst, Class<?>[] classes) throws UnmodifiableClassException {
        inst.retransformClasses(classes);
    }
}

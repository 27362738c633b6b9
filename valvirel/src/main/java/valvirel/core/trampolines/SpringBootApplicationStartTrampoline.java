/*
 * Calls the subclass implementation when Spring Boot signals that an application is ready, passing
 * on the context, the second hook argument and the time taken, and dropping the listeners object.
 * The first constructed instance is kept in impl, which is marked @Stable, so the JIT may treat
 * the value as constant once it is set.
 */
package valvirel.core.trampolines;

import jdk.internal.vm.annotation.Stable;

import valvirel.core.recompiler.ExitHookFor;

public abstract class SpringBootApplicationStartTrampoline extends BootstrapTrampoline {

    @Stable private static SpringBootApplicationStartTrampoline impl;

    protected SpringBootApplicationStartTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    /////////////////////////////////
    //////// Hook Methods ///////////
    /////////////////////////////////

    protected abstract void onApplicationReadyImpl(Object context, Object signature, Object timeTaken);

    @ExitHookFor(method = "org/springframework/boot/SpringApplicationRunListeners.ready(Lorg/springframework/context/ConfigurableApplicationContext;Ljava/time/Duration;)V")
    public static void onApplicationReady(Object listeners, Object context, Object signature, Object timeTaken) {
        impl.onApplicationReadyImpl(context, signature, timeTaken);
    }
}

/*
 * Describes the controller method that a route dispatches to: its class name, a short name, a
 * method descriptor and an ordered parameter list. ModelWriter writes the descriptor and the short
 * name into the controllerMethod object, and one parameters entry per list element in list order.
 */
package valvirel.core.apip.spring.boot.model;

import java.util.List;

import valvirel.core.config.BuiltInSelfTest;

public final class Handler
{
    private final String handlerClassName;
    private final String simpleHandlerName;
    private final String methodDescriptor;
    private final List<HandlerParameter> parameters;

    /**
     * The argument order differs from the field order, with the short name before the class name,
     * so swapping the two strings still compiles.
     */
    public Handler(
            String simpleHandlerName,
            String handlerClassName,
            String methodDescriptor,
            List<HandlerParameter> parameters)
    {
        this.simpleHandlerName = simpleHandlerName;
        this.handlerClassName = handlerClassName;
        this.methodDescriptor = methodDescriptor;
        this.parameters = parameters;
    }

    public String getHandlerClassName()
    {
        return this.handlerClassName;
    }

    public String getSimpleHandlerName()
    {
        return this.simpleHandlerName;
    }

    public String getMethodDescriptor()
    {
        return this.methodDescriptor;
    }

    public List<HandlerParameter> getParameters()
    {
        return this.parameters;
    }

    @Override
    public String toString()
    {
        BuiltInSelfTest.TO_STRING.failIfEnabled("toString method was called");
        // The short name is left out of this text even though ModelWriter outputs it.
        return "Handler [className=" + this.handlerClassName + ", methodDescriptor=" + this.methodDescriptor + ", parameters=" + this.parameters + "]";
    }
}

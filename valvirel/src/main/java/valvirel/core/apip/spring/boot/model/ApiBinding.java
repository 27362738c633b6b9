/*
 * Pairs one Route with the Handler that serves it. ModelWriter reads both through the getters: the
 * handler feeds the controllerMethod object and parameters array, and the route feeds the routing
 * object.
 */
package valvirel.core.apip.spring.boot.model;

import valvirel.core.config.BuiltInSelfTest;

public final class ApiBinding
{
    private final Route route;
    private final Handler handler;

    public ApiBinding(Route route, Handler handler)
    {
        this.route = route;
        this.handler = handler;
    }

    public Route getRoute()
    {
        return this.route;
    }

    public Handler getHandler()
    {
        return this.handler;
    }

    @Override
    public String toString()
    {
        BuiltInSelfTest.TO_STRING.failIfEnabled("toString method was called");
        return "ApiBinding {" + this.route + " -> " + this.handler + "}";
    }
}

/*
 * Wraps another operation handler so that its check runs only when the URI of the current HTTP
 * request passes an API context filter. checkAccess reads the current servlet event and its
 * request URI, then either delegates to the base handler or allows the operation. cacheFor returns
 * a handler that calls back into checkAccess on every use, so the filter is applied to whatever
 * request is current at that moment.
 */
package valvirel.core.apip.armr.handler;

import valvirel.core.apip.armr.handler.filter.ApiContextFilter;
import valvirel.core.armr.handler.CachedOperatonHandler;
import valvirel.core.armr.handler.OperationHandler;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.servlet.ServletServiceEvent;

/**
 * An operation handler that checks the current API call context, prior to proceeding with the evaluation.
 *
 * @param <P> Operation payload type.
 */
final class ApiContextOperationHandler<P> extends OperationHandler<P> {

   private final OperationHandler<P> baseHandler;
   private final ApiContextFilter apiContextFilter;

   public ApiContextOperationHandler(OperationHandler<P> baseHandler, ApiContextFilter apiContextFilter) {
      this.baseHandler = baseHandler;
      this.apiContextFilter = apiContextFilter;
   }

   @Override
   public boolean checkAccess(P payload, ExtensionContainer extensions) {
      ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
      // With no current event the URI is null, and that null is still passed to the filter, which
      // decides whether to accept it.
      String currentHttpRequestURI = currentEvent == null
            ? null : ServletServiceEvent.getCurrentHttpRequestURI(currentEvent);

      if (apiContextFilter.accepts(currentHttpRequestURI)) {
         return this.baseHandler.checkAccess(payload, extensions);
      } else {
         // A request outside the filter's context is not checked at all, so the operation is
         // allowed.
         return true;
      }
   }

   @Override
   public CachedOperatonHandler cacheFor(final P payload) {
      return new CachedOperatonHandler() {
         @Override
         public boolean checkAccess(ExtensionContainer extensions) {
            return ApiContextOperationHandler.this.checkAccess(payload, extensions);
         }
      };
   }

}

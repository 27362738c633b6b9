package valvirel.core.apip.armr.handler;

import valvirel.core.armr.handler.CachedOperatonHandler;
import valvirel.core.armr.handler.OperationHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.logging.ExtensionContainer;

/**
 * Combines a tainted and an untainted operation handler.
 * <p>
 * The tainted handler is evaluated before the untainted one. If the tainted handler
 * allows or protects the operation, its decision is used. If the tainted rule
 * does not apply, the untainted handler is evaluated.
 *
 * @param <P> Operation payload type.
 */
@SuppressWarnings("WeakerAccess")
public class ApipOperationHandler<P> {

   /**
    * Either handler may be null, and a null handler counts as no rule.
    */
   private final OperationHandler<P> untaintedHandler;
   private final TaintOperationHandler<P> taintedHandler;

   ApipOperationHandler(
      OperationHandler<P> untaintedHandler,
      TaintOperationHandler<P> taintedHandler
   ) {
      this.untaintedHandler = untaintedHandler;
      this.taintedHandler = taintedHandler;
   }

   public boolean checkAccess(P payload) {
      return checkAccess(payload, ExtensionContainer.EMPTY);
   }

   public boolean checkAccess(P payload, ExtensionContainer extensions) {
      if (taintedHandler != null) {
         // The tainted verdict is final when it is ALLOW or PROTECT. Any other result means the
         // tainted rule did not apply.
         switch (taintedHandler.checkAccess(payload, extensions)) {
            case ALLOW:
               return true;
            case PROTECT:
               return false;
            default: // No rule applies.
         }
      }
      if (untaintedHandler == null) {
         // No untainted rule: access is allowed by default.
         return true;
      } else {
         return untaintedHandler.checkAccess(payload, extensions);
      }
   }

   public ApipRuleCheckResult checkRuleAccess(P payload) {
      return checkRuleAccess(payload, ExtensionContainer.EMPTY);
   }

   public ApipRuleCheckResult checkRuleAccess(P payload, ExtensionContainer extensions) {
      if (taintedHandler != null) {
         switch (taintedHandler.checkAccess(payload, extensions)) {
            case ALLOW:
               return ApipRuleCheckResult.ALLOW;
            case PROTECT:
               return ApipRuleCheckResult.DENY;
            default: // No rule applies.
         }
      }
      if (untaintedHandler == null) {
         // Same path as checkAccess returning true, but reported as no match.
         return ApipRuleCheckResult.NO_MATCHING_RULE;
      } else {
         // Once the untainted handler runs, the result is only ever ALLOW or DENY.
         return untaintedHandler.checkAccess(payload, extensions) ? ApipRuleCheckResult.ALLOW : ApipRuleCheckResult.DENY;
      }
   }

   public CachedOperatonHandler cacheFor(final P payload) {
      if (taintedHandler != null) {
         // On null, falls back to the untainted handler, as checkAccess does.
         CachedOperatonHandler cached = taintedHandler.cacheFor(payload);
         if (cached != null) {
            return cached;
         }
      }
      if (untaintedHandler == null) {
         return CachedOperatonHandler.ALLOW;
      } else {
         return untaintedHandler.cacheFor(payload);
      }
   }

}

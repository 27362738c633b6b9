/*
 * Builds ApipOperationHandler objects from ApipHandlerSpecification rule pairs, using an
 * OperationHandlerMaker for the plain per-rule handlers and caching the results per rule.
 * Untainted rules get plain handlers and tainted rules get TaintOperationHandler wrappers; any
 * rule with an API filter is wrapped in ApiContextOperationHandler. Each tainted handler that is
 * created adds its taint sources to a shared set, and createReport copies that set into an
 * ApipRuleUsageAndTaintReport together with the base maker's usage report.
 */
package valvirel.core.apip.armr.handler;

import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.apip.armr.handler.filter.ApiContextFilter;
import valvirel.core.apip.armr.handler.filter.ApiContextFilters;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.handler.CefPayloadHandler;
import valvirel.core.armr.handler.OperationHandler;
import valvirel.core.armr.handler.OperationHandlerMaker;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.tainting.TaintSource;

/**
 * Creates {@link ApipOperationHandler} instances for an intercepted operation.
 *
 * @param <P> Operation payload type.
 * @param <R> Rule payload type.
 */
public final class ApipOperationHandlerMaker<P, R extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule> {

   private final TaintOperationHandler.TaintStringExtractor<P> taintExtrator;
   private final OperationHandlerMaker<R, P> baseMaker;
   /**
    * Collects the tainted rules whose handling was dropped in summonHandler because the same
    * specification had an untainted ALLOW rule.
    */
   private final Set<R> taintSuppressedByAllow = new HashSet<>();
   /**
    * Union of the taint sources of every tainted handler created so far; only createTaintedHandler
    * adds to it.
    */
   private final Set<TaintSource> taintSources;
   /**
    * Per-rule caches keyed by the rule's equals and hashCode, so summoning the same rule twice
    * returns the same handler instance.
    */
   private final Map<R, OperationHandler<P>> untaintedOperations;
   private final Map<R, TaintOperationHandler<P>> taintedOperations;

   public ApipOperationHandlerMaker(
      TaintOperationHandler.TaintStringExtractor<P> taintExtrator,
      OperationHandlerMaker<R, P> baseMaker
   ) {
      this.taintSources = EnumSet.noneOf(TaintSource.class);
      this.untaintedOperations = new HashMap<>();
      this.taintedOperations = new HashMap<>();
      this.taintExtrator = taintExtrator;
      this.baseMaker = baseMaker;
   }

   public ApipOperationHandlerMaker(
      TaintOperationHandler.TaintStringExtractor<P> extractor,
      ArmrLogger logger,
      CefPayloadHandler<R, P> payloadHandler
   ) {
      this(extractor, new OperationHandlerMaker<>(logger, payloadHandler));
   }

   public void register(R rule) {
      baseMaker.register(rule);
   }

   public Collection<R> getKnownRules() {
      return baseMaker.getKnownRules();
   }

   /**
    * The specification must be non-null, since its fields are read at once; the untainted handler
    * is fetched or built first, even when an ALLOW rule will make it the only handler.
    */
   public ApipOperationHandler<P> summonHandler(ApipHandlerSpecification<R> specification) {
      OperationHandler<P> untaintedHandler = getUntaintedHandler(specification.untaintedRule);

      /* Special case: an untainted ALLOW rule suppresses taint handling,
       * as in {@link ApipHandlerSpecification#allowsAccessTo}.
       */
      if (specification.untaintedRule != null && specification.untaintedRule.getAction().getActionType() == ArmrActionType.ALLOW) {
         // No tainted handler is built on this path, so this call adds none of the tainted rule's
         // sources to taintSources and the report will not enable them.
         if (specification.taintedRule != null) {
            this.taintSuppressedByAllow.add(specification.taintedRule);
         }
         return new ApipOperationHandler<>(untaintedHandler, null);
      }

      // Null when the specification has no tainted rule; ApipOperationHandler then relies on the
      // untainted handler alone.
      TaintOperationHandler<P> taintedHandler = getTaintedHandler(specification.taintedRule);

      return new ApipOperationHandler<>(untaintedHandler, taintedHandler);
   }

   public ApipRuleUsageAndTaintReport<R> createReport() {
      // The copy gives the report a snapshot that later handler creation does not change; the
      // runtime set is an EnumSet, so copyOf accepts it even when empty.
      EnumSet<TaintSource> taintOperations = EnumSet.copyOf(taintSources);
      return new ApipRuleUsageAndTaintReport<>(taintOperations, baseMaker.createReport());
   }

   public Set<TaintSource> getTaintSources() {
      // Returns the live set rather than a copy, so it keeps growing as tainted handlers are
      // created.
      return this.taintSources;
   }

   private final OperationHandler<P> getUntaintedHandler(R rule) {
      if (rule == null) {
         return null;
      }
      {
         OperationHandler<P> handler = this.untaintedOperations.get(rule);
         if (handler != null) {
            return handler;
         }
      }
      // On a miss the handler is built and cached here, separately from taintedOperations, which
      // builds its own base handler for a rule.
      OperationHandler<P> handler = createOperationHandler(rule);
      this.untaintedOperations.put(rule, handler);
      return handler;
   }

   private final TaintOperationHandler<P> getTaintedHandler(R rule) {
      if (rule == null) {
         return null;
      }
      {
         TaintOperationHandler<P> handler = this.taintedOperations.get(rule);
         if (handler != null) {
            return handler;
         }
      }
      TaintOperationHandler<P> handler = createTaintedHandler(rule);
      taintedOperations.put(rule, handler);
      return handler;
   }

   private TaintOperationHandler<P> createTaintedHandler(R rule) {
      // Add base handler.
      OperationHandler<P> base = createOperationHandler(rule);
      // The tainted handler wraps a fresh base handler, API-filtered if needed, and is given the
      // shared string extractor.
      TaintOperationHandler<P> handler = TaintOperationHandler.create(
         rule,
         base,
         this.taintExtrator
      );
      // This is the only place sources enter the set, so it covers exactly the tainted handlers
      // created so far.
      taintSources.addAll(handler.getTaintSources());
      return handler;
   }

   private OperationHandler<P> createOperationHandler(R rule) {
      // A rule without an API filter uses the base maker's handler directly.
      OperationHandler<P> handler = baseMaker.summonHandler(rule);
      ArmrApiFilter apiFilter = rule.getApiFilter();
      if (apiFilter == null) {
         return handler;
      }
      // The wrapper consults the base handler only when the filter accepts the current request
      // URI, and allows the operation otherwise.
      ApiContextFilter apiContextFilter = ApiContextFilters.forFilter(apiFilter);
      return new ApiContextOperationHandler<>(handler, apiContextFilter);
   }

}

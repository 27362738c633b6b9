package valvirel.core.apip.armr.handler;

import renlera.api.ArmrBoolean;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import valvirel.core.apip.armr.handler.filter.UrlWildcardFilter;
import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.DataInputsArmrRuleReader;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintData;

/**
 * Holds the untainted and the tainted API protect rule selected for an operation.
 *
 * @param <R> Rule type.
 */
public final class ApipHandlerSpecification<R> {
   /**
    * Either slot may be null. Instances are never modified; withRule returns a new one when a slot
    * changes.
    */
   final R untaintedRule;
   final R taintedRule;

   /**
    * Assigns a given rule <code>rule</code> to <code>specification</code> to the corresponding
    * slot (tainted or untainted) in the a new {@link ApipHandlerSpecification} instance.
    * <p/>
    * If the corresponding slot is absent in the specification or has lower priority, the
    * rule will be replaced by <code>rule</code> in the new instance. Otherwise, the unchanged
    * <code>specification</code> is returned.
    *
    * @param specification The current specification, may be {@code null}.
    * @param rule          The rule to assign.
    * @param rulePriority  The priority used to compare rules.
    * @param <R>           Rule type.
    * @return The resulting specification.
    */
   public static <R extends ArmrDataInputsRule & ArmrActionableRule> ApipHandlerSpecification<R> withRule(
      ApipHandlerSpecification<R> specification,
      R rule,
      ArmrRulePriority rulePriority
   ) {
      // The rule's taint status picks the slot, and the other slot is carried over unchanged.
      if (DataInputsArmrRuleReader.isTainted(rule)) {
         if (specification == null) {
            return new ApipHandlerSpecification<>(null, rule);
         } else if (specification.taintedRule != null && !rulePriority.hasHigerPriority(specification.taintedRule, rule)) {
            return specification;
         } else {
            return new ApipHandlerSpecification<>(specification.untaintedRule, rule);
         }
      } else {
         if (specification == null) {
            return new ApipHandlerSpecification<>(rule, null);
         } else if (specification.untaintedRule != null && !rulePriority.hasHigerPriority(specification.untaintedRule, rule)) {
            return specification;
         } else {
            return new ApipHandlerSpecification<>(rule, specification.taintedRule);
         }
      }
   }

   private ApipHandlerSpecification(R untaintedRule, R taintedRule) {
      this.untaintedRule = untaintedRule;
      this.taintedRule = taintedRule;
   }

   /**
    * Allows all on a null specification.<br>
    * <br/>
    * An untainted ALLOW rule allows access and cancels the tainted rule.<br>
    * <br/>
    * Otherwise, if <code>value</code> is tainted with any of the tainted rule's sources, the tainted
    * rule is applied; else the untainted rule is applied.<br>
    * <br/>
    * If no rule applies, <code>true</code> is returned.
    *
    * @param specification The specification, may be {@code null}.
    * @param value         The value to check.
    * @return {@code true} if access is allowed.
    */
   public static <R extends ArmrDataInputsRule & ArmrActionableRule & ArmrApiFilterRule> boolean allowsAccessTo(
      ApipHandlerSpecification<R> specification,
      String value
   ) {
      if (specification == null) {
         return true;
      }
      // An untainted ALLOW wins over everything, even a tainted rule that would match.
      // summonHandler follows the same rule.
      if (specification.untaintedRule != null && specification.untaintedRule.getAction().getActionType() == ArmrActionType.ALLOW) {
         return true;
      }
      if (specification.taintedRule != null) {
         R taintedRule = specification.taintedRule;
         // The tainted rule applies only when the value carries taint from one of its data inputs;
         // otherwise evaluation falls through to the untainted rule.
         if (TaintData.isTaintedWithAnyOfTaintSources(value,
               ArmrRuleReader.createTaintSources(taintedRule.getDataInputs()))) {
            return checkRuleInApiContext(taintedRule);
         }
      }
      if (specification.untaintedRule != null) {
         R nonTaintedRule = specification.untaintedRule;
         return checkRuleInApiContext(nonTaintedRule);
      } else {
         // Neither rule applies, so access is allowed.
         return true;
      }
   }

   private static <R extends ArmrActionableRule & ArmrApiFilterRule> boolean checkRuleInApiContext(R rule) {
      if (appliesInCurrentApiContext(rule)) {
         return ArmrRuleReader.isAllowedOrDetect(rule);
      } else {
         // A rule outside its API context is treated as allowing.
         return true;
      }
   }

   /**
    * A rule without a filter applies everywhere. A rule with a filter applies only inside an HTTP
    * request whose URI is known and matches.
    */
   private static boolean appliesInCurrentApiContext(ArmrApiFilterRule rule) {
      ArmrApiFilter filter = rule.getApiFilter();
      if (filter == null) {
         return true;
      }

      // A rule with an API filter does not apply outside of an HTTP request.
      ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
      if (currentEvent == null) {
         return false;
      }
      String requestUri = ServletServiceEvent.getCurrentHttpRequestURI(currentEvent);
      if (requestUri == null) {
         return false;
      }
      // Accept all
      if (filter.onAllTargets() == ArmrBoolean.TRUE) {
         return true;
      }
      // One matching pattern is enough, and an empty pattern list matches nothing.
      String[] urlPatterns = ArmrRuleReader.toStringArray(filter.getUrlPatterns());
      for (String urlPattern : urlPatterns) {
         // A new filter is built for each pattern on every check.
         if (UrlWildcardFilter.forUrlPattern(urlPattern).accepts(requestUri)) {
            return true;
         }
      }
      return false;
   }
}

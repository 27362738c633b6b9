package valvirel.core.apip.armr.handler;

import renlera.api.core.ArmrRule;

import java.util.EnumSet;
import java.util.Set;

import valvirel.core.armr.handler.RuleUsageReport;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintSource;

/**
 * Contains the results of usage of rules for individual applications. Can activate the previously configured tainting
 * sources.
 *
 * @param <R> Intrumentation rule type
 */
public final class ApipRuleUsageAndTaintReport<R extends ArmrRule> {

   /**
    * createReport passes in a copy, so later changes to the maker's set don't reach this report.
    */
   private final EnumSet<TaintSource> taintSources;
   private final RuleUsageReport<R> operationReport;

   public ApipRuleUsageAndTaintReport(EnumSet<TaintSource> taintSources, RuleUsageReport<R> operationReport) {
      this.taintSources = taintSources;
      this.operationReport = operationReport;
   }

   public Set<TaintSource> getTaintSources() {
      return taintSources;
   }

   public RuleUsageReport<R> getRuleUsageReport() {
      return operationReport;
   }

   /**
    * Enables tainting for the taint sources of this report.
    */
   public void enableTaintSources() {
      TaintBackend.setTaintingEnabled(taintSources);
   }

   /**
    * Disables tainting for the taint sources of this report.
    */
   public void disableTaintSources() {
      TaintBackend.setTaintingDisabled(taintSources);
   }

   public void commit() {
      // Tainting is enabled before the usage report is committed.
      enableTaintSources();
      operationReport.commit();
   }

   public void clear() {
      // The reverse of commit: tainting is disabled first, then the usage report is cleared.
      disableTaintSources();
      operationReport.clear();
   }

}

package valvirel.core.apip.armr.handler;

/**
 * The result of checking an operation against the API protection rules.
 */
public enum ApipRuleCheckResult {
   /**
    * A rule allows the operation.
    */
   ALLOW,
   /**
    * A rule denies the operation.
    */
   DENY,
   /**
    * No rule applies to the operation.
    */
   NO_MATCHING_RULE
}

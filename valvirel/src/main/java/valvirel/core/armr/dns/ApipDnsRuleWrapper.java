package valvirel.core.armr.dns;

import renlera.api.dns.ArmrDns;

import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandler;

/**
 * The rules of one lookup target, and the handler commit makes from them.
 */
final class ApipDnsRuleWrapper {

    ApipHandlerSpecification<ArmrDns> specification;

    ApipOperationHandler<String> dnsHandler;
}

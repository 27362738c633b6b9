package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

/**
 * A rule that is its parameter and action alone: a deserialization hardening ("system" or "dos")
 * or the TLS upgrade of server sockets ("server;sourceport=0").
 */
@Inaccessible
public class ParameterRule extends BaseRule {

    ParameterRule(String parameter, Action action, ArmrActionableRule armrRule) {
        super(parameter, action, armrRule);
    }
}

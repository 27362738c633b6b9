package valvirel.core.armr.socket;

import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.java.ArmrPrimitives;

import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandler;
import valvirel.core.apip.armr.handler.ApipOperationHandlerMaker;
import valvirel.core.apip.armr.handler.ApipRuleUsageAndTaintReport;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRulePriority;

/**
 * Handler container for a specific IP4 host and socket rule type.
 * Tracks the rules configured per port for the host.
 */
final class ApipHostHandler {
    /**
     * Port tables are indexed directly by port number, so they hold MAX_PORT + 1 = 65536 slots,
     * from 0 to 65535.
     */
    private static final int MAX_PORT = 0xFFFF;

    private final SocketRuleType socketRuleType;

    /**
     * Dropped at the end of commit(), so put() and commit() only work before the first commit.
     */
    private ApipOperationHandlerMaker<SocketDescriptor, ArmrSocket> compiler;
    private ApipRuleUsageAndTaintReport<ArmrSocket> compilationReport;

    private ApipHandlerSpecification<ArmrSocket> wildcardRule;
    private ApipHandlerSpecification<ArmrSocket>[] portRules;
    private ApipOperationHandler<SocketDescriptor> wildcardHandler;
    private ApipOperationHandler<SocketDescriptor>[] portHandlers;

    ApipHostHandler(ArmrLogger logger, SocketRuleType socketRuleType) {
        this.socketRuleType = socketRuleType;

        SocketCefPayloadHandler payloadHandler = new SocketCefPayloadHandler(socketRuleType);
        this.compiler = new ApipOperationHandlerMaker<SocketDescriptor, ArmrSocket>(
                SocketDescriptor.TAINT_EXTRACTOR,
                logger,
                payloadHandler
        );
    }

    /**
     * Adds an {@link ArmrSocket} rule for this specific IP address.
     *
     * @param fromPort from port.
     * @param toPort   to port.
     * @param rule     {@link ArmrSocket} rule.
     */
    @SuppressWarnings("unchecked")
    void put(int fromPort, int toPort, ArmrSocket rule) {
        // Every rule is registered, wildcard ones too, so that getKnownRules() in
        // configurePortHandlers() sees the full set.
        compiler.register(rule);

        // 0 port maps to wildcard rule, not configured as a loop over all 64K entries.
        if (fromPort == 0) {
            // Port 0 rules never touch portRules, so portRules[0] stays null and get(0) falls
            // through to the wildcard handler.
            wildcardRule = merge(wildcardRule, rule);
            return;
        }

        if (portRules == null) {
            // Allocated only once a non-wildcard rule arrives, since a host with only wildcard
            // rules needs no 64K table.
            portRules = new ApipHandlerSpecification[MAX_PORT + 1];
        }

        // Inclusive range: 8000..8002 merges the rule into three slots. Ports must lie within
        // 1..MAX_PORT or the array index fails.
        for (int port = fromPort; port <= toPort; ++ port) {
            portRules[port] = merge(portRules[port], rule);
        }
    }

    /**
     * Retrieves the handler for the specific port.
     *
     * @param port port number.
     * @return operation handler.
     */
    ApipOperationHandler<SocketDescriptor> get(int port) {
        // A port-specific handler takes precedence over the wildcard handler. Before commit(), or
        // with no matching rule, this returns null.
        if (portHandlers != null) {
            ApipOperationHandler<SocketDescriptor> handler = portHandlers[port];
            if (handler != null) {
                return handler;
            }
        }

        return wildcardHandler;
    }

    /**
     * Commits loaded rules to the handler.
     */
    void commit() {
        // Handlers exist only after commit(); put() merely collects specifications.
        if (wildcardRule != null) {
            wildcardHandler = compiler.summonHandler(wildcardRule);
        }

        if (portRules != null) {
            configurePortHandlers();
        }

        // The report is taken after all handlers are summoned, and the compiler is then released,
        // so commit runs once per handler.
        compilationReport = compiler.createReport();
        compilationReport.commit();
        compiler = null;
    }

    /**
     * Valid only after commit(), which is what sets compilationReport.
     */
    void clear() {
        compilationReport.clear();
    }

    @SuppressWarnings("unchecked")
    private void configurePortHandlers() {
            portHandlers = new ApipOperationHandler[portRules.length];

            // Need to search through usage for what a port is used for.
            for (ArmrSocket rule : compiler.getKnownRules()) {
                ArmrSocketOperation socketOperation = rule.getSocketOperation();
                ArmrSocketType armrSocketType = socketRuleType.getArmrSocketType();
                // Ports are re-read with this handler's socket type, matching the range that put()
                // received for the same rule.
                int fromPort = ArmrPrimitives.toJavaInt(socketOperation.getTargetFromPort(armrSocketType));
                int toPort = ArmrPrimitives.toJavaInt(socketOperation.getTargetToPort(armrSocketType));

                // Port 0 is the wildcard, so always pick this one rather than configuring the loop.
                if (fromPort == 0) {
                    continue;
                }

                for (int port = fromPort; port <= toPort; ++port) {
                    // Overlapping rules reach the same port more than once. portRules[port]
                    // already merges them all, so one handler per port is enough.
                    if (portHandlers[port] == null) {
                        portHandlers[port] = compiler.summonHandler(portRules[port]);
                    }
                }
            }
    }

    /**
     * The specification is null for the first rule on a slot. Later rules combine under
     * ALLOW_OR_MOST_RESTRICTIVE.
     */
    private static ApipHandlerSpecification<ArmrSocket> merge(ApipHandlerSpecification<ArmrSocket> specification, ArmrSocket rule) {
            return ApipHandlerSpecification.withRule(
                    specification,
                    rule,
                    ArmrRulePriority.ALLOW_OR_MOST_RESTRICTIVE
            );
    }
}

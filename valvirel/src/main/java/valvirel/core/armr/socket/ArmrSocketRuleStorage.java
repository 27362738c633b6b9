/*
 * Decides whether a socket accept, bind, connect or server bind on an IP4 address and port is
 * allowed, using SOCKET rules grouped per host and per rule type. addRule sorts a rule into one or
 * more rule types and files it under its IP address or hostname, where an ApipHostHandler keeps
 * the merged specification per port. commit then compiles every host handler, and only compiled
 * handlers answer checkAccess. A check tries the exact IP, then the hostname, then the any-address
 * entry, and allows the operation when nothing matches.
 */
package valvirel.core.armr.socket;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.socket.ArmrAddress;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.java.ArmrPrimitives;

import java.net.UnknownHostException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.apip.armr.handler.ApipOperationHandler;
import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.cache.FqdnLookupTable;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ControllerModeChecker;
import valvirel.core.config.Flag;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.utils.NetworkUtils;

/**
 * Stores SOCKET rules and provides the access control for
 * accept, bind, connect and server bind socket operations.
 */
public class ArmrSocketRuleStorage extends ArmrBoundedRuleStorage<ArmrSocket> {
    /**
     * Loopback target of the internal allow rules when a relay on this machine is configured.
     */
    private static final byte[] LOCALHOST_IP = { 127, 0, 0, 1 };
    /**
     * Holds only rules accepted by addRule; the internal rules from the constructor go straight to
     * store and never land here, so isEmpty, equals and hashCode ignore them.
     */
    private final Set<ArmrSocket> rulesInStorage = new HashSet<ArmrSocket>();

    /**
     * One host table per rule type; a bind rule that applies to both client and server sockets is
     * filed in both bindIpRules and serverBindIpRules.
     */
    private final IpAddressLookupTable<ApipHostHandler> acceptIpRules = new IpAddressLookupTable<ApipHostHandler>();
    private final IpAddressLookupTable<ApipHostHandler> bindIpRules = new IpAddressLookupTable<ApipHostHandler>();
    private final IpAddressLookupTable<ApipHostHandler> connectIpRules = new IpAddressLookupTable<ApipHostHandler>();
    private final IpAddressLookupTable<ApipHostHandler> serverBindIpRules = new IpAddressLookupTable<ApipHostHandler>();
    /**
     * Hostname tables exist only for accept and connect, the two types that fqdnRules accepts.
     */
    private final FqdnLookupTable<ApipHostHandler> acceptFqdnRules = new FqdnLookupTable<ApipHostHandler>();
    private final FqdnLookupTable<ApipHostHandler> connectFqdnRules = new FqdnLookupTable<ApipHostHandler>();

    public ArmrSocketRuleStorage(ArmrLogger logger, ArmrVersion latestArmrVersion) {
        super(logger);
        createInternalRules(latestArmrVersion);
    }

    /**
     * Maps a rule type to its IP table; any other type throws, so callers may only pass the four
     * listed types.
     */
    private IpAddressLookupTable<ApipHostHandler> ipRules(SocketRuleType socketRuleType) {
        switch (socketRuleType) {
        case SOCKET_ACCEPT: return this.acceptIpRules;
        case SOCKET_BIND: return this.bindIpRules;
        case SOCKET_CONNECT: return this.connectIpRules;
        case SOCKET_SERVERBIND: return this.serverBindIpRules;
        default:
            throw new IllegalArgumentException("unsupported socket rule type " + socketRuleType);
        }
    }

    /**
     * Only accept and connect have hostname tables; other types throw here, which is why callers
     * first check isFqdnConfigurationSupported.
     */
    private FqdnLookupTable<ApipHostHandler> fqdnRules(SocketRuleType socketRuleType) {
        switch (socketRuleType) {
        case SOCKET_ACCEPT: return this.acceptFqdnRules;
        case SOCKET_CONNECT: return this.connectFqdnRules;
        default:
            throw new IllegalArgumentException("unsupported socket rule type " + socketRuleType);
        }
    }

    /**
     * The host name may be null; a reverse lookup for it is then done only when hostname rules
     * exist for the type.
     */
    public boolean checkAccess(
            SocketRuleType socketRuleType,
            String host,
            byte[] inetAddress,
            int port)
    {
        return checkAccess(socketRuleType, new SocketDescriptor(host, inetAddress, port));
    }

    private boolean checkAccess(SocketRuleType socketRuleType, SocketDescriptor socketDescriptor) {
        // Only 4-byte addresses are matched; any other length, such as a 16-byte IP6 address, is
        // allowed without checking and trips the NET self-test when it is enabled.
        if (socketDescriptor.address.length != 4) {
            BuiltInSelfTest.NET.failIfEnabled("Socket rules only supports IP4 addresses");
            return true;
        }

        // Negative ports become 0, and port 0 never has a per-port handler because ApipHostHandler
        // files from-port 0 rules as its wildcard, so a port of -1 is answered by the host's
        // wildcard handler.
        int port = Math.max(socketDescriptor.port, 0);
        IpAddressLookupTable<ApipHostHandler> ipRules = ipRules(socketRuleType);
        // Null means no rules for this exact address, or no handler for the port and no wildcard
        // for the host; before commit nothing is compiled, so this also yields null.
        ApipOperationHandler<SocketDescriptor> apipHandler = retrieve(ipRules, socketDescriptor.address, port);
        if (apipHandler != null) {
            return apipHandler.checkAccess(socketDescriptor, ExtensionContainer.EMPTY);
        }

        if (socketRuleType.isFqdnConfigurationSupported()) {
            FqdnLookupTable<ApipHostHandler> fqdnRules = fqdnRules(socketRuleType);
            if (!fqdnRules.isEmpty()) {
                String hostname = socketDescriptor.hostName;
                // Reverse resolution runs only when hostname rules exist, keeping it off the path
                // for IP-only setups; if it yields null the hostname step is skipped.
                if (hostname == null) {
                    hostname = NetworkUtils.resolveIpToHostname(socketDescriptor.address);
                }
                if (hostname != null) {
                    apipHandler = retrieveFqdn(fqdnRules, hostname, port);
                    if (apipHandler != null) {
                        return apipHandler.checkAccess(socketDescriptor);
                    }
                }
            }
        }

        // Rules stored under the any-address key apply to hosts not matched above, so an exact IP
        // or hostname match is used in preference to them.
        apipHandler = retrieve(ipRules, SocketConstants.ANY_IP4, port);
        if (apipHandler != null) {
            return apipHandler.checkAccess(socketDescriptor, ExtensionContainer.EMPTY);
        }

        // No rule matched at any level, so the operation is allowed.
        return true;
    }

    @Override
    public boolean addRule(ArmrSocket rule) {
        // Accept and connect map to one rule type each; bind maps to client bind, server bind,
        // both or neither depending on the socket flags, and any other operation name yields no
        // type, so the rule is rejected.
        ArmrConstant operationName = rule.getSocketOperation().getOperationName();
        EnumSet<SocketRuleType> ruleTypes = EnumSet.noneOf(SocketRuleType.class);

        if (ArmrSocketConstants.ACCEPT_KEY.equals(operationName)) {
            ruleTypes.add(SocketRuleType.SOCKET_ACCEPT);

        } else if (ArmrSocketConstants.BIND_KEY.equals(operationName)) {
            if (ArmrPrimitives.toJavaBoolean(rule.getSocketOperation().onClientSocket())) {
                ruleTypes.add(SocketRuleType.SOCKET_BIND);
            }

            if (ArmrPrimitives.toJavaBoolean(rule.getSocketOperation().onServerSocket())) {
                ruleTypes.add(SocketRuleType.SOCKET_SERVERBIND);
            }

        } else if (ArmrSocketConstants.CONNECT_KEY.equals(operationName)) {
            ruleTypes.add(SocketRuleType.SOCKET_CONNECT);
        }

        if (ruleTypes.isEmpty()) {
            logger.logRuleLinkError(rule, "socket rule configuration not supported");
            return false;
        }

        // The first pass only validates every rule type, the second pass stores them.
        for (boolean storing : new boolean[] { false, true }) for (SocketRuleType ruleType : ruleTypes) {
            // Each pass reads the target per socket type; if any type fails validation in the
            // first pass the method returns false before the second pass, so such a rule is not
            // stored under any of its types.
            ArmrSocketType socketType = ruleType.getArmrSocketType();
            ArmrSocketOperation operation = rule.getSocketOperation();
            ArmrAddress targetAddress = operation.getTargetAddress(socketType);
            int fromPort = ArmrPrimitives.toJavaInt(operation.getTargetFromPort(socketType));
            int toPort = ArmrPrimitives.toJavaInt(operation.getTargetToPort(socketType));

            if (ArmrPrimitives.toJavaBoolean(targetAddress.hasIpAddress())) {
                String ip4Address = targetAddress.getIpAddress().toString();
                // A null result marks text that does not parse as an IP4 address, and the rule is
                // rejected with a link error.
                byte[] octets = NetworkUtils.parseIP4Address(ip4Address);

                if (octets == null) {
                    logger.logRuleLinkError(rule, "invalid IP4 address");
                    return false;
                }

                // The port range is inclusive; ApipHostHandler stores a from-port of 0 as the
                // host's wildcard and then ignores the to-port.
                if (storing) store(ipRules(ruleType), octets, fromPort, toPort, rule, ruleType);

            } else if (ArmrPrimitives.toJavaBoolean(targetAddress.hasHostname())) {
                if (ruleType.isFqdnConfigurationSupported()) {
                    String hostname = targetAddress.getHostname().toString();
                    // The hostname text becomes the key of the FQDN table; at check time it is
                    // matched against the descriptor's host name or the reverse-resolved name.
                    if (storing) storeFqdn(fqdnRules(ruleType), hostname, fromPort, toPort, rule, ruleType);
                } else {
                    logger.logRuleLinkError(rule, "FQDN is not supported in the socket " +
                            ruleType.getOperationName() + " rule configuration");
                    return false;
                }

            } else {
                // An address with neither an IP nor a hostname fails the ARMR self-test when
                // enabled, and the rule is rejected.
                BuiltInSelfTest.ARMR.failIfEnabled("ARMR Socket provided ArmrAddress with neither IP nor the hostname.");
                return false;
            }
        }

        // Reached only after every rule type was stored; a rule equal to one already present is
        // merged into the tables again but counted once in the set.
        rulesInStorage.add(rule);
        return true;
    }

    /**
     * Creates the host handler on first use; the table compares keys by octet content, so rules
     * for the same address held in different arrays share one handler and are merged per port.
     */
    private void store(IpAddressLookupTable<ApipHostHandler> ruleManager, byte[] inetAddress, int fromPort, int toPort, ArmrSocket rule, SocketRuleType ruleType) {
        ApipHostHandler hostHandler = ruleManager.get(inetAddress);
        if (hostHandler == null) {
            hostHandler = new ApipHostHandler(getLogger(), ruleType);
            hostHandler.put(fromPort, toPort, rule);
            ruleManager.put(inetAddress, hostHandler);
        } else {
            hostHandler.put(fromPort, toPort, rule);
        }
    }

    /**
     * Same as store, keyed by the hostname string.
     */
    private void storeFqdn(FqdnLookupTable<ApipHostHandler> ruleManager, String fqdn, int fromPort, int toPort, ArmrSocket rule, SocketRuleType ruleType) {
        ApipHostHandler hostHandler = ruleManager.get(fqdn);
        if (hostHandler == null) {
            hostHandler = new ApipHostHandler(getLogger(), ruleType);
            hostHandler.put(fromPort, toPort, rule);
            ruleManager.put(fqdn, hostHandler);
        } else {
            hostHandler.put(fromPort, toPort, rule);
        }
    }

    /**
     * Returns the port's handler for the host, the host's wildcard handler when the port has none,
     * or null when the host is unknown.
     */
    private static ApipOperationHandler<SocketDescriptor> retrieve(IpAddressLookupTable<ApipHostHandler> ruleManager, byte[] inetAddress, int port) {
        ApipHostHandler hostHandler = ruleManager.get(inetAddress);
        if (hostHandler == null) {
            return null;
        }

        return hostHandler.get(port);
    }

    private static ApipOperationHandler<SocketDescriptor> retrieveFqdn(FqdnLookupTable<ApipHostHandler> ruleManager, String fqdn, int port) {
        ApipHostHandler hostHandler = ruleManager.get(fqdn);
        if (hostHandler == null) {
            return null;
        }

        return hostHandler.get(port);
    }

    /**
     * Counts only rules added through addRule, so it is true even when internal allow rules from
     * the constructor are stored.
     */
    @Override
    public boolean isEmpty() {
        return rulesInStorage.isEmpty();
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.SOCKET;
    }

    /**
     * Compiles every host handler's specifications into operation handlers; each ApipHostHandler
     * drops its maker afterwards, so all rules must be added before this call.
     */
    @Override
    public boolean commit() {
        for (ApipHostHandler hostHandler : this.acceptIpRules.getValues()) {
            hostHandler.commit();
        }

        for (ApipHostHandler hostHandler : this.bindIpRules.getValues()) {
            hostHandler.commit();
        }

        for (ApipHostHandler hostHandler : this.connectIpRules.getValues()) {
            hostHandler.commit();
        }

        for (ApipHostHandler hostHandler : this.serverBindIpRules.getValues()) {
            hostHandler.commit();
        }

        for (ApipHostHandler hostHandler : this.acceptFqdnRules.getValues()) {
            hostHandler.commit();
        }

        for (ApipHostHandler hostHandler : this.connectFqdnRules.getValues()) {
            hostHandler.commit();
        }

        return true;
    }

    @Override
    public void clear() {
        rulesInStorage.clear();
        for (ApipHostHandler hostHandler : this.acceptIpRules.getValues()) {
            hostHandler.clear();
        }

        for (ApipHostHandler hostHandler : this.bindIpRules.getValues()) {
            hostHandler.clear();
        }

        for (ApipHostHandler hostHandler : this.connectIpRules.getValues()) {
            hostHandler.clear();
        }

        for (ApipHostHandler hostHandler : this.serverBindIpRules.getValues()) {
            hostHandler.clear();
        }

        for (ApipHostHandler hostHandler : this.acceptFqdnRules.getValues()) {
            hostHandler.clear();
        }

        for (ApipHostHandler hostHandler : this.connectFqdnRules.getValues()) {
            hostHandler.clear();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArmrSocketRuleStorage)) return false;

        ArmrSocketRuleStorage that = (ArmrSocketRuleStorage)o;

        return this.rulesInStorage.equals(that.rulesInStorage);
    }

    @Override
    public int hashCode() {
        return this.rulesInStorage.hashCode();
    }

    /**
     * Internal rules are made only when the user set the controller host flag. The search-host
     * step is skipped on a portal controller. For each target, a relay flag selects localhost with
     * the relay port; otherwise the configured host is resolved, and an unresolvable host is
     * logged instead of stored.
     */
    private void createInternalRules(ArmrVersion latestArmrVersion) {
        if (!Flag.isSpecifiedByUser("com.obnonex.ControllerHost")) {
            return;
        }

        if (!ControllerModeChecker.isPortal()) {
            if (Flag.getBoolean("com.obnonex.ElasticsearchRelay")) {
                makeInternalAllowRules(LOCALHOST_IP, Flag.getInteger("com.obnonex.ElasticsearchRelayPort").intValue(), latestArmrVersion);
            } else {
                String propertyName = "com.obnonex.ElasticsearchHost";
                String host = Flag.getValue(propertyName);
                // A port of 0 is stored as the wildcard port of the host.
                int port = Flag.getIntOrZero("com.obnonex.ElasticsearchPort");
                try {
                    makeInternalAllowRules(host, port, latestArmrVersion);
                } catch (UnknownHostException e) {
                    logInvalidMcConfigurationHost(propertyName, host);
                }
            }
        }
        if (Flag.getBoolean("com.obnonex.ControllerRelay")) {
            makeInternalAllowRules(LOCALHOST_IP, Flag.getInteger("com.obnonex.ControllerRelayPort").intValue(), latestArmrVersion);
        } else {
            String propertyName = "com.obnonex.ControllerHost";
            String host = Flag.getValue(propertyName);
            int port = Flag.getIntOrZero("com.obnonex.ControllerPort");
            try {
                makeInternalAllowRules(host, port, latestArmrVersion);
            } catch (UnknownHostException e) {
                logInvalidMcConfigurationHost(propertyName, host);
            }
        }
    }

    private void logInvalidMcConfigurationHost(String propertyName, String value) {
        this.logger.logEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW, "Invalid host format: " + propertyName + "=" + value);
    }

    /**
     * Resolves the host text to address bytes first; a failure reaches createInternalRules as
     * UnknownHostException.
     */
    private void makeInternalAllowRules(String host, int port, ArmrVersion latestArmrVersion) throws UnknownHostException {
        makeInternalAllowRules(NetworkUtils.resolveIpAddressFromHost(host), port, latestArmrVersion);
    }

    /**
     * Each target gets a connect and a client-bind allow rule on the single given port, stored
     * directly without addRule.
     */
    private void makeInternalAllowRules(byte[] localhost, int port, ArmrVersion latestArmrVersion) {
        makeInternalAllowRule(SocketRuleType.SOCKET_CONNECT, localhost, port, latestArmrVersion);
        makeInternalAllowRule(SocketRuleType.SOCKET_BIND, localhost, port, latestArmrVersion);
    }

    /**
     * From-port and to-port are equal, so a non-zero port fills one per-port slot and a port of 0
     * becomes the host's wildcard.
     */
    private void makeInternalAllowRule(SocketRuleType socketType, byte[] localhost, int port, ArmrVersion latestArmrVersion) {
        ArmrSocket rule = InternalArmrSocketRulesFactory.createInternalRule(socketType, localhost, port, latestArmrVersion);
        store(ipRules(socketType), localhost, port, port, rule, socketType);
    }
}

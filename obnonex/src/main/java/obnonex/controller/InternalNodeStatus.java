/*
 * Tracks the node's registration state as seen by the agent, translating controller status
 * responses into an InternalStatus value that the registration and status code queries. Every
 * change goes through one synchronized setter. That setter also pauses host events while the node
 * is deleted and resumes them when it leaves that state.
 */
package obnonex.controller;

import obnonex.controller.messages.ControllerNodeStatus;
import obnonex.events.HostEvents;
import obnonex.safezone.Logger;

class InternalNodeStatus {
    private final Logger logger;
    private final HostEvents hostEvents;

    /**
     * Starts at UNKNOWN. NEEDS_REGISTRATION, UNAUTHORIZED and DELETED are reached only through the
     * dedicated response callbacks, never from received.
     */
    enum InternalStatus {
        UNKNOWN,
        UNAUTHORIZED,
        NEEDS_REGISTRATION,
        REGISTERED,
        NEEDS_RULES_UPDATE,
        ALL_OK,
        DELETED
    }

    /**
     * Written only under the setter's lock; the query methods read it directly.
     */
    private InternalStatus internalState = InternalStatus.UNKNOWN;

    public InternalNodeStatus(final Logger logger, final HostEvents hostEvents) {
        this.logger = logger;
        this.hostEvents = hostEvents;
    }

    private synchronized void setInternalState(final InternalStatus newState) {

        // Entering DELETED suspends events, even when the node is already deleted, and moving from
        // DELETED to any other state resumes them. Example: ALL_OK to DELETED suspends, DELETED to
        // REGISTERED resumes, and REGISTERED to ALL_OK touches nothing.
        if ( InternalStatus.DELETED.equals(newState) ) {
            hostEvents.suspendEvents();
        } else if ( InternalStatus.DELETED.equals(internalState) ) {
            hostEvents.resumeEvents();
        }
        this.internalState = newState;
    }

    void onSuccessfulRegistration(){
        setInternalState(InternalStatus.REGISTERED);
    }

    void onNodeStatusResponseNotFound(){
        setInternalState(InternalStatus.NEEDS_REGISTRATION);
    }

    void onNodeStatusResponseUnAuthorized() {
        setInternalState(InternalStatus.UNAUTHORIZED);
    }

    void onNodeStatusResponseForbidden() {
        setInternalState(InternalStatus.DELETED);
    }

    public void received(final ControllerNodeStatus mcNodeState) {
        logger.debug("received() internalState : " + internalState);
        logger.debug("received() mcNodeState : " + mcNodeState);
        // NOT_ACKNOWLEDGED and UNASSIGNED both map to REGISTERED, so the node is not yet
        // considered assigned; any unlisted status falls back to UNKNOWN.
        switch (mcNodeState) {
            case UNKNOWN_STATUS:
                setInternalState(InternalStatus.UNKNOWN);
                break;
            case NOT_ACKNOWLEDGED:
                setInternalState(InternalStatus.REGISTERED);
                break;
            case UNASSIGNED:
                setInternalState(InternalStatus.REGISTERED);
                break;
            case RULES_UPDATE_PENDING:
                setInternalState(InternalStatus.NEEDS_RULES_UPDATE);
                break;
            case RULES_IN_SYNC:
                setInternalState(InternalStatus.ALL_OK);
                break;
            default:
                setInternalState(InternalStatus.UNKNOWN);
                break;
        }
    }

    public boolean isUnAuthorized() {
        logger.debug("isUnAuthorized() internalState : " + internalState);
        return internalState.equals(InternalStatus.UNAUTHORIZED);
    }

    public boolean isRegistrationRequired(){
        logger.debug("isRegisterationRequired() internalState : " + internalState);
        return internalState.equals(InternalStatus.NEEDS_REGISTRATION);
    }

    /**
     * True for NEEDS_RULES_UPDATE and ALL_OK, that is once the node is assigned, whether or not
     * its rules are current.
     */
    public boolean isNodeAssignedToApplication() {
        logger.debug("isNodeAssignedToApplication() internalState : " + internalState);
        return internalState.equals(InternalStatus.NEEDS_RULES_UPDATE) || internalState.equals(InternalStatus.ALL_OK);
    }

    public boolean isConfigurationRefreshRequired(){
        logger.debug("isConfigurationRefreshRequired() internalState : " + internalState);
        return internalState.equals(InternalStatus.NEEDS_RULES_UPDATE);
    }

    public boolean isNodeDeleted(){
        logger.debug("isNodeDeleted() internalState : " + internalState);
        return internalState.equals(InternalStatus.DELETED);
    }

    InternalStatus getInternalState() {
        return internalState;
    }
}

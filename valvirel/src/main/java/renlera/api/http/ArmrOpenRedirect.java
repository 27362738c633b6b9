package renlera.api.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;

public interface ArmrOpenRedirect {

    /**
     * The hosts redirects may go to; empty for any host.
     */
    ArmrList getHosts();

    ArmrBoolean shouldExcludeSubdomains();
}

package renlera.api.http;

import renlera.api.ArmrList;

public interface ArmrXss {

    /**
     * ArmrNamedValue elements: "policy=strict", "exclude=[...]".
     */
    ArmrList getConfigMap();
}

package renlera.api.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;

public interface ArmrCsrf {

    /**
     * ArmrHttpConstants.SAME_ORIGIN_KEY or SYNCHRONIZED_TOKENS_KEY.
     */
    ArmrConstant getAlgorithm();

    /**
     * The options of the algorithm, as ArmrNamedValue elements.
     */
    ArmrList getConfigMap();
}

package renlera.api.marshal;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;

/**
 * The allowed entity URIs (empty when none) and the limits (0 when not set).
 */
public interface ExternalXmlEntityConfig {

    ArmrList getUris();

    ArmrInteger getReferenceLimit();

    ArmrInteger getReferenceExpansionLimit();
}

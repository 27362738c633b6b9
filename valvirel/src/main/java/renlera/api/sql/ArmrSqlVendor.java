package renlera.api.sql;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;

/**
 * The database vendor ("any" to detect it) and its options.
 */
public interface ArmrSqlVendor {

    ArmrConstant getName();

    ArmrList getOptions();
}

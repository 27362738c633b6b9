package renlera.api;

/**
 * Every ARMR value. toString() gives the raw text of the value, without quotes.
 */
public interface ArmrObject {
}

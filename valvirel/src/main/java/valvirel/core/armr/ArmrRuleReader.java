/*
 * Static helpers that read attributes of armr rules and convert armr values into Java ones. They
 * turn actions into booleans and action types, lists into string arrays and taint-source sets, and
 * integers into sign checks. ArmrLogger relies on isStacktraceFull, and the rule priorities rely
 * on isAllowed.
 */
package valvirel.core.armr;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrInput;
import renlera.api.core.ArmrObjectIterator;
import renlera.java.ArmrPrimitives;

import java.util.EnumSet;

import valvirel.core.tainting.TaintSource;

import static renlera.java.ArmrPrimitives.toJavaBoolean;
import static renlera.java.ArmrPrimitives.toJavaInt;
import static valvirel.core.tainting.TaintSource.DATABASE;
import static valvirel.core.tainting.TaintSource.HTTP_COOKIE;
import static valvirel.core.tainting.TaintSource.HTTP_SERVLET;
import static valvirel.core.tainting.TaintSource.JAVA_DESERIALIZATION;
import static valvirel.core.tainting.TaintSource.SERVLET;
import static valvirel.core.tainting.TaintSource.XML_DESERIALIZATION;

public final class ArmrRuleReader {

    public static boolean shouldLog(ArmrActionableRule rule) {
        return toJavaBoolean(rule.getAction().shouldLog());
    }

    /**
     * Compared without regard to case, so FULL or Full also select a full stacktrace.
     */
    final static String ACTION_STACKTRACE_FULL = "full";

    public static boolean isStacktraceFull(ArmrActionableRule rule) {
        // The stacktrace attribute is read only after hasStacktrace confirms that it exists; when
        // it is absent, the answer is false.
        if (!toJavaBoolean(rule.getAction().hasStacktrace()))
            return false;

        return ACTION_STACKTRACE_FULL.equalsIgnoreCase(rule.getAction().getStacktrace().toString());
    }

    public static String[] toStringArray(ArmrList list) {
        // A null list gives an empty array rather than an exception.
        if (list == null)
            return new String[0];

        String[] strings = new String[toJavaInt(list.size())];
        ArmrObjectIterator iterator = list.getObjectIterator();

        // The iterator is advanced exactly size times without consulting hasNext, and
        // String.valueOf renders a null element as the text null.
        for (int i = 0; i < strings.length; i++)
            strings[i] = String.valueOf(iterator.next());

        return strings;
    }

    public static ArmrActionType getArmrActionType(ArmrActionableRule rule) {
        return rule.getAction().getActionType();
    }

    public static boolean isAllowedOrDetect(ArmrActionableRule rule) {
        return isAllowedOrDetect(getArmrActionType(rule));
    }

    public static boolean isAllowedOrDetect(ArmrActionType actionType) {
        // True only for ALLOW or DETECT; any other action type, and null, gives false.
        return ArmrActionType.ALLOW.equals(actionType) || ArmrActionType.DETECT.equals(actionType);
    }

    public static boolean isAllowed(ArmrActionableRule rule) {
        return isAllowed(getArmrActionType(rule));
    }

    public static boolean isAllowed(ArmrActionType actionType) {
        return ArmrActionType.ALLOW.equals(actionType);
    }

    public static EnumSet<TaintSource> createTaintSourcesOrEmpty(ArmrList armrTaintSources) {
        EnumSet<TaintSource> taintSources = EnumSet.noneOf(TaintSource.class);
        ArmrObjectIterator iterator = armrTaintSources.getObjectIterator();

        while (toJavaBoolean(iterator.hasNext())) {
            ArmrObject source = iterator.next();
            // Inputs are matched by identity against the ArmrInput constants, and one input can
            // expand to several taint sources: [HTTP, DATABASE] yields SERVLET, HTTP_SERVLET,
            // HTTP_COOKIE and DATABASE, and repeats collapse in the EnumSet.
            if (ArmrInput.HTTP == source) {
                taintSources.add(SERVLET);
                taintSources.add(HTTP_SERVLET);
                taintSources.add(HTTP_COOKIE);
            } else if (ArmrInput.DATABASE == source) {
                taintSources.add(DATABASE);
            } else if (ArmrInput.DESERIALIZATION == source) {
                taintSources.add(JAVA_DESERIALIZATION);
                taintSources.add(XML_DESERIALIZATION);
            } else {
                // Any other input aborts the whole conversion, so only an empty list produces an
                // empty set.
                throw new IllegalArgumentException("unsupported taint source \"" + source + "\"");
            }
        }
        return taintSources;
    }

    public static EnumSet<TaintSource> createTaintSources(ArmrList armrTaintSources) {
        EnumSet<TaintSource> taintSources = createTaintSourcesOrEmpty(armrTaintSources);

        // Uses the same mapping, but an empty list is rejected as well, so callers get at least
        // one source or an exception.
        if (taintSources.isEmpty())
            throw new IllegalArgumentException("at least one taint source must be specified");

        return taintSources;
    }

    /**
     * A single zero, built once and reused by every size and sign check below.
     */
    private static final ArmrInteger ZERO_ARMR_INTEGER = ArmrPrimitives.newArmrInteger(0);

    public static boolean armrListSizeGreaterThanOrEqualToZero(ArmrList list) {
        // isGreaterThan covers only the strict case, so equality with zero is tested separately:
        // size 0 gives false and then true, hence true.
        return toJavaBoolean(list.size().isGreaterThan(ZERO_ARMR_INTEGER)) || list.size().equals(ZERO_ARMR_INTEGER);
    }

    public static boolean armrListSizeGreaterThanZero(ArmrList list) {
        return toJavaBoolean(list.size().isGreaterThan(ZERO_ARMR_INTEGER));
    }

    public static boolean armrListSizeIsZero(ArmrList list) {
        return list.size().equals(ZERO_ARMR_INTEGER);
    }

    /**
     * Any ArmrInteger is accepted, and zero passes through the equals branch, as in the list-size
     * check.
     */
    public static boolean armrIntegerGreaterThanOrEqualToZero(ArmrInteger list) {
        return toJavaBoolean(list.isGreaterThan(ZERO_ARMR_INTEGER)) || list.equals(ZERO_ARMR_INTEGER);
    }

    public static boolean armrIntegerGreaterThanZero(ArmrInteger list) {
        return toJavaBoolean(list.isGreaterThan(ZERO_ARMR_INTEGER));
    }

}

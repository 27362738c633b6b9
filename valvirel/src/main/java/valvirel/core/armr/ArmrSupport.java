/*
 * Helpers for building ARMR values inside the agent: an ArmrApp for rules the agent creates itself
 * rather than loads, and the conversion of Java string lists into ArmrLists.
 */
package valvirel.core.armr;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrVersion;
import renlera.java.ArmrPrimitives;
import renlera.java.builder.ArmrMetadataBuilder;

import java.util.List;

public final class ArmrSupport {

    /**
     * One shared empty metadata object, returned by every internal app.
     */
    public static final ArmrMetadata EMPTY_METADATA = new ArmrMetadataBuilder().createArmrObject();

    private ArmrSupport() { }

    /**
     * The returned app has a null rule iterator, a fixed app version of 1, and the given name and
     * required version; the name is wrapped anew on each getAppName call.
     */
    public static ArmrApp makeInternalArmrApp(final String appName, final ArmrVersion requiredArmrVersion) {
        return new ArmrApp() {
            @Override
            public ArmrRuleIterator getRuleIterator() {
                return null;
            }

            @Override
            public ArmrVersion getRequiredVersion() {
                return requiredArmrVersion;
            }

            @Override
            public ArmrString getAppName() {
                return ArmrPrimitives.newArmrString(appName);
            }

            @Override
            public ArmrInteger getAppVersion() {
                return ArmrPrimitives.newArmrInteger(1);
            }

            @Override
            public ArmrMetadata getMetadata() {
                return EMPTY_METADATA;
            }
        };
    }

    public static ArmrList listOfStringsToArmrListOfArmrStrings(List<String> elements) {
        // Null and empty input both yield the shared ArmrList.EMPTY. Otherwise each element is
        // wrapped as an ArmrString in order, so ["a","b"] becomes a two-element list.
        if (elements == null || elements.size() == 0) return ArmrList.EMPTY;
        final ArmrObject[] armrElements = new ArmrObject[elements.size()];
        for (int i = 0; i < elements.size(); i++) {
            armrElements[i] = ArmrPrimitives.newArmrString(elements.get(i));
        }
        return ArmrPrimitives.newArmrList(armrElements);
    }
}

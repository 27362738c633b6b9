package valvirel.core.jaf;

import renlera.api.core.ArmrRuleType;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.library.LibraryRuleStorage;

public abstract class UncachedNativeSecurityInterceptor {
    /**
     * Allows everything when no library rules exist; otherwise the storage decides. Assumes
     * LIBRARY storage is a LibraryRuleStorage.
     */
    public static boolean isAllowed(String cefToken) {
        LibraryRuleStorage rules = (LibraryRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.LIBRARY);
        if (rules == null) {
            // this means no library rules were added,
            // so any attempt to invoke a native method should be allowed
            return true;
        }
        return rules.checkAccess(cefToken);
   } 
}

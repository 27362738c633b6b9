package valvirel.core.logging;

import valvirel.core.armr.ArmrLogger;

/**
 * Checks the keys of user-defined extensions (rule metadata). A key that is reserved or already
 * set is refused, and a LOW engine event tells why.
 */
final class CefExtensionKeyFilter {

    private final ArmrLogger logger;

    CefExtensionKeyFilter(ArmrLogger logger) {

        this.logger = logger;
    }

    boolean isReserved(CefEvent event, String key) {

        return isRefused(event, key, Extensions.RESERVED_EXTENSION_KEYS.contains(key), "reserved");
    }

    boolean isDuplicate(CefEvent event, String key) {

        return isRefused(event, key, event.getExtensions().containsKey(key), "already set");
    }

    /**
     * Keeps the letters and digits of the key only, as CEF extension keys must be alphanumeric,
     * e.g. "user id" gives "userid". A changed, non-blank key is told in a LOW engine event.
     */
    String replaceInvalidCharacters(CefEvent event, String key) {

        StringBuilder valid = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                valid.append(ch);
            }
        }
        if (valid.length() != key.length() && valid.length() != 0) {
            logger.logEngineEvent(event.getCefEventType(), CefSeverity.LOW, "CEF extension key '" + key
                    + "' changed to '" + valid + "' due to invalid characters.");
        }
        return valid.toString();
    }

    private boolean isRefused(CefEvent event, String key, boolean refused, String reason) {

        if (refused) {
            logger.logEngineEvent(event.getCefEventType(), CefSeverity.LOW, "CEF extension '" + key
                    + "' omitted due to key being " + reason + ".");
        }
        return refused;
    }
}

package renlera.api.http.matchers;

import renlera.api.ArmrObject;

public enum ArmrPatternMatcher implements ArmrObject {
    ALPHANUMERIC,
    INTEGER,
    INTEGER_POSITIVE,
    INTEGER_UNSIGNED,
    HTML_ATTRIBUTE_UNQUOTED,
    HTML_TEXT,
    HTML_NO_SINGLE_QUOTES,
    HTML_NO_DOUBLE_QUOTES,
    SQL_NO_SINGLE_QUOTES,
    SQL_NO_DOUBLE_QUOTES
}

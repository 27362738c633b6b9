package valvirel.core.tainting;

/**
 * Names the three text classes the tainting code tells apart, with toString giving the Java class
 * name. getType compares exact classes, so any other CharSequence gets null, and a null argument
 * throws NullPointerException from getClass.
 */
enum DataType {

    STRING("java.lang.String"),
    STRINGBUILDER("java.lang.StringBuilder"),
    STRINGBUFFER("java.lang.StringBuffer");

    private final String typeName;

    DataType(String typeName) {
        this.typeName = typeName;
    }

    public String toString() {
        return typeName;
    }

    public static DataType getType(CharSequence s) {
        final Class c = s.getClass();
        if (c == TaintBackend.STRING_CLASS) {
            return STRING;
        }
        if (c == TaintBackend.STRING_BUILDER_CLASS) {
            return STRINGBUILDER;
        }
        if (c == TaintBackend.STRING_BUFFER_CLASS) {
            return STRINGBUFFER;
        }
        return null;
    }

}

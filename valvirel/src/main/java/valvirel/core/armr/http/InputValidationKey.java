package valvirel.core.armr.http;

import drlvm.unsafe.Inaccessible;

/**
 * A URI pattern and an input name.
 */
@Inaccessible
final class InputValidationKey {

    private final String uri;
    private final String name;

    private InputValidationKey(String uri, String name) {
        this.uri = uri;
        this.name = name;
    }

    static InputValidationKey keyFor(String uri, String name) {
        return new InputValidationKey(uri, name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InputValidationKey && uri.equals(((InputValidationKey) o).uri)
               && name.equals(((InputValidationKey) o).name);
    }

    @Override
    public int hashCode() {
        return 31 * uri.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return uri + " " + name;
    }
}

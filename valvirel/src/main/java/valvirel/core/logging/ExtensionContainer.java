package valvirel.core.logging;

/**
 * Extensions gathered while a rule is checked, written into the CEF event it logs.
 */
public interface ExtensionContainer {

    ExtensionContainer EMPTY = new ExtensionContainer() {
        @Override
        public void writeTo(CefEvent event) {
        }
    };

    void writeTo(CefEvent event);
}

package valvirel.core.access;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * checkAllInstalled names an *Access without an instance; a second install fails.
 */
class AccessTest {

    @Test
    void checkAllInstalledFailsWhileOneIsMissing() throws Exception {
        Field all = Access.class.getDeclaredField("ALL");
        all.setAccessible(true);
        Class<?>[] types = (Class<?>[]) all.get(null);
        try {
            for (Class<?> type : types) {
                if (type != XMLParserAccess.class) {
                    type.getMethod("install", type).invoke(null, type.getConstructor().newInstance());
                }
            }
            IllegalStateException missing = assertThrows(IllegalStateException.class, Access::checkAllInstalled);
            assertTrue(missing.getMessage().contains("XMLParserAccess"), missing.getMessage());

            XMLParserAccess.install(new XMLParserAccess());
            Access.checkAllInstalled();
            assertThrows(IllegalStateException.class, () -> XMLParserAccess.install(new XMLParserAccess()));
        } finally {
            // Leave no instance installed for other tests in this JVM.
            for (Class<?> type : types) {
                Field access = type.getDeclaredField("access");
                access.setAccessible(true);
                access.set(null, null);
            }
        }
    }
}

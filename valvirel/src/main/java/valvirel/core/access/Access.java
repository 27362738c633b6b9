package valvirel.core.access;

import java.lang.reflect.Field;

/**
 * Base of the *Access singletons. Each one wraps an API by instance methods that take the receiver
 * as Object, so that agent code neither links against types its loader cannot see (servlet, JSP,
 * JDBC 4.x) nor passes through the call sites the agent rewrites. Each subclass keeps its instance
 * in a static field named "access", set once by install at agent start.
 */
public abstract class Access {

    /**
     * Every subclass: checkAllInstalled fails unless each has its instance.
     */
    private static final Class<?>[] ALL = {
            BodyContentAccess.class, ByteBufferAccess.class, ByteWriterAccess.class,
            CallableStatementAccess.class, ClobAccess.class, CollectionsAccess.class,
            ConnectionAccess.class, CookieAccess.class, DNSNameServiceAccess.class,
            DataSourceAccess.class, DatabaseMetaDataAccess.class, FilterAccess.class,
            FormatterAccess.class, HttpSessionAccess.class, InetAddressAccess.class,
            InputStreamAccess.class, IteratorAccess.class, JspCommonExtraWriterAccess.class,
            JspContextAccess.class, JspWriterAccess.class, LocaleAccess.class,
            MapAccess.class, MapEntryAccess.class, NClobAccess.class,
            PreparedStatementAccess.class, PrintWriterAccess.class, ResultSetAccess.class,
            SQLExceptionAccess.class, SQLXMLAccess.class, ServletAccess.class,
            ServletRequestAccess.class, ServletResponseAccess.class, StatementAccess.class,
            WriterAccess.class, XMLParserAccess.class
    };

    private static final String INSTANCE_FIELD = "access";

    /**
     * Fails when an instance is installed already, so a second install cannot swap it.
     *
     * @param old the instance stored now, null before the first install
     * @param neu the instance to store
     */
    protected static <T> void checkInstall(T old, T neu) {
        if (old != null) {
            throw new IllegalStateException(old.getClass().getName() + " is installed already");
        }
    }

    /**
     * Throws IllegalStateException naming the first *Access that has no instance installed.
     */
    public static void checkAllInstalled() {
        for (Class<?> type : ALL) {
            final Object instance;
            try {
                final Field field = type.getDeclaredField(INSTANCE_FIELD);
                field.setAccessible(true);
                instance = field.get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(type.getName(), e);
            }
            if (instance == null) {
                throw new IllegalStateException(type.getName() + " is not installed");
            }
        }
    }

    /**
     * The loader of the JRE's non-boot modules (java.sql among them): the platform loader on Java
     * 9+, the extension loader on Java 8.
     */
    protected static ClassLoader getPlatformLoader() {
        try {
            return (ClassLoader) ClassLoader.class.getMethod("getPlatformClassLoader").invoke(null);
        } catch (NoSuchMethodException e) {
            return ClassLoader.getSystemClassLoader().getParent();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when o is an instance of the named class or interface as o's own loader sees it.
     */
    static boolean isInstanceOf(Object o, String className) {
        try {
            return o != null && Class.forName(className, false, o.getClass().getClassLoader()).isInstance(o);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}

package valvirel.core.access;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.ThrowableUtils;

/**
 * javax.servlet.http.Cookie, reached by reflection through the cookie's own loader.
 */
public final class CookieAccess extends Access {

    @KeepClassMember private static CookieAccess access;

    public static void install(CookieAccess access) {
        checkInstall(CookieAccess.access, access);
        CookieAccess.access = access;
    }

    public static CookieAccess get() { return access; }

    private static final String COOKIE_CLASS = "javax.servlet.http.Cookie";
    private static final String COOKIE = "javax/servlet/http/Cookie.";

    final MegamorphicMethod<String> getName = method("getName()Ljava/lang/String;");
    final MegamorphicMethod<String> getValue = method("getValue()Ljava/lang/String;");
    final MegamorphicMethod<String> getDomain = method("getDomain()Ljava/lang/String;");
    final MegamorphicMethod<String> getPath = method("getPath()Ljava/lang/String;");
    final MegamorphicMethod<String> getComment = method("getComment()Ljava/lang/String;");
    final MegamorphicMethod<Integer> getMaxAge = method("getMaxAge()I");
    final MegamorphicMethod<Boolean> getSecure = method("getSecure()Z");
    final MegamorphicMethod<Integer> getVersion = method("getVersion()I");

    final MegamorphicMethod<Void> setDomain = method("setDomain(Ljava/lang/String;)V");
    final MegamorphicMethod<Void> setPath = method("setPath(Ljava/lang/String;)V");
    final MegamorphicMethod<Void> setComment = method("setComment(Ljava/lang/String;)V");
    final MegamorphicMethod<Void> setMaxAge = method("setMaxAge(I)V");
    final MegamorphicMethod<Void> setSecure = method("setSecure(Z)V");
    final MegamorphicMethod<Void> setVersion = method("setVersion(I)V");

    private static <T> MegamorphicMethod<T> method(String descriptor) {
        return new MegamorphicMethod<T>(BuiltInSelfTest.SERVLET, null, COOKIE + descriptor);
    }

    /**
     * The value of the first cookie named name in cookies (an array of Cookie, or null), else null.
     */
    public static String getCookieValue(Object cookies, String name) {
        if (cookies != null) {
            for (Object cookie : (Object[]) cookies) {
                if (cookie != null && name.equals(access.getName(cookie))) {
                    return access.getValue(cookie);
                }
            }
        }
        return null;
    }

    public String getName(Object cookie) {
        return getName.invokeString(cookie);
    }

    public String getValue(Object cookie) {
        return getValue.invokeString(cookie);
    }

    public String getDomain(Object cookie) {
        return getDomain.invokeString(cookie);
    }

    public String getPath(Object cookie) {
        return getPath.invokeString(cookie);
    }

    public String getComment(Object cookie) {
        return getComment.invokeString(cookie);
    }

    public void setDomain(Object cookie, String domain) {
        setDomain.invoke(cookie, domain);
    }

    public void setPath(Object cookie, String path) {
        setPath.invoke(cookie, path);
    }

    public void setComment(Object cookie, String comment) {
        setComment.invoke(cookie, comment);
    }

    /**
     * A new Cookie of template's API with the name and value given, and the max age, secure flag
     * and version of template. Domain, path and comment are left for the caller to set.
     */
    public Object newCookie(Object template, String name, String value) {
        try {
            final Class<?> type = Class.forName(COOKIE_CLASS, false, template.getClass().getClassLoader());
            final Constructor<?> constructor = type.getConstructor(String.class, String.class);
            final Object cookie = constructor.newInstance(name, value);
            setMaxAge.invoke(cookie, getMaxAge.invokeInt(template));
            setSecure.invoke(cookie, getSecure.invokeBoolean(template));
            setVersion.invoke(cookie, getVersion.invokeInt(template));
            return cookie;
        } catch (InvocationTargetException e) {
            ThrowableUtils.rethrowAsUncheckedException(e.getCause());
        } catch (ReflectiveOperationException e) {
            BuiltInSelfTest.SERVLET.failIfEnabled(e);
            ThrowableUtils.rethrowAsUncheckedException(e);
        }
        return null;
    }
}

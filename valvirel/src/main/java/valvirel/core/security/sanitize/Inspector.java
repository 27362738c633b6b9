/*
 * Walks a request argument or cookie value recursively, checking every String, byte[] or char[] it
 * reaches and throwing SanitizerException when StringSanitizer reports an attack. inspect is the
 * entry point and does nothing outside an HTTP request. inspectObject dispatches on the runtime
 * class: text is checked directly, maps go to inspectMap and other objects to inspectFields, and
 * both helpers call back into inspectObject for each value. inspectedObjects stops cycles by
 * identity and currentDepth limits field recursion; both belong to the Inspector instance. Strings
 * come back tainted as HTTP servlet data, and changed values are written back into map entries or
 * fields.
 */
package valvirel.core.security.sanitize;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.utils.ObjectAccess;

/**
 * The arguments/cookies inspector.
 * Drives sanitizing of arguments and cookies, throwing a {@link SanitizerException}
 * when an attack is detected.
 */
public class Inspector {
  /**
   * Read once when the class loads, so later changes to the flag are not seen through this
   * constant.
   */
  public static final boolean DISABLE_XML_JSON_TAINTING = Flag.getBoolean("com.obnonex.DisableXmlJsonTainting");

  /**
   * The same instance is thrown for every detected attack.
   */
  private static final SanitizerException SANITIZER_EXCEPTION = new SanitizerException();
  private static final Tainter HTTP_SERVLET_TAINTER = new Tainter(TaintSource.HTTP_SERVLET);
  /**
   * Placeholder value, because inspectedObjects is used as an identity set and only its keys
   * matter.
   */
  private static final Object DUMMY_VALUE = new Object();
  /**
   * Runtime class of the wrappers returned by Collections.unmodifiableMap. It is looked up by its
   * internal name because the class is not public.
   */
  private static final Class<?> UNMODIFIABLE_MAP_CLASS = new ObjectAccess("java/util/Collections$UnmodifiableMap").getType();

  /**
   * Only inspectFields increments currentDepth, so nesting made of maps alone does not count
   * toward this limit.
   */
  private static final int MAX_DEPTH = 3;


  /** The current inspection depth to avoid recursion in field inspection */
  private int currentDepth = 0;

  /** All inspected objects */
  Map<Object, Object> inspectedObjects = new IdentityHashMap();

  public Inspector() {
  }


  /**
   * Convenience entry point that starts with fresh LoggingDetails.
   */
  public Object inspect(Object param) throws Exception {
    return inspect(param, new LoggingDetails());
  }

  /**
   * Inspects a given parameter for content that could be considered a security vulnerability
   *
   * @param param    The parameter to inspect
   * @param details  The logging details updated during inspection
   * @return         The inspected (possibly tainted or re-wrapped) object
   * @throws SanitizerException if an attack is detected
   */
  public Object inspect(Object param, LoggingDetails details) throws SanitizerException {
    // The finally block resets currentDepth even when a SanitizerException escapes mid-recursion.
    // inspectedObjects is not reset, so an object seen in an earlier call on this instance is
    // returned without another check.
    try {
      if (param == null)
        return null;

      ThreadEvent event = ServletServiceEvent.getCurrentEvent();
      String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
      // With no current request URI, for example outside servlet handling, the parameter is
      // returned untouched and untainted.
      if (uri == null)
        return param;

      return inspectObject(param, details);
    }
    finally {
      currentDepth = 0;
    }
  }


  Object inspectObject(Object param, LoggingDetails details) throws SanitizerException {
    // The lookup is by identity, so equal but distinct objects are each inspected. The object is
    // registered before recursing, so a cycle that leads back to it ends here.
    if (inspectedObjects.containsKey(param)) {
      // we already inspected this object
      return param;
    }
    addInspectedObject(param);

    Object retval = param;

    Class cls = param.getClass();
    // Runtime classes such as ClassLoader, Class or JDK-internal types are neither checked nor
    // followed.
    if (shouldIgnoreClass(cls)) {
      return param;
    }
    if (cls == String.class || cls == byte[].class || cls == char[].class) {
      // When sanitization is off the text is not checked, but a String is still tainted further
      // down.
      if (!StringSanitizer.isSanitizationEnabled()) {
        // fast-path: sanitization is not enabled
        // therefore we just return the reference back to the caller
        retval = param;
      }
      else {
        // byte[] and char[] are converted to a String only for the check, and surrounding
        // whitespace is trimmed first. The arrays themselves are returned unchanged and untainted.
        String paramAsStr = determineString(param).trim();
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
        SanitizerResult result = StringSanitizer.logAndSanitize(paramAsStr, details, uri);
        // Only ATTACK aborts; any other result lets inspection continue.
        if (SanitizerResult.ATTACK.equals(result))
          throw SANITIZER_EXCEPTION;
      }
    }
    else if (Map.class.isAssignableFrom(cls)) {
      // Unmodifiable wrappers reject setValue, so their contents are copied into a LinkedHashMap,
      // which keeps iteration order. The copy is inspected and updated, then wrapped again, so the
      // caller gets a new map object rather than the original.
      boolean isUnmodifiableMap = isUnmodifiableMap(param);
      if (isUnmodifiableMap) {
        retval = new LinkedHashMap((Map) param);
      }
      inspectMap((Map) retval, details);
      if (isUnmodifiableMap) {
        retval = Collections.unmodifiableMap((Map)retval);
      }
    }
    else {
      // Every other type, including collections and arrays other than byte[] and char[], is
      // inspected through its declared instance fields.
      inspectFields(retval, details);
    }

    // Only String results are tainted. The test uses the original class, which is still String
    // after checking.
    if (cls == String.class) {
      retval = HTTP_SERVLET_TAINTER.taint((String)retval);
    }
    return retval;
  }

  /**
   * Null values and ignored value types are skipped. The key is recorded in the logging details
   * only while sanitization is enabled, and a null key is recorded as "null".
   */
  private void inspectMap(Map<Object,Object> param, LoggingDetails details) throws SanitizerException {
    for (Map.Entry<Object, Object> entry : param.entrySet()) {
      Object value = entry.getValue();
      if (value == null) {
        continue;
      }
      Class valueClass = value.getClass();
      if (shouldIgnoreClass(valueClass)) {
        continue;
      }
      Object key = entry.getKey();
      if (StringSanitizer.isSanitizationEnabled()) {
        details.update(param, LoggingDetails.mapKey(key == null ? "null" : key.toString()));
      }

      Object sanitizedValue = inspectObject(value, details);
      if (sanitizedValue == value) {
        // the value was not modified, don't need to put
        continue;
      }

      try {
        // Writes the new value back into the map in place. If the map rejects the update, the
        // failure is logged, the old value stays, and iteration continues.
        entry.setValue(sanitizedValue);
      }
      catch (Throwable t) {
        VMLog.error(LogCategory.SERVLET, t);
      }
    }
  }

  private void inspectFields(Object param, LoggingDetails details) throws SanitizerException {
    try {
      // Depth counts nested inspectFields calls. For a top object T whose field A holds B, which
      // holds C: T's fields are read at depth 1, A's at 2 and B's at 3. C's fields at depth 4 are
      // skipped, although C is still marked as inspected, and a String in B is still checked
      // because that happens in inspectObject.
      ++currentDepth;
      if (currentDepth <= MAX_DEPTH) {
        Class<?> cls = param.getClass();
        // Walks up the superclass chain so that inherited private fields are covered, stopping
        // before Object.
        while (cls != null && cls != Object.class) {
          for (Field field : cls.getDeclaredFields()) {
            // Ignore static fields
            if (Modifier.isStatic(field.getModifiers())) {
              continue;
            }
            // Ignore primitive and internal types
            Class<?> fieldType = field.getType();
            // Filtering uses the declared field type, so a field declared as Object is followed
            // whatever it holds.
            if (shouldIgnoreClass(fieldType)) {
              continue;
            }
            try {
              // If access cannot be granted, for example because of module restrictions, this
              // field is logged and skipped and the remaining fields are still inspected.
              field.setAccessible(true);
            }
            catch (Throwable t) {
              VMLog.error(LogCategory.SERVLET, t);
              continue;
            }
            Object value = field.get(param);
            if (value == null) {
              continue;
            }
            if (StringSanitizer.isSanitizationEnabled()) {
              details.update(param, LoggingDetails.objectField(field.getName()));
            }
            Object sanitizedValue = inspectObject(value, details);
            if (sanitizedValue == value) {
              // the value was not modified, don't need to set it
              continue;
            }

            Class fieldValueClass = value.getClass();
            // Only String and unmodifiable-map values are written back. For every other type
            // inspectObject returns the same object, so a changed result can only come from these
            // two cases.
            if (fieldValueClass == String.class
                || isUnmodifiableMap(value)) {
              try {
                field.set(param, sanitizedValue);
              }
              catch (Throwable t) {
                VMLog.error(LogCategory.SERVLET, t);
              }
            }
          }
          cls = cls.getSuperclass();
        }
      }
    }
    catch (SanitizerException e) {
      // Attack detections propagate to the caller. Any other failure, such as a reflection error,
      // is logged and reported to the servlet self test, and it ends inspection of this object's
      // remaining fields only.
      throw e;
    }
    catch (Throwable t) {
      VMLog.error(LogCategory.SERVLET, t);
      BuiltInSelfTest.SERVLET.failIfEnabled(t);
    }
    finally {
      // Restores the depth on every exit, so sibling fields are inspected at the same level.
      --currentDepth;
    }
  }

  private void addInspectedObject(Object param) {
    inspectedObjects.put(param, DUMMY_VALUE);
  }

  private static String determineString(Object param) {
    Class<?> cls = param.getClass();
    if (cls == String.class) {
      return (String) param;
    }
    if (cls == byte[].class) {
      // Decoded with the platform default charset.
      return new String((byte[]) param);
    }
    if (cls == char[].class) {
      return new String((char[]) param);
    }
    return "";
  }

  private static boolean shouldIgnoreClass(Class<?> cls) {
    // String and Map types are tested first, so the rules below can never exclude them.
    if (String.class.isAssignableFrom(cls)
        || Map.class.isAssignableFrom(cls)) {
      return false;
    }

    if (cls.isPrimitive()) {
      return true;
    }
    if (ClassLoader.class.isAssignableFrom(cls) ||
        Class.class.isAssignableFrom(cls)) {
      return true;
    }
    final String clsName = cls.getName();
    // Name prefixes of JDK-internal packages whose objects are not followed.
    return clsName.startsWith("sun.misc")
        || clsName.startsWith("jdk.internal")
        || clsName.startsWith("jdk.management")
        || clsName.startsWith("java.lang.module")
        || clsName.startsWith("com.sun.management.internal")
        ;
  }

  private boolean isUnmodifiableMap(Object param) {
    // isInstance also matches subclasses of the wrapper class.
    return UNMODIFIABLE_MAP_CLASS.isInstance(param);
  }
}

/*
 * Attaches taint metadata (TaintData arrays) to String, StringBuilder and StringBuffer values, and
 * in one store also to byte[] and char[] values, behind one abstract interface whose single live
 * instance, IMPL, is chosen once at class initialization. initStore probes the runtime in order:
 * object-header tracing, then hidden metadata fields on the string classes, then, only in a secure
 * agent environment, tags packed into a String's hash field and into spare trailing slots of
 * builder and buffer value arrays that point at TaintCache entries. With test tainting on, the
 * chosen store is wrapped so that failures and set-then-get mismatches are reported through
 * TaintDebugger. Stores that cannot track a kind of value answer false or null and ignore writes
 * to it.
 */
package valvirel.core.tainting;

import static valvirel.core.tainting.TaintDebugger.TEST_TAINTING;
import static valvirel.core.tainting.TaintDebugger.TRACE_TAINTING;
import static valvirel.core.utils.StringUtils.CHAR_CODED_STRING;
import static valvirel.core.utils.StringUtils.CHAR_CODED_STRING_BUFFER;
import static valvirel.core.utils.StringUtils.CHAR_CODED_STRING_BUILDER;
import static valvirel.core.utils.StringUtils.STRING_BUFFER_COUNT_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_BUFFER_METADATA_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_BUFFER_VALUE_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_BUILDER_COUNT_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_BUILDER_METADATA_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_BUILDER_VALUE_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_HASH_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_METADATA_OFFSET;
import static valvirel.core.utils.StringUtils.isUtf16Coded;

import valvirel.core.agent.secure.SecureAgentEnvironment;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.Environment;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.UnsafeUtils;

public abstract class TaintStore {

  /**
   * Twelve set bits, 0xFFF (4095); the three masks below are this pattern shifted into the tag
   * position of a 32-bit, 16-bit or 8-bit slot.
   */
  private static final int MAGIC_NUMBER = Integer.parseInt("111111111111", 2);
  /**
   * 0xFFF00000: the top 12 bits of an int. A hash field or packed slot whose top 12 bits are all
   * set is read as a tag, and its low 20 bits are the TaintCache index.
   */
  public static final int MAGIC_32_BIT_MASK = MAGIC_NUMBER << 20;
  /**
   * 0xFFF0: the top 12 bits of the high char of a tag, which leaves 4 index bits in that char.
   */
  public static final int MAGIC_16_BIT_MASK = MAGIC_NUMBER << 4;
  /**
   * 0xFFF >> 4 is 0xFF, so the byte-array read tests only the first of the four tag bytes for all
   * ones.
   */
  public static final int MAGIC_8_BIT_MASK = MAGIC_NUMBER >> 4; // 0xFF

  /**
   * The single store used by the whole package; it is final and set once in the static block
   * below, so the choice cannot change while the process runs.
   */
  static final TaintStore IMPL;

  /* Static instance initialization */
  static {
    // Picks the concrete store first and then optionally wraps it, so the test wrapper always sits
    // outside the real store and forwards to it.
    TaintStore impl = initStore();
    if (TEST_TAINTING) {
      impl = new TestImpl(impl);
    }
    IMPL = impl;
    // Tracing warm-up runs only after IMPL has been assigned.
    if (TRACE_TAINTING) {
      TaintDebugger.warmupTracing();
    }
  }
  
  /**
   * Goes through IMPL, and TestImpl forwards isObjectHeaderTainted, so wrapping the store for
   * tests does not change the answer.
   */
  public static boolean isUsingObjectHeaderTracing() {
    return IMPL.isObjectHeaderTainted();
  }

  /**
   * Picks the first strategy the runtime supports, logging a warning for each fallback.
   * Object-header tracing is still chosen when its fast header access failed its check or is
   * unsupported; those two conditions only add warnings. If neither header tracing nor all three
   * metadata fields are available, a byte- or char-based store is built only inside a
   * SecureAgentEnvironment, and everything else ends in UnsupportedImpl.
   */
  private static TaintStore initStore() {
    if (FastObjectHeaderAccess.isObjectHeaderTracingSupported()) {
      if (FastObjectHeaderAccess.isCheckFastAccessFailed()) {
        ConsoleLogger.warning("com.obnonex.UseFastObjectHeaderAccess", "Fast header access FAILED");
      }
      if (!FastObjectHeaderAccess.isFastObjectHeaderAccessSupported()) {
        ConsoleLogger.warning("com.obnonex.UseFastObjectHeaderAccess", "Fast header access is DISABLED");
      }
      return new ObjectHeaderTraceCacheImpl();
    }
    ConsoleLogger.warning("com.obnonex.UseObjectHeaderTracing", "Object header tracing is DISABLED");
    // A negative offset means the field is absent; all three string types need a metadata field,
    // otherwise none of the field-based stores is used.
    if (STRING_METADATA_OFFSET >= 0 &&
        STRING_BUILDER_METADATA_OFFSET >= 0 && STRING_BUFFER_METADATA_OFFSET >= 0) {
      // With TaintCache enabled, the String's field holds a CachedIndex into the cache instead of
      // the array itself.
      if (TaintCache.ENABLED) {
        return new CachedMetadataFieldImpl();
      }
      return new MetadataFieldImpl();
    }
    if (Environment.getEnvironment() instanceof SecureAgentEnvironment) {
      // The hash-tag stores assume one array element type across String, StringBuilder and
      // StringBuffer, since a single store handles all three.
      if (CHAR_CODED_STRING && CHAR_CODED_STRING_BUILDER && CHAR_CODED_STRING_BUFFER) {
        return new NoMetadataCharFieldImpl();
      }
      if (!CHAR_CODED_STRING && !CHAR_CODED_STRING_BUILDER && !CHAR_CODED_STRING_BUFFER) {
        return new NoMetadataByteFieldImpl();
      }
      // A mix of char[] and byte[] value arrays fits neither store; this self-test hook fires only
      // if enabled, and otherwise execution falls through to UnsupportedImpl.
      BuiltInSelfTest.TAINTING.failIfEnabled("mixed char[]/byte[] string types");
    }
    return new UnsupportedImpl();
  }

  /**
   * No-op store: every query reports untainted or null, every write is dropped, and hashCode
   * passes the field value through unchanged.
   */
  static final class UnsupportedImpl extends TaintStore {

    @Override
    final boolean isStringHashcodeTainted() {
      return false;
    }

    @Override
    final int hashCode(String string, int javachainHashCode) {
      return javachainHashCode;
    }

    @Override
    final boolean isTainted(String string) {
      return false;
    }

    @Override
    final boolean isTainted(StringBuilder builder) {
      return false;
    }

    @Override
    final boolean isTainted(StringBuffer buffer) {
      return false;
    }

    @Override
    final void setTaintData(String string, TaintData[] metadata, boolean replaceJavachainHashcode) {
    }

    @Override
    final void setTaintData(StringBuilder builder, TaintData[] metadata) {
    }

    @Override
    final void setTaintData(StringBuffer buffer, TaintData[] metadata) {
    }

    @Override
    final TaintData[] getTaintData(String string) {
      return null;
    }

    @Override
    final TaintData[] getTaintData(StringBuilder builder) {
      return null;
    }

    @Override
    final TaintData[] getTaintData(StringBuffer buffer) {
      return null;
    }

    @Override
    final boolean isTainted(byte[] bytes) {
      return false;
    }

    @Override
    final TaintData[] getTaintData(byte[] bytes) {
      return null;
    }

    @Override
    final void setTaintData(byte[] bytes, TaintData[] metadata) {
    }

    @Override
    final void setTaintData(byte[] bytes, TaintData[] metadata, byte[] clone) {
    }

    @Override
    final boolean isTainted(char[] chars) {
      return false;
    }

    @Override
    final TaintData[] getTaintData(char[] chars) {
      return null;
    }

    @Override
    final void setTaintData(char[] chars, TaintData[] metadata) {
    }

    @Override
    final void setTaintData(char[] d, TaintData[] md, char[] clone) {
    }
  }

  /**
   * False only when IMPL is exactly an UnsupportedImpl instance.
   */
  static final boolean isSupported() {
    return !(IMPL instanceof UnsupportedImpl);
  }

  /**
   * Each store logs its concrete class when built; under test tainting both the real store and its
   * TestImpl wrapper are constructed, so two lines appear.
   */
  protected TaintStore() {
    VMLog.info(LogCategory.TAINTING, "TaintStore initialized with " + getClass().getName());
  }

  abstract boolean isTainted(final String object);

  abstract boolean isTainted(final StringBuilder builder);

  abstract boolean isTainted(final StringBuffer buffer);

  /**
   * The flag matters only to the hash-tag stores: true overwrites the String's hash field
   * outright, false writes only when the field is still 0. Field-based and header stores ignore
   * it.
   */
  abstract void setTaintData(String string, TaintData[] data, boolean replaceJavachainHashcode);

  abstract void setTaintData(StringBuilder builder, TaintData[] data);

  abstract void setTaintData(StringBuffer buffer, TaintData[] data);

  /**
   * Returns the array most recently stored for this value in the field-based stores, or null when
   * there is none or the cache entry is gone.
   */
  abstract TaintData[] getTaintData(String string);

  abstract TaintData[] getTaintData(final StringBuilder builder);

  abstract TaintData[] getTaintData(final StringBuffer buffer);

  /**
   * True only for the stores that encode taint in the String hash field; callers must then pass
   * raw field values through hashCode(String, int) to get the real hash.
   */
  abstract boolean isStringHashcodeTainted();

  /**
   * Maps the raw value of a String's hash field to the hash to expose. Stores that do not tag that
   * field return it unchanged.
   */
  abstract int hashCode(String string, int javachainHashCode);
  
  /**
   * Only ObjectHeaderTraceCacheImpl overrides this to return true; TestImpl forwards the call to
   * the store it wraps.
   */
  boolean isObjectHeaderTainted() {
    return false;
  }

  abstract boolean isTainted(byte[] chars);

  abstract TaintData[] getTaintData(byte[] chars);

  abstract void setTaintData(byte[] chars, TaintData[] data);

  /**
   * The three-argument array setters forward clone along with the data only in
   * ObjectHeaderTraceCacheImpl; every other store ignores them.
   */
  abstract void setTaintData(byte[] chars, TaintData[] data, byte[] clone);

  abstract boolean isTainted(char[] chars);

  abstract TaintData[] getTaintData(char[] chars);

  abstract void setTaintData(char[] chars, TaintData[] data);

  abstract void setTaintData(char[] d, TaintData[] md, char[] clone);

  /**
   * Decorator around the real store. Every forwarded call turns any Throwable into the exception
   * built by TaintDebugger.testFailed, so a store fault surfaces as a test failure.
   */
  static final class TestImpl extends TaintStore {

    /**
     * The real store; every call is forwarded to it unchanged.
     */
    final TaintStore taintImpl;

    TestImpl(TaintStore taintImpl) {
      this.taintImpl = taintImpl;
    }

    @Override
    final boolean isObjectHeaderTainted() {
      return taintImpl.isObjectHeaderTainted();
    }

    @Override
    final boolean isStringHashcodeTainted() {
      try {
        return taintImpl.isStringHashcodeTainted();
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    @Override
    final int hashCode(String string, int javachainHashCode) {
      try {
        return taintImpl.hashCode(string, javachainHashCode);
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    @Override
    final boolean isTainted(final String object) {
      try {
        return taintImpl.isTainted(object);
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    @Override
    final boolean isTainted(final StringBuilder builder) {
      try {
        return taintImpl.isTainted(builder);
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    @Override
    final boolean isTainted(final StringBuffer buffer) {
      try {
        return taintImpl.isTainted(buffer);
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    /**
     * Setters are synchronized on this wrapper so that the set and the following get check do not
     * interleave with another setter going through the wrapper.
     */
    @Override
    synchronized final void setTaintData(final String string, final TaintData[] data, final boolean replaceJavachainHashcode) {
      try {
        taintImpl.setTaintData(string, data, replaceJavachainHashcode);
        // The check runs only when the hash field is overwritten outright, because the
        // compare-and-swap write in the hash-tag stores does nothing when the field is already
        // nonzero, and a get would then not return data. The comparison is by identity: the exact
        // array passed in must come back.
        if (replaceJavachainHashcode && taintImpl.getTaintData(string) != data) {
          TaintDebugger.testFailed("get after set does not match");
        }
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    /**
     * Builder and buffer writes are always checked, because every store shown writes them
     * unconditionally apart from a failed resize.
     */
    @Override
    synchronized final void setTaintData(final StringBuilder builder, final TaintData[] data) {
      try {
        taintImpl.setTaintData(builder, data);
        if (taintImpl.getTaintData(builder) != data) {
          TaintDebugger.testFailed("get after set does not match");
        }
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    @Override
    synchronized final void setTaintData(final StringBuffer buffer, final TaintData[] data) {
      try {
        taintImpl.setTaintData(buffer, data);
        if (taintImpl.getTaintData(buffer) != data) {
          TaintDebugger.testFailed("get after set does not match");
        }
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    @Override
    final TaintData[] getTaintData(final String string) {
      try {
        return taintImpl.getTaintData(string);
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    @Override
    final TaintData[] getTaintData(final StringBuilder builder) {
      try {
        return taintImpl.getTaintData(builder);
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    @Override
    final TaintData[] getTaintData(final StringBuffer buffer) {
      try {
        return taintImpl.getTaintData(buffer);
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    @Override
    final boolean isTainted(final byte[] chars) {
      try {
        return taintImpl.isTainted(chars);
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    @Override
    final TaintData[] getTaintData(final byte[] chars) {
      try {
        return taintImpl.getTaintData(chars);
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    /**
     * Array setters are forwarded without a get-after-set check.
     */
    @Override
    final void setTaintData(final byte[] chars, final TaintData[] data) {
      try {
        taintImpl.setTaintData(chars, data);
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    @Override
    final void setTaintData(final byte[] d, final TaintData[] md, final byte[] clone) {
      try {
        taintImpl.setTaintData(d, md, clone);
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    @Override
    final boolean isTainted(final char[] chars) {
      try {
        return taintImpl.isTainted(chars);
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    @Override
    final TaintData[] getTaintData(final char[] chars) {
      try {
        return taintImpl.getTaintData(chars);
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    @Override
    final void setTaintData(final char[] d, final TaintData[] md) {
      try {
        taintImpl.setTaintData(d, md);
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }

    @Override
    final void setTaintData(final char[] d, final TaintData[] md, final char[] clone) {
      try {
        taintImpl.setTaintData(d, md, clone);
      } catch (Throwable e) {
        throw TaintDebugger.testFailed(e);
      }
    }
  }

  /**
   * Hash-tag store for runtimes whose strings and builders are backed by char[]. A String's tag
   * lives in its hash field as 0xFFF00000 | index. A builder's or buffer's tag occupies the last
   * two chars of its value array, which must lie at or beyond the live count. Each index selects a
   * TaintCache entry that holds the TaintData array and, for strings, the real hash code.
   */
  static final class NoMetadataCharFieldImpl extends TaintStore {

    NoMetadataCharFieldImpl() {
    }

    /**
     * Always true here, because a tagged String's hash field holds a cache index rather than its
     * hash.
     */
    @Override
    final boolean isStringHashcodeTainted() {
      return true;
    }

    /**
     * Strips the tag bits and asks TaintCache for that index; TaintCache.get also takes the
     * string, which it can use to match the entry to its owner. With an entry, the stored real
     * hash is returned; otherwise the hash is recomputed and written back.
     */
    @Override
    final int hashCode(final String string, final int javachainHashCode) {
      final TaintCache cache = TaintCache.get(string, javachainHashCode & ~MAGIC_32_BIT_MASK);
      if (cache != null) {
        return cache.getHashCode();
      }
      return resetHashCode(string, javachainHashCode);
    }

    /**
     * Repairs the field when it does not hold the true hash, for example after a tag whose cache
     * entry no longer exists; the volatile write replaces the stale value.
     */
    private static int resetHashCode(final String string, final int javachainHashCode) {
      final int hashCode = TaintTrampolineImpl.computeHashCode(string);
      // When the field already equals the computed hash, nothing is written.
      if (hashCode != javachainHashCode) {
        writeHashCode(string, hashCode, true);
      }
      return hashCode;
    }

    /**
     * A field without all top 12 bits set gives -1 and so reports untainted without consulting the
     * cache.
     */
    @Override
    final boolean isTainted(final String object) {
      final int index = getCacheIndex(object);
      if (index < 0) {
        return false;
      }
      return TaintCache.get(object, index) != null;
    }

    @Override
    final boolean isTainted(final StringBuilder builder) {
      return isTainted(builder, STRING_BUILDER_VALUE_OFFSET, STRING_BUILDER_COUNT_OFFSET);
    }

    @Override
    final boolean isTainted(final StringBuffer buffer) {
      return isTainted(buffer, STRING_BUFFER_VALUE_OFFSET, STRING_BUFFER_COUNT_OFFSET);
    }

    /**
     * Shared by StringBuilder and StringBuffer, which differ only in the offsets of their value
     * and count fields.
     */
    private static boolean isTainted(final Object object, final long valueOffset, final long countOffset) {
      final int index = getCacheIndex(object, valueOffset, countOffset);
      if (index < 0) {
        return false;
      }
      return TaintCache.get(object, index) != null;
    }

    /**
     * Null data untags the string; otherwise the data and the string's real hash are stored
     * together in TaintCache and the returned index is written as a tag.
     */
    @Override
    final void setTaintData(final String string, final TaintData[] data, final boolean replaceJavachainHashcode) {
      if (data != null) {
        // Example: a returned index of 7 gives 0xFFF00007 in the hash field, which getCacheIndex
        // decodes back to 7.
        writeHashCode(string,
            MAGIC_32_BIT_MASK | TaintCache.addWithHashCode(string, data, TaintTrampolineImpl.computeHashCode(string)),
            replaceJavachainHashcode);
      } else {
        clearTaintData(string);
      }
    }

    /**
     * With replaceJc false the field changes only if it is still 0; a previously computed hash or
     * an earlier tag is left in place.
     */
    private static void writeHashCode(final String source, final int hashCode, final boolean replaceJc) {
      if (replaceJc) {
        UnsafeUtils.putIntVolatile(source, STRING_HASH_OFFSET, hashCode);
      } else {
        UnsafeUtils.compareAndSwapInt(source, STRING_HASH_OFFSET, 0, hashCode);
      }
    }

    /**
     * Clears the cache entry if a live one is found, then always restores the computed hash so the
     * field stops carrying a tag.
     */
    private static void clearTaintData(final String string) {
      final int index = getCacheIndex(string);
      if(index >= 0) {
        TaintCache cache = TaintCache.get(string, index);
        if (cache != null) {
          cache.clear();
        }
      }
      writeHashCode(string, TaintTrampolineImpl.computeHashCode(string), true);
    }

    /**
     * A failed resize leaves the value untouched and skips the self-test check, because nothing
     * was written.
     */
    private static void setTaintData(final Object object, final long valueOffset,
                                     final long countOffset, final TaintData[] data) {
      if (data != null) {
        // writeChars returns false only when growing the array would overflow int.
        if (!writeChars(object, valueOffset, countOffset, data)) {
          return;
        }
      } else {
        clearTaintData(object, valueOffset, countOffset);
      }
      if (TEST_TAINTING) {
        testSetTaintData(object, valueOffset, countOffset, data);
      }
    }

    /**
     * Identity check: the array read back through the tag must be the exact instance just stored;
     * null data must read back as null after clearing.
     */
    private static void testSetTaintData(final Object object, final long valueOffset, final long countOffset, final TaintData[] data) {
      if (getTaintData(object, valueOffset, countOffset) != data) {
        BuiltInSelfTest.TAINTING.fail("Index was not saved and/or restored correctly");
      }
    }

    /**
     * Reuses the two trailing chars when they lie at or beyond count, so live characters are never
     * overwritten. Otherwise the value array is grown first and the tag goes at its new end.
     */
    private static boolean writeChars(final Object source, final long valueOffset, final long countOffset, final TaintData[] data) {
      char[] b = (char[]) UnsafeUtils.getObject(source, valueOffset);
      /* A character has 2 bytes */
      int valueIndex = b.length - 2;
      int count = UnsafeUtils.getInt(source, countOffset);
      // Example: length 16 and count 15 gives valueIndex 14, less than 15, so the array must grow.
      if (valueIndex < count) {
        /* expensive resize of the char array to add space for the cache index */
        b = resizeForTaintData(b, source, valueOffset);
        if (b == null) {
          return false;
        }
        valueIndex = b.length - 2;
      }

      // The cache entry is created only after space is assured, so a failed resize leaves no
      // orphan entry.
      int cacheIndex = TaintCache.add(source, data);

      /* Add the index to the chars array */
      final int magic32Index = MAGIC_32_BIT_MASK | cacheIndex;
      // High char: 0xFFF0 plus the top 4 index bits. Low char: the low 16 index bits. Index
      // 0x12345 is stored as 0xFFF1 and 0x2345.
      b[valueIndex] = (char) (magic32Index >>> 16);
      b[valueIndex + 1] = (char) magic32Index;
      return true;
    }

    /**
     * Only the cache entry is cleared; the stale tag chars stay in the array, and with the entry
     * cleared it is expected to no longer produce data.
     */
    private static void clearTaintData(final Object source, final long valueOffset, final long countOffset) {
      final int index = getCacheIndex(source, valueOffset, countOffset);
      if(index >= 0) {
        TaintCache cache = TaintCache.get(source, index);
        if (cache != null) {
          cache.clear();
        }
      }
    }

    /**
     * Grows by the old length but by at most 512 chars, plus 2 for the tag, and installs the new
     * array in the builder or buffer directly through its value field.
     */
    private static char[] resizeForTaintData(final char[] oldChars, final Object source, final long valueOffset) {

      // Increase buffer size by oldChars.length, at most 512, plus room for the index.
      final int oldChars_length = oldChars.length;
      // Example: 16 chars become 16 + 16 + 2 = 34; 1000 chars become 1000 + 512 + 2 = 1514.
      int newSize = oldChars_length + Math.min(oldChars_length, 512);
      newSize += 2;
      // Did we overflow int max value?
      if (newSize > 0) {
        // The copy keeps every existing char; the added tail holds the tag.
        char[] newChars = ArraysUtils.copyOf(oldChars, newSize);
        // Update reference to the value array in the builder or buffer.
        UnsafeUtils.putObject(source, valueOffset, newChars);
        return newChars;
      }
      // Null signals that the size wrapped past the int maximum, and the caller then stores
      // nothing.
      return null;
    }

    @Override
    final void setTaintData(final StringBuilder builder, final TaintData[] data) {
      setTaintData(builder, STRING_BUILDER_VALUE_OFFSET, STRING_BUILDER_COUNT_OFFSET, data);
    }

    @Override
    final void setTaintData(final StringBuffer buffer, final TaintData[] data) {
      setTaintData(buffer, STRING_BUFFER_VALUE_OFFSET, STRING_BUFFER_COUNT_OFFSET, data);
    }

    /**
     * Returns -1 for any hash field without the full 12-bit tag, including an untagged, ordinary
     * hash.
     */
    private static int getCacheIndex(final String source) {
      final int hash = UnsafeUtils.getInt(source, STRING_HASH_OFFSET);
      if ((hash & MAGIC_32_BIT_MASK) != MAGIC_32_BIT_MASK) {
        return -1;
      }
      // Keeps the low 20 bits, the index written by setTaintData.
      return hash & ~MAGIC_32_BIT_MASK;
    }

    /**
     * Returns -1 when the two tag chars would overlap live content (count above length - 2) or the
     * high char lacks 0xFFF0. As the builder grows into those slots, the tag stops being read.
     */
    private static int getCacheIndex(final Object source, final long valueOffset, final long countOffset) {
      char[] b = (char[]) UnsafeUtils.getObject(source, valueOffset);
      /* A character has 2 bytes */
      int valueIndex;
      int count;
      char v;
      // The assignments inside the condition run left to right; b[valueIndex] is read only after
      // the count check has passed, so a too-short array is never indexed.
      if ((valueIndex = b.length - 2) < (count = UnsafeUtils.getInt(source, countOffset)) || ((v = b[valueIndex]) & MAGIC_16_BIT_MASK) != MAGIC_16_BIT_MASK) {
        return -1;
      }
      // ~MAGIC_16_BIT_MASK keeps the 4 low bits of the high char. Example: chars 0xFFF1 and 0x2345
      // give (1 << 16) + 0x2345 = 0x12345.
      return ((v & ~MAGIC_16_BIT_MASK) << 16) + b[valueIndex + 1];
    }

    /**
     * A valid-looking tag can still yield null when TaintCache has no entry for that index.
     */
    @Override
    final TaintData[] getTaintData(String string) {
      final int index = getCacheIndex(string);
      if (index >= 0) {
        final TaintCache cache = TaintCache.get(string, index);
        if (cache != null) {
          return cache.metadata;
        }
      }
      return null;
    }

    @Override
    final TaintData[] getTaintData(final StringBuilder builder) {
      return getTaintData(builder, STRING_BUILDER_VALUE_OFFSET, STRING_BUILDER_COUNT_OFFSET);
    }

    @Override
    final TaintData[] getTaintData(final StringBuffer buffer) {
      return getTaintData(buffer, STRING_BUFFER_VALUE_OFFSET, STRING_BUFFER_COUNT_OFFSET);
    }

    private static TaintData[] getTaintData(final Object object, final long valueOffset, final long countOffset) {
      final int index = getCacheIndex(object, valueOffset, countOffset);
      if (index >= 0) {
        final TaintCache cache = TaintCache.get(object, index);
        if (cache != null) {
          return cache.metadata;
        }
      }
      return null;
    }

    /**
     * This store never tracks plain arrays; these overrides only satisfy the abstract contract.
     */
    @Override
    final boolean isTainted(byte[] chars) {
      return false;
    }

    @Override
    final TaintData[] getTaintData(byte[] chars) {
      return null;
    }

    @Override
    final void setTaintData(byte[] chars, TaintData[] metadata) {
    }

    @Override
    final void setTaintData(final byte[] d, final TaintData[] md, final byte[] clone) {
    }

    @Override
    final boolean isTainted(char[] chars) {
      return false;
    }

    @Override
    final TaintData[] getTaintData(char[] chars) {
      return null;
    }

    @Override
    final void setTaintData(char[] chars, TaintData[] metadata) {
    }

    @Override
    final void setTaintData(final char[] d, final TaintData[] md, char[] clone) {
    }
  }

  /**
   * Same scheme as NoMetadataCharFieldImpl for byte[]-backed strings and builders. The builder or
   * buffer tag is four big-endian bytes at the end of the value array. Builder and buffer counts
   * are in chars, so they are doubled when the value is UTF-16 coded, before comparing them with
   * byte positions.
   */
  static final class NoMetadataByteFieldImpl extends TaintStore {

    NoMetadataByteFieldImpl() {
    }

    @Override
    final boolean isStringHashcodeTainted() {
      return true;
    }

    /**
     * Identical to the char store: a cached entry supplies the real hash, otherwise it is
     * recomputed and repaired in the field.
     */
    @Override
    final int hashCode(final String string, final int javachainHashCode) {
      final TaintCache cache = TaintCache.get(string, javachainHashCode & ~MAGIC_32_BIT_MASK);
      if (cache != null) {
        return cache.getHashCode();
      }
      return resetHashCode(string, javachainHashCode);
    }

    private static int resetHashCode(final String string, final int javachainHashCode) {
      final int hashCode = TaintTrampolineImpl.computeHashCode(string);
      if (hashCode != javachainHashCode) {
        writeHashCode(string, hashCode, true);
      }
      return hashCode;
    }

    @Override
    final boolean isTainted(final String object) {
      final int index = getCacheIndex(object);
      if (index < 0) {
        return false;
      }
      return TaintCache.get(object, index) != null;
    }

    @Override
    final boolean isTainted(final StringBuilder builder) {
      return isTainted(builder, isUtf16Coded(builder), STRING_BUILDER_VALUE_OFFSET, STRING_BUILDER_COUNT_OFFSET);
    }

    @Override
    final boolean isTainted(final StringBuffer buffer) {
      return isTainted(buffer, isUtf16Coded(buffer), STRING_BUFFER_VALUE_OFFSET, STRING_BUFFER_COUNT_OFFSET);
    }

    /**
     * The utf16 flag is read once by the public caller and passed down so the count is scaled
     * consistently.
     */
    private static boolean isTainted(final Object object, final boolean utf16, final long valueOffset, final long countOffset) {
      final int index = getCacheIndex(object, utf16, valueOffset, countOffset);
      if (index < 0) {
        return false;
      }
      return TaintCache.get(object, index) != null;
    }

    /**
     * After the write, the self-test runs only when the field was overwritten outright, since a
     * compare-and-swap write may have been skipped.
     */
    @Override
    final void setTaintData(final String string, final TaintData[] data, final boolean replaceJavachainHashcode) {
      if (data != null) {
        writeHashCode(string,
            MAGIC_32_BIT_MASK | TaintCache.addWithHashCode(string, data, TaintTrampolineImpl.computeHashCode(string)),
            replaceJavachainHashcode);
      } else {
        clearTaintData(string);
      }

      // Goes through IMPL, so when the test wrapper is active this check reads through the wrapper
      // rather than this store directly.
      if (TEST_TAINTING && replaceJavachainHashcode) {
        testSetTaintData(string, data);
      }
    }

    private static void writeHashCode(final String source, final int hashCode, final boolean replaceJc) {
      if (replaceJc) {
        UnsafeUtils.putIntVolatile(source, STRING_HASH_OFFSET, hashCode);
      } else {
        UnsafeUtils.compareAndSwapInt(source, STRING_HASH_OFFSET, 0, hashCode);
      }
    }

    private static void clearTaintData(final String string) {
      final int index = getCacheIndex(string);
      if(index >= 0) {
        TaintCache cache = TaintCache.get(string, index);
        if (cache != null) {
          cache.clear();
        }
      }
      writeHashCode(string, TaintTrampolineImpl.computeHashCode(string), true);
    }

    private static void setTaintData(final Object object, final boolean utf16, final long valueOffset,
                                     final long countOffset, final TaintData[] data) {
      if (data != null) {
        if (!writeChars(object, utf16, valueOffset, countOffset, data)) {
          return;
        }
      } else {
        clearTaintData(object, utf16, valueOffset, countOffset);
      }
      if (TEST_TAINTING) {
        testSetTaintData(object, utf16, valueOffset, countOffset, data);
      }
    }

    /**
     * Identity check of the String path read back through IMPL.
     */
    private static void testSetTaintData(final String string, final TaintData[] data) {
      if (IMPL.getTaintData(string) != data) {
        BuiltInSelfTest.TAINTING.fail("Index was not saved and/or restored correctly");
      }
    }

    private static void testSetTaintData(final Object object, final boolean utf16, final long valueOffset, final long countOffset, final TaintData[] data) {
      if (getTaintData(object, utf16, valueOffset, countOffset) != data) {
        BuiltInSelfTest.TAINTING.fail("Index was not saved and/or restored correctly");
      }
    }

    /**
     * Needs four bytes at or beyond the live byte count. Example: length 20, Latin-1 count 16
     * gives valueIndex 16, so the last four bytes are free; a UTF-16 count of 9 chars becomes 18
     * bytes, exceeding 16, so the array is grown.
     */
    private static boolean writeChars(final Object source, final boolean utf16, final long valueOffset,
                                      final long countOffset, final TaintData[] data) {
      byte[] b = (byte[]) UnsafeUtils.getObject(source, valueOffset);

      /* 4 bytes required for the index */

      int valueIndex = b.length - 4;
      int count = UnsafeUtils.getInt(source, countOffset);
      // UTF-16 builders use two bytes per char; without doubling, the tag could overwrite live
      // characters.
      if (utf16) {
        count <<= 1;
      }
      if (valueIndex < count) {
        /* expensive resize of the byte array to add space for the cache index */
        b = resizeForTaintData(b, source, valueOffset);
        if (b == null) {
          return false;
        }
        valueIndex = b.length - 4;
      }

      // The cache entry is created only once space is guaranteed.
      int cacheIndex = TaintCache.add(source, data);

      /* Add the index to the byte array */
      final int magic32Index = MAGIC_32_BIT_MASK | cacheIndex;
      // Big-endian: index 0x12345 becomes bytes 0xFF, 0xF1, 0x23, 0x45.
      b[valueIndex] = (byte) (magic32Index >>> 24 & 0xFF);
      b[valueIndex + 1] = (byte) (magic32Index >>> 16 & 0xFF);
      b[valueIndex + 2] = (byte) (magic32Index >>> 8 & 0xFF);
      b[valueIndex + 3] = (byte) (magic32Index >>> 0 & 0xFF);
      return true;
    }

    private static void clearTaintData(final Object source, final boolean utf16, final long valueOffset, final long countOffset) {
      final int index = getCacheIndex(source, utf16, valueOffset, countOffset);
      if(index >= 0) {
        TaintCache cache = TaintCache.get(source, index);
        if (cache != null) {
          cache.clear();
        }
      }
    }

    /**
     * Grows by the old length capped at 512 bytes, plus 4 for the tag, and installs the copy
     * through the value field. Example: 100 bytes become 100 + 100 + 4 = 204.
     */
    private static byte[] resizeForTaintData(final byte[] oldBytes, final Object source, final long valueOffset) {

      // Increase buffer size by oldBytes.length, at most 512, plus room for the index.
      final int oldBytes_length = oldBytes.length;
      int newSize = oldBytes_length + Math.min(oldBytes_length, 512);
      newSize += 4;
      // Did we overflow int max value?
      if (newSize > 0) {
        byte[] newBytes = ArraysUtils.copyOf(oldBytes, newSize);
        // Update reference to the value array in the builder or buffer.
        UnsafeUtils.putObject(source, valueOffset, newBytes);
        return newBytes;
      }
      // Null means the computed size overflowed int; the caller then writes nothing.
      return null;
    }

    @Override
    final void setTaintData(final StringBuilder builder, final TaintData[] data) {
      setTaintData(builder, isUtf16Coded(builder), STRING_BUILDER_VALUE_OFFSET, STRING_BUILDER_COUNT_OFFSET, data);
    }

    @Override
    final void setTaintData(final StringBuffer buffer, final TaintData[] data) {
      setTaintData(buffer, isUtf16Coded(buffer), STRING_BUFFER_VALUE_OFFSET, STRING_BUFFER_COUNT_OFFSET, data);
    }

    /**
     * Same 20-bit decoding as the char store, since both use the String hash field identically.
     */
    private static int getCacheIndex(final String source) {
      final int hash = UnsafeUtils.getInt(source, STRING_HASH_OFFSET);
      if ((hash & MAGIC_32_BIT_MASK) != MAGIC_32_BIT_MASK) {
        return -1;
      }
      return hash & ~MAGIC_32_BIT_MASK;
    }

    /**
     * The count is converted to bytes before checking that the four tag bytes lie beyond live
     * content; the tag test then looks only at the first byte being 0xFF.
     */
    private static int getCacheIndex(final Object source, final boolean utf16, final long valueOffset, final long countOffset) {
      byte[] b = (byte[]) UnsafeUtils.getObject(source, valueOffset);
      /* A character has 2 bytes */
      int valueIndex;
      int count = UnsafeUtils.getInt(source, countOffset);
      if (utf16) {
        count <<= 1;
      }
      byte b0;
      // b[valueIndex] is read only after the count check has passed, so a short array is never
      // indexed out of range.
      if ((valueIndex = b.length - 4) < count || ((b0 = b[valueIndex]) & MAGIC_8_BIT_MASK) != MAGIC_8_BIT_MASK) {
        return -1;
      }
      // The first two bytes form 0xFFFx; masking with ~0xFFF0 keeps the 4 index bits, which are
      // shifted up and added to the last two bytes. Bytes FF F1 23 45 decode to 0x12345.
      return ((((b0 & 0xFF) << 8) + (b[valueIndex + 1] & 0xFF) & ~MAGIC_16_BIT_MASK) << 16) +
          ((b[valueIndex + 2] & 0xFF) << 8) + (b[valueIndex + 3] & 0xFF);
    }

    @Override
    final TaintData[] getTaintData(String string) {
      final int index = getCacheIndex(string);
      if (index >= 0) {
        final TaintCache cache = TaintCache.get(string, index);
        if (cache != null) {
          return cache.metadata;
        }
      }
      return null;
    }

    @Override
    final TaintData[] getTaintData(final StringBuilder builder) {
      return getTaintData(builder, isUtf16Coded(builder), STRING_BUILDER_VALUE_OFFSET, STRING_BUILDER_COUNT_OFFSET);
    }

    @Override
    final TaintData[] getTaintData(final StringBuffer buffer) {
      return getTaintData(buffer, isUtf16Coded(buffer), STRING_BUFFER_VALUE_OFFSET, STRING_BUFFER_COUNT_OFFSET);
    }

    /**
     * Null when the tag is absent, overlapped by content, or its cache entry is gone.
     */
    private static TaintData[] getTaintData(final Object object, final boolean utf16, final long valueOffset, final long countOffset) {
      final int index = getCacheIndex(object, utf16, valueOffset, countOffset);
      if (index >= 0) {
        final TaintCache cache = TaintCache.get(object, index);
        if (cache != null) {
          return cache.metadata;
        }
      }
      return null;
    }

    /**
     * As in the char store, plain arrays are never tracked here.
     */
    @Override
    final boolean isTainted(byte[] chars) {
      return false;
    }

    @Override
    final TaintData[] getTaintData(byte[] chars) {
      return null;
    }

    @Override
    final void setTaintData(byte[] chars, TaintData[] metadata) {
    }

    @Override
    final void setTaintData(final byte[] d, final TaintData[] md, final byte[] clone) {
    }

    @Override
    final boolean isTainted(char[] chars) {
      return false;
    }

    @Override
    final TaintData[] getTaintData(char[] chars) {
      return null;
    }

    @Override
    final void setTaintData(char[] chars, TaintData[] metadata) {
    }

    @Override
    final void setTaintData(final char[] d, final TaintData[] md, char[] clone) {
    }
  }

  /**
   * Immutable holder placing a TaintCache index in a String's object-typed metadata field.
   */
  static final class CachedIndex {
    final int index;

    CachedIndex(final int index) {
      this.index = index;
    }
  }

  /**
   * Field-based store that keeps a String's metadata in the cache: its field holds a CachedIndex,
   * while builder and buffer fields hold the TaintData array directly. The hash field is never
   * touched, so hashCode passes its input through.
   */
  static final class CachedMetadataFieldImpl extends TaintStore {

    CachedMetadataFieldImpl() {
    }

    @Override
    final boolean isStringHashcodeTainted() {
      return false;
    }

    @Override
    final int hashCode(final String string, final int javachainHashCode) {
      return javachainHashCode;
    }

    /**
     * Tests only that the field is non-null; getTaintData also needs a live cache entry, so it can
     * return null for a string this reports as tainted.
     */
    @Override
    final boolean isTainted(final String object) {
      return UnsafeUtils.getObject(object, STRING_METADATA_OFFSET) != null;
    }

    @Override
    final boolean isTainted(final StringBuilder builder) {
      return UnsafeUtils.getObject(builder, STRING_BUILDER_METADATA_OFFSET) != null;
    }

    @Override
    final boolean isTainted(final StringBuffer buffer) {
      return UnsafeUtils.getObject(buffer, STRING_BUFFER_METADATA_OFFSET) != null;
    }

    /**
     * Null data yields a null index, so setting null clears the String's field.
     */
    private static CachedIndex toIndex(final Object object, final TaintData[] data) {
      if (data != null) {
        return new CachedIndex(TaintCache.add(object, data));
      }
      return null;
    }

    @Override
    final void setTaintData(final String string, final TaintData[] data, final boolean replaceJavachainHashcode) {
      // The replace flag is ignored: writing this field is unconditional and does not involve the
      // hash.
      UnsafeUtils.putObject(string, STRING_METADATA_OFFSET, toIndex(string, data));
    }

    @Override
    final void setTaintData(final StringBuilder builder, final TaintData[] data) {
      // Builders and buffers store the array itself, unlike strings in this store.
      UnsafeUtils.putObject(builder, STRING_BUILDER_METADATA_OFFSET, data);
    }

    @Override
    final void setTaintData(final StringBuffer buffer, final TaintData[] data) {
      UnsafeUtils.putObject(buffer, STRING_BUFFER_METADATA_OFFSET, data);
    }

    /**
     * Two-step lookup: the CachedIndex from the field, then the cache entry; either can be absent.
     */
    @Override
    final TaintData[] getTaintData(final String string) {
      final CachedIndex index = (CachedIndex) UnsafeUtils.getObject(string, STRING_METADATA_OFFSET);
      if (index != null) {
        // Passing the string lets TaintCache check the entry against its owner.
        final TaintCache cache = TaintCache.get(string, index.index);
        if (cache != null) {
          return cache.metadata;
        }
      }
      return null;
    }

    @Override
    final TaintData[] getTaintData(final StringBuilder builder) {
      return (TaintData[]) UnsafeUtils.getObject(builder, STRING_BUILDER_METADATA_OFFSET);
    }

    @Override
    final TaintData[] getTaintData(final StringBuffer buffer) {
      return (TaintData[]) UnsafeUtils.getObject(buffer, STRING_BUFFER_METADATA_OFFSET);
    }

    @Override
    final boolean isTainted(byte[] chars) {
      return false;
    }

    @Override
    final TaintData[] getTaintData(byte[] chars) {
      return null;
    }

    @Override
    final void setTaintData(byte[] chars, TaintData[] metadata) {
    }

    @Override
    final void setTaintData(final byte[] d, final TaintData[] md, final byte[] clone) {
    }

    @Override
    final boolean isTainted(char[] chars) {
      return false;
    }

    @Override
    final TaintData[] getTaintData(char[] chars) {
      return null;
    }

    @Override
    final void setTaintData(char[] chars, TaintData[] metadata) {
    }

    @Override
    final void setTaintData(final char[] d, final TaintData[] md, char[] clone) {
    }
  }

  /**
   * Simplest field store: each of the three string types keeps its TaintData array directly in its
   * metadata field, so set and get are single field accesses and null clears.
   */
  static final class MetadataFieldImpl extends TaintStore {

    MetadataFieldImpl() {
    }

    @Override
    final boolean isStringHashcodeTainted() {
      return false;
    }

    @Override
    final int hashCode(final String string, final int javachainHashCode) {
      return javachainHashCode;
    }

    @Override
    final boolean isTainted(final String object) {
      return UnsafeUtils.getObject(object, STRING_METADATA_OFFSET) != null;
    }

    @Override
    final boolean isTainted(final StringBuilder builder) {
      return UnsafeUtils.getObject(builder, STRING_BUILDER_METADATA_OFFSET) != null;
    }

    @Override
    final boolean isTainted(final StringBuffer buffer) {
      return UnsafeUtils.getObject(buffer, STRING_BUFFER_METADATA_OFFSET) != null;
    }

    /**
     * The replace flag does not apply because the hash field is never used.
     */
    @Override
    final void setTaintData(final String string, final TaintData[] data, final boolean replaceJavachainHashcode) {
      UnsafeUtils.putObject(string, STRING_METADATA_OFFSET, data);
    }

    @Override
    final void setTaintData(final StringBuilder builder, final TaintData[] data) {
      UnsafeUtils.putObject(builder, STRING_BUILDER_METADATA_OFFSET, data);
    }

    @Override
    final void setTaintData(final StringBuffer buffer, final TaintData[] data) {
      UnsafeUtils.putObject(buffer, STRING_BUFFER_METADATA_OFFSET, data);
    }

    /**
     * Returns exactly the array last stored, or null.
     */
    @Override
    final TaintData[] getTaintData(final String string) {
      return (TaintData[]) UnsafeUtils.getObject(string, STRING_METADATA_OFFSET);
    }

    @Override
    final TaintData[] getTaintData(final StringBuilder builder) {
      return (TaintData[]) UnsafeUtils.getObject(builder, STRING_BUILDER_METADATA_OFFSET);
    }

    @Override
    final TaintData[] getTaintData(final StringBuffer buffer) {
      return (TaintData[]) UnsafeUtils.getObject(buffer, STRING_BUFFER_METADATA_OFFSET);
    }

    /**
     * Plain arrays have no metadata field, so they are never tracked here.
     */
    @Override
    final boolean isTainted(byte[] chars) {
      return false;
    }

    @Override
    final TaintData[] getTaintData(byte[] chars) {
      return null;
    }

    @Override
    final void setTaintData(byte[] chars, TaintData[] metadata) {
    }

    @Override
    final void setTaintData(final byte[] d, final TaintData[] md, final byte[] clone) {
    }

    @Override
    final boolean isTainted(char[] chars) {
      return false;
    }

    @Override
    final TaintData[] getTaintData(char[] chars) {
      return null;
    }

    @Override
    final void setTaintData(char[] chars, TaintData[] metadata) {
    }

    @Override
    final void setTaintData(final char[] d, final TaintData[] md, char[] clone) {
    }
  }

  /**
   * Delegates every operation, including the byte[] and char[] ones, to ObjectHeaderTraceCache; it
   * is the only concrete store here that tracks plain arrays.
   */
  static final class ObjectHeaderTraceCacheImpl extends TaintStore {

    ObjectHeaderTraceCacheImpl() {
    }


    /**
     * Overrides the base default so isUsingObjectHeaderTracing reports true.
     */
    @Override
    final boolean isObjectHeaderTainted() {
      return true;
    }

    @Override
    final boolean isStringHashcodeTainted() {
      return false;
    }

    @Override
    final int hashCode(final String string, final int javachainHashCode) {
      return javachainHashCode;
    }

    @Override
    final boolean isTainted(final String object) {
      return ObjectHeaderTraceCache.isTainted(object);
    }

    @Override
    final boolean isTainted(final StringBuilder builder) {
      return ObjectHeaderTraceCache.isTainted(builder);
    }

    @Override
    final boolean isTainted(final StringBuffer buffer) {
      return ObjectHeaderTraceCache.isTainted(buffer);
    }

    @Override
    final void setTaintData(final String string, final TaintData[] data, final boolean replaceJavachainHashcode) {
      ObjectHeaderTraceCache.setTaintData(string, data);
    }

    @Override
    final void setTaintData(final StringBuilder builder, final TaintData[] data) {
      ObjectHeaderTraceCache.setTaintData(builder, data);
    }

    @Override
    final void setTaintData(final StringBuffer buffer, final TaintData[] data) {
      ObjectHeaderTraceCache.setTaintData(buffer, data);
    }

    @Override
    final TaintData[] getTaintData(final String string) {
      return ObjectHeaderTraceCache.getTaintData(string);
    }

    @Override
    final TaintData[] getTaintData(final StringBuilder builder) {
      return ObjectHeaderTraceCache.getTaintData(builder);
    }

    @Override
    final TaintData[] getTaintData(final StringBuffer buffer) {
      return ObjectHeaderTraceCache.getTaintData(buffer);
    }

    /**
     * Array taint is handled by ObjectHeaderTraceCache just like string taint.
     */
    @Override
    final boolean isTainted(byte[] chars) {
      return ObjectHeaderTraceCache.isTainted(chars);
    }

    @Override
    final TaintData[] getTaintData(byte[] chars) {
      return ObjectHeaderTraceCache.getTaintData(chars);
    }

    @Override
    final void setTaintData(byte[] chars, TaintData[] metadata) {
      ObjectHeaderTraceCache.setTaintData(chars, metadata);
    }

    /**
     * The clone argument is passed along unchanged; this and the char[] variant are the only
     * implementations that use it.
     */
    @Override
    final void setTaintData(byte[] d, TaintData[] md, byte[] clone) {
      ObjectHeaderTraceCache.setTaintData(d, md, clone);
    }

    @Override
    final boolean isTainted(char[] chars) {
      return ObjectHeaderTraceCache.isTainted(chars);
    }

    @Override
    final TaintData[] getTaintData(char[] chars) {
      return ObjectHeaderTraceCache.getTaintData(chars);
    }

    @Override
    final void setTaintData(char[] chars, TaintData[] metadata) {
      ObjectHeaderTraceCache.setTaintData(chars, metadata);
    }

    @Override
    final void setTaintData(char[] d, TaintData[] md, char[] clone) {
      ObjectHeaderTraceCache.setTaintData(d, md, clone);
    }
  }
}

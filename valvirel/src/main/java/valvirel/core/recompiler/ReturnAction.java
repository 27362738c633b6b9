/*
 * Holds one return value as a tagged pair of fields. For primitives, returnObject is a ValueInfo
 * marker naming the type and returnPrimitive holds the value's bits. For objects, returnObject is
 * the object itself and returnPrimitive is the OBJECT ordinal. Each set overload rewrites both
 * fields. Each typed accessor checks the tag it expects and throws an unsupported-operation error
 * on a mismatch, so a value can only be read back as the type it was set with.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import jdk.internal.vm.annotation.Stable;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;

@Inaccessible
public class ReturnAction extends Action {

  private static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;

  @Stable
  public static final ReturnAction RETURN_VOID = new ReturnAction();
  /**
   * Holds a null object: returnObject is null and returnPrimitive is the OBJECT ordinal, so only
   * returnObject() accepts it.
   */
  @Stable
  public static final ReturnAction RETURN_NULL = new ReturnAction((Object)null);
  @Stable
  public static final ReturnAction RETURN_TRUE = new ReturnAction(true);
  @Stable
  public static final ReturnAction RETURN_FALSE = new ReturnAction(false);
  @Stable
  public static final ReturnAction RETURN_BYTE_0 = new ReturnAction((byte)0);
  @Stable
  public static final ReturnAction RETURN_CHAR_0 = new ReturnAction((char)0);
  @Stable
  public static final ReturnAction RETURN_SHORT_0 = new ReturnAction((short)0);
  @Stable
  public static final ReturnAction RETURN_INT_0 = new ReturnAction((int)0);
  @Stable
  public static final ReturnAction RETURN_FLOAT_0 = new ReturnAction((float)0);
  @Stable
  public static final ReturnAction RETURN_LONG_0 = new ReturnAction((long)0);
  @Stable
  public static final ReturnAction RETURN_DOUBLE_0 = new ReturnAction((double)0);

  /**
   * A ValueInfo marker for primitives and void, or the returned object itself, which may be null.
   */
  private Object returnObject;
  /**
   * For objects the tag lives here rather than in returnObject, because a null object cannot carry
   * a marker.
   */
  private long returnPrimitive;

  /**
   * Used only by RETURN_VOID; the VOID marker matches none of the typed accessors' checks.
   */
  private ReturnAction() {
    this.returnObject = ValueInfo.VOID;
    this.returnPrimitive = ValueInfo.VOID.ordinal();
  }

  public ReturnAction(final boolean value) { set(value); }
  public ReturnAction(final char value) { set(value); }
  public ReturnAction(final byte value) { set(value); }
  public ReturnAction(final short value) { set(value); }
  public ReturnAction(final int value) { set(value); }
  public ReturnAction(final float value) { set(value); }
  public ReturnAction(final long value) { set(value); }
  public ReturnAction(final double value) { set(value); }
  public ReturnAction(final Object value) { set(value); }

  public void set(final boolean value) {
    this.returnObject = ValueInfo.BOOLEAN;
    this.returnPrimitive = (value) ? 1 : 0;
  }

  public void set(final char value) {
    this.returnObject = ValueInfo.CHAR;
    this.returnPrimitive = ((long)value) & 0xffff;
  }

  public void set(final byte value) {
    this.returnObject = ValueInfo.BYTE;
    // Sign-extended: (byte)-1 is stored as -1L, and returnByte's narrowing cast gives -1 again.
    this.returnPrimitive = value;
  }

  public void set(final short value) {
    this.returnObject = ValueInfo.SHORT;
    this.returnPrimitive = value;
  }

  public void set(final int value) {
    this.returnObject = ValueInfo.INT;
    this.returnPrimitive = value;
  }

  public void set(final float value) {
    this.returnObject = ValueInfo.FLOAT;
    // Stores the raw bits, so NaN payloads and -0.0f round-trip; 1.0f is stored as 0x3f800000, and
    // returnFloat restores it from the low 32 bits.
    this.returnPrimitive = Float.floatToRawIntBits(value);
  }

  public void set(final long returnPrimitive) {
    this.returnObject = ValueInfo.LONG;
    this.returnPrimitive = returnPrimitive;
  }

  public void set(final double value) {
    this.returnObject = ValueInfo.DOUBLE;
    // Stores the raw bits so returnDouble can restore the exact value with longBitsToDouble.
    this.returnPrimitive = Double.doubleToRawLongBits(value);
  }

  public void set(final Object returnObject) {
    // A ValueInfo marker stored as an object would read as a primitive tag, so it is refused; null
    // is accepted.
    if (returnObject != null && returnObject.getClass() == ValueInfo.class) {
      VMLog.warn(LOG_CATEGORY, "value.getClass()=" + returnObject.getClass().getName());
      throw RecompilerError.unsupportedOperation("Cannot set ValueInfo object as return value for Object.");
    }
    this.returnObject = returnObject;
    this.returnPrimitive = ValueInfo.OBJECT.ordinal();
  }

  /**
   * For primitives this yields the type marker, not the value.
   */
  public Object value() {
    return this.returnObject;
  }

  @KeepClassMember
  @Override public final boolean isReturn() { return true; }

  @KeepClassMember
  @Override public boolean returnBoolean() {
    if (this.returnObject == ValueInfo.BOOLEAN) {
      // set(boolean) stores true as 1 and false as 0.
      return this.returnPrimitive == 1;
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override public byte returnByte() {
    if (this.returnObject == ValueInfo.BYTE) {
      return (byte)this.returnPrimitive;
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override public short returnShort() {
    if (this.returnObject == ValueInfo.SHORT) {
      return (short)this.returnPrimitive;
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override public char returnChar() {
    if (this.returnObject == ValueInfo.CHAR) {
      return (char)this.returnPrimitive;
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override public int returnInt() {
    if (this.returnObject == ValueInfo.INT) {
      return (int)this.returnPrimitive;
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override public float returnFloat() {
    if (this.returnObject == ValueInfo.FLOAT) {
      return Float.intBitsToFloat((int)this.returnPrimitive);
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override public long returnLong() {
    if (this.returnObject == ValueInfo.LONG) {
      return this.returnPrimitive;
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override public double returnDouble() {
    if (this.returnObject == ValueInfo.DOUBLE) {
      return Double.longBitsToDouble(this.returnPrimitive);
    }
    throw RecompilerError.unsupportedOperation();
  }

  @KeepClassMember
  @Override public Object returnObject() {
    // An int action whose value equals the OBJECT ordinal also passes this test, but its
    // returnObject is the INT marker, so the check below throws for it.
    if (this.returnPrimitive == ValueInfo.OBJECT.ordinal()) {
      final Object obj = this.returnObject;
      if (obj != null && obj.getClass() == ValueInfo.class) {
        throw RecompilerError.unsupportedOperation("returnObject is ValueInfo type, which is not allowed for Objects.");
      }
      return obj;
    }
    throw RecompilerError.unsupportedOperation();
  }
}

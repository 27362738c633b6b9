/*
 * Forwards every ensureCapacity overload to the matching TaintTrampoline.ensureCapacity, adding
 * three values read straight from the target object through sun.misc.Unsafe: a byte[] at
 * valueOffset, an int at countOffset and a byte at coderOffset. The offsets are fixed per instance
 * by the constructor, so one instance serves objects of a single layout. Java evaluates arguments
 * left to right, so each call reads the array, then the count, then the coder, once, just before
 * the trampoline runs, with the caller's own arguments passed through unchanged ahead of them.
 */
package valvirel.core.tainting;

import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.UnsafeUtils;

import sun.misc.Unsafe;

public final class ByteEnsureCapacityCaller extends EnsureCapacityCaller {
	/**
	 * Copied from UnsafeUtils when the class is initialized; every raw field read below goes
	 * through it.
	 */
	private static Unsafe UNSAFE = UnsafeUtils.UNSAFE;
	
	/**
	 * Raw field offsets within the target object; they must point at a byte[] reference, an int
	 * and a byte respectively, because getObject, getInt and getByte do no type or bounds checks.
	 */
	private final long valueOffset;
	private final long countOffset;
	private final long coderOffset;

	/**
	 * Package-private, so instances come from code in valvirel.core.tainting that supplies the
	 * offsets of the target class.
	 */
	ByteEnsureCapacityCaller(long valueOffset, long countOffset, long coderOffset) {
		this.valueOffset = valueOffset;
		this.countOffset = countOffset;
		this.coderOffset = coderOffset;
	}

	/**
	 * The (byte[]) cast throws ClassCastException if valueOffset holds some other reference; a
	 * null array is passed on as null.
	 */
	public final void ensureCapacity(String string, Object object) {
		TaintTrampoline.ensureCapacity(string, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));
	}

	public final void ensureCapacity(CharSequence chars, Object object) {
		TaintTrampoline.ensureCapacity(chars, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));
	}	

	/**
	 * start and len are passed positionally; this class does not check that they fit within chars.
	 */
	public final void ensureCapacity(CharSequence chars, int start, int len, Object object) {
		TaintTrampoline.ensureCapacity(chars, start, len, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));
	}	


	public final void ensureCapacity(char[] value, Object object) {
		TaintTrampoline.ensureCapacity(value, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));		
	}

	public final void ensureCapacity(char[] value, int offset, int len, Object object) {
		TaintTrampoline.ensureCapacity(value, offset, len, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));		
	}
	
	
	/**
	 * Overloads taking a single value hand it to the trampoline with no index, while the int-index
	 * overloads further down put the index first.
	 */
	public final void ensureCapacity(boolean value, Object object) {
		TaintTrampoline.ensureCapacity(value, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));		
	}

	public final void ensureCapacity(char value, Object object) {
		TaintTrampoline.ensureCapacity(value, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));		
	}
	
	public final void ensureCapacity(int value, Object object) {
		TaintTrampoline.ensureCapacity(value, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));		
	}
	
	public final void ensureCapacity(long value, Object object) {
		TaintTrampoline.ensureCapacity(value, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));
	}

	public final void ensureCapacity(float value, Object object) {
		TaintTrampoline.ensureCapacity(value, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));
	}
	
	public final void ensureCapacity(double value, Object object) {
		TaintTrampoline.ensureCapacity(value, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));
	}

	/**
	 * The index comes first, then the value, then the object and the three read fields, mirroring
	 * the unindexed form.
	 */
	public final void ensureCapacity(int index, String string, Object object) {
		TaintTrampoline.ensureCapacity(index, string, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));
	}

	public final void ensureCapacity(int index, CharSequence cseq, Object object) {
		TaintTrampoline.ensureCapacity(index, cseq, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));
	}

	/**
	 * Unlike the unindexed CharSequence overload, this one carries start and end rather than start
	 * and len.
	 */
	public final void ensureCapacity(int index, CharSequence cseq, int start, int end, Object object) {
		TaintTrampoline.ensureCapacity(index, cseq, start, end, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));
	}	

	public final void ensureCapacity(int index, char[] value, Object object) {
		TaintTrampoline.ensureCapacity(index, value, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));
	}
	
	public final void ensureCapacity(int index, char[] value, int start, int len, Object object) {
		TaintTrampoline.ensureCapacity(index, value, start, len, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));
	}

	public final void ensureCapacity(int index, boolean b, Object object) {
		TaintTrampoline.ensureCapacity(index, b, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));		
	}
	
	public final void ensureCapacity(int index, char c, Object object) {
		TaintTrampoline.ensureCapacity(index, c, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));		
	}

	public final void ensureCapacity(int index, int value, Object object) {
		TaintTrampoline.ensureCapacity(index, value, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));		
	}

	public final void ensureCapacity(int index, long value, Object object) {
		TaintTrampoline.ensureCapacity(index, value, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));		
	}	

	public final void ensureCapacity(int index, float value, Object object) {
		TaintTrampoline.ensureCapacity(index, value, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));		
	}
	
	/**
	 * Last of the indexed overloads; like every method here it returns nothing and keeps no state
	 * between calls.
	 */
	public final void ensureCapacity(int index, double value, Object object) {
		TaintTrampoline.ensureCapacity(index, value, object, (byte[])UNSAFE.getObject(object, valueOffset), UNSAFE.getInt(object, countOffset), UNSAFE.getByte(object, coderOffset));		
	}
}

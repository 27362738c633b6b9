/*
 * Shared base for taint trampolines, in which each taint query and clearing hook is final and
 * forwards to TaintBackend, and each equality test hook forwards to TaintDebugger. A concrete
 * subclass therefore supplies only the four constructor values handed to TaintTrampoline. The
 * static copyOfRange helper resizes TaintData arrays for other tainting code, such as the URL
 * coder trampoline, which relies on it accepting a target range that runs past the end of the
 * source.
 */
package valvirel.core.tainting;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.trampolines.TaintTrampoline;

public abstract class CommonTaintTrampolineImpl extends TaintTrampoline {

	// a cut-down version of Arrays.copyOfRange(TaintData[],int,int)
	public static TaintData[] copyOfRange(TaintData[] original, int from, int to) {
		// A negative length (to before from) fails here with NegativeArraySizeException, before
		// any range check runs; entries of copy that are not filled below stay null.
		final int newLength = to - from;
		final TaintData[] copy = new TaintData[newLength];
		copyOfRangeImpl(original, from, to, original.length, copy, newLength);
		return copy;
	}

	/**
	 * Copies the overlap of [from, to) with the source: for a source of length 5, from 2 and to 8
	 * give a copy of length 6 whose first 3 entries come from indexes 2 to 4 and whose last 3 stay
	 * null. A from equal to the source length copies nothing and is not an error; only a from past
	 * the end reaches copyOfRangeError.
	 */
	private static void copyOfRangeImpl(TaintData[] original, int from, int to, int originalLength, TaintData[] copy, int newLength) {
		if (from < originalLength) {
			System.arraycopy(original, from, copy, 0, to <= originalLength ? newLength : originalLength - from);
		} else if (from > originalLength) {
			copyOfRangeError();
		}
	}

	/**
	 * Reports the bad range to the tainting self-test when that test is enabled, then throws as
	 * Arrays.copyOfRange does for a start beyond the source.
	 */
	private static void copyOfRangeError() {
		if (BuiltInSelfTest.TAINTING.isEnabled()) {
			BuiltInSelfTest.TAINTING.fail("invalid copy range");
		}
		throw new ArrayIndexOutOfBoundsException();
	}

	protected CommonTaintTrampolineImpl(int sourceStringArgCount, int shiftPointer, int objectAsShiftPointer, boolean constructor) {
		super(sourceStringArgCount, shiftPointer, objectAsShiftPointer, constructor);
	}

	/**
	 * These overrides are final, so every subclass answers taint questions from the same backend.
	 */
	@Override
	protected final boolean isNotTaintedImpl(char[] chars) {
		return TaintBackend.isNotTainted(chars);
	}

	@Override
	protected final boolean isNotTaintedImpl(byte[] bytes) {
		return TaintBackend.isNotTainted(bytes);
	}

	@Override
	protected final void clearTaintDataImpl(String arg) {
		TaintBackend.clearTaintData(arg);
	}

	@Override
	protected final boolean isTaintedImpl(String arg) {
		return TaintBackend.isTainted(arg);
	}

	@Override
	protected final boolean isTaintedImpl(StringBuilder arg) {
		return TaintBackend.isTainted(arg);
	}

	@Override
	protected final boolean isTaintedImpl(StringBuffer arg) {
		return TaintBackend.isTainted(arg);
	}

	@Override
	protected final boolean isNotTaintedImpl(String arg) {
		return TaintBackend.isNotTainted(arg);
	}

	@Override
	protected final boolean isNotTaintedImpl(StringBuilder arg) {
		return TaintBackend.isNotTainted(arg);
	}

	@Override
	protected final boolean isNotTaintedImpl(StringBuffer arg) {
		return TaintBackend.isNotTainted(arg);
	}

	@Override
	protected final boolean isNotTaintedImpl(String string1, String string2) {
		return TaintBackend.isNotTainted(string1, string2);
	}

	@Override
	protected final boolean isNotTaintedImpl(String string1, StringBuilder string2) {
		return TaintBackend.isNotTainted(string1, string2);
	}

	@Override
	protected final boolean isNotTaintedImpl(String string1, StringBuffer string2) {
		return TaintBackend.isNotTainted(string1, string2);
	}

	@Override
	protected final boolean isNotTaintedImpl(StringBuilder string1, StringBuffer string2) {
		return TaintBackend.isNotTainted(string1, string2);
	}

	@Override
	protected final boolean isNotTaintedImpl(StringBuilder string1, StringBuilder string2) {
		return TaintBackend.isNotTainted(string1, string2);
	}

	@Override
	protected final boolean isNotTaintedImpl(StringBuffer string1, StringBuffer string2) {
		return TaintBackend.isNotTainted(string1, string2);
	}

	/**
	 * Equality checks go to TaintDebugger rather than TaintBackend, and each overload keeps its
	 * static argument types so that the matching TaintDebugger overload is chosen.
	 */
	@Override
	protected final void testEquals(String string1, String string2) {
		TaintDebugger.testEquals(string1, string2);
	}

	@Override
	protected final void testEquals(CharSequence o1, CharSequence o2) {
		TaintDebugger.testEquals(o1, o2);
	}

	@Override
	protected final void testEquals(String[] array1, String[] array2) {
		TaintDebugger.testEquals(array1, array2);
	}

	@Override
	protected final void testEquals(StringBuffer o1, StringBuffer o2) {
		TaintDebugger.testEquals(o1, o2);
	}

	@Override
	protected final void testEquals(StringBuilder o1, StringBuilder o2) {
		TaintDebugger.testEquals(o1, o2);
	}

	@Override
	protected final void testEquals(StringBuffer o1, String o2) {
		TaintDebugger.testEquals(o1, o2);
	}

	@Override
	protected final void testEquals(StringBuilder o1, String o2) {
		TaintDebugger.testEquals(o1, o2);
	}

}

package valvirel.core.tainting;

import valvirel.core.trampolines.TaintTrampoline;

public abstract class CommonTaintTrampolineImpl extends TaintTrampoline {

	protected CommonTaintTrampolineImpl(int sourceStringArgCount, int shiftPointer, int objectAsShiftPointer, boolean constructor) {
		super(sourceStringArgCount, shiftPointer, objectAsShiftPointer, constructor);
	}

	/**
	 * The overrides from here on only forward to TaintBackend or TaintDebugger, and they are final
	 * so subclasses cannot change that routing.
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
	protected final boolean isNotTaintedImpl(String arg0, String arg1) {
		return TaintBackend.isNotTainted(arg0, arg1);
	}

	@Override
	protected final boolean isNotTaintedImpl(String arg0, StringBuilder arg1) {
		return TaintBackend.isNotTainted(arg0, arg1);
	}

	@Override
	protected final boolean isNotTaintedImpl(String arg0, StringBuffer arg1) {
		return TaintBackend.isNotTainted(arg0, arg1);
	}

	@Override
	protected final boolean isNotTaintedImpl(StringBuilder arg0, StringBuffer arg1) {
		return TaintBackend.isNotTainted(arg0, arg1);
	}

	@Override
	protected final boolean isNotTaintedImpl(StringBuilder arg0, StringBuilder arg1) {
		return TaintBackend.isNotTainted(arg0, arg1);
	}

	@Override
	protected final boolean isNotTaintedImpl(StringBuffer arg0, StringBuffer arg1) {
		return TaintBackend.isNotTainted(arg0, arg1);
	}

	@Override
	protected final void testEquals(String arg0, String arg1) {
		TaintDebugger.testEquals(arg0, arg1);
	}

	@Override
	protected final void testEquals(CharSequence arg0, CharSequence arg1) {
		TaintDebugger.testEquals(arg0, arg1);
	}

	@Override
	protected final void testEquals(String[] arg0, String[] arg1) {
		TaintDebugger.testEquals(arg0, arg1);
	}

	@Override
	protected final void testEquals(StringBuffer arg0, StringBuffer arg1) {
		TaintDebugger.testEquals(arg0, arg1);
	}

	@Override
	protected final void testEquals(StringBuilder arg0, StringBuilder arg1) {
		TaintDebugger.testEquals(arg0, arg1);
	}

	@Override
	protected final void testEquals(StringBuffer arg0, String arg1) {
		TaintDebugger.testEquals(arg0, arg1);
	}

	@Override
	protected final void testEquals(StringBuilder arg0, String arg1) {
		TaintDebugger.testEquals(arg0, arg1);
	}

}

/*
 * Marks strings, string arrays and string buffers as tainted for one taint source, attaching taint
 * data tied to the current servlet event. Each entry point returns its input unchanged when the
 * input is null, when the backend reports the source disabled, or when the value already counts as
 * tainted. Arrays and buffers are changed in place and then returned.
 */
package valvirel.core.tainting;

import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.servlet.TaintDataFactory;
import valvirel.core.trampolines.TaintTrampoline;

public class Tainter {
	protected final TaintSource taintSource;

	public Tainter(TaintSource taintSource) {
		this.taintSource = taintSource;
	}

	public TaintSource getSource() {
		return this.taintSource;
	}

	public Object taint(Object obj) {
		Class<?> cls;
		// Dispatch is on the exact runtime class; anything other than a String or String[] is
		// returned untouched.
		if (obj != null && TaintBackend.isTaintSourceEnabled(this.taintSource)) {
			cls = obj.getClass();
			if (cls == String.class) {
				return this.taint((String) obj);
			}
			if (cls == String[].class) {
				return this.taintStringArray((String[]) obj);
			}
		}
		return obj;
	}

	private String[] taintStringArray(String[] strings) {
		int length;
		TaintData taintData = null;
		if (strings != null && (length = strings.length) > 0 && TaintBackend.isTaintSourceEnabled(this.taintSource)) {
			for (int i = 0; i < length; ++i) {
				String string = strings[i];
				if (string == null || !TaintTrampoline.isNotTainted(string)) continue;
				// each tainted element gets its own copy of the taint data
				taintData = taintData == null ? this.taintDataForString() : taintData.copy();
				strings[i] = TaintBackend.newTaintedString(string, taintData);
			}
		}
		return strings;
	}

	public String taint(String string) {
		if (string != null && TaintBackend.isTaintSourceEnabled(this.taintSource) && TaintTrampoline.isNotTainted(string)) {
			TaintData taintData = this.taintDataForString();
			return TaintBackend.newTaintedString(string, taintData);
		}
		return string;
	}

	protected TaintData taintDataForString() {
		// When metadata is disabled, the shared disabled description is used and the current
		// servlet event is never read; otherwise a null current event leads to the
		// unavailable-request description.
		return TaintData.IS_DISABLED_TAINT_METADATA ? new TaintData(this.taintSource, TaintDescription.DISABLED_DESCRIPTION) : new TaintData(this.taintSource, TaintDescription.fromServletThreadEvent(ServletServiceEvent.getCurrentEvent()));
	}

	public boolean isStringTainted(String string) {
		return TaintTrampoline.isTainted(string);
	}

	public boolean isTaintingEnabled() {
		return TaintBackend.isTaintingEnabled();
	}

	public StringBuffer taint(StringBuffer stringBuffer) {
		if (stringBuffer != null && TaintBackend.isTaintSourceEnabled(this.taintSource) && TaintTrampoline.isNotTainted(stringBuffer)) {
			// Taints the whole range from 0 to length, so an empty buffer gets a zero-length
			// range.
			TaintBackend.setTainted(stringBuffer, 0, stringBuffer.length(), TaintDataFactory.createTaintDataForCurrentServletRequest());
		}
		return stringBuffer;
	}

	public String[] taint(String[] strings) {
		TaintData taintData;
		int length;
		if (strings != null && (length = strings.length) > 0 && TaintBackend.isTaintSourceEnabled(this.taintSource)) {
			taintData = null;
			for (int i = 0; i < length; ++i) {
				String string = strings[i];
				if (string == null || !TaintTrampoline.isNotTainted(string)) continue;
				// Here the data comes from TaintDataFactory rather than taintDataForString. For
				// example, with {"a", null, "b"} and both strings untainted, "a" gets fresh data,
				// null is skipped and "b" gets a copy.
				taintData = taintData == null ? TaintDataFactory.createTaintDataForCurrentServletRequest() : taintData.copy();
				strings[i] = TaintBackend.newTaintedString(strings[i], taintData);
			}
		}
		return strings;
	}
}

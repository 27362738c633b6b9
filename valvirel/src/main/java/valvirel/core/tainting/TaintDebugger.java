/*
 * Supports debugging and built-in self tests for taint tracking: it traces changes to taint data,
 * counts hit/miss lookups, checks test expectations and attaches test TaintData to strings and
 * builders. The static initializer reads the self-test flags, then parses the tracing flag (which
 * may open a trace file and set search strings), then sets up the counters. Each guarded entry
 * method calls startTracing first and stopTracing in a finally block. This per-thread guard makes
 * trace calls made while a trace is already running on that thread return early. Trace text is
 * built in a reusable per-thread StringBuilder and written by writeTrace to the trace file or
 * System.out.
 */
package valvirel.core.tainting;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLongArray;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.JREInfo;

public final class TaintDebugger {

	/**
	 * Falls back to "\n" when the property is absent.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	/**
	 * SimpleDateFormat keeps internal state and is not thread-safe, so traceUpdate formats under a
	 * lock on this instance.
	 */
	private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
	/**
	 * Tag passed to ConsoleLogger for every tracing message.
	 */
	private static final String TRACE_MEMORY_TAINTING_FLAG = Flag.removeObnonexPrefix("com.obnonex.TraceMemoryTainting");
	private static final String BUILT_IN_SELF_TEST_FLAG = Flag.removeObnonexPrefix("com.obnonex.BuiltInSelfTest");
	private static final int MIN_TRACE_BUFFER_LENGTH = 1024; // Initial capacity of each per-thread trace buffer

	/**
	 * Set only by configure when a "file=" command opens its file; while null, writeTrace prints
	 * to System.out.
	 */
	private static PrintStream TRACE_FILE;
	/**
	 * Text following each "?" command; stays null when no "?" command was given, and traceUpdate
	 * then skips the search.
	 */
	private static String[] TRACE_SEARCH_COMMANDS;

	/**
	 * Set once in the static initializer: true only when configure accepted at least one tracing
	 * command.
	 */
	static public final boolean TRACE_TAINTING;
	static public final boolean TEST_TAINTING;
	private static final boolean TEST_TAINTDATA;

	private static final boolean DEBUG_TAINTING; // true if ANY tainting debug is enabled

	private static final boolean IS_IBM = JREInfo.getHostInfo().isIBM();

	/**
	 * Registered as a shutdown hook by configure, because the BufferedOutputStream holds trace
	 * lines until a flush.
	 */
	static final class FlushBufferHook implements Runnable {

		@Override
		public void run() {
			if (TRACE_FILE != null) {
				TRACE_FILE.flush();
			}
		}
	}

	// null unless tracing is enabled
	private static AtomicLongArray[] debugCounters;
	/**
	 * Holds Boolean.TRUE while a guarded entry method runs on this thread and has no value
	 * otherwise; only Boolean.TRUE is ever set, so identity comparison is enough.
	 */
	private static final ThreadLocal<Boolean> IS_CURRENT_THREAD_TRACING = new ThreadLocal<Boolean>();

	// reusable trace buffers, one per thread
	private static final ThreadLocal<StringBuilder> TRACE_BUFFERS = new ThreadLocal<StringBuilder>();

	static {
		// The three flags must be set before DEBUG_TAINTING, and TRACE_TAINTING must be set before
		// resetState, which reads it to decide whether to create counters.
		TEST_TAINTDATA = BuiltInSelfTest.TAINTDATA.isEnabled();
		TEST_TAINTING = BuiltInSelfTest.TAINTING.isEnabled();

		if (TEST_TAINTING && JREInfo.getHostInfo().isJava9Plus()) {
			ConsoleLogger.debug(BUILT_IN_SELF_TEST_FLAG, "When testing TAINTING use '-XX:-CompactStrings' flag to test UTF16 tainting");
		}

		TRACE_TAINTING = initTracing();
		DEBUG_TAINTING = TRACE_TAINTING || TEST_TAINTING || TEST_TAINTDATA;

		resetState();
	}

	// Runs one trace per supported type so the trace paths are exercised once up front
	static void warmupTracing() {
		// traceIsTainted takes the reentry guard itself, so it is not held here
		if (TRACE_TAINTING) {
			// Each call counts one hit or miss for its type, and when TEST_TAINTDATA is on it may
			// attach test TaintData to the new empty value.
			traceIsTainted(new String());
			traceIsTainted(new StringBuilder());
			traceIsTainted(new StringBuffer());
		}
	}

	static boolean isDebuggingEnabled() {
		return DEBUG_TAINTING;
	}

	private static boolean initTracing() {
		// The value is a comma-separated list; for example "file=t.log,?abc" opens t.log and
		// records the search text "abc".
		final String command = Flag.getValue("com.obnonex.TraceMemoryTainting");

		// Tracing turns on only if configure recognised at least one entry; an unknown entry such
		// as "foo" on its own leaves it off.
		if ((command != null) && configure(command.split(","))) {
			BuiltInSelfTest.TAINTDATA.failIfEnabled("com.obnonex.TraceMemoryTainting should not be enabled.");

			ConsoleLogger.warning(TRACE_MEMORY_TAINTING_FLAG, "memory tracing enabled for command=" + command);
			return true;
		}

		return false;
	}

	private static boolean configure(String[] commands) {
		boolean outputTrace = false;
		ArrayList<String> searchCommands = null;

		for (String command : commands) {
			// Everything after "file=" is the file name. If the file cannot be opened, a warning
			// is logged and this entry does not enable output, but other entries still can.
			if (command.startsWith("file=")) {
				final String filename = command.substring("file=".length(), command.length());
				try {
					TRACE_FILE = new PrintStream(new BufferedOutputStream(new FileOutputStream(filename)));
					// Each accepted "file=" entry adds another hook; a later one replaces
					// TRACE_FILE.
					Runtime.getRuntime().addShutdownHook(new Thread(new FlushBufferHook()));
					outputTrace = true;
				} catch (FileNotFoundException e) {
					ConsoleLogger.warning(TRACE_MEMORY_TAINTING_FLAG, "error creating file '" + filename + "'");
				}
			} else if (command.equalsIgnoreCase("true")) {
				outputTrace = true;
			} else if (command.startsWith("?")) {
				outputTrace = true;
				if (searchCommands == null) {
					searchCommands = new ArrayList<String>();
				}
				searchCommands.add(command.substring(1, command.length()));
			}
		}

		if (searchCommands != null) {
			TRACE_SEARCH_COMMANDS = searchCommands.toArray(new String[searchCommands.size()]);
		}

		return outputTrace;
	}

	/**
	 * Guard for the test-only comparisons; only the TAINTING self test may call them.
	 */
	private static void checkTestingIsEnabled() {
		if (!TEST_TAINTING) {
			BuiltInSelfTest.TAINTING.fail("This must not be called when BIST.TAINTING is not enabled");
		}
	}

	// A thread-local allowing efficient reentrance detection.
	//
	// We cannot allow reentrance because this can cause infinite recursion due to
	// toString() explosions.
	//
	// So, every public access method should call startTracing() and remember
	// whether call signalled true. On exit from access method call stopTracing()
	// with signal.
	//
	// Not doing this can cause unwanted recursion into trace methods
	private static boolean startTracing() {
		// Returns true only for the outermost guarded call on this thread and false for nested
		// calls. Callers hand the result to stopTracing, so only the outermost call clears the
		// flag.
		final Boolean isTracing = IS_CURRENT_THREAD_TRACING.get();

		if (isTracing == Boolean.TRUE) {
			return false;
		} else {
			IS_CURRENT_THREAD_TRACING.set(Boolean.TRUE);
			return true;
		}
	}

	/**
	 * A false signal means the call was nested and must leave the outer call's flag alone.
	 */
	private static void stopTracing(boolean signal) {
		if (signal) {
			final Boolean isTracing = IS_CURRENT_THREAD_TRACING.get();
			if (isTracing == Boolean.TRUE) {
				// remove rather than set false, so the thread keeps no entry once tracing ends.
				IS_CURRENT_THREAD_TRACING.remove();
			} else {
				// Null or false here means there was a bug in trace method pair:
				// debug all trace start-end pairs
				startTracing();
				BuiltInSelfTest.TAINTING.fail("unpaired start/stop for tracing");

				// Should never be reached; stop the JVM
				Runtime.getRuntime().halt(1);
			}
		}
	}

	/**
	 * Lets getTaintDataForTesting allow creation only inside a guarded entry method.
	 */
	private static boolean isCurrentThreadTracing() {
		final Boolean isTracing = IS_CURRENT_THREAD_TRACING.get();
		return isTracing == Boolean.TRUE;
	}

	static boolean traceIsNotTainted(CharSequence value) {
		// A nested call gets false from traceIsTainted and so reports true here.
		return !traceIsTainted(value);
	}

	static boolean traceIsTainted(CharSequence value) {
		final boolean signal = startTracing();
		// Inside another trace on this thread the answer is false whatever the value holds, and no
		// stats are counted.
		if (!signal) {
			// recursion detected
			return false;
		}

		try {
			if (value == null) {
				return false; // return false WITHOUT updating stats
			}

			// Without tracing, only an existing lookup is done; nothing is created or counted.
			if (!TRACE_TAINTING) {
				return getTaintDataUnknown(value) != null;
			}

			// With tracing, test TaintData may be created when TEST_TAINTDATA is on, and the
			// lookup counts as a hit or miss under DataType.getType(value).
			final TaintData[] datas = getTaintDataForTesting(value, TEST_TAINTDATA);
			updateIsTaintedStats(DataType.getType(value), datas);

			return datas != null;
		} finally {
			stopTracing(signal);
		}
	}

	/**
	 * Common functionality for typed testEquals.
	 */
	private static void testEqualsCommon(CharSequence expectedValue, CharSequence actualValue) {
		checkTestingIsEnabled();

		// Two nulls are equal and one null fails. Otherwise the values are compared char by char
		// without calling toString; for example "ab" against "abc" fails on length before the loop
		// runs.
		if ((expectedValue == null) && (actualValue == null)) {
			return;
		}
		if (((expectedValue == null) && (actualValue != null)) || ((expectedValue != null) && (actualValue == null))) {
			failedTestEquals(expectedValue, actualValue);
			return;
		}

		if (expectedValue.length() != actualValue.length()) {
			failedTestEquals(expectedValue, actualValue);
			return;
		}

		for (int i = 0; i < expectedValue.length(); i++) {
			if (expectedValue.charAt(i) != actualValue.charAt(i)) {
				failedTestEquals(expectedValue, actualValue);
				return;
			}
		}
	}

	/**
	 * Checks that oldValue is a prefix of newValue and that the last two slots of oldValue
	 * reappear as the last two of newValue. For example, with lengths 5 and 8 it compares old[3],
	 * old[4] with new[6], new[7].
	 */
	static void testExpansion(char[] oldValue, char[] newValue) {
		final boolean signal = startTracing();
		try {
			if (oldValue.length > newValue.length) {
				BuiltInSelfTest.TAINTING.fail("invalid length for oldValue[]/newValue[]");
			}

			for (int i = 0; i < oldValue.length; i++) {
				if (oldValue[i] != newValue[i]) {
					BuiltInSelfTest.TAINTING.fail("newValue[] does not equal oldValue[]");
				}
			}

			if ((oldValue.length >= 2) && ((oldValue[oldValue.length - 2] != newValue[newValue.length - 2])
					|| (oldValue[oldValue.length - 1] != newValue[newValue.length - 1]))) {
				BuiltInSelfTest.TAINTING.fail("invalid taint pointer for oldValue[]/newValue[]");
			}
		} finally {
			stopTracing(signal);
		}
	}

	/**
	 * Same checks as the char[] form, but the trailing group is four bytes; with lengths 6 and 10
	 * it compares old[2..5] with new[6..9].
	 */
	static void testExpansion(byte[] oldValue, byte[] newValue) {
		final boolean signal = startTracing();
		try {
			if (oldValue.length > newValue.length) {
				BuiltInSelfTest.TAINTING.fail("invalid length for oldValue[]/newValue[]");
			}

			for (int i = 0; i < oldValue.length; i++) {
				if (oldValue[i] != newValue[i]) {
					BuiltInSelfTest.TAINTING.fail("newValue[] does not equal oldValue[]");
				}
			}

			if ((oldValue.length >= 4) &&
					((oldValue[oldValue.length - 4] != newValue[newValue.length - 4]) ||
							(oldValue[oldValue.length - 3] != newValue[newValue.length - 3]) ||
							(oldValue[oldValue.length - 2] != newValue[newValue.length - 2]) ||
							(oldValue[oldValue.length - 1] != newValue[newValue.length - 1]))) {

				BuiltInSelfTest.TAINTING.fail("invalid taint pointer for oldValue[]/newValue[]");
			}
		} finally {
			stopTracing(signal);
		}
	}

	/**
	 * Prints both sequences char by char instead of calling toString().
	 */
	private static void failedTestEquals(CharSequence expectedValue, CharSequence actualValue) {
		// The message is built in memory from the chars, so neither sequence's toString is called.
		// The actual value is printed first.
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final PrintStream ps = new PrintStream(output);

		ps.print("CharSequence '");
		printManually(ps, actualValue);
		ps.print("' does not equal CharSequence '");
		printManually(ps, expectedValue);
		ps.print("'");
		ps.println();
		ps.flush();

		BuiltInSelfTest.TAINTING.fail(new String(output.toByteArray()));
	}

	/**
	 * Prints "null" for a null value and otherwise each char in turn, so no toString is called.
	 */
	private static void printManually(PrintStream printer, CharSequence value) {
		if (value == null) {
			printer.print("null");
		} else {
			for (int i = 0; i < value.length(); i++) {
				printer.print(value.charAt(i));
			}
		}
	}

	/**
	 * Mark the BIST as failed and return an AssertionError.
	 */
	public static AssertionError testFailed(Throwable reason) {
		// Returns the error for the caller to throw after the self test has been marked failed.
		final boolean signal = startTracing();
		try {
			BuiltInSelfTest.TAINTING.fail(reason);
			return new AssertionError("test failed");
		} finally {
			stopTracing(signal);
		}
	}

	/**
	 * Mark the BIST as failed and throw an AssertionError.
	 */
	public static AssertionError testFailed(String reason) {
		// Never returns normally; the declared return type still lets callers use it in a throw
		// statement.
		final boolean signal = startTracing();
		try {
			BuiltInSelfTest.TAINTING.fail(reason);
			throw new AssertionError("test failed");
		} finally {
			stopTracing(signal);
		}
	}

	public static void testEquals(String expectedValue, String actualValue) {
		final boolean signal = startTracing();
		try {
			testEqualsCommon(expectedValue, actualValue);
		} finally {
			stopTracing(signal);
		}
	}

	public static void testEquals(CharSequence expectedValue, CharSequence actualValue) {
		final boolean signal = startTracing();
		try {
			testEqualsCommon(expectedValue, actualValue);
		} finally {
			stopTracing(signal);
		}
	}

	/**
	 * Two null arrays are equal. A length mismatch is reported through the lengths as text:
	 * expected 3 and actual 2 gives "CharSequence '2' does not equal CharSequence '3'". After that
	 * each element pair goes through testEqualsCommon.
	 */
	public static void testEquals(String[] expectedValue, String[] actualValue) {
		final boolean signal = startTracing();
		try {
			checkTestingIsEnabled();

			if ((expectedValue == null) && (actualValue == null)) {
				return;
			}

			if (expectedValue.length != actualValue.length) {
				failedTestEquals(Integer.toString(expectedValue.length), Integer.toString(actualValue.length));
			}

			for (int i = 0; i < expectedValue.length; i++) {
				testEqualsCommon(expectedValue[i], actualValue[i]);
			}
		} finally {
			stopTracing(signal);
		}
	}

	public static void testEquals(StringBuffer expectedValue, StringBuffer actualValue) {
		final boolean signal = startTracing();
		try {
			testEqualsCommon(expectedValue, actualValue);
		} finally {
			stopTracing(signal);
		}
	}

	public static void testEquals(StringBuilder expectedValue, StringBuilder actualValue) {
		final boolean signal = startTracing();
		try {
			testEqualsCommon(expectedValue, actualValue);
		} finally {
			stopTracing(signal);
		}
	}

	public static void testEquals(StringBuffer expectedValue, String actualValue) {
		final boolean signal = startTracing();
		try {
			testEqualsCommon(expectedValue, actualValue);
		} finally {
			stopTracing(signal);
		}
	}

	public static void testEquals(StringBuilder expectedValue, String actualValue) {
		final boolean signal = startTracing();
		try {
			testEqualsCommon(expectedValue, actualValue);
		} finally {
			stopTracing(signal);
		}
	}

	/**
	 * Row index into debugCounters: HIT when a lookup found taint data, MISS when it did not.
	 */
	private static enum DebugCounter {
		HIT, MISS
	};

	/**
	 * Writes nothing unless tracing is on. File lines are written under the file's lock, and
	 * console lines under System.out's lock so the prefix and text stay together.
	 */
	private static void writeTrace(String stuff) {
		if (TRACE_TAINTING) {
			if (TRACE_FILE != null) {
				synchronized (TRACE_FILE) {
					TRACE_FILE.println(stuff);
				}
			} else {
				// Synchronized to prevent interleaved output
				synchronized (System.out) {
					System.out.print("Valvirel debug (TraceMemoryTainting): ");
					System.out.println(stuff);
				}
			}
		}
	}

	/**
	 * Drops all counts. When tracing is off, debugCounters stays null, and the stats line then
	 * shows "disabled".
	 */
	final static void resetState() {
		final boolean signal = startTracing();
		try {
			debugCounters = null;

			if (TRACE_TAINTING) {
				initCounters();
			}
		} finally {
			stopTracing(signal);
		}
	}

	/**
	 * Replaces the whole array with zeroed rows, one slot per DataType. It is synchronized so
	 * concurrent resets cannot interleave.
	 */
	private static synchronized void initCounters() {
		final boolean previouslyInitialised = (debugCounters != null);

		debugCounters = new AtomicLongArray[DebugCounter.values().length];

		final int counterSize = DataType.values().length;
		debugCounters[DebugCounter.HIT.ordinal()] = new AtomicLongArray(counterSize);
		debugCounters[DebugCounter.MISS.ordinal()] = new AtomicLongArray(counterSize);

		if (previouslyInitialised) {
			ConsoleLogger.debug(TRACE_MEMORY_TAINTING_FLAG, "Re-Initialised Memory-Tainting profiling counters");
		} else {
			ConsoleLogger.debug(TRACE_MEMORY_TAINTING_FLAG, "Initialised Memory-Tainting profiling counters");
		}
	}

	/**
	 * Reinitialises only if the row is still the one that overflowed. If another thread has
	 * already replaced it, the fresh row is returned without a second reset. Either way both rows
	 * restart from zero.
	 */
	private static synchronized AtomicLongArray resetCounters(AtomicLongArray oldCounters, DebugCounter whichOne) {
		// Avoid repeated initialisation
		AtomicLongArray counterToUpdate = debugCounters[whichOne.ordinal()];

		if (counterToUpdate == oldCounters) {
			initCounters();
			counterToUpdate = debugCounters[whichOne.ordinal()];
		}

		return counterToUpdate;
	}

	/**
	 * Only reached with tracing on, where resetState has already created debugCounters.
	 */
	private static void updateIsTaintedStats(DataType updatedStringBasedType, TaintData[] datas) {
		final DebugCounter whichOne = (datas != null)
				? DebugCounter.HIT
				: DebugCounter.MISS;
		AtomicLongArray counterToUpdate = debugCounters[whichOne.ordinal()];

		if (counterToUpdate != null) {
			long newCount = counterToUpdate.incrementAndGet(updatedStringBasedType.ordinal());
			// incrementAndGet wraps from Long.MAX_VALUE to a negative number; this loop resets the
			// counters and counts again in the fresh row.
			while (newCount < 0) { // check for overflow
				counterToUpdate = resetCounters(counterToUpdate, whichOne);
				newCount = counterToUpdate.incrementAndGet(updatedStringBasedType.ordinal());
			}
		}
	}

	/**
	 * Returns this thread's reusable trace buffer, emptied.
	 */
	private static StringBuilder acquireTraceBuilder() {
		// Each thread reuses one builder. setLength(0) empties it but keeps the capacity it has
		// grown to, and callers turn its contents into a String before they return.
		StringBuilder traceBuffer = TRACE_BUFFERS.get();
		if (traceBuffer == null) {
			traceBuffer = new StringBuilder(MIN_TRACE_BUFFER_LENGTH);
			TRACE_BUFFERS.set(traceBuffer);
		}

		traceBuffer.setLength(0);

		return traceBuffer;
	}

	/**
	 * For example, a copyOf array of length 10 with offset 4 and length 8 clamps 12 to 10 and
	 * writes "COPIED TaintData[] (from=4-10 to=0-8)". A null copyOf writes "NEW TaintData[]
	 * (length=8)".
	 */
	static void traceCopyOf(TaintData[] copyOf, int offset, int length) {
		boolean signal = startTracing();
		try {
			if (!TRACE_TAINTING) {
				return;
			}

			final StringBuilder traceBuilder = acquireTraceBuilder();
			if (copyOf != null) {
				traceBuilder.append("COPIED TaintData[] (from=").append(offset);
				int sourceLimit = offset + length;
				if (copyOf.length < sourceLimit) {
					sourceLimit = copyOf.length;
				}
				traceBuilder.append('-').append(sourceLimit).append(" to=0-");
			} else {
				traceBuilder.append("NEW TaintData[] (length=");
			}

			traceBuilder.append(length).append(')');

			writeTrace(traceBuilder.toString());
		} finally {
			stopTracing(signal);
		}
	}

	public static void traceUpdate(CharSequence charSequence) {
		boolean signal = startTracing();
		try {
			// The lookup never creates data. The nested call's own startTracing returns false, but
			// that form does not check its signal, so it still writes the trace.
			traceUpdate(charSequence, getTaintDataUnknown(charSequence));
		} finally {
			stopTracing(signal);
		}
	}

	public static void traceUpdate(CharSequence charSequence, TaintData[] datas) {
		boolean signal = startTracing();
		try {
			if (!TRACE_TAINTING) {
				return;
			}
			if (datas == null) {
				return;
			}

			final int textLength = charSequence.length();
			final int datasLength = datas.length;

			// Nothing is written for null data, empty text or an empty array.
			if ((textLength == 0) || (datasLength == 0)) {
				return;
			}

			// Nine spaces is the width of the `UPDATED "` prefix, so the marker, stats and source
			// lines line up under the quoted text.
			final int basePadding = 9;

			final StringBuilder traceBuilder = acquireTraceBuilder();

			synchronized (TIMESTAMP_FORMAT) {
				traceBuilder.append(TIMESTAMP_FORMAT.format(new Date())).append('\n');
			}
			traceBuilder.append("UPDATED \"").append(charSequence).append('"');
			traceBuilder.append(LINE_SEPARATOR);
			appendCharInfo(charSequence, datas, basePadding, traceBuilder);
			traceBuilder.append(LINE_SEPARATOR);
			appendCharStatsImpl(charSequence, basePadding, traceBuilder, datas);
			traceBuilder.append(LINE_SEPARATOR);

			// Each call writes one range of identical TaintData and returns where the next range
			// starts, or -1 at the end. For example, [A, A, B, null] writes "0-1 A" and "2-2 B";
			// the null slot is skipped.
			int updateIndex = 0;
			while (updateIndex >= 0) {
				updateIndex = appendCharSources(updateIndex, charSequence, datas, basePadding, traceBuilder);
				traceBuilder.append(LINE_SEPARATOR);
			}

			writeTrace(traceBuilder.toString());

			// Only the first search string found in the text prints a stack trace. It goes to the
			// same place as the trace, showing the call path that produced the matching text.
			if (TRACE_SEARCH_COMMANDS != null) {
				final String stringModified = charSequence.toString();
				for (final String command : TRACE_SEARCH_COMMANDS) {
					if (stringModified.contains(command)) {
						new TraceCommand(command).printStackTrace(TRACE_FILE != null ? TRACE_FILE : System.out);
						break;
					}
				}
			}
		} finally {
			stopTracing(signal);
		}
	}

	/**
	 * Looks up existing data only. With none, it writes the untaintable line with the runtime
	 * class name instead of markers.
	 */
	public static void appendCharInfo(CharSequence charSequence, int basePadding, StringBuilder traceBuilder) {
		boolean signal = startTracing();
		try {
			final TaintData[] datas = getTaintDataUnknown(charSequence);

			if (datas == null) {
				final Class<? extends CharSequence> charSequenceClass = charSequence.getClass();
				appendPadding(basePadding, traceBuilder);
				traceBuilder.append("Untaintable String type=" + charSequenceClass.getName());
			} else {
				appendCharInfo(charSequence, datas, basePadding, traceBuilder);
			}
		} finally {
			stopTracing(signal);
		}
	}

	private static void appendPadding(int basePadding, StringBuilder traceBuilder) {
		for (int i = 0; i < basePadding; i++) {
			traceBuilder.append(' ');
		}
	}

	/**
	 * Writes one marker per char: '^' for a non-null TaintData slot, '-' for a null slot, '_' past
	 * the array's end. '\0' chars get no marker, so for text that contains them the markers shift
	 * left. For example, "abc" with [X, null] gives "^-_".
	 */
	private static void appendCharInfo(CharSequence charSequence, TaintData[] datas, int basePadding, StringBuilder traceBuilder) {
		final int textLength = charSequence.length();
		traceBuilder.ensureCapacity(textLength + basePadding);

		appendPadding(basePadding, traceBuilder);

		// If textLength is bigger than TaintData[] length,
		// the remaining chars have no corresponding TaintData object
		final int datasLength = (datas != null) ? datas.length : 0;

		for (int i = 0; i < textLength; i++) {
			if (charSequence.charAt(i) != '\0') {
				int debugChar = (int) '_';
				if (i < datasLength) {
					debugChar = (int) '-';
					if (datas[i] != null) {
						debugChar = (int) '^';
					}
				}
				traceBuilder.append((char) debugChar);
			}
		}
	}

	/**
	 * Looks up existing data only, so it never attaches test data.
	 */
	public static void appendGenericCharStats(CharSequence charSequence, int basePadding, StringBuilder traceBuilder) {
		boolean signal = startTracing();
		try {
			appendCharStatsImpl(charSequence, basePadding, traceBuilder, getTaintDataForTesting(charSequence, false));
		} finally {
			stopTracing(signal);
		}
	}

	private static void appendCharStatsImpl(CharSequence charSequence, int basePadding, StringBuilder traceBuilder, TaintData[] datas) {
		appendPadding(basePadding, traceBuilder);

		final int textLength = charSequence.length();
		traceBuilder.append("STATS:\t");
		// Capacity is the length for a String and capacity() for a StringBuilder or StringBuffer;
		// "/n" then adds the TaintData array length.
		int capacity = textLength;
		final String sequenceClassName = charSequence.getClass().getName();
		final DataType updatedStringBasedType = DataType.getType(sequenceClassName);

		if (updatedStringBasedType != null) {
			switch (updatedStringBasedType) {
			case STRINGBUILDER:
				capacity = ((StringBuilder) charSequence).capacity();
				break;
			case STRINGBUFFER:
				capacity = ((StringBuffer) charSequence).capacity();
				break;
			default:
				break;
			}
		}

		// For example: "STATS:\tjava.lang.StringBuilder, capacity: 16/16, traces hit/miss: 3/1".
		traceBuilder.append(sequenceClassName).append(", capacity: ").append(capacity);

		if (datas != null) {
			traceBuilder.append('/').append(datas.length);
		}

		traceBuilder.append(", traces hit/miss: ");

		if (debugCounters == null) {
			traceBuilder.append("disabled");
		} else if (updatedStringBasedType != null) {
			traceBuilder.append(debugCounters[DebugCounter.HIT.ordinal()].get(updatedStringBasedType.ordinal()));
			traceBuilder.append('/');
			traceBuilder.append(debugCounters[DebugCounter.MISS.ordinal()].get(updatedStringBasedType.ordinal()));
		} else {
			// Reached when DataType.getType returns null for this class name.
			traceBuilder.append("unsupported");
		}
	}

	public static int appendCharSources(int offset, CharSequence updatedCharSequence, int basePadding, StringBuilder traceBuilder) {
		// Returns -1 when the value has no taint data, after writing the untaintable line, so a
		// caller looping until -1 stops there.
		int nextIndex = -1;
		boolean signal = startTracing();
		try {
			final TaintData[] datas = getTaintDataUnknown(updatedCharSequence);

			if (datas == null) {
				final Class<? extends CharSequence> sequenceClass = updatedCharSequence.getClass();
				appendPadding(basePadding, traceBuilder);
				traceBuilder.append("Untaintable String type=" + sequenceClass.getName());
			} else {
				nextIndex = appendCharSources(offset, updatedCharSequence, datas, basePadding, traceBuilder);
			}
		} finally {
			stopTracing(signal);
		}
		return nextIndex;
	}

	private static TaintData[] getTaintDataUnknown(CharSequence charSequence) {
		// Never creates data, whatever the thread's guard state.
		return getTaintDataForTesting(charSequence, false);
	}

	/**
	 * Appends the next range of equal TaintData starting at offset; returns the
	 * index to continue from, or -1 when done.
	 */
	private static int appendCharSources(int offset, CharSequence updatedCharSequence, TaintData[] datas, int basePadding, StringBuilder traceBuilder) {
		if (datas == null) {
			return -1;
		}

		// currentData starts as null, so null slots at the offset are passed over until the first
		// non-null TaintData opens a range; slots are compared by identity.
		int rangeStart = 0;
		TaintData currentData = null;

		for (int i = offset; i < datas.length; i++) {
			final TaintData taintData = datas[i];
			if (taintData != currentData) {

				if (currentData != null) {
					appendCharSource(traceBuilder, rangeStart, i - 1, currentData, basePadding);
					return i;
				}
				rangeStart = i;
				currentData = taintData;
			}
		}

		if (currentData != null) {
			appendCharSource(traceBuilder, rangeStart, datas.length - 1, currentData, basePadding);
		}

		return -1;
	}

	private static void appendCharSource(StringBuilder traceBuilder, int rangeStart, int rangeEnd, TaintData currentData, int basePadding) {
		// currentData.toString() runs inside the caller's guard, so any trace call it makes
		// returns early.
		appendPadding(basePadding, traceBuilder);
		traceBuilder.append(rangeStart).append('-').append(rangeEnd);
		traceBuilder.append(" \t").append(currentData.toString());
	}

	private static void setTaintDataForTesting(CharSequence charSequence, TaintData[] taintData) {
		// Matches exact classes only; subclasses and other CharSequence types are left unchanged.
		final Class<? extends CharSequence> sequenceClass = charSequence.getClass();

		if (sequenceClass == String.class) {
			TaintBackend.setTaintDataDeprecated((String) charSequence, taintData);
		} else if (sequenceClass == StringBuilder.class) {
			TaintBackend.setTaintData((StringBuilder) charSequence, taintData);
		} else if (sequenceClass == StringBuffer.class) {
			TaintBackend.setTaintData((StringBuffer) charSequence, taintData);
		}
	}

	private static boolean createTestTaintDataForString(String value) {
		// Returns false only when IS_IBM is set and TaintBackend.isStringHashed(value) is true.
		if (IS_IBM) {
			// On IBM JREs no test TaintData is created for hashed Strings
			if (TaintBackend.isStringHashed(value)) {
				return false;
			}
		}

		return true;

	}

	private static TaintData[] getTaintDataForTesting(CharSequence charSequence, boolean allowCreation) {
		// Creation is allowed only while the thread holds the tracing flag, so trace calls made
		// while TaintData is stored hit the reentry guard; nested callers return before this point.
		if (!isCurrentThreadTracing()) {
			// Force no creation outside the guarded entry points, so no TaintData gets
			// stored without the reentry guard held
			allowCreation = false;
		}

		TaintData[] datas = null;

		// Dispatch is by exact class, and other types give null. String data is sized by length
		// and builder data by capacity, so new StringBuilder() with capacity 16 gets 16 slots.
		final Class<? extends CharSequence> sequenceClass = charSequence.getClass();

		if (sequenceClass == String.class) {
			final String str = (String) charSequence;
			datas = TaintStore.IMPL.getTaintData(str);

			if (datas == null && allowCreation) {
				if (createTestTaintDataForString(str)) {
					datas = createTaintDataForTesting(charSequence, charSequence.length());
				}
			}
		} else if (sequenceClass == StringBuilder.class) {
			final StringBuilder builder = (StringBuilder) charSequence;
			datas = TaintStore.IMPL.getTaintData(builder);

			if (datas == null && allowCreation) {
				datas = createTaintDataForTesting(charSequence, ((StringBuilder) charSequence).capacity());
			}
		} else if (sequenceClass == StringBuffer.class) {
			final StringBuffer buffer = (StringBuffer) charSequence;
			datas = TaintStore.IMPL.getTaintData(buffer);

			if (datas == null && allowCreation) {
				datas = createTaintDataForTesting(charSequence, ((StringBuffer) charSequence).capacity());
			}
		}
		return datas;
	}

	static TaintData[] getOrCreateTaintDataForTesting(CharSequence charSequence) {
		boolean signal = startTracing();
		// A nested call returns null without any lookup.
		if (!signal) {
			return null;
		}
		try {
			return getTaintDataForTesting(charSequence, TEST_TAINTDATA);
		} finally {
			stopTracing(signal);
		}
	}

	private static TaintData[] createTaintDataForTesting(CharSequence charSequence, int length) {
		if (!BuiltInSelfTest.TAINTDATA.isEnabled()) {
			BuiltInSelfTest.TAINTDATA.fail("BIST.TAINTDATA is not enabled");
		}

		// One shared test instance fills every slot, so appendCharSources reports a single range
		// from 0 to length-1.
		final TaintData[] datas = new TaintData[length];
		final TaintData taintdata = TaintData.createTestInstance();
		TaintBackend.fill(datas, 0, datas.length, taintdata);
		setTaintDataForTesting(charSequence, datas);
		return datas;
	}

	/**
	 * Created only to capture the stack where a search string matched. The stored command is not
	 * printed, and toString makes the first line of the printed trace "TRACE".
	 */
	static final class TraceCommand extends Throwable {

		private final String command;

		TraceCommand(String command) {
			super();
			this.command = command;
		}

		@Override
		public void printStackTrace(PrintStream s) {
			super.printStackTrace(s);
		}

		@Override
		public String toString() {
			return "TRACE";
		}
	}

	/**
	 * Calls toString on the TaintData's source field under the guard, so trace calls made from
	 * inside it return early.
	 */
	static String toString(TaintData source) {
		final boolean signal = startTracing();
		try {
			return source.source.toString();
		} finally {
			stopTracing(signal);
		}
	}

}

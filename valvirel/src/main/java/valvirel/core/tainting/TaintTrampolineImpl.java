/*
 * Adds string taint tracking by using ASM to redefine String and the string builder classes, so
 * that their hash-code, growth, append/insert, trim and inflation code calls static hooks on
 * TaintTrampoline, and it implements the overridden *Impl methods in this class. initialize picks
 * a JVM-specific subclass. That subclass's constructor warms up the hook methods, registers itself
 * as a ClassFileTransformer, redefines the classes from their JRE class files, and only then
 * publishes itself in IMPL. During redefinition, transform passes each tainted class to
 * OpenJDKClassVisitor, which wraps selected methods in the method visitors below. The growth and
 * trim code keeps a reserved tail past count in builder arrays (two chars or four bytes), and
 * runSelfTests checks tainting, hash codes, growth, trimming, interning and inflation, mostly
 * failing through selfTestFailed.
 */
package valvirel.core.tainting;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.Environment;
import valvirel.core.env.ToStringSupport;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.ClassLoaderUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.DUP;
import static org.objectweb.asm.Opcodes.GETFIELD;
import static org.objectweb.asm.Opcodes.ILOAD;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;
import static org.objectweb.asm.Opcodes.IRETURN;
import static org.objectweb.asm.Opcodes.POP;
import static org.objectweb.asm.Opcodes.RETURN;
import static org.objectweb.asm.Opcodes.SWAP;

public abstract class TaintTrampolineImpl extends TaintTrampoline implements ClassFileTransformer {
    
	/**
	 * Set at the end of the constructor, after the redefinition step has returned; a constructor
	 * that throws earlier leaves the previous value in place.
	 */
	public static TaintTrampolineImpl IMPL;
    
	/**
	 * Upper bound for grown array lengths, eight elements below Integer.MAX_VALUE; the byte path
	 * shifts it right by the coder so that the bound is counted in chars.
	 */
	private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    /**
     * When true, the constructor passes zero for the 16- and 8-bit masks to the superclass, and
     * the expansion hooks run testCacheIndexValues whenever TEST_TAINTING is also set.
     */
    private static final boolean USE_TAINTED_STRING_BUILDER_EXPANSION = 
    		Flag.getBoolean("com.obnonex.UseTaintedStringBuilderExpansion") || BuiltInSelfTest.TAINTING.isEnabled();

    /**
     * Set to true by initialize after its virtualization check and before the JVM-specific
     * instance is built; nothing in this class resets it.
     */
    private static boolean SUPPORTED;
    
    /**
     * Classes whose redefinition this instance drives and accepts in transform; they are compared
     * by identity, not by name.
     */
    private final Class[] taintedClasses;

    /**
     * Internal slash-separated names that parallel taintedClasses, filled in only by
     * recompileTaintedClasses. Entries stay null when no redefinition happened, so
     * isTaintedClass(ClassLoader, String) then matches nothing.
     */
    private final String[] slashedNames;

    /**
     * Computes the value that String.hashCode defines by reading the backing array directly, so it
     * never goes through the rewritten hashCode. It chooses the loop that matches how the running
     * JVM stores string contents.
     */
    static int computeHashCode(String string) {
        if (StringUtils.CHAR_CODED_STRING)
        	return charHashCode(string);
        if (StringUtils.isLatin1Coded(string)) 
        	return latin1HashCode(string);
        return utf16HashCode(string);
    }
    
    /**
     * Char-array layout: offset and count are read only when their Unsafe field offsets are
     * non-negative, otherwise the whole array is hashed. (h << 5) - h equals 31 * h, so "ab" gives
     * 97 * 31 + 98 = 3105.
     */
    private static int charHashCode(String string) {
        char[] value = (char[]) UnsafeUtils.getObject(string, StringUtils.STRING_VALUE_OFFSET);
        int offset = StringUtils.STRING_OFFSET_OFFSET < 0 ? 0 : UnsafeUtils.getInt(string, StringUtils.STRING_OFFSET_OFFSET);
        int last = StringUtils.STRING_COUNT_OFFSET < 0 ? value.length : offset + UnsafeUtils.getInt(string, StringUtils.STRING_COUNT_OFFSET);
        int h = 0;
        for (int ii=offset; ii < last; ii++) {
            h = (h << 5) - h + value[ii];
        }
        return h;
    }

    /**
     * Latin-1 layout stores one byte per char; masking with 0xFF reads each byte as unsigned, so
     * byte 0xE9 adds 233 rather than -23.
     */
    private static int latin1HashCode(String string) {
        byte[] value = StringUtils.getByteValue(string);
        int h = 0;
        for (byte v : value) {
            h = 31 * h + (v & 0xFF);
        }
        return h;
    }

    /**
     * UTF-16 layout stores two bytes per char, so the loop runs over value.length >> 1 chars, and
     * StringUtils.getUtf16Char decodes each one.
     */
    private static int utf16HashCode(String string) {
        byte[] value = StringUtils.getByteValue(string);
        int h = 0;
        for (int ii = 0, last = value.length >> 1; ii < last; ii++) {
            h = 31 * h + StringUtils.getUtf16Char(value, ii);
        }
        return h;
    }
    
    /**
     * Writes the computed hash into the String's hash field through Unsafe before returning it, so
     * later reads of that field see the same value.
     */
    @Override
    protected final int hashCodeImpl(String obj) {
        int h = computeHashCode(obj);
        UnsafeUtils.putInt(obj, StringUtils.STRING_HASH_OFFSET, h);
        return h;
    }

    /**
     * Delegates to TaintStore.IMPL with the string and the hash-field value that the rewritten
     * String.hashCode passes to its hook.
     */
    @Override
    protected final int taintedHashCode(String obj, int hashCode) {
        return TaintStore.IMPL.hashCode(obj, hashCode);
    }
    
    /**
     * Char-array growth hook for builders. It builds a larger copy of newValue and stores it into
     * the builder's value field through Unsafe, bypassing the builder's own growth. Example: a
     * 16-char array with minCapacity 17 becomes 36 chars, and old slots 14 and 15 move to new
     * slots 34 and 35.
     */
    @Override
    protected final void expandCapacityImpl(Object obj, char[] newValue, int minCapacity) {
    	// Checks, before growing, that count has not already reached the reserved tail of the
    	// current array.
    	if (TEST_TAINTING && USE_TAINTED_STRING_BUILDER_EXPANSION) {
    		testCacheIndexValues(obj);
    	}
    	// offset holds the old array length here, not a string offset.
    	int offset = newValue.length;
    	int capacity = newCapacityChar(offset, minCapacity);
        char[] copy = ArraysUtils.copyOf(newValue, capacity);
        // Keeps the reserved tail at the end of the array: the last two chars of the old array
        // move to the last two slots of the new one. An old array shorter than two, or growth of
        // fewer than two slots, skips the move.
        if (offset >= 2 && capacity - offset >= 2) {
	        copy[capacity - 2] = newValue[offset - 2];
	        copy[capacity - 1] = newValue[offset - 1];
	        if (TEST_TAINTING) {
	        	TaintDebugger.testExpansion(newValue, copy);
	        }
        }
        long valueOffset;
        long capacityOffset;
        // Exact class check: any object whose class is not StringBuilder is treated as a
        // StringBuffer.
        if (obj.getClass() == STRING_BUILDER_CLASS) {
	        valueOffset = StringUtils.STRING_BUILDER_VALUE_OFFSET;
	        capacityOffset = StringUtils.STRING_BUILDER_CAPACITY_OFFSET;
        } else {
        	valueOffset = StringUtils.STRING_BUFFER_VALUE_OFFSET;
        	capacityOffset = StringUtils.STRING_BUFFER_CAPACITY_OFFSET;
        }
        UnsafeUtils.putObject(obj, valueOffset, copy);
        // Long.MIN_VALUE marks a builder without a separate capacity field, so the field is
        // written only when it exists.
        if (capacityOffset != Long.MIN_VALUE) {
        	UnsafeUtils.putInt(obj, capacityOffset, capacity);
        }
    }
    
    /**
     * Returns twice the old length plus 2, plus 2 more chars of tail, and at least minCapacity +
     * 2. Example: length 16 with minCapacity 17 gives 36, and with minCapacity 40 gives 42. A
     * non-positive result, which comes from int overflow, or a result above MAX_ARRAY_SIZE goes to
     * hugeCapacityChar instead.
     */
    static int newCapacityChar(int length, int minCapacity) {
        // overflow-conscious code
    	// the capacity is increased with slop capacity at the end
    	int newCapacity = (length << 1) + 2 + 2;
        if (newCapacity - minCapacity < 2) {
        	newCapacity = minCapacity + 2;
        }
        return newCapacity <= 0 || MAX_ARRAY_SIZE - newCapacity < 0
            ? hugeCapacityChar(minCapacity)
            : newCapacity;
    }

    /**
     * Throws OutOfMemoryError only when minCapacity is negative, which is how an overflowed
     * request arrives; otherwise it returns the larger of minCapacity and MAX_ARRAY_SIZE.
     */
    private static int hugeCapacityChar(int minCapacity) {
        if (Integer.MAX_VALUE - minCapacity < 0)                // overflow
            throw new OutOfMemoryError();
        return (minCapacity > MAX_ARRAY_SIZE)
            ? minCapacity : MAX_ARRAY_SIZE;
    }
    
    /**
     * Byte-array counterpart of hugeCapacityChar; both limits are shifted right by the coder so
     * that they are in chars, as minCapacity is.
     */
    private static int hugeCapacityByte(byte coder, int minCapacity) {
    	int max_array_size = MAX_ARRAY_SIZE >> coder;
        if ((Integer.MAX_VALUE >> coder) - minCapacity < 0)               // overflow
            throw new OutOfMemoryError();
        return (minCapacity > max_array_size)
            ? minCapacity : max_array_size;
    }

	/**
	 * Returns the new capacity in chars for a byte array: length >> coder converts bytes to chars,
	 * which are doubled, plus 2, plus a tail of 4 >> coder chars (4 for Latin-1, 2 for UTF-16).
	 * Either way the tail is four bytes once the caller shifts by the coder. Example: Latin-1, 16
	 * bytes, minCapacity 17 gives 38; UTF-16, 32 bytes, minCapacity 17 gives 36 chars.
	 */
	static int newCapacityByte(int length, byte coder, int minCapacity) {
        // overflow-conscious code
    	// the capacity is increased with at least slopCapacity at the end
    	int slopCapacity = 4 >> coder;
		int max_array_size = MAX_ARRAY_SIZE >> coder;
    	int newCapacity = (length >> coder << 1) + 2 + slopCapacity;
        if (newCapacity - minCapacity < slopCapacity) {
        	newCapacity = minCapacity + slopCapacity;
        }
        return newCapacity <= 0 || max_array_size - newCapacity < 0
            ? hugeCapacityByte(coder, minCapacity)
            : newCapacity;
    }
	
	/**
	 * Byte-array growth hook: the char capacity from newCapacityByte is shifted left by the coder
	 * to get bytes, and the last four bytes of the old array move to the last four of the new one.
	 * No capacity field is written on this path. Example: Latin-1, 16 bytes, minCapacity 17 gives
	 * 38 bytes, and old bytes 12..15 land at 34..37.
	 */
	@Override
	protected final void expandCapacityImpl(Object obj, byte[] newValue, byte coder, int minCapacity) {
    	if (TEST_TAINTING && USE_TAINTED_STRING_BUILDER_EXPANSION) {
    		testCacheIndexValues(obj);
    	}
    	int oldLength = newValue.length;
    	int newLength = newCapacityByte(oldLength, coder, minCapacity) << coder;
        byte[] copy = ArraysUtils.copyOf(newValue, newLength);
        if (oldLength >= 4 && newLength - oldLength >= 4) {
	        copy[newLength - 4] = newValue[oldLength - 4];
	        copy[newLength - 3] = newValue[oldLength - 3];
	        copy[newLength - 2] = newValue[oldLength - 2];
	        copy[newLength - 1] = newValue[oldLength - 1];
	        if (TEST_TAINTING) {
	        	TaintDebugger.testExpansion(newValue, copy);
	        }
        }
        long valueOffset;
        if (obj.getClass() == STRING_BUILDER_CLASS) {
	        valueOffset = StringUtils.STRING_BUILDER_VALUE_OFFSET;
        } else {
        	valueOffset = StringUtils.STRING_BUFFER_VALUE_OFFSET;
        }
        UnsafeUtils.putObject(obj, valueOffset, copy);
	}
    
    /**
     * Dispatches on the builder storage layout; both paths shrink the array to count plus the
     * reserved tail, not to count alone.
     */
    @Override
    protected final void trimToSizeImpl(Object obj) {
    	if (StringUtils.CHAR_CODED_STRING_BUILDER) {
    		trimToSizeChar(obj);
    	} else {
    		trimToSizeByte(obj);
    	}
    }
    
    /**
     * Shrinks the array to count << coder bytes plus four tail bytes, and moves the old last four
     * bytes into the new tail. Example: Latin-1 count 4 in a 90-byte array gives 8 bytes, with old
     * bytes 86..89 at 4..7. Nothing changes when the array is already that size or smaller.
     */
    private static final void trimToSizeByte(Object obj) {
    	long valueOffset;
    	long countOffset;
    	byte coder;
    	if (obj.getClass() == STRING_BUILDER_CLASS) {
    		valueOffset = StringUtils.STRING_BUILDER_VALUE_OFFSET;
    		countOffset = StringUtils.STRING_BUILDER_COUNT_OFFSET;
    		coder = StringUtils.getCoder((StringBuilder) obj);
    	} else {
    		valueOffset = StringUtils.STRING_BUFFER_VALUE_OFFSET;
    		countOffset = StringUtils.STRING_BUFFER_COUNT_OFFSET;
    		coder = StringUtils.getCoder((StringBuffer) obj);
    	}
        // count is stored in chars; shifting by the coder converts it to bytes.
        int count = UnsafeUtils.getInt(obj, countOffset) << coder;
        byte[] value = (byte[]) UnsafeUtils.getObject(obj, valueOffset);
        // Adds the four-byte tail so that the trimmed array still ends with the reserved bytes.
        count += 4;
        int valueLength = value.length;
        if (count < valueLength) {
        	byte[] newValue = ArraysUtils.copyOf(value, count);
	        newValue[count - 4] = value[valueLength - 4];
	        newValue[count - 3] = value[valueLength - 3];
	        newValue[count - 2] = value[valueLength - 2];
	        newValue[count - 1] = value[valueLength - 1];
        	UnsafeUtils.putObject(obj, valueOffset, newValue);
        }
    }
    
    /**
     * Char version: shrinks the array to count + 2, moves the last two chars into the new tail,
     * and updates the capacity field when the builder has one. Example: count 3 in a 16-char array
     * gives 5 chars, with old slots 14 and 15 landing at 3 and 4.
     */
    private static final void trimToSizeChar(Object obj) {
    	long valueOffset;
    	long countOffset;
    	long capacityOffset;
    	if (obj.getClass() == STRING_BUILDER_CLASS) {
    		valueOffset = StringUtils.STRING_BUILDER_VALUE_OFFSET;
    		countOffset = StringUtils.STRING_BUILDER_COUNT_OFFSET;
    		capacityOffset = StringUtils.STRING_BUILDER_CAPACITY_OFFSET;
    	} else {
    		valueOffset = StringUtils.STRING_BUFFER_VALUE_OFFSET;
    		countOffset = StringUtils.STRING_BUFFER_COUNT_OFFSET;
    		capacityOffset = StringUtils.STRING_BUFFER_CAPACITY_OFFSET;
    	}
        int count = UnsafeUtils.getInt(obj, countOffset);
        char[] value = (char[]) UnsafeUtils.getObject(obj, valueOffset);
        count += 2;
        int valueLength = value.length;
        if (count < valueLength) {
        	char[] newValue = ArraysUtils.copyOf(value, count);
	        newValue[count - 2] = value[valueLength - 2];
	        newValue[count - 1] = value[valueLength - 1];
        	UnsafeUtils.putObject(obj, valueOffset, newValue);
        	if (capacityOffset != Long.MIN_VALUE) {
        		UnsafeUtils.putInt(obj, capacityOffset, count);
        	}
        }
    }
   
    @Override
    protected final String toStringImpl(Object obj) {
        return ToStringSupport.toString(obj);
    }
    
    /**
     * This method and the tainted and not-tainted checks below forward unchanged to TaintBackend;
     * the testEquals variants forward to TaintDebugger.
     */
    @Override
    protected final void clearTaintDataImpl(String str) {
        TaintBackend.clearTaintData(str);
    }

    @Override
    protected final boolean isTaintedImpl(String obj) {
        return TaintBackend.isTainted(obj);
    }
    
    @Override
    protected final boolean isTaintedImpl(StringBuilder sb) {
        return TaintBackend.isTainted(sb);
    }

    @Override
    protected final boolean isTaintedImpl(StringBuffer sb) {
        return TaintBackend.isTainted(sb);
    }

    @Override
    protected final boolean isNotTaintedImpl(char[] ch) {
    	return TaintBackend.isNotTainted(ch);
    }
    
    @Override
    protected final boolean isNotTaintedImpl(byte[] bb) {
    	return TaintBackend.isNotTainted(bb);
    }
    
    @Override
    protected final boolean isNotTaintedImpl(String str) {
        return TaintBackend.isNotTainted(str);
    }
    
    @Override
    protected final boolean isNotTaintedImpl(StringBuilder sb) {
        return TaintBackend.isNotTainted(sb);
    }

    @Override
    protected final boolean isNotTaintedImpl(StringBuffer sb) {
        return TaintBackend.isNotTainted(sb);
    }

    @Override
    protected final boolean isNotTaintedImpl(String str1, String str2) {
        return TaintBackend.isNotTainted(str1, str2);
    }
    
    @Override
    protected final boolean isNotTaintedImpl(String str1, StringBuilder sb2) {
        return TaintBackend.isNotTainted(str1, sb2);
    }

    @Override
    protected final boolean isNotTaintedImpl(String str1, StringBuffer sb2) {
        return TaintBackend.isNotTainted(str1, sb2);
    }

    @Override
    protected final boolean isNotTaintedImpl(StringBuilder sb1, StringBuffer sb2) {
        return TaintBackend.isNotTainted(sb1, sb2);
    }

    @Override
    protected final boolean isNotTaintedImpl(StringBuilder sb1, StringBuilder sb2) {
        return TaintBackend.isNotTainted(sb1, sb2);
    }

    @Override
    protected final boolean isNotTaintedImpl(StringBuffer sb1, StringBuffer sb2) {
        return TaintBackend.isNotTainted(sb1, sb2);
    }
    
    @Override
    protected final void testEquals(String str1, String str2) {
    	TaintDebugger.testEquals(str1, str2);
    }
    
    @Override
    protected final void testEquals(CharSequence cs1, CharSequence cs2) {
    	TaintDebugger.testEquals(cs1, cs2);
    }

    @Override
    protected final void testEquals(String[] str1, String[] str2) {
    	TaintDebugger.testEquals(str1, str2);
    }

    @Override
    protected final void testEquals(StringBuffer sb1, StringBuffer sb2) {
    	TaintDebugger.testEquals(sb1, sb2);
    }
    
    @Override
    protected final void testEquals(StringBuilder sb1, StringBuilder sb2) {
        TaintDebugger.testEquals(sb1, sb2);
    }

    @Override
    protected final void testEquals(StringBuffer sb1, String str2) {
    	TaintDebugger.testEquals(sb1, str2);
    }
    
    @Override
    protected final void testEquals(StringBuilder sb1, String str2) {
        TaintDebugger.testEquals(sb1, str2);
    }
    
    /**
     * Reports whether initialize has passed its virtualization check.
     */
    static boolean isSupported() {
        return SUPPORTED;
    }
    
	/**
	 * Refuses virtualized environments, forces initialization of the taint support classes, then
	 * builds the subclass that JREInfo selects for the host JVM. The subclass constructor performs
	 * the redefinition, so this method returns only after that has finished.
	 */
	public static TaintTrampolineImpl initialize(Instrumentation inst) throws Exception {
        if (Environment.getEnvironment().isVirtualized()) {
            throw new UnsupportedOperationException();
        }
        SUPPORTED = true;
        // These static initializations run before the constructor below redefines the string
        // classes.
        UnsafeUtils.ensureClassesInitialized(TaintStore.class);
        UnsafeUtils.ensureClassesInitialized(TaintBackend.class);
        UnsafeUtils.ensureClassesInitialized(TaintData.class);
        UnsafeUtils.ensureClassesInitialized(ArraysUtils.class);
        UnsafeUtils.ensureClassesInitialized(TaintCache.class);
        TaintTrampolineImpl impl;
        JREInfo info = JREInfo.getHostInfo();
        if (info.isIBM()) {
            // Any exception thrown by a subclass static initializer, such as the
            // string-compression check in IBMSecureAgentImpl, reaches the caller wrapped in
            // ExceptionInInitializerError.
            impl = new IBMSecureAgentImpl(inst);
        } else if (info.isJRockit()) {
        	impl = new JRockitSecureAgentImpl(inst);
        } else {
        	impl = new OpenJDKSecureAgentImpl(inst);
        }
        return impl;
	}
    
    /**
     * Passes the masks and the self-test flag to the superclass, then redefines the tainted
     * classes only when the subclass asks for the transformer, an Instrumentation is given and the
     * class list is non-empty.
     */
    TaintTrampolineImpl(Instrumentation inst, Class... taintedClasses) throws Exception {
		super(TaintStore.MAGIC_32_BIT_MASK, 
        		USE_TAINTED_STRING_BUILDER_EXPANSION ? 0 : TaintStore.MAGIC_16_BIT_MASK, 
                USE_TAINTED_STRING_BUILDER_EXPANSION ? 0 : TaintStore.MAGIC_8_BIT_MASK,
                		BuiltInSelfTest.TAINTING.isEnabled());
        this.taintedClasses = taintedClasses;
        this.slashedNames = new String[taintedClasses.length];
        if (addClassFileTransformer() && inst != null && taintedClasses != null && taintedClasses.length > 0) {
            recompileTaintedClasses(inst, taintedClasses);
        }
        IMPL = this;
	}
    
    /**
     * Builds one ClassDefinition per class from its JRE class file and records its slashed name.
     * The hook methods are warmed up before this object is added as a transformer, and the
     * transformer is added before redefineClasses so that transform sees each class during
     * redefinition.
     */
    private void recompileTaintedClasses(Instrumentation inst, Class... taintedClasses) throws Exception {
        ClassDefinition[] definitions = new ClassDefinition[taintedClasses.length];
        for (int ii=0; ii<definitions.length; ii++) {
        	Class clazz = taintedClasses[ii];
            this.slashedNames[ii] = clazz.getName().replace('.', '/');
            definitions[ii] = new ClassDefinition(clazz, 
            		ClassLoaderUtils.getJREClassFile(clazz));
        }
        warmupTaintedMethods();
        inst.addTransformer(this);
        // If redefineClasses throws, the exception leaves the constructor before IMPL is assigned.
        inst.redefineClasses(definitions); 
    }
    
    /**
     * Runs hashCodeImpl, the expand hook that matches the JVM's builder layout, and trimToSizeImpl
     * once on throwaway values. Their first execution, including any class loading it needs,
     * therefore happens before the string classes are redefined.
     */
    private void warmupTaintedMethods() {
    	this.hashCodeImpl("value");
    	StringBuilder sb = new StringBuilder(16);
    	if (JREInfo.getHostInfo().isJava9Plus()) {
    		// The byte-array hook is given coder 1 for a UTF-16 builder and 0 otherwise.
    		expandCapacityImpl(sb, new byte[sb.capacity()], StringUtils.isUtf16Coded(sb) ? (byte) 1 : 0, sb.capacity());
    	} else {
    		expandCapacityImpl(sb, new char[sb.capacity()], sb.capacity());
    	}
    	trimToSizeImpl(sb);
    }
    
    /**
     * Matches by identity against the classes given to the constructor; a null argument matches
     * none of them.
     */
    public final boolean isTaintedClass(Class c) {
        for (Class taintedClass : this.taintedClasses) {
            if (c == taintedClass)
            	return true;
        }
        return false;
    }
    
    /**
     * Requires both the slashed name and the defining loader to match, so a same-named class from
     * another loader is not treated as tainted.
     */
    public final boolean isTaintedClass(ClassLoader cl, String className) {
        for (int ii = 0; ii < this.slashedNames.length; ii++) {
            if (className.equals(this.slashedNames[ii])) {
                if (cl == this.taintedClasses[ii].getClassLoader()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rewrites only redefinitions of the tainted classes. Returning null leaves the bytes
     * unchanged, and null is also returned when rewriting throws and failIfEnabled does not turn
     * the failure into an error.
     */
    @Override
    public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain pd, byte[] data) {
    	if (isTaintedClass(classBeingRedefined)) {
	    	try {
	    		return transform(classBeingRedefined, data);
	        } catch (Throwable t) {
	            BuiltInSelfTest.TAINTING.failIfEnabled(t);
	        }
    	}
		return null;
    }
    
    /**
     * The ClassWriter is built with flags 0, so ASM computes neither max stack nor frames, and
     * each visitor reports its own visitMaxs values. Passing the reader lets ASM copy methods that
     * no visitor wraps straight from the original bytes.
     */
    byte[] transform(Class clazz, byte[] data) throws Exception {
    	ClassReader cr = new ClassReader(data);
        ClassWriter cw = new ClassWriter(cr, 0);
        ClassFileInfo info = new ClassFileInfo(data);
        ClassVisitor cv = getClassVisitor(info, clazz, cw);
        cr.accept(cv, 0);
        data = cw.toByteArray();
    	return data;
    }
    
    /**
     * Returns the visitor chain that rewrites one tainted class and writes the result into cw.
     */
    protected abstract ClassVisitor getClassVisitor(ClassFileInfo info, Class clazz, ClassWriter cw) throws Exception;
    
    /**
     * When false, the constructor skips redefinition and the self tests skip their capacity
     * checks.
     */
    protected abstract boolean addClassFileTransformer();

    /**
     * Variant whose static initializer reads a string-compression flag through reflection and
     * refuses to load when it is set; any failure in the lookup counts as compression disabled.
     */
    static final class IBMSecureAgentImpl extends TaintTrampolineImpl {

        static {
            Boolean STRING_COMPRESSION_ENABLED = false;
            try {
	        	Class vm =  Class.forName("com.ibm.oti.vm.VM");
	    		Field f = vm.getDeclaredField("J9_STRING_COMPRESSION_ENABLED");
	    		f.setAccessible(true);
	    		STRING_COMPRESSION_ENABLED = (Boolean) f.getBoolean(null);
        	} catch (Throwable t) {
        		// ignore
        	}
        	if (STRING_COMPRESSION_ENABLED) {
        		throw new UnsupportedOperationException("This Java VM has String compression enabled. Please contact the Quillmark Support team for assistance.");
        	}
        }

        IBMSecureAgentImpl(Instrumentation inst) throws Exception {
            super(inst, getTaintedClasses());
        }

        /**
         * AbstractStringBuilder is looked up through the bootstrap loader without being
         * initialized, and it is left out when absent, so the list holds three or four classes.
         */
        private static Class[] getTaintedClasses() {
            List<Class> list = new ArrayList<Class>();
            list.add(String.class);
            list.add(StringBuilder.class);
            list.add(StringBuffer.class);
            try {
                list.add(Class.forName("java.lang.AbstractStringBuilder", false, null));
            } catch (ClassNotFoundException ex) {}
            return list.toArray(new Class[0]);
        }

		@Override
		protected ClassVisitor getClassVisitor(ClassFileInfo info, Class clazz, ClassWriter cw) throws Exception {
			return new OpenJDKClassVisitor(info, clazz, cw);
		}
        
	    @Override
	    protected boolean addClassFileTransformer() {
	        // Redefinition is requested only when object-header tracing is not supported; the
	        // other two variants use the same rule.
	        return (FastObjectHeaderAccess.isObjectHeaderTracingSupported() ? false : true);
	    }
    }
    
    /**
     * Redefines String, AbstractStringBuilder, StringBuilder and StringBuffer; if
     * AbstractStringBuilder cannot be found, Class.forName throws ClassNotFoundException and
     * construction fails.
     */
    static class OpenJDKSecureAgentImpl extends TaintTrampolineImpl {

    	OpenJDKSecureAgentImpl(Instrumentation inst) throws Exception {
    		super(inst, String.class, Class.forName("java.lang.AbstractStringBuilder", false, null),
    				StringBuilder.class, StringBuffer.class);
    	}

		@Override
		protected ClassVisitor getClassVisitor(ClassFileInfo info, Class clazz, ClassWriter cw) throws Exception {
			return new OpenJDKClassVisitor(info, clazz, cw);
		}
        
	    @Override
	    protected boolean addClassFileTransformer() {
	        return (FastObjectHeaderAccess.isObjectHeaderTracingSupported() ? false : true);
	    }
    	
    }
    
    /**
     * Uses the same class list and visitor as OpenJDKSecureAgentImpl; initialize chooses it when
     * JREInfo reports isJRockit.
     */
    static class JRockitSecureAgentImpl extends TaintTrampolineImpl {

    	JRockitSecureAgentImpl(Instrumentation inst) throws Exception {
    		super(inst, String.class, Class.forName("java.lang.AbstractStringBuilder", false, null),
    				StringBuilder.class, StringBuffer.class);
    	}

		@Override
		protected ClassVisitor getClassVisitor(ClassFileInfo info, Class clazz, ClassWriter cw) throws Exception {
			return new OpenJDKClassVisitor(info, clazz, cw);
		}
        
	    @Override
	    protected boolean addClassFileTransformer() {
	        return (FastObjectHeaderAccess.isObjectHeaderTracingSupported() ? false : true);
	    }
    	
    }
    
    /**
     * Chooses a method rewriter for each method of a tainted class; unmatched methods are copied
     * through untouched.
     */
    static class OpenJDKClassVisitor extends ClassVisitor {
    	
    	final ClassFileInfo classFileInfo;
    	final Class clazz;
    	
    	OpenJDKClassVisitor(ClassFileInfo classFileInfo, Class clazz, ClassVisitor cv) {
    		super(Opcodes.ASM7, cv);
    		this.classFileInfo = classFileInfo;
    		this.clazz = clazz;
    		// On Java 9 and later the rewriters read and write byte arrays with a coder, so a
    		// char-coded layout or any missing coder field offset (Long.MIN_VALUE) is rejected
    		// here, before any method is rewritten.
    		if (JREInfo.getHostInfo().isJava9Plus()) {
	    		if (StringUtils.CHAR_CODED_STRING || StringUtils.STRING_CODER_OFFSET == Long.MIN_VALUE
	    				|| StringUtils.CHAR_CODED_STRING_BUILDER || StringUtils.STRING_BUILDER_CODER_OFFSET == Long.MIN_VALUE
	    				|| StringUtils.CHAR_CODED_STRING_BUFFER || StringUtils.STRING_BUFFER_CODER_OFFSET == Long.MIN_VALUE) {
	    			BuiltInSelfTest.TAINTING.failIfEnabled("Unsupported string coding");
	    			throw new UnsupportedOperationException("Unsupported string coding");
	    		}
    		}
    	}
    	
    	@Override
    	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    		String className = clazz.getName();
    		if (className.equals("java.lang.String")) {
    			if (name.equals("hashCode") && desc.equals("()I")) {
    				mv = new HashCodeVisitor(classFileInfo, mv);
    			} else {
    				mv = new GetFieldHashCodeVisitor(mv);
    			}
    		} else if (className.equals("java.lang.AbstractStringBuilder")
    				|| className.equals("java.lang.StringBuilder")
    				|| className.equals("java.lang.StringBuffer")) { 
    			if (name.equals("trimToSize") && desc.equals("()V")) {
    				mv = new TrimToSizeVisitor(mv);
    			} else if (name.equals("append") && hasPublicInstanceMethodCode(access)) {
    				mv = getAppendVisitor(mv, clazz, desc);
    			} else if (name.equals("insert") && hasPublicInstanceMethodCode(access)) {
    				mv = getInsertVisitor(mv, clazz, desc);
    			} else if (desc.equals("(I)V")) {
    				mv = getExpandCapacityVisitor(mv, clazz, name);
    			} else if (className.equals("java.lang.AbstractStringBuilder") 
    					&& name.equals("inflate") && desc.equals("()V")) {
    				mv = new InflateVisitor(mv, clazz);
    			}
    		}
    		return mv;
    	}
    	
    }
    
    /**
     * Redirects each read of String's cached hash field to a call of String.hashCode(), so String
     * methods that read the field get the value produced by the rewritten hashCode. Both
     * instructions pop the String reference and push an int, so stack depth is unchanged.
     */
    static class GetFieldHashCodeVisitor extends MethodVisitor {
    	
    	private final String hashCodeFieldName;
    	
    	GetFieldHashCodeVisitor(MethodVisitor mv) {
    		super(Opcodes.ASM7, mv);
    		// Accepts either hash or hashCode as the field name; if neither exists,
    		// getDeclaringFieldOrFail reports the failure.
    		Field field = ReflectionUtils.getDeclaringField(String.class, "hash");
    		if (field == null) {
    			field = ReflectionUtils.getDeclaringFieldOrFail(String.class, "hashCode");
    		}
    		hashCodeFieldName = (field).getName();
    	}
    	
    	/**
    	 * Only a GETFIELD on String with the resolved name and type int is replaced; PUTFIELD and
    	 * reads of other fields pass through.
    	 */
    	@Override
    	public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    		 if (opcode == Opcodes.GETFIELD && owner.equals("java/lang/String") &&
    				 name.equals(hashCodeFieldName) && desc.equals("I")) {
    			 mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "hashCode", "()I", false);
    	     } else {
    	    	 super.visitFieldInsn(opcode, owner, name, desc);
    	    }
    	}
    	
    }
    
    /**
     * True for methods that have bytecode and a this reference in local 0, that is, methods that
     * are not native, not abstract and not static.
     */
    static boolean hasPublicInstanceMethodCode(int access) {
    	return ((access & Opcodes.ACC_NATIVE) == 0
    			&& (access & Opcodes.ACC_ABSTRACT) == 0
    			&& (access & Opcodes.ACC_STATIC) == 0);
    }
    
    /**
     * Only these three growth method names are wrapped; any other name gets mv back unchanged.
     */
    static MethodVisitor getExpandCapacityVisitor(MethodVisitor mv, Class clazz, String methodName) {
    	if (methodName.equals("expandCapacity") 
    			|| methodName.equals("ensureCapacity") 
    			|| methodName.equals("ensureCapacityInternal")) {
    		mv = new ExpandCapacityVisitor(mv, clazz);
        }
    	return mv;
    }
    
    /**
     * Wraps insert overloads whose descriptor starts with an int offset followed by a string-like,
     * char-array or primitive argument; others, such as one taking Object, are left alone. Each
     * prefix ends at ')', so '(I[C)' does not match the four-argument char-array form, which has
     * its own entry.
     */
    static MethodVisitor getInsertVisitor(MethodVisitor mv, Class clazz, String desc) {
		if (desc.startsWith("(ILjava/lang/String;)")
			|| desc.startsWith("(ILjava/lang/String;II)")
			|| desc.startsWith("(ILjava/lang/StringBuffer;)")
			|| desc.startsWith("(ILjava/lang/StringBuffer;II)")
			|| desc.startsWith("(ILjava/lang/StringBuilder;)")
			|| desc.startsWith("(ILjava/lang/StringBuilder;II)")
			|| desc.startsWith("(ILjava/lang/AbstractStringBuilder;)")
			|| desc.startsWith("(ILjava/lang/AbstractStringBuilder;II)")
			|| desc.startsWith("(ILjava/lang/CharSequence;)")
			|| desc.startsWith("(ILjava/lang/CharSequence;II)")
			|| desc.startsWith("(I[C)")
			|| desc.startsWith("(I[CII)")
			|| desc.startsWith("(IZ)")
			|| desc.startsWith("(IC)")
			|| desc.startsWith("(II)")
			|| desc.startsWith("(IJ)")
			|| desc.startsWith("(IF)")
			|| desc.startsWith("(ID)")) {
			mv = new EnsureCapacityVisitor(mv, clazz, desc);
		}
    	return mv;
	}
    
    /**
     * Same selection as getInsertVisitor without the leading int offset; append(Object) and any
     * other overload not listed pass through unchanged.
     */
    static MethodVisitor getAppendVisitor(MethodVisitor mv, Class clazz, String desc) {
		if (desc.startsWith("(Ljava/lang/String;)")
			|| desc.startsWith("(Ljava/lang/String;II)")
			|| desc.startsWith("(Ljava/lang/StringBuffer;)")
			|| desc.startsWith("(Ljava/lang/StringBuffer;II)")
			|| desc.startsWith("(Ljava/lang/StringBuilder;)")
			|| desc.startsWith("(Ljava/lang/StringBuilder;II)")
			|| desc.startsWith("(Ljava/lang/AbstractStringBuilder;)")
			|| desc.startsWith("(Ljava/lang/AbstractStringBuilder;II)")
			|| desc.startsWith("(Ljava/lang/CharSequence;)")
			|| desc.startsWith("(Ljava/lang/CharSequence;II)")
			|| desc.startsWith("([C)")
			|| desc.startsWith("([CII)")
			|| desc.startsWith("(Z)")
			|| desc.startsWith("(C)")
			|| desc.startsWith("(I)")
			|| desc.startsWith("(J)")
			|| desc.startsWith("(F)")
			|| desc.startsWith("(D)")) {
			mv = new EnsureCapacityVisitor(mv, clazz, desc);
		}
    	return mv;
	}
    
    /**
     * Inserts a call to the static TaintTrampoline.ensureCapacity hook at the start of an append
     * or insert method. The hook receives the method's own arguments followed by this, this.value,
     * this.count and, on Java 9 and later, this.coder; the original body then runs unchanged.
     */
    static class EnsureCapacityVisitor extends MethodVisitor {
    	
    	/**
    	 * Internal names of the classes that declare the value and count fields, found from the
    	 * class being rewritten, so that the GETFIELD owners name the declaring class rather than
    	 * a subclass.
    	 */
    	private final String valueClass;
    	private final String countClass;
    	private final String inputDesc;
    	/**
    	 * Argument slots of the hook call plus one, taken from its descriptor; visitMaxs uses it
    	 * as a floor for max stack.
    	 */
    	private int stackSlots;
    	
		EnsureCapacityVisitor(MethodVisitor mv, Class clazz, String desc) {
			super(Opcodes.ASM7, mv);
			this.valueClass = ReflectionUtils.getDeclaringFieldOrFail(clazz, "value").getDeclaringClass().getName().replace('.', '/');
			this.countClass = ReflectionUtils.getDeclaringFieldOrFail(clazz, "count").getDeclaringClass().getName().replace('.', '/');
			// Maps builder-typed parameters and return types to CharSequence, so one hook overload
			// serves all builder arguments; the String-with-two-ints form maps too.
			// AbstractStringBuilder; is replaced first because the StringBuilder; replacement
			// would otherwise turn it into AbstractCharSequence;. Example:
			// (Ljava/lang/StringBuffer;II)Ljava/lang/StringBuilder; becomes
			// (Ljava/lang/CharSequence;II)Ljava/lang/CharSequence;.
			this.inputDesc = desc.replace("AbstractStringBuilder;", "CharSequence;")
					.replace("StringBuilder;", "CharSequence;")
					.replace("StringBuffer;", "CharSequence;")
					.replace("String;II", "CharSequence;II");
		}
	    
	    @Override
	    public void visitCode() {
			if (JREInfo.getHostInfo().isJava9Plus()) {
				injectJava9Code();
			} else {
		        injectJava8Code();
			}
	    }
		
		/**
		 * The DUP supplies the this that the value read consumes, leaving one this for the hook's
		 * Object parameter, so the stack holds the arguments, this, value, count and coder.
		 * Example: append(String) gives the descriptor
		 * (Ljava/lang/String;Ljava/lang/Object;[BIB)V, with five argument slots, so stackSlots is
		 * 6.
		 */
		private void injectJava9Code() {
			visitInputValues();
	        mv.visitVarInsn(ALOAD, 0);
	        mv.visitInsn(DUP);
	        mv.visitFieldInsn(GETFIELD, this.valueClass, "value", "[B");
	        mv.visitVarInsn(ALOAD, 0);
	        mv.visitFieldInsn(GETFIELD, this.countClass, "count", "I");
	        mv.visitVarInsn(ALOAD, 0);
	        mv.visitFieldInsn(GETFIELD, this.countClass, "coder", "B");
	        String trampDesc = "(" + getInputDescriptor() + "Ljava/lang/Object;[BIB)V";
			mv.visitMethodInsn(INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "ensureCapacity", trampDesc, false);
			stackSlots = Type.getArgumentsAndReturnSizes(trampDesc) >> 2;
		}
		
		/**
		 * Java 8 form: the same sequence without the coder, reading a char array, with a hook
		 * descriptor that ends in [CI)V.
		 */
		private void injectJava8Code() {
			visitInputValues();
	        mv.visitVarInsn(ALOAD, 0);
	        mv.visitInsn(DUP);
	        mv.visitFieldInsn(GETFIELD, this.valueClass, "value", "[C");
	        mv.visitVarInsn(ALOAD, 0);
	        mv.visitFieldInsn(GETFIELD, this.countClass, "count", "I");
	        String trampDesc = "(" + getInputDescriptor() + "Ljava/lang/Object;[CI)V";
			mv.visitMethodInsn(INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "ensureCapacity", trampDesc, false);
			stackSlots = Type.getArgumentsAndReturnSizes(trampDesc) >> 2;
		}
        
		/**
		 * Pushes each parameter of the wrapped method in order; local 0 holds this, and long and
		 * double parameters take two slots. Example: for (IJ) the int is loaded from slot 1 with
		 * ILOAD and the long from slot 2 with LLOAD.
		 */
		protected void visitInputValues() {
		    int pos = 1; // offset = 1 for instance method
		    Type[] types = Type.getArgumentTypes(this.inputDesc);
	        for (Type type : types) {
	            mv.visitVarInsn(type.getOpcode(Opcodes.ILOAD), pos);
	            pos += type.getSize();
	        }
		}
		
		/**
		 * Returns the parameter part of inputDesc, the text between the parentheses.
		 */
		protected String getInputDescriptor() {
			return this.inputDesc.substring(1, this.inputDesc.indexOf(')'));
		}
		
		/**
		 * The ClassWriter computes no maxs, so the stack limit is raised to cover the inserted
		 * call.
		 */
		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			mv.visitMaxs(Math.max(stackSlots, maxStack), maxLocals);
		}
    	
    }
    
    /**
     * Replaces the whole trimToSize body with a call to the static TaintTrampoline.trimToSize hook
     * followed by a return.
     */
    static class TrimToSizeVisitor extends MethodVisitor {
    	
    	TrimToSizeVisitor(MethodVisitor mv) {
    		super(Opcodes.ASM7, mv);
    	}
    	
        @Override
        public void visitCode() {
            mv.visitVarInsn(ALOAD, 0);
        	mv.visitMethodInsn(INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "trimToSize", "(Ljava/lang/Object;)V", false);
        	mv.visitInsn(RETURN);
        	mv.visitMaxs(1, 1);
        	mv.visitEnd();
        	// With mv null, ASM's MethodVisitor drops every later event, so the original
        	// instructions are discarded after the replacement body has been ended.
        	mv = null;
        }
    	
    }
    
    /**
     * Inserts a call to the static TaintTrampoline.expandCapacity hook at the start of a growth
     * method. The hook receives the requested minimum from local 1, this, this.value and, on Java
     * 9 and later, this.coder; the original body then runs.
     */
    static class ExpandCapacityVisitor extends MethodVisitor {
    	
    	private final String valueClass;
    	
    	ExpandCapacityVisitor(MethodVisitor mv, Class clazz) {
    		super(Opcodes.ASM7, mv);
    		this.valueClass = ReflectionUtils.getDeclaringFieldOrFail(clazz, "value").getDeclaringClass().getName().replace('.', '/');
    	}
    	
    	@Override
    	public void visitCode() {
			if (JREInfo.getHostInfo().isJava9Plus()) {
				injectJava9Code();
			} else {
				injectJava8Code();
			}
    	}
    	
    	/**
    	 * Raises the limits to at least 3 stack slots and 2 locals (this and the int in slot 1),
    	 * since the ClassWriter computes neither.
    	 */
    	@Override
    	 public void visitMaxs(int maxStack, int maxLocals) {
    		super.visitMaxs(Math.max(maxStack, 3), Math.max(maxLocals, 2));
    	}
    	
		private void injectJava9Code() {
    		super.visitVarInsn(ILOAD, 1);
    		super.visitVarInsn(ALOAD, 0);
            super.visitInsn(DUP);
            super.visitFieldInsn(GETFIELD, this.valueClass, "value", "[B");
            super.visitVarInsn(ALOAD, 0);
            // coder is read with valueClass as its owner, so it must be declared in the same class
            // as value.
            super.visitFieldInsn(GETFIELD, this.valueClass, "coder", "B");
    		super.visitMethodInsn(INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), 
    				"expandCapacity", "(ILjava/lang/Object;[BB)V", false);
		}
		
		private void injectJava8Code() {
    		super.visitVarInsn(ILOAD, 1);
    		super.visitVarInsn(ALOAD, 0);
            super.visitInsn(DUP);
            super.visitFieldInsn(GETFIELD, this.valueClass, "value", "[C");
    		super.visitMethodInsn(INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), 
    				"expandCapacity", "(ILjava/lang/Object;[C)V", false);
		}
		
    }
    
    /**
     * Inside inflate, intercepts the store of the new byte array into value. The hook receives
     * this, the new array, the old array and count, and the array it returns is what gets stored.
     */
    static class InflateVisitor extends MethodVisitor {
    	
    	private String valueClass;
    	
    	InflateVisitor(MethodVisitor mv, Class clazz) {
    		super(Opcodes.ASM7, mv);
    		this.valueClass = ReflectionUtils.getDeclaringFieldOrFail(clazz, "value").getDeclaringClass().getName().replace('.', '/');
    	}
    	
        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        	// The hook call consumes the this that the original code pushed for PUTFIELD, so this
        	// is pushed again and swapped under the result to rebuild the PUTFIELD operands.
        	if (opcode == Opcodes.PUTFIELD && owner.equals(this.valueClass)
        			&& name.equals("value") && desc.equals("[B")) {
            	// stack .. THIS .. NEW_VALUE
                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, this.valueClass, "value", "[B");     
                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, this.valueClass, "count", "I");
            	// stack .. THIS .. NEW_VALUE .. OLD_VALUE .. COUNT
                mv.visitMethodInsn(INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), 
                		"inflate", "(Ljava/lang/Object;[B[BI)[B", false);
                mv.visitVarInsn(ALOAD, 0);
                mv.visitInsn(SWAP);
            	// stack .. THIS .. RESULT
        	}
        	super.visitFieldInsn(opcode, owner, name, desc);
        }
    	
    	/**
    	 * At least 4 slots, one for each of the hook's four arguments on the stack at once.
    	 */
    	@Override
   	 	public void visitMaxs(int maxStack, int maxLocals) {
    		super.visitMaxs(Math.max(4, maxStack), maxLocals);
    	}
    	
    }
    
    /**
     * Replaces String.hashCode with a body that passes this and the current hash field value to
     * the static TaintTrampoline.hashCode hook and returns its result; the original body is
     * dropped once mv is null.
     */
    static class HashCodeVisitor extends MethodVisitor {
    	
    	private final int hashVarIndex;
    	
    	private boolean staleHashVar;
    	
    	HashCodeVisitor(ClassFileInfo info, MethodVisitor mv) {
    		 super(Opcodes.ASM7, mv);
    		 int index = info.getMaxLocals("hashCode", "()I");
    		 if (index < 0) {
    			 BuiltInSelfTest.TAINTING.fail("invalid state");
    		 }
    		 this.hashVarIndex = index;
    	}
    	
        @Override
        public void visitCode() {
        	super.visitCode();
        	// Discard the original hashCode computation
            mv.visitVarInsn(ALOAD, 0);
            mv.visitInsn(DUP);
            // Call TaintTrampoline.hashCode(this, this.hash)
        	Field field = ReflectionUtils.getDeclaringField(String.class, "hash");
    		if (field == null) {
    			field = ReflectionUtils.getDeclaringFieldOrFail(String.class, "hashCode");
    		}
            mv.visitFieldInsn(GETFIELD, "java/lang/String", (field).getName(), "I");
        	mv.visitMethodInsn(INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), 
        			"hashCode", "(Ljava/lang/String;I)I", false);
        	// Return the result
        	mv.visitInsn(IRETURN);
        	// Two stack slots, first this twice and then this and the hash value, and one local
        	// for this.
        	mv.visitMaxs(2, 1);
        	mv.visitEnd();
        	mv = null;
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        	if (owner.equals("java/lang/String") && name.equals("hash") && desc.equals("I")) {
        		if (opcode == Opcodes.PUTFIELD) {
        			// after a write to the field the local variable no longer holds its value
        			staleHashVar = true;
        		}
        		if (opcode == Opcodes.GETFIELD && !staleHashVar) {
	        		// drop the object reference and read the local variable instead of the field
        			super.visitInsn(POP);
	        		super.visitVarInsn(ILOAD, this.hashVarIndex);
	        		return;
        		}
        	}
	        super.visitFieldInsn(opcode, owner, name, desc);
        }
        
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
        	// stack is at least DUP GETFIELD TaintTrampoline.hashCode, so we need 3 minimum
        	super.visitMaxs(Math.max(3, maxStack), maxLocals + 1);
        }
        
    }
    
	/**
	 * Always ends by throwing UnsupportedOperationException unless failIfEnabled throws first, so
	 * no caller continues past it. TEST_TAINTING is cleared first so that the StringBuilder
	 * appends below skip the expansion checks in the hooks.
	 */
	private static void selfTestFailed(String... messages) {
        TEST_TAINTING = false;
        StringBuilder sb = new StringBuilder(1000);
        for (String msg : messages) {
        	sb.append(msg);
        }
        BuiltInSelfTest.TAINTING.failIfEnabled(sb.toString());
        String message = "Quillmark Agent failed to verify the current JVM configuration. " +
                "Please contact the Quillmark Support team for assistance.";
        ConsoleLogger.severe(message);
        throw new UnsupportedOperationException(message);
    }
    
    /**
     * Runs the startup checks in a fixed order; a failure normally throws through selfTestFailed
     * and stops the remaining checks.
     */
    public final void runSelfTests() {
    	testStringHashCode();
    	testStringEquals();
    	testExpandCapacity();
    	testTrimToSize();
    	testStringIntern();
    	testStringInflation();
    }
    
    /**
     * Checks that tainting does not disturb interning: the literal interns to itself, a tainted
     * equal copy built through a StringBuilder is a distinct object, and interning that copy
     * returns the original literal.
     */
    void testStringIntern() {
    	String beforeIntern = "value";
    	beforeIntern.hashCode();
    	String afterIntern = beforeIntern.intern();
        if (beforeIntern != afterIntern || TaintStore.IMPL.isTainted(beforeIntern) || TaintStore.IMPL.isTainted(afterIntern)) {
            selfTestFailed("testStringIntern unexpected state");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(beforeIntern);
        // toString produces a new String equal to the literal, and this copy is the one that gets
        // tainted.
        String tainted = sb.toString();
        TaintData[] beforeTaint = getTestDataForBootupTests(tainted.length());
        TaintStore.IMPL.setTaintData(tainted, beforeTaint, true);
        if (!TaintStore.IMPL.isTainted(tainted) || afterIntern == tainted) {
            selfTestFailed("should not be equal");
        }
        // now obtain a reference to the intern value
        String internedTainted = tainted.intern();
        if (afterIntern != internedTainted || beforeIntern != internedTainted) {
            selfTestFailed("string intern failed");
        }
    }
    
    /**
     * Taints a char-for-char copy of a string built at run time and checks that only the copy is
     * tainted, while hash codes and equals in both directions still agree with the untainted
     * original.
     */
    void testStringEquals() {
        String str1 = new Object().toString();
        String str2 = new String(str1.toCharArray());
        TaintData[] beforeTaint = getTestDataForBootupTests(str2.length());
        TaintStore.IMPL.setTaintData(str2, beforeTaint, true);
        if (str1.hashCode() != str2.hashCode()) {
            selfTestFailed("string tainting failed");
        }
        if (TaintStore.IMPL.isTainted(str1) || !TaintStore.IMPL.isTainted(str2)) {
            selfTestFailed("string tainting failed");
        }
        if (!str1.equals(str2) || !str2.equals(str1)) {
            selfTestFailed("string tainting failed");
        }
    }
    
    /**
     * Fills an array of the given length with one shared test TaintData instance; the tests
     * compare such arrays by identity.
     */
    private TaintData[] getTestDataForBootupTests(int length) {
        TaintData single = TaintData.createTestInstance();
        TaintData[] array = new TaintData[length];
        Arrays.fill(array, single);
        return array;
    }
    
    /**
     * Covers an empty builder, Latin-1 content and UTF-16 content ('€' is outside Latin-1), each
     * starting from capacities above and below the content length.
     */
    void testTrimToSize() {
    	
    	testTrimToSizeBuilder(null, 88);
    	testTrimToSizeBuilder("test", 88);
    	testTrimToSizeBuilder("test", 5);
    	testTrimToSizeBuilder("test", 1);
    	testTrimToSizeBuilder("€€€€", 88);
    	testTrimToSizeBuilder("€€€€", 5);
    	testTrimToSizeBuilder("€€€€", 1);
    	
    	testTrimToSizeBuffer(null, 88);
    	testTrimToSizeBuffer("test", 88);
    	testTrimToSizeBuffer("test", 5);
    	testTrimToSizeBuffer("test", 1);
    	testTrimToSizeBuffer("€€€€", 88);
    	testTrimToSizeBuffer("€€€€", 5);
    	testTrimToSizeBuffer("€€€€", 1);
    	
    }
    
    /**
     * Taints a builder, optionally appends, trims, and expects a changed capacity with the same
     * taint array. With redefinition active, capacity must exceed length by the tail: Latin-1
     * 'test' takes 4 + 4 bytes (capacity 8, length 4), UTF-16 '€€€€' takes 8 + 4 bytes (capacity
     * 6, length 4), and an empty Latin-1 builder ends at capacity 4.
     */
    void testTrimToSizeBuilder(String initialString, int initialCapacity) {
    	StringBuilder sb = new StringBuilder(initialCapacity);
    	int initialLength = sb.capacity();
    	TaintData[] beforeTaint = getTestDataForBootupTests(initialLength);
    	TaintStore.IMPL.setTaintData(sb, beforeTaint);
    	if (initialString != null) {
    		sb.append(initialString);
    	}
    	sb.trimToSize();
        if (sb.capacity() == initialLength 
        		|| !TaintStore.IMPL.isTainted(sb) 
        		|| TaintStore.IMPL.getTaintData(sb) != beforeTaint) {
            selfTestFailed("testTrimToSizeBuilder testing failed",
            		" sb.capacity=", Integer.toString(sb.capacity()),
            		" capacity=", Integer.toString(initialLength));
        }
        if (addClassFileTransformer()) {
        	if (StringUtils.CHAR_CODED_STRING_BUFFER) {
        		if (sb.length() != sb.capacity() - 2) {
        			selfTestFailed("char capacity testing failed");
        		}
        	} else if (StringUtils.isLatin1Coded(sb)) {
	        	if (sb.length() != sb.capacity() - 4) {
	            	selfTestFailed("latin1 capacity testing failed");
	            }
	        } else if (StringUtils.isUtf16Coded(sb)) {
	            if (sb.length() != sb.capacity() - 2) {
	            	selfTestFailed("utf16 capacity testing failed");
	            }
	        } else {
	            selfTestFailed("could not complete capacity testing");
	        }
        }
        
    }
    
    /**
     * StringBuffer counterpart of testTrimToSizeBuilder with the same checks.
     */
    void testTrimToSizeBuffer(String initialString, int initialCapacity) {
    	StringBuffer sb = new StringBuffer(initialCapacity);
    	int initialLength = sb.capacity();
    	TaintData[] beforeTaint = getTestDataForBootupTests(initialLength);
    	TaintStore.IMPL.setTaintData(sb, beforeTaint);
    	if (initialString != null) {
    		sb.append(initialString);
    	}
    	sb.trimToSize();
        if (sb.capacity() == initialLength 
        		|| !TaintStore.IMPL.isTainted(sb) 
        		|| TaintStore.IMPL.getTaintData(sb) != beforeTaint) {
            selfTestFailed("trim-to-size testing failed");
        }
        if (addClassFileTransformer()) {
        	if (StringUtils.CHAR_CODED_STRING_BUFFER) {
        		if (sb.length() != sb.capacity() - 2) {
        			selfTestFailed("char capacity testing failed");
        		}
        	} else if (StringUtils.isLatin1Coded(sb)) {
	            if (sb.length() != sb.capacity() - 4) {
	            	selfTestFailed("latin1 capacity testing failed");
	            }
	        } else if (StringUtils.isUtf16Coded(sb)) {
	            if (sb.length() != sb.capacity() - 2) {
	            	selfTestFailed("utf16 capacity testing failed");
	            }
	        } else {
	            selfTestFailed("could not complete capacity testing");
	        }
        }
    }
    
    /**
     * Runs the growth checks on both builder classes for runs of 1 to 32 'X' chars and then 1 to
     * 32 '€' chars.
     */
    void testExpandCapacity() {
    	
        String data = "X";
        for (int ii=0; ii<32; ii++) {
        	testStringBuilderExpansion(data);
        	testStringBufferExpansion(data);
        	data = data.concat("X");
        }
        
        data = "€";
        for (int ii=0; ii<32; ii++) {
        	testStringBuilderExpansion(data);
        	testStringBufferExpansion(data);
        	data = data.concat("€");
        }
        
    }
    
    /**
     * Starts from capacity 8 with taint data attached, appends until the capacity changes, and
     * checks the same taint array after each append. With redefinition active, growth must happen
     * before length passes capacity - 2: for one-char data, growing only on the append that starts
     * at length 8 gives ii = 8, above 6, and fails.
     */
    void testStringBuilderExpansion(String data) {
        StringBuilder sb = new StringBuilder(8);
        int length = sb.capacity();
        TaintData[] dt = getTestDataForBootupTests(length);
        TaintStore.IMPL.setTaintData(sb, dt);
        int ii;
        // The step is the data length, so ii tracks the builder length in chars before each
        // append.
        for (ii = 0; ii < length + 1; ii += data.length()) {
            sb.append(data);
            if (sb.capacity() != length) {
                break;
            } else if (!TaintStore.IMPL.isTainted(sb)) {
                selfTestFailed("StringBuilder is not tainted!",
                		" value=", data, " index=", Integer.toString(ii));
            } else if (TaintStore.IMPL.getTaintData(sb) != dt) {
                selfTestFailed("StringBuilder has different taintData!", 
                		" value=", data, " index=", Integer.toString(ii));
            }
        }
        if (!TaintStore.IMPL.isTainted(sb)) {
            selfTestFailed("StringBuilder is not tainted!", 
            		" value=", data, " index=", Integer.toString(ii));
        } else if (TaintStore.IMPL.getTaintData(sb) != dt) {
            selfTestFailed("StringBuilder has different taintData!", 
            		" value=", data, " index=", Integer.toString(ii));
        } else if (ii > length - 2) {
	        if (addClassFileTransformer()) {
	            selfTestFailed("StringBuilder expansion failed!", 
	            		" value=", data, " index=", Integer.toString(ii));
	        }
        }
    }
    
    /**
     * StringBuffer counterpart of testStringBuilderExpansion with the same checks.
     */
    void testStringBufferExpansion(String data) {
        StringBuffer sb = new StringBuffer(8);
        int length = sb.capacity();
        TaintData[] dt = getTestDataForBootupTests(length);
        TaintStore.IMPL.setTaintData(sb, dt);
        int ii;
        for (ii = 0; ii < length + 1; ii += data.length()) {
        	sb.append(data);
            if (sb.capacity() != length) {
                break;
            } else if (!TaintStore.IMPL.isTainted(sb)) {
                selfTestFailed("StringBuffer is not tainted!", 
                		" value=", data, " index=", Integer.toString(ii));
            } else if (TaintStore.IMPL.getTaintData(sb) != dt) {
                selfTestFailed("StringBuffer has different taintData!", 
                		" value=", data, " index=", Integer.toString(ii));
            }
        }
        if (!TaintStore.IMPL.isTainted(sb)) {
            selfTestFailed("StringBufferr is not tainted!", 
            		" value=", data, " index=", Integer.toString(ii));
        } else if (TaintStore.IMPL.getTaintData(sb) != dt) {
            selfTestFailed("StringBuffer has different taintData!", 
            		" value=", data, " index=", Integer.toString(ii));
        } else if (ii > length - 2) {
        	if (addClassFileTransformer()) {
	            selfTestFailed("StringBuffer expansion failed!", 
	            		" value=", data, " index=", Integer.toString(ii));
	        }
        }
    }
    
    /**
     * Checks that setting and then clearing taint on a string leaves its hash code unchanged; a
     * clear that leaves the string tainted is reported through fail, not selfTestFailed.
     */
    void testStringHashCode() {
        String s = new Object().toString();
        int valueBeforeHashCode = s.hashCode();
        TaintData[] taintData = getTestDataForBootupTests(s.length());
        TaintStore.IMPL.setTaintData(s, taintData, true);
        if (!TaintStore.IMPL.isTainted(s)) {
        	selfTestFailed("string tainting failed");
        }
        if (valueBeforeHashCode != s.hashCode()) {
            selfTestFailed("hash-code value corruption");
        }
        TaintStore.IMPL.setTaintData(s, null, true);
        if (TaintStore.IMPL.isTainted(s)) {
        	BuiltInSelfTest.TAINTING.fail("string tainting failed to clear");
        }
        if (valueBeforeHashCode != s.hashCode()) {
            selfTestFailed("hash-code value corruption");
        }
    }
    
    /**
     * Self-test check called from the expand hooks; any object other than a StringBuilder or
     * StringBuffer is reported as an invalid type.
     */
    static void testCacheIndexValues(Object obj) {
    	if (obj instanceof StringBuilder) {
    		testCacheIndexValuesForStringBuilder((StringBuilder) obj);
    	} else if (obj instanceof StringBuffer) {
    		testCacheIndexValuesForStringBuffer((StringBuffer) obj);
    	} else {
    		BuiltInSelfTest.TAINTING.fail("Invalid type");
    	}
    }
    
    /**
     * Fails when count, converted to array elements, reaches into the reserved tail, the last 2
     * elements of a char array or the last 4 of a byte array. Example: a 16-byte Latin-1 array
     * with count 13 fails because 13 > 12; arrays shorter than the tail are not checked.
     */
    private static void testCacheIndexValuesForStringBuilder(StringBuilder sb) {
        int valueLength = Array.getLength(UnsafeUtils.getObject(sb, StringUtils.STRING_BUILDER_VALUE_OFFSET));
        int count = UnsafeUtils.getInt(sb, StringUtils.STRING_BUILDER_COUNT_OFFSET)
        		<< (StringUtils.CHAR_CODED_STRING_BUILDER ? 0 : StringUtils.getCoder(sb));
        int taintedElements = StringUtils.CHAR_CODED_STRING_BUILDER ? 2 : 4;
        if (valueLength >= taintedElements && count > valueLength - taintedElements) { 
        	selfTestFailed("StringBuilder expand capacity corruption",
            		" valueLenght=", Integer.toString(valueLength),
            		" count=", Integer.toString(count),
            		" taintedElements=", Integer.toString(taintedElements),
            		" value=" + sb.toString());
        }
    }
    
    /**
     * StringBuffer counterpart with the same rule and the same example.
     */
    private static void testCacheIndexValuesForStringBuffer(StringBuffer sb) {
        int valueLength = Array.getLength(UnsafeUtils.getObject(sb, StringUtils.STRING_BUFFER_VALUE_OFFSET));
        int count = UnsafeUtils.getInt(sb, StringUtils.STRING_BUFFER_COUNT_OFFSET)
        		<< (StringUtils.CHAR_CODED_STRING_BUFFER ? 0 : StringUtils.getCoder(sb));
        int taintedElements = StringUtils.CHAR_CODED_STRING_BUFFER ? 2 : 4;
        if (valueLength >= taintedElements && count > valueLength - taintedElements) { 
        	selfTestFailed("StringBuffer expand capacity corruption",
            		" valueLenght=", Integer.toString(valueLength),
            		" count=", Integer.toString(count),
            		" taintedElements=", Integer.toString(taintedElements),
            		" value=" + sb.toString());
        }
    }
    
    /**
     * On Java 9 and later only, calls AbstractStringBuilder.inflate through reflection on Latin-1
     * builders made from the digits of the current time. Each builder class is filled both by
     * append into capacity 128 and through its String constructor. The check is skipped with a
     * warning when inflate cannot be reached.
     */
    void testStringInflation() {
    	if (!JREInfo.getHostInfo().isJava9Plus()) {
    		return;
    	}
    	MethodAccess<StringBuilder> inflate = new MethodAccess<StringBuilder>(
    			"java/lang/AbstractStringBuilder.inflate()V");
    	if (!inflate.isSupported()) {
    		ConsoleLogger.warning("Unable to verify StringBuffer/StringBuilder inflation; "
    				+ "please contact Quillmark Support for assistance.");
    		return;
    	}
    	StringBuffer sb1 = new StringBuffer(128);
    	sb1.append(System.currentTimeMillis());
    	testInflation(sb1, inflate);
    	sb1 = new StringBuffer(String.valueOf(System.currentTimeMillis()));
    	testInflation(sb1, inflate);
    	StringBuilder sb2 = new StringBuilder(128);
    	sb2.append(System.currentTimeMillis());
    	testInflation(sb2, inflate);
    	sb2 = new StringBuilder(String.valueOf(System.currentTimeMillis()));
    	testInflation(sb2, inflate);
    }

	/**
	 * Attaches taint data and forces inflation, then checks that the builder is now UTF-16 coded
	 * and still holds the very same taint array.
	 */
	private void testInflation(CharSequence cs, MethodAccess inflate) {
    	TaintData[] beforeTaint = getTestDataForBootupTests(cs.length());
    	if (beforeTaint == null) {
    		selfTestFailed("testInflation invalid state beforeTaint==null");
    	}
    	if (beforeTaint.length < cs.length()) {
    		selfTestFailed("testInflation invalid state", 
    				" beforeTaint.length=", Integer.toString(beforeTaint.length),
    				" sb.length=", Integer.toString(cs.length()));
    	}
    	if (cs instanceof StringBuilder) {
    		 TaintStore.IMPL.setTaintData((StringBuilder) cs, beforeTaint);
    		 if (TaintStore.IMPL.getTaintData((StringBuilder) cs) != beforeTaint) {
    			 selfTestFailed("testInflation invalid state");
    		 }
    	} else {
    		 TaintStore.IMPL.setTaintData((StringBuffer) cs, beforeTaint);
    		 if (TaintStore.IMPL.getTaintData((StringBuffer) cs) != beforeTaint) {
    			 selfTestFailed("testInflation invalid state");
    		 }
    	}
    	inflate.invoke(cs);
    	TaintData[] afterTaint;
    	if (cs instanceof StringBuilder) {
    		 afterTaint = TaintStore.IMPL.getTaintData((StringBuilder) cs);
    		 if (!StringUtils.isUtf16Coded((StringBuilder) cs)) {
    			 selfTestFailed("testInflation inflation failure");
    		 }
    	} else {
    		 afterTaint = TaintStore.IMPL.getTaintData((StringBuffer) cs);
    		 if (!StringUtils.isUtf16Coded((StringBuffer) cs)) {
    			 selfTestFailed("testInflation inflation failure");
    		 }
    	}
    	if (afterTaint != beforeTaint) {
    		selfTestFailed("testInflation inflation failure");
    	}
    }
    
}

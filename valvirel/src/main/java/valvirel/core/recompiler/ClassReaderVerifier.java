package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.lang.annotation.AnnotationFormatError;
import java.util.Arrays;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.Environment;
import valvirel.core.jaf.util.NonceGenerator;
import valvirel.core.utils.ArraysUtils;

/**
 * ClassReader that checks the class file structure while the constructor runs. It caches constant
 * pool strings, records the code offset of each method, and offers per-instruction checks that the
 * visitor calls during accept.
 */
@Inaccessible
public final class ClassReaderVerifier extends ClassReader implements Opcodes, AdditionalOpcodes {

    /**
     * Read once from the system property. When set, accept prints each exception before converting
     * it.
     */
    private static final boolean ASM_TRACE_ERRORS = Boolean.getBoolean("org.objectweb.asm.TraceErrors");

    //slash-separated
    private static final String[] VERBOSE_LOADING_CLASSES;
    private static final JREInfo GUEST_JRE = Environment.getEnvironment().getApplicationJRE();
    private static final String[] EMPTY_INTERFACES = new String[0];
    /**
     * Only the major number in each pair is compared; the minor column is not read.
     */
    private static final int[][] CLASS_FILE_VERSIONS = {
        {45, 0}, {45, 3}, {46, 0}, {47, 0}, {48, 0}, {49, 0}, {50, 0}, {51, 0}, {52, 0}, {53, 0}, {54, 0}, {55, 0}, {56, 0}, {57, 0}, {58, 0}, {59, 0}, {60, 0}, {61, 0}};


    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    /**
     * Enable no verification.
     */
    private static final boolean NO_VERIFY = Flag.getBoolean("com.obnonex.NoVerify");

    /**
     * Packages whose classes are not verified.
     */
    private static final String[] NO_VERIFY_PACKAGES = {"valvirel", "java", "sun", "javax"};

    static {
        // A comma-separated list of class-name prefixes with dots turned into slashes: "a.b,c"
        // becomes {"a/b", "c"}. An unset flag, or one that splits into no parts such as ",",
        // leaves the list null and turns verbose loading off.
        String str = Flag.getValue("com.obnonex.VerboseClassLoading");
        String[] classes = null;
        if (str != null) {
            classes = str.split(",");
            if (classes.length > 0) {
                for (int i = 0; i < classes.length; i++) {
                    classes[i] = classes[i].replace('.', '/');
                }
            } else {
                classes = null;
            }
        }
        VERBOSE_LOADING_CLASSES = classes;
    }

    /**
     * Checks the class file header and returns the {@code b} parameter.
     *
     * @param className class to verify (or null if unknown at this point)
     * @param b         the class file raw bytes
     * @param off       the start offset of the class file.
     * @param len       the length of the class file to read.
     * @return Unpatched class data.
     * @throws ClassFormatError              if the class header is invalid.
     * @throws UnsupportedClassVersionError  if the class version is not supported.
     * @throws IndexOutOfBoundsException     if the bounds of {@code b} is exceeded.
     */
    private static byte[] verifyClassHeader(final String className, final byte[] b, int off, final int len) {
        // Runs before any header check, so even malformed input is saved.
        if (VERBOSE_LOADING_CLASSES != null && className != null) {
            logVerboseClassLoading(className, b, off, len);
        }
        String cname;
        // The 4 magic bytes plus 2 minor and 2 major version bytes need at least 8 bytes. Shorter
        // input is reported as a bad magic value.
        if (len < 8) {
            cname = toClassNameOrEmpty(className);
            throw classFormatErrorDuringLoading(cname, "Incompatible magic value in class file " + cname, b, off, len);
        }
        // Big-endian. Masking with 0xFF undoes the sign extension of each byte before the shift.
        int magic = ((b[off++] & 0xFF) << 24) | ((b[off++] & 0xFF) << 16)
                | ((b[off++] & 0xFF) << 8) | (b[off++] & 0xFF);
        if (magic != 0xCAFEBABE) {
            cname = toClassNameOrEmpty(className);
            throw classFormatErrorDuringLoading(cname, "Incompatible magic value "
                    + (magic & 0xFFFFFFFFL) + " in class file" + cname, b, off, len);
        }
        // In the class file the minor version comes before the major version.
        int minor = ((b[off++] & 0xFF) << 8) | (b[off++] & 0xFF);
        int major = ((b[off++] & 0xFF) << 8) | (b[off++] & 0xFF);
        if (!isValidMajorMinorVersion(major, minor)) {
            throw new UnsupportedClassVersionError(toClassNameOrEmpty(className)
                    + "Unsupported major.minor version " + major + "." + minor);
        }
        return b;
    }

    /**
     * Returns true if the major version is correct and minor version is correct or exempted from checking.
     *
     * @param major Major version of class to check.
     * @param minor Minor version of class to check.
     * @return true if the major version is correct and minor version is correct or exempted from checking.
     */
    private static boolean isValidMajorMinorVersion(final int major, final int minor) {
        for (int i = 0; i < CLASS_FILE_VERSIONS.length; i++) {
            if (CLASS_FILE_VERSIONS[i][0] == major) {
                final int virtualMajor = GUEST_JRE.getMajorClassVersion();
                // The major version must appear in the table. If the guest JRE's class version is
                // 50 or less, any listed version passes. Otherwise, versions below the guest's
                // pass, and the guest's own version passes only with minor 0. For guest 52: 51.3
                // and 52.0 pass, while 52.3 and 53.0 fail.
                if (virtualMajor <= 50 || major < virtualMajor || major == virtualMajor && minor == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String toClassNameOrEmpty(final String className) {
        // "a.b.C" becomes the message prefix "a/b/C: ", and null becomes "".
        return className == null ? "" : className.replace('.', '/').concat(": ");
    }

    /**
     * Log verbose class loading messages.
     *
     * @param className Class to log loading message for.
     * @param b         the start of the class data.
     * @param off       the offset to the start of the class data.
     * @param len       the length of the class data.
     */
    private static void logVerboseClassLoading(final String className, final byte[] b, final int off, final int len) {
        // Prints once for each matching prefix, so overlapping prefixes print the same class more
        // than once.
        String slashName = className.replace('.', '/');
        for (String pkg : VERBOSE_LOADING_CLASSES) {
            if (slashName.startsWith(pkg)) {
                System.out.println("Obnonex debug (VerboseClassLoading): Loading '" + slashName + "'");
            }
        }
        // Saves the bytes whenever the list is set, whether or not a prefix matched.
        ReentrantClass.saveBeforeToDisk(slashName, b, off, len);
    }

    /**
     * The offset in bytes to where the magic field was found.
     */
    private final int magicIndex;

    /**
     * The length of the class file data in bytes.
     */
    private final int classfileLength;

    /**
     * Class name.
     */
    private final String className;

    /**
     * Super class name or null if the class is java.lang.Object.
     */
    private final String superClassName;

    /**
     * Verify bytecode if true.
     */
    private final boolean doVerification;

    /**
     * The string constants for the class.
     */
    private String[] stringConstants;

    /**
     * The interface names for the class.
     */
    private String[] interfaces;

    /**
     * The offset into the class file bytes of the member instructions.
     */
    private int[] codeIndices;

    /**
     * Target labels.
     */
    private Label[] currentMethodLabels;

    /**
     * True if verifying bytecode instructions.
     */
    private boolean verifyingCode;

    /**
     * Enable verification of UTF-8 characters.
     */
    private boolean verifyUtf8;

    /**
     * Set after the first dump so later errors for the same reader are not logged again.
     */
    private boolean isBadClassFile;

    /**
     * The largest max_stack seen across all Code attributes; peakMaxLocals below does the same for
     * max_locals.
     */
    private int peakMaxStack;

    private int peakMaxLocals;

    /**
     * Creates a ClassReader with class verification.
     *
     * @param cv       visitor
     * @param inClass  the raw bytes of the class.
     * @param off      the start offset in {@code b} of the class. The bytes in
     *                 {@code b[off..off+len]} must contain a valid Java class definition.
     * @param len      the length of the class. The bytes in
     *                 {@code b[off..off+len]} must contain a valid Java class definition.
     * @param cName    name of class to verify (or null if unknown at this point).
     * @throws NullPointerException          class file byte array is null.
     * @throws ClassFormatError              if the class file byte array does not contain a valid Java
     *                                       class definition.
     * @throws UnsupportedClassVersionError  if the class version is not supported.
     */
    ClassReaderVerifier(final ReentrantClassVisitor cv, final String cName, final byte[] inClass, final int off, final int len) {
        // The header must be checked before ClassReader parses the constant pool. An argument
        // expression is the only place that can run before super(). The caller's off is unchanged,
        // so the reader starts at the original offset.
        super(verifyClassHeader(cName, inClass, off, len), off, len);
        this.magicIndex = off;
        this.classfileLength = len;

        // Get the class name/super names without calling verifyConstantPool.
        // Note: this could throw a ClassFormatError.
        if (!isConstantClass(header + 2)) {
            throw formatError();
        }
        // The buffer is sized for the longest Utf8 constant and is shared as scratch space by all
        // name reads.
        final char[] buffer = new char[super.getMaxStringLength()];
        this.className = readClass(header + 2, buffer);

        // The super class name is slash separated, e.g. "java/lang/Object".
        if (!isConstantClass(header + 4) && !className.equals("java/lang/Object")) {
            throw formatError();
        }
        this.superClassName = readClass(header + 4, buffer);
        // Logs again under the internal name when the caller gave no name or a different one.
        if (VERBOSE_LOADING_CLASSES != null && (cName == null || (!className.equals(cName.replace('.', '/'))))) {
            logVerboseClassLoading(className, inClass, off, len);
        }
        // The constant pool scan fills stringConstants. After it, readClass and readUTF8 return
        // cached strings, so the two names read above are not served from the cache.
        this.verifyConstantPool(buffer);
        // off + len is one past the class file. The structural walk must end exactly there.
        this.verifyClassFormat(cv, cName, buffer, off + len);
        this.doVerification = false;
    }

    private void verifyConstantPool(final char[] buffer) {
        final int constantPoolCount = this.getItemCount();

        // Cache of UTF-8 strings and method owner class names, indexed by constant pool index.
        this.stringConstants = new String[constantPoolCount];

        // Verify all UTF-8 entries (check for valid UTF) and method references.
        int index = 1;
        // Index 0 of the constant pool is unused, so the scan starts at 1.
        while (index < constantPoolCount) {
            int currentOffset = this.getItem(index);
            int currentItemType = readByte(currentOffset - 1);
            switch (currentItemType) {
                case 10: // Methodref
                case 11: // InterfaceMethodref
                    verifyMethodref(index, currentOffset, buffer);
                    break;
                case 1: // Utf8
                    verifyUtf8(index, currentOffset, buffer);
                    break;
                case 7: // Class
                case 8: // String
                case 9: // Fieldref
                case 16: // MethodType
                case 15: // MethodHandle
                    break;
                case 3: // Integer
                case 4: // Float
                case 17: // Dynamic
                case 18: // InvokeDynamic
                case 12: // NameAndType
                    break;
                case 5: // Long
                case 6: // Double
                    // Long and Double take two constant pool slots, so the slot that follows is
                    // skipped.
                    index++;
                    break;
                // Any tag not listed above is rejected.
                default:
                    throw this.formatError("invalid constant pool type '" + currentItemType + "'");
            }
            index++;
        }
    }


    /**
     * Store the class name at the first slot if not already set.
     *
     * @param currentOffset Offset to the constant pool entry.
     * @param buffer        String buffer scratch space.
     */
    private void verifyMethodref(int index, final int currentOffset, final char[] buffer) {
        String classOwner = readClass(currentOffset, buffer);
        if (classOwner == null) {
            throw formatError();
        }
        int classIndex = readUnsignedShort(currentOffset);
        // This slot belongs to a Class constant, not a Utf8, so it never collides with the strings
        // stored by verifyUtf8. Only the first reference to a class fills it, and readClass then
        // returns it for that index.
        if (stringConstants[classIndex] == null) {
            stringConstants[classIndex] = classOwner;
        }

        // Verify NAME_TYPE type.
        int currentNameAndTypeItem = this.getItem(readUnsignedShort(currentOffset + 2));
        // A null result means the name or type index reached outside the class data.
        String memberName = readUTF8(currentNameAndTypeItem, buffer);
        if (memberName == null) {
            throw formatError();
        }
        String memberType = readUTF8(currentNameAndTypeItem + 2, buffer);
        if (memberType == null) {
            throw formatError();
        }
        verifyDescriptor(memberType);
    }

    private void verifyUtf8(int index, final int currentOffset, final char[] buffer) {
        int utfLength = readUnsignedShort(currentOffset);
        int currentPosition = currentOffset + 2;
        // The raw bytes in [start, start + length) are checked before decoding, so an invalid
        // sequence is rejected rather than decoded.
        if (!UTF8Verifier.verify(b, currentPosition, currentPosition + utfLength)) {
            throw formatError("invalid UTF8 constant pool entry " + index);
        }
        String utfString = ClassFileInfo.readUtf(b, currentPosition, utfLength, buffer);
        stringConstants[index] = utfString;
    }

    private static boolean checkVerificationStatus(final String className) {
        if (NO_VERIFY) {
            return false;
        }
        if (className == null) {
            return true;
        }
        for (String pkg : NO_VERIFY_PACKAGES) {
            if (className.startsWith(pkg) && className.length() >= pkg.length() + 1) {
                char ch = className.charAt(pkg.length());
                if (ch == '/' || ch == '.') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Computes the offset of the code of each method in b.
     *
     * @param cv     class visitor
     * @param buffer the string buffer scratch space.
     */
    private void computeCodeIndices(final ReentrantClassVisitor cv, char[] buffer) {
        // There should be no existing values.
        if (codeIndices != null) {
            throw RecompilerError.invalidState();
        }
        int offset = this.header + 6;
        offset += this.readUnsignedShort(offset) * 2 + 2; // interfaces_count

        // Skip over the fields attributes.
        int fieldsCount = this.readUnsignedShort(offset);
        offset += 2;
        for (; fieldsCount > 0; --fieldsCount) {
            final String name = readUTF8(offset + 2, buffer);
            final String descriptor = readUTF8(offset + 4, buffer);
            cv.addMemberInfo(name, descriptor);
            int attributesCount = this.readUnsignedShort(offset + 6);
            offset += 8;
            for (; attributesCount > 0; --attributesCount) {
                offset += 6 + this.readInt(offset + 2);
            }
        }

        // Store code indexes
        int methodsCount = this.readUnsignedShort(offset);
        offset += 2;
        this.codeIndices = new int[methodsCount];
        for (int m = 0; m < this.codeIndices.length; m++) {
            final String name = readUTF8(offset + 2, buffer);
            final String descriptor = readUTF8(offset + 4, buffer);
            cv.addMemberInfo(name, descriptor);

            int attributesCount = this.readUnsignedShort(offset + 6);
            offset += 8;
            for (; attributesCount > 0; --attributesCount) {
                String attrName = this.verifyAttributeNameIndex(offset, buffer);
                if (attrName.equals("Code")) {
                    this.codeIndices[m] = offset + 8 + 6;
                    checkHighestMax(offset);
                }
                offset += 6 + this.readInt(offset + 2);
            }
        }
    }

    /**
     * Verify the class format.
     *
     * @param cv  class visitor
     * @param cName class name
     * @param buffer string buffer
     * @param end one past end offset to class file
     */
    private void verifyClassFormat(final ReentrantClassVisitor cv, final String cName, final char[] buffer, final int end) {
        if (this.className == null) {
            throw classFormatError("Invalid this class index in constant pool in class file " + cName.replace('.', '/'));
        }
        // Each step returns the offset where the next section begins: interfaces, then fields,
        // then methods, then class attributes. A final offset that differs from end means the file
        // has trailing bytes or the lengths are inconsistent.
        if (verifyClassAttributes(verifyMethods(cv, verifyFields(cv, verifyInterfaces(buffer), buffer), buffer), buffer) != end) {
            throw classFormatError("??? we read past the end of the classfile");
        }
    }

    /**
     * Verify the interface.
     * <p>
     * This over-reads to read the interface table to cache the interface names
     * in {@link #interfaces}.
     *
     * @param buf the buffer that is used temporarily to read constant pool
     *            strings.
     * @return the offset after the interface table.
     */
    private int verifyInterfaces(final char[] buf) {
        // header + 6 skips access_flags, this_class and super_class (2 bytes each) to reach
        // interfaces_count. Each entry is a 2-byte Class index.
        int interfaceOffset = this.header + 6;
        int interfacesCount = this.readUnsignedShort(interfaceOffset);
        if (interfacesCount == 0) {
            // A zero count shares a single empty array instead of allocating one.
            this.interfaces = EMPTY_INTERFACES;
            return interfaceOffset + 2;
        }
        this.interfaces = new String[interfacesCount];
        interfaceOffset += 2;
        for (int i = 0; i < interfacesCount; i++) {
            if (!this.isConstantClass(interfaceOffset)) {
                throw this.formatError();
            }
            this.interfaces[i] = this.readClass(interfaceOffset, buf);
            interfaceOffset += 2;
        }
        return interfaceOffset;
    }

    /**
     * Verify fields starting at the specified offset.
     *
     * @param cv             recompiled class visitor
     * @param fieldsOffset start the offset of field_info in class file.
     * @param buffer         String buffer scratch space.
     * @return index of the first byte after verify.
     */
    private int verifyFields(final ReentrantClassVisitor cv, final int fieldsOffset, final char[] buffer) {
        int numFields = this.readUnsignedShort(fieldsOffset);
        int offset = fieldsOffset + 2;
        for (int i = 0; i < numFields; i++) {
            // field_info uses the same layout as method_info. An empty name or descriptor is
            // rejected.
            String fieldName = readUTF8(offset + 2, buffer);
            String fieldDesc = readUTF8(offset + 4, buffer);

            if (fieldName.length() == 0 || fieldDesc.length() == 0) {
                throw this.formatError();
            }
            cv.addMemberInfo(fieldName, fieldDesc);
            offset = this.verifyFieldAttributes(offset + 6, buffer, i);
        }

        return offset;
    }

    /**
     * Verify fields attributes.
     *
     * @param offset starting offset of field attributes in class file.
     * @param buffer String buffer scratch space.
     * @param fieldIndex the index of the field being processed.
     * @return the offset of the next field.
     */
    private int verifyFieldAttributes(final int offset, final char[] buffer, final int fieldIndex) {
        // Verify ConstantValue information
        boolean seenRuntimeInvisibleTypeAnnotations = false;
        boolean seenRuntimeVisibleTypeAnnotations = false;
        boolean seenValue = false;
        int currentOffset = offset;
        int numAttributes = this.readUnsignedShort(offset);
        currentOffset += 2;
        for (int i = 0; i < numAttributes; i++) {
            // Unrecognized attributes are skipped without checks. Repeats of ConstantValue or of
            // either type annotation attribute are rejected.
            int attrLength = this.readInt(currentOffset + 2);
            String attrName = this.verifyAttributeNameIndex(currentOffset, buffer);
            if (attrName.equals("ConstantValue")) {
                this.verifyConstantValueAttribute(currentOffset, seenValue);
                seenValue = true;
            } else if (attrName.equals("RuntimeInvisibleTypeAnnotations")) {
                checkDuplicateAttribute(seenRuntimeInvisibleTypeAnnotations, attrName);
                seenRuntimeInvisibleTypeAnnotations = true;
            } else if (attrName.equals("RuntimeVisibleTypeAnnotations")) {
                checkDuplicateAttribute(seenRuntimeVisibleTypeAnnotations, attrName);
                seenRuntimeVisibleTypeAnnotations = true;
            }
            currentOffset += 6 + attrLength;
        }
        return currentOffset;
    }

    /**
     * Verify the ConstantValue attribute of a field.
     *
     * @param currentOffset offset of the attribute in the class file.
     * @param seenValue     true if a ConstantValue attribute was already seen for the field.
     * @throws ClassFormatError if the field has an invalid constant value attribute.
     */
    private void verifyConstantValueAttribute(int currentOffset, boolean seenValue) {
        checkDuplicateAttribute(seenValue, "ConstantValue");
        int attrLength = super.readInt(currentOffset + 2);
        // ConstantValue always holds a single 2-byte index, and that index must lie in 1..count-1.
        if (attrLength != 2) {
            throw classFormatError("Invalid ConstantValue field attribute length " + attrLength + " in class file " + this.className);
        }
        int constantvalueIndex = super.readUnsignedShort(currentOffset + 6);
        if (constantvalueIndex == 0 || constantvalueIndex >= super.getItemCount()) {
            throw classFormatError("Bad initial value index " + constantvalueIndex
                    + " in ConstantValue attribute in class file " + this.className);
        }
    }

    /**
     * Verify the methods.
     *
     * @param cv recompiled class visitor
     * @param methodsOffset the offset to the method_info in the class file.
     * @param buffer String buffer scratch space.
     * @return the offset after the last method_info.
     */
    private int verifyMethods(final ReentrantClassVisitor cv, final int methodsOffset, final char[] buffer) {
        int methodsCount = this.readUnsignedShort(methodsOffset);
        // One slot per method. 0 means no Code attribute has been seen yet.
        this.codeIndices = new int[methodsCount];
        int offset = methodsOffset + 2;
        for (int i = 0; i < methodsCount; i++) {
            int modifers = this.readUnsignedShort(offset);
            // method_info holds access flags, name index and descriptor index (2 bytes each),
            // followed by its attributes at +6.
            String name = readUTF8(offset + 2, buffer);
            String desc = readUTF8(offset + 4, buffer);
            cv.addMemberInfo(name, desc);
            offset = this.verifyMethodAttributes(modifers, name, desc, offset + 6, buffer, i);
        }
        return offset;
    }

    private int verifyMethodAttributes(final int modifers, final String methodName, final String methodType, final int offset, final char[] buffer, final int methodIndex) {
        boolean seenRuntimeInvisibleTypeAnnotations = false;
        boolean seenRuntimeVisibleTypeAnnotations = false;
        boolean seenExceptions = false;
        boolean seenMethodParameters = false;
        int currentOffset = offset;
        int e = this.readUnsignedShort(offset);
        currentOffset += 2;
        for (int attributesCount = 0; attributesCount < e; attributesCount++) {
            // The length is read before the name is checked. Every attribute is skipped by its
            // 6-byte header plus its declared length, whether or not it is recognized.
            final int attrLen = this.readInt(currentOffset + 2);
            String attrName = this.verifyAttributeNameIndex(currentOffset, buffer);
            if (attrName.equals("Exceptions")) {
                checkDuplicateAttribute(seenExceptions, attrName);
                seenExceptions = true;
            } else if (attrName.equals("Code")) {
                // Native or abstract methods may carry a Code attribute only if they are <clinit>
                // or have a ()V descriptor.
                if ((modifers & ACC_NATIVE) != 0 || (modifers & ACC_ABSTRACT) != 0) {
                    // allow these methods to have a Code attribute
                    // provided that they are <clinit> or have the ()V signature.
                    if (methodName.equals("<clinit>") || methodType.equals("()V")) {
                        // will continue verification below
                    } else {
                        throw this.formatError();
                    }
                }
                // The declared length is passed so that the nested walk can be checked against it.
                verifyCodeAttribute(currentOffset, buffer, methodIndex, attrLen);
            } else if (attrName.equals("RuntimeInvisibleTypeAnnotations")) {
                checkDuplicateAttribute(seenRuntimeInvisibleTypeAnnotations, attrName);
                seenRuntimeInvisibleTypeAnnotations = true;
            } else if (attrName.equals("RuntimeVisibleTypeAnnotations")) {
                checkDuplicateAttribute(seenRuntimeVisibleTypeAnnotations, attrName);
                seenRuntimeVisibleTypeAnnotations = true;
            } else if (attrName.equals("MethodParameters")) {
                checkDuplicateAttribute(seenMethodParameters, attrName);
                seenMethodParameters = true;
            }
            // always skip
            currentOffset += 6 + attrLen;
        }
        return currentOffset;
    }

    private void checkHighestMax(int offset) {
        // The offset is the start of a Code attribute, so max_stack is at +6 and max_locals at +8,
        // just past the 6-byte attribute header.
        final int max_stack = this.readUnsignedShort(offset + 6);
        if (max_stack > this.peakMaxStack) {
            this.peakMaxStack = max_stack;
        }
        final int max_locals = this.readUnsignedShort(offset + 8);
        if (max_locals > this.peakMaxLocals) {
            this.peakMaxLocals = max_locals;
        }
    }

    /**
     * Verify the Code attribute at {@code currentOffset} and record the offset of its bytecode.
     *
     * @param currentOffset Offset to the Code attribute.
     * @param buffer     String buffer scratch space.
     * @param methodIndex Method index.
     * @param attrLen    Length of the Code attribute.
     */
    private void verifyCodeAttribute(final int currentOffset, final char[] buffer, final int methodIndex, final int attrLen) {
        int offset = currentOffset;
        // This is the offset one past the whole attribute. The walk through the nested tables
        // below must end exactly here.
        final int nextOpcodeOffset = attrLen + offset + 6;
        // A nonzero slot means a Code attribute was already recorded for this method. The offsets
        // are always nonzero because they lie past the class header.
        checkDuplicateAttribute(this.codeIndices[methodIndex] != 0, "Code");

        offset += 8;
        // In a Code attribute, the 6-byte header is followed by max_stack (2), max_locals (2) and
        // code_length (4), then the code. At this point offset points at max_locals, so offset + 6
        // is the first opcode. With the attribute at 100, the code starts at 114.
        this.codeIndices[methodIndex] = offset + 6;
        // offset - 8 is the start of the attribute, which is the position checkHighestMax expects.
        checkHighestMax(offset - 8);
        // This value is code_length, not an offset. With code_length 10 and the attribute at 100,
        // the exception table starts at 114 + 10 = 124.
        final int codeOffset = this.readInt(offset + 2);
        offset += codeOffset + 6;
        offset = this.verifyExceptionTable(offset);
        int e = this.readUnsignedShort(offset);
        offset += 2;
        for (int attributeCount = 0; attributeCount < e; attributeCount++) {
            final int attrLen2 = this.readInt(offset + 2);
            String attrName = this.verifyAttributeNameIndex(offset, buffer);
            if (attrName.equals("LineNumberTable")) {
                verifyLineNumberTableAttribute(offset, attrLen2);
            } else if (attrName.equals("LocalVariableTable")) {
                // The second argument is code_length, against which the variable ranges are
                // checked.
                verifyLocalVariableTableAttribute(offset, codeOffset);
            }
            offset += 6 + attrLen2;
        }

        if (offset != nextOpcodeOffset) {
            throw this.classFormatError("Truncated class file " + this.className);
        }
    }

    /**
     * Verify the {@code exceptionTableOffset} and return the exception table end offset.
     *
     * @param exceptionTableOffset Offset to the exceptionTable.
     * @return Offset to the bytecode attributes.
     */
    private int verifyExceptionTable(final int exceptionTableOffset) {
        int currentOffset = exceptionTableOffset;

        int entries = this.readUnsignedShort(currentOffset);
        currentOffset += 2;

        /* Read the exception table in. */
        for (; entries > 0; --entries) {
            /*
             * skip start, end & handler PC, these will be verified when the
             * try/catch block is visited.
             */
            int cpEntry = this.readUnsignedShort(currentOffset + 6);
            // catch_type sits at +6 in each 8-byte entry. 0 is allowed and catches everything. Any
            // other value must be a valid constant pool index.
            if (cpEntry >= this.getItemCount()) {
                throw classFormatError("Catch type in exception table has bad constant type in class file " + this.className);
            }
            currentOffset += 8;
        }
        return currentOffset;
    }

    /**
     * Verify the LineNumberTable.
     *
     * @param currentOffset LineNumberTable Offset in bytecode.
     */
    private void verifyLineNumberTableAttribute(final int currentOffset, final int attrLen2) {
        /*
         * Each line number table entry holds:
         * 1. starting pc
         * 2. linenumber
         */
        int e = this.readUnsignedShort(currentOffset + 6);
        // Each entry is a start pc and a line number (2 bytes each) after a 2-byte count. For 3
        // entries the attribute length must be 14.
        if ((2 + (4 * e)) != attrLen2) {
            throw classFormatError("LineNumberTable attribute has wrong length in class file " + this.className);
        }
    }

    /**
     * Verify the LocalVariableTable.
     *
     * @param currentOffset LocalVariableTable Offset in bytecode.
     */
    private void verifyLocalVariableTableAttribute(final int currentOffset, final int codeOffset) {
        // Verify the Local Variable Table
        int e = this.readUnsignedShort(currentOffset + 6);
        int offset = currentOffset + 8;
        // Entries are 10 bytes: start_pc, length, name, descriptor and index. Both the start and
        // start + length must stay within code_length; for code_length 20, start 5 with length 15
        // passes and length 16 fails. Both values are unsigned shorts, so the sum cannot overflow.
        for (int entries = 0; entries < e; ++entries) {
            final int start = this.readUnsignedShort(offset);
            final int length = this.readUnsignedShort(offset + 2);
            if ((start > codeOffset) || ((start + length) > codeOffset)) {
                throw classFormatError("Invalid index in LocalVariableTable in class file " + this.className);
            }
            offset += 10;
        }
    }

    private String verifyAttributeNameIndex(final int offset, final char[] buffer) {
        final int attrType = this.readUnsignedShort(offset);
        // Item offsets point just past the tag byte, so offset - 1 reads the tag. The name must be
        // a nonzero index to a Utf8 entry (tag 1).
        if (attrType <= 0 || readByte(this.getItem(attrType) - 1) != 1) {
            throw this.classFormatError("Invalid attribute name index in class file " + this.className);
        }
        final String attrName = this.readUTF8(offset, buffer);
        if (attrName == null) {
            throw this.classFormatError("Invalid attribute name index in class file " + this.className);
        }
        return attrName;
    }

    /**
     * Verify the classes attributes.
     *
     * @param attributesOffset the class file offset to the class attributes area.
     * @param buffer the string buffer scratch space.
     * @return The offset after the class attributes.
     */
    private int verifyClassAttributes(final int attributesOffset, final char[] buffer) {
        boolean seenRuntimeInvisibleTypeAnnotations = false;
        boolean seenRuntimeVisibleTypeAnnotations = false;
        boolean seenInnerClasses = false;
        boolean seenBootstrapMethods = false;

        // There can only be one BootstrapMethods on this class !
        int attributesCount = this.readUnsignedShort(attributesOffset);
        int offset = attributesOffset + 2;
        for (int i = 0; i < attributesCount; i++) {
            final int attrLen = this.readInt(offset + 2);
            String attrName = this.verifyAttributeNameIndex(offset, buffer);
            if (attrName.equals("BootstrapMethods")) {
                verifyBootstrapMethodsAttribute(offset, buffer, seenBootstrapMethods);
                seenBootstrapMethods = true;
            } else if (attrName.equals("RuntimeInvisibleTypeAnnotations")) {
                checkDuplicateAttribute(seenRuntimeInvisibleTypeAnnotations, attrName);
                seenRuntimeInvisibleTypeAnnotations = true;
            } else if (attrName.equals("RuntimeVisibleTypeAnnotations")) {
                checkDuplicateAttribute(seenRuntimeVisibleTypeAnnotations, attrName);
                seenRuntimeVisibleTypeAnnotations = true;
            } else if (attrName.equals("InnerClasses")) {
                verifyInnerClassesAttribute(offset, buffer, seenInnerClasses);
                seenInnerClasses = true;
            }
            // always skip
            offset += 6 + attrLen;
        }
        // return how far we went.
        return offset;
    }

    private void verifyBootstrapMethodsAttribute(int offset, char[] buffer, boolean seenBootstrapMethods) {
        int currentOffset = offset;
        checkDuplicateAttribute(seenBootstrapMethods, "BootstrapMethods");
        // num_bootstrap_methods follows the 6-byte attribute header. Each method holds a 2-byte
        // reference, a 2-byte argument count and 2 bytes per argument, and every index must be
        // below the constant pool count.
        final int boostrapMethodCount = this.readUnsignedShort(currentOffset + 6);
        currentOffset += 8;
        // For each method
        for (int b = 0; b < boostrapMethodCount; b++) {
            int index = this.readUnsignedShort(currentOffset);
            if (index >= this.getItemCount()) {
                throw this.classFormatError("???? don't know which msg to yse here");
            }
            final int numArguments = this.readUnsignedShort(currentOffset + 2);
            currentOffset += 4;
            // For each method arg
            for (int a = 0; a < numArguments; a++) {
                index = this.readUnsignedShort(currentOffset);
                if (index >= this.getItemCount()) {
                    throw this.classFormatError("??? what aboutt his one?");
                }
                currentOffset += 2;
            }
        }
    }

    private void verifyInnerClassesAttribute(final int offset, char[] buffer, boolean seenInnerClasses) {
        checkDuplicateAttribute(seenInnerClasses, "InnerClasses");
        int currentOffset = offset;
        int numClasses = this.readUnsignedShort(currentOffset + 6);
        currentOffset += 8;
        // Entries are 8 bytes: inner class, outer class, inner name and flags. The inner class
        // must be a Class constant, while the outer class and name may be 0.
        final int end = currentOffset + (numClasses * 8);
        for (; currentOffset < end; currentOffset += 8) {
            if (!this.isConstantClass(currentOffset)) {
                throw this.formatError();
            }
            if ((this.readUnsignedShort(currentOffset + 2) > 0) && (!this.isConstantClass(currentOffset + 2))) {
                throw this.formatError();
            }
            if ((this.readUnsignedShort(currentOffset + 4) > 0) && (!this.isConstantUTF8(currentOffset + 4))) {
                throw this.formatError();
            }
            // check for duplicates
            int index = this.readUnsignedShort(currentOffset);
            // Each inner class index is compared with every later entry, so the check takes
            // quadratic time in the number of entries.
            for (int dupOffset = currentOffset + 8; dupOffset < end; dupOffset += 8) {
                if (this.readUnsignedShort(dupOffset) == index) {
                    throw classFormatError("Duplicate entry in InnerClasses in class file " + this.className);
                }
            }
        }
    }

    private void checkDuplicateAttribute(boolean seenAttribute, String attrName) {
        if (seenAttribute) {
            throw classFormatError("Multiple " + attrName + " attributes in class file " + className);
        }
    }

    /**
     * @return true if the u2 at offset is the index of a Class constant
     */
    private boolean isConstantClass(final int offset) {
        return isConstant(offset, 7);
    }

    /**
     * @return true if the u2 at offset is the index of a Utf8 constant
     */
    private boolean isConstantUTF8(final int offset) {
        return isConstant(offset, 1);
    }

    private boolean isConstant(final int offset, final int tag) {
        final int index = readUnsignedShort(offset);
        if (index <= 0 || index >= getItemCount()) {
            return false;
        }
        // The second slot of a Long or Double has no item of its own.
        final int item = getItem(index);
        return item > 0 && readByte(item - 1) == tag;
    }

    /**
     * Checks the syntax of a method descriptor (JVMS 4.3.3).
     */
    private void verifyDescriptor(final String descriptor) {
        final int length = descriptor.length();
        int i = 1;
        if (length == 0 || descriptor.charAt(0) != '(') {
            i = -1;
        }
        while (i > 0 && i < length && descriptor.charAt(i) != ')') {
            i = fieldTypeEnd(descriptor, i);
        }
        if (i < 0 || i >= length
                || !((i + 2 == length && descriptor.charAt(i + 1) == 'V') || fieldTypeEnd(descriptor, i + 1) == length)) {
            throw formatError("Illegal method signature \"" + descriptor + "\" in class file " + this.className);
        }
    }

    /**
     * @return the index after the field type starting at i, or -1 if there is none
     */
    private static int fieldTypeEnd(final String descriptor, int i) {
        while (i < descriptor.length() && descriptor.charAt(i) == '[') {
            i++;
        }
        if (i >= descriptor.length()) {
            return -1;
        }
        final char c = descriptor.charAt(i);
        if (c == 'L') {
            final int semicolon = descriptor.indexOf(';', i);
            return semicolon > i + 1 ? semicolon + 1 : -1;
        }
        return "ZBCSIFJD".indexOf(c) >= 0 ? i + 1 : -1;
    }

    ClassFormatError formatError() {
        return formatError("Illegal class file format in class file " + this.className);
    }

    ClassFormatError formatError(final String message) {
        return classFormatError(message);
    }

    @Override
    public void accept(final ClassVisitor cv, final Attribute[] attrs, final int flags) {
        try {
            super.accept(cv, attrs, flags);
        } catch (final RecompilerInterrupt ex) {
            throw ex;
        } catch (final Exception ex) {
            if (ASM_TRACE_ERRORS) {
                ex.printStackTrace();
            }
            if (verifyingCode) {
                throw this.verifyError(ex);
            }
            throw this.classFormatError(ex);
        }
    }

    /**
     * Get the max stack for the method.
     * methodIndex Method index.
     */
    public int getMaxStack(int methodIndex) {
        // max_stack sits 8 bytes before the first opcode and max_locals 6 bytes before it. With
        // the code at 114, they are read from 106 and 108.
        return this.readUnsignedShort(codeIndices[methodIndex] - 8);
    }

    /**
     * Get the max locals for the method.
     * methodIndex Method index.
     */
    public int getMaxLocals(int methodIndex) {
        return this.readUnsignedShort(codeIndices[methodIndex] - 6);
    }

    /**
     * Get the opcodes, starting offset for the method.
     *
     * @param methodIndex Method index
     * @param offset     Method offset.
     * @return Opcodes code.
     */
    public int getInstructionIndex(int methodIndex, int offset) {
        // Converts an offset within a method's code into an absolute offset in the class data.
        return (codeIndices[methodIndex] + offset);
    }

    /**
     * Get the exception table length.
     * @param methodIndex Method index.
     * @return the exception table length.
     */
    public int getExceptionTableLength(int methodIndex) {
        return this.readUnsignedShort(this.getExceptionTableIndex(methodIndex));
    }

    private int getExceptionTableIndex(int methodIndex) {
        int index = this.codeIndices[methodIndex];
        // The code start plus code_length gives exception_table_length. With the code at 114 and
        // length 10, this is offset 124.
        return index + this.readInt(index - 4);
    }

    /**
     * Get the specified field of an exception table entry.
     * @param methodIndex Method index.
     * @param entryIndex Index of the entry in the exception table.
     * @param fieldOffset Entry field offset.
     * @return Stored int exception table entry value.
     */
    private int getExceptionTableValue(int methodIndex, int entryIndex, int fieldOffset) {
        // Callers pass field offset 0, 2 or 4 to pick start, end or handler pc. A value of -1
        // means no such entry.
        int offset = this.getExceptionTableOffset(methodIndex, entryIndex);
        if (offset >= 0) {
            return this.readUnsignedShort(offset + fieldOffset);
        }
        return -1;
    }

    /**
     * Get the exception table offset for the specified entry offset.
     * @param methodIndex Method index.
     * @param entryIndex Index of the entry in the exception table.
     * @return Offset of the specific exception table entry.
     */
    private int getExceptionTableOffset(int methodIndex, int entryIndex) {
        int offset = this.getExceptionTableIndex(methodIndex);
        final int entries = this.readUnsignedShort(offset);
        // Each entry holds start_pc, end_pc, handler_pc and catch_type, 8 bytes in all. An
        // entryIndex outside 0..entries-1 yields -1 instead of reading beyond the table.
        if (entryIndex >= 0 && entryIndex < entries) {
            offset += 2;
            offset += (entryIndex * 8);
            return offset;
        } else {
            return -1;
        }
    }

    public int getExceptionStartPC(int methodIndex, int entryIndex) {
        return this.getExceptionTableValue(methodIndex, entryIndex, 0);
    }

    public int getExceptionEndPC(int methodIndex, int entryIndex) {
        return this.getExceptionTableValue(methodIndex, entryIndex, 2);
    }

    public int getExceptionHandlerPC(int methodIndex, int entryIndex) {
        return this.getExceptionTableValue(methodIndex, entryIndex, 4);
    }

    public int getPeakMaxStack() {
        return this.peakMaxStack;
    }

    public int getPeakMaxLocals() {
        return this.peakMaxLocals;
    }

    public int getMinorVersion() {
        // The minor version follows the 4 magic bytes, and the major version comes 2 bytes after
        // it.
        return this.readUnsignedShort(this.magicIndex + 4);
    }

    public int getMajorVersion() {
        return this.readUnsignedShort(this.magicIndex + 6);
    }

    @Override
    public String getClassName() {
        return this.className;
    }

    @Override
    public String getSuperName() {
        return this.superClassName;
    }

    @Override
    public String[] getInterfaces() {
        if (this.interfaces == null) {
            // A zero count returns the shared empty array without scanning.
            if (this.readUnsignedShort(this.header + 6) == 0) {
                return EMPTY_INTERFACES;
            }
            this.verifyInterfaces(new char[this.getMaxStringLength()]);
        }
        return this.interfaces;
    }

    /**
     * Placeholder returned for a branch target that lies outside the method's label array. It
     * keeps the offset and the array so they can be shown in toString.
     */
    static final class InvalidLabel extends Label {

        private final int offset;
        private final Label[] labels;

        InvalidLabel(final int offset, final Label[] labels) {
            this.offset = offset;
            this.labels = labels;
        }

        @Override
        public String toString() {
            return "InvalidLabel{offset=" + this.offset + ", labels=" + ArraysUtils.toString(this.labels) + "}";
        }
    }

    /**
     * The bytecode offset of the instruction accept visits, for the per-instruction checks.
     */
    private int currentInstruction;

    @Override
    protected void readBytecodeInstructionOffset(final int bytecodeOffset) {
        this.currentInstruction = bytecodeOffset;
    }

    int getCurrentInstruction() {
        return this.currentInstruction;
    }

    @Override
    protected Label readLabel(final int bytecodeOffset, final Label[] labels) {
        try {
            // The label array is indexed by bytecode offset, so a target outside the code throws.
            // The flag is read on each such failure, and only when it is set does the method
            // return a placeholder instead of throwing.
            return super.readLabel(bytecodeOffset, labels);
        } catch (ArrayIndexOutOfBoundsException ex) {
            if (Flag.getBoolean("com.obnonex.SupportDynatrace")) {
                return new InvalidLabel(bytecodeOffset, labels);
            }
            throw ex;
        }
    }


    /**
     * ASM version, returning null on ArrayIndexOutOfBoundsException.
     */
    private String readUTF8Impl(int utfOffset, char[] buffer) {
        try {
            // An offset or index outside the class data comes back as null. Callers treat null as
            // a format error.
            return super.readUTF8(utfOffset, buffer);
        } catch (final ArrayIndexOutOfBoundsException ex) {
            return null;
        }
    }

    private String getStringConstant(final int index) {
        final String[] sc = this.stringConstants;
        // Returns null before the constant pool has been scanned, and for indices beyond the
        // cache.
        return (sc == null) ? null : (index < sc.length) ? sc[index] : null;
    }

    /**
     * Returns the cached constant for the referenced index if present, otherwise reads the class name.
     */
    @Override
    public String readClass(final int currentOffset, final char[] buffer) {
        // The cache lookup uses the index of the Class constant, as filled by verifyMethodref.
        final String name = this.getStringConstant(super.readUnsignedShort(currentOffset));
        if (name != null) {
            return name;
        }
        return super.readClass(currentOffset, buffer);
    }

    @Override
    public String readUTF8(final int utfOffset, char[] buffer) {
        // The cache lookup uses the index of the Utf8 constant, as filled by verifyUtf8.
        final String prefix = this.getStringConstant(super.readUnsignedShort(utfOffset));
        if (prefix != null) {
            return prefix;
        }
        return this.readUTF8Impl(utfOffset, buffer);
    }

    private void verifyOpcodeLabels(int bytecodeOffset, int length) {
        final Label[] labels = this.currentMethodLabels;
        if (labels == null) {
            return;
        }
        int end = bytecodeOffset + length;
        // Only the bytes strictly inside the instruction are checked; a label on the opcode byte
        // itself is legal. For a 3-byte instruction at offset 10, labels at 11 and 12 are errors.
        for (int i = bytecodeOffset + 1; i < end; i++) {
            Label l = labels[i];
            if (l != null) {
                verifyOpcodeLabel(i, l);
            }
        }
    }

    private void verifyOpcodeLabel(int offset, Label label) {
        if (!(label instanceof LabelVerifier)) {
            return;
        }
        int f = ((LabelVerifier) label).verified;
        if (f == 0) {
            return;
        }
        // When a label carries several flags, the try/catch range error takes precedence and is
        // reported as a ClassFormatError; jump and switch targets give a VerifyError.
        if ((f & TRY_CATCH_BLOCK_LABEL) != 0) {
            throw classFormatError("(class: " + this.className + ") Illegal exception table range");
        } else {
            throw verifyError("(class: " + this.className + ") Illegal target of jump or branch");
        }
    }

    /**
     * Flag set on labels referenced by try/catch blocks.
     */
    private static final int TRY_CATCH_BLOCK_LABEL = 0x1;

    /**
     * Flag set on labels targeted by jump instructions.
     */
    private static final int JUMP_LABEL = 0x2;

    /**
     * Flag set on labels targeted by switch instructions.
     */
    private static final int SWITCH_LABEL = 0x4;

    /**
     * Instruction length per opcode; non-positive values mark invalid or variable-length opcodes.
     */
    private static final byte[] OPCODE_LENGTHS;
    /**
     * A length of 0 marks an invalid opcode, -1 marks wide, and -4 marks a switch. -2 and -3 mark
     * instructions whose normal length is 2 or 3 and which can be widened.
     */
    private static final int INVALID_OPCODE_LENGTH = 0;
    private static final int WIDE_OPCODE_LENGTH = -1;
    private static final int WIDE2_OPCODE_LENGTH = -2;
    private static final int WIDE3_OPCODE_LENGTH = -3;
    private static final int SWITCH_OPCODE_LENGTH = -4;

    static {
        OPCODE_LENGTHS = new byte[256];
        // Opcodes 0 to 200 default to a length of 1. Entries 202 to 255 stay 0 and are rejected as
        // invalid by verifyOpcode.
        Arrays.fill(OPCODE_LENGTHS, 0, 201, (byte) 1);
        OPCODE_LENGTHS[16] = 2;
        OPCODE_LENGTHS[17] = 3;
        OPCODE_LENGTHS[18] = 2;
        OPCODE_LENGTHS[19] = 3;
        OPCODE_LENGTHS[20] = 3;
        OPCODE_LENGTHS[21] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[22] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[23] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[24] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[25] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[54] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[55] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[56] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[57] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[58] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[132] = WIDE3_OPCODE_LENGTH;
        OPCODE_LENGTHS[153] = 3;
        OPCODE_LENGTHS[154] = 3;
        OPCODE_LENGTHS[155] = 3;
        OPCODE_LENGTHS[156] = 3;
        OPCODE_LENGTHS[157] = 3;
        OPCODE_LENGTHS[158] = 3;
        OPCODE_LENGTHS[159] = 3;
        OPCODE_LENGTHS[160] = 3;
        OPCODE_LENGTHS[161] = 3;
        OPCODE_LENGTHS[162] = 3;
        OPCODE_LENGTHS[163] = 3;
        OPCODE_LENGTHS[164] = 3;
        OPCODE_LENGTHS[165] = 3;
        OPCODE_LENGTHS[166] = 3;
        OPCODE_LENGTHS[167] = 3;
        OPCODE_LENGTHS[168] = 3;
        OPCODE_LENGTHS[169] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[170] = SWITCH_OPCODE_LENGTH;
        OPCODE_LENGTHS[171] = SWITCH_OPCODE_LENGTH;
        OPCODE_LENGTHS[178] = 3;
        OPCODE_LENGTHS[179] = 3;
        OPCODE_LENGTHS[180] = 3;
        OPCODE_LENGTHS[181] = 3;
        OPCODE_LENGTHS[182] = 3;
        OPCODE_LENGTHS[183] = 3;
        OPCODE_LENGTHS[184] = 3;
        OPCODE_LENGTHS[185] = 5;
        OPCODE_LENGTHS[186] = 5;
        OPCODE_LENGTHS[187] = 3;
        OPCODE_LENGTHS[188] = 2;
        OPCODE_LENGTHS[189] = 3;
        OPCODE_LENGTHS[192] = 3;
        OPCODE_LENGTHS[193] = 3;
        OPCODE_LENGTHS[196] = WIDE_OPCODE_LENGTH;
        OPCODE_LENGTHS[197] = 4;
        OPCODE_LENGTHS[198] = 3;
        OPCODE_LENGTHS[199] = 3;
        OPCODE_LENGTHS[200] = 5;
        OPCODE_LENGTHS[201] = 5;
    }

    /**
     * Verifies whether the opcode at the specified offset is valid.
     *
     * @param methodIndex The method index.
     * @param instructionIndex     The index of the opcode to check.
     * @return The length of the instruction in bytes.
     * @throws ClassFormatError           If the provided opcode is invalid.
     * @throws VerifyError                If the instruction runs past the end of the code.
     * @throws IndexOutOfBoundsException If the offset or the code attribute offset is invalid.
     */
    public int verifyOpcode(final int methodIndex, final int instructionIndex) {
        final int absoluteOffset = (this.codeIndices[methodIndex] + instructionIndex);
        // The byte is read as unsigned 0..255, so it always indexes inside the 256-entry table.
        final int opcode = this.readByte(absoluteOffset);
        final byte instructionLength = ClassReaderVerifier.OPCODE_LENGTHS[opcode];

        // Common case
        if (instructionLength == 1) {
            return 1;
        }
        int currentInstructionLength = instructionLength;

        // Wide-capable, wide, switch or invalid opcodes
        if (currentInstructionLength <= 0) {
            if (currentInstructionLength == WIDE2_OPCODE_LENGTH || currentInstructionLength == WIDE3_OPCODE_LENGTH) {
                // Outside wide, the negative codes -2 and -3 are just the normal instruction
                // lengths stored as negatives.
                currentInstructionLength = -instructionLength;
            } else if (opcode == 196) { // wide
                currentInstructionLength = this.verifyWideOpcode(opcode, absoluteOffset);
            } else if (currentInstructionLength == SWITCH_OPCODE_LENGTH) {
                currentInstructionLength = this.verifySwitchOpcode(methodIndex, opcode, absoluteOffset);
            } else {
                // Every table value of 0, and any other negative value not handled above, ends
                // here.
                throw classFormatError("???? invalid opcode??");
            }
        }

        // Checks that the instruction doesn't run past the end of the code
        final int codeCheck = absoluteOffset + currentInstructionLength;
        final int codeStart = this.codeIndices[methodIndex];
        // The code ends at codeStart plus code_length, which sits in the 4 bytes just before the
        // first opcode. An instruction whose last byte would pass that end is rejected.
        if (codeCheck > codeStart + this.readInt(codeStart - 4)) {
            throw verifyError("(class: " + this.className + ") Code stops in the middle of instruction starting at offset "
                    + (absoluteOffset - this.codeIndices[methodIndex]));
        }

        if (this.doVerification) {
            // The label check uses offsets relative to the start of the code, because the label
            // array is indexed by bytecode offset.
            this.verifyOpcodeLabels(absoluteOffset - codeStart, currentInstructionLength);
        }

        return currentInstructionLength;
    }

    private int verifySwitchOpcode(final int methodIndex, final int opcode, final int absoluteOffset) {
        // Case of a switch instruction. Get its length, taking into account the padding, without
        // checking the jump offsets and match keys.
        int currentOffset = absoluteOffset;
        // Aligns to the next 4-byte boundary measured from the start of the code, counting the
        // opcode byte. For a switch at code offset 5, 4 - (5 & 3) = 3, which lands on offset 8
        // after the opcode and two padding bytes; at offset 3 there is no padding and it lands on
        // 4.
        currentOffset += 4 - (currentOffset - this.codeIndices[methodIndex] & 3); // skip padding
        // read instruction fields
        if (opcode == Opcodes.TABLESWITCH) {
            final int low = this.readInt(currentOffset + 4);
            final int high = this.readInt(currentOffset + 8);
            // The tableswitch body is default, low and high (4 bytes each) followed by one 4-byte
            // jump offset per value in low..high. For example, low 0 and high 2 give 12 + 12 = 24
            // bytes after the padding.
            currentOffset += 12 + 4 * (high - low + 1); // skip table
        } else if (opcode == Opcodes.LOOKUPSWITCH) {
            final int numPairs = this.readInt(currentOffset + 4);
            // The lookupswitch body is default and npairs (4 bytes each) followed by 8 bytes per
            // match/offset pair.
            currentOffset += 8 + 8 * numPairs; // skip match-offset pairs
        } else {
            throw classFormatError("???? what message here?");
        }
        // The result counts the opcode byte, the padding and the body, so it can be added directly
        // to the instruction's absolute offset.
        return currentOffset - absoluteOffset;
    }

    private int verifyWideOpcode(final int opcode, final int absoluteOffset) {
        // Case of a wide instruction: the length depends on the widened opcode.
        final int wideOpcode = this.readByte(absoluteOffset + 1);
        final byte wideInstructionLength = ClassReaderVerifier.OPCODE_LENGTHS[wideOpcode];
        if (wideInstructionLength == WIDE2_OPCODE_LENGTH || wideInstructionLength == WIDE3_OPCODE_LENGTH) {
            // Wide forms double the operand width: a 2-byte load, store or ret becomes 4 bytes
            // (wide, opcode and a 2-byte index), and the 3-byte IINC becomes 6 (wide, opcode,
            // 2-byte index and 2-byte constant).
            return -wideInstructionLength + (wideOpcode != Opcodes.IINC ? 2 : 3);
        } else {
            throw classFormatError("???? invalid wide opcode");
        }
    }

    public void verifyTryCatchBlock(final Label start, final Label end, final Label handler, final String type) {
        if (this.doVerification) {
            ClassReaderVerifier.this.verifyLabel(start, TRY_CATCH_BLOCK_LABEL);
            ClassReaderVerifier.this.verifyLabel(end, TRY_CATCH_BLOCK_LABEL);
            ClassReaderVerifier.this.verifyLabel(handler, TRY_CATCH_BLOCK_LABEL);
        }
    }

    public void verifyLocalVariable(final String name, final String descriptor) {
        if (this.doVerification) {
            if (name == null || descriptor == null) {
                throw classFormatError("Index in LocalVariableTable has bad constant type in class file " + this.className);
            }
        }
    }

    public void verifyJumpInsn(final int opcode, final Label label) {
        // jsr and jsr_w are rejected for class version 51 and above, even when label verification
        // is off.
        if (opcode == JSR || opcode == 201) { // jsr, jsr_w
            if (getMajorVersion() >= 51) {
                throw verifyError("Bad JSR instruction in class " + this.className);
            }
        }
        if (this.doVerification) {
            ClassReaderVerifier.this.verifyLabel(label, JUMP_LABEL);
        }
    }

    public void verifySwitchInsn(final Label dflt, final Label[] labels) {
        if (this.doVerification) {
            ClassReaderVerifier.this.verifyLabel(dflt, SWITCH_LABEL);
            if (labels != null) {
                for (Label label:labels) {
                    ClassReaderVerifier.this.verifyLabel(label, SWITCH_LABEL);
                }
            }
        }
    }

    public void verifyMethodInsn(final int opcode, final String descriptor, final boolean isInterface, final int methodIndex, final int instructionIndex) {
        if (this.doVerification) {
            // A method descriptor must start with '('.
            if (descriptor.charAt(0) != '(') {
                throw verifyError("(class: " + this.className + ") Illegal type in constant pool");
            }
            if (opcode == INVOKEINTERFACE) {
                final int absoluteOffset = (this.codeIndices[methodIndex] + instructionIndex);
                // For invokeinterface, the byte at offset 3 is the argument slot count and the
                // byte at offset 4 must be zero.
                if (this.readByte(absoluteOffset + 4) != 0) {
                    throw verifyError("(class: " + this.className + ") Fourth operand byte of invokeinterface must be zero");
                }
                final int argsSize = this.readByte(absoluteOffset + 3);
                // Access flags of 0 mean a non-static call, so one slot is counted for the
                // receiver. For "(IJ)V" this gives 1 + 1 + 2 = 4, which must equal the count byte
                // at offset 3.
                final int verified = verifyDescriptorParams(0, descriptor);
                if (verified != argsSize) {
                    throw verifyError("(class: " + this.className + ") Inconsistent args_size for invokeinterface");
                }
            }
        }
    }

    /**
     * Label that records, through the verified bits, how it is referenced, so verifyOpcodeLabel
     * can reject targets that fall inside an instruction.
     */
    static final class LabelVerifier extends Label {
        int offset;
        int verified;

        LabelVerifier(final int offset) {
            this.offset = offset;
        }
    }

    /**
     * Verify the label and update the flags for try/catch, jump or switch.
     */
    private void verifyLabel(final Label label, final int flag) {
        // Flags accumulate, so one label can be marked as a try/catch, jump and switch target at
        // once. Labels of any other class are ignored.
        if (label instanceof LabelVerifier) {
            ((LabelVerifier) label).verified |= flag;
        }
    }

    /**
     * Change the verification state of class.
     * Setup for initial label verification.
     */
    public void startVerifyCode() {
        if (this.doVerification) {
            // Marks the span during which accept reports failures as VerifyError rather than
            // ClassFormatError.
            this.verifyingCode = true;
            this.verifyUtf8 = true;
        }
    }

    /**
     * Change the verification state of class.
     * Cleanup after verification.
     */
    public void endVerifyCode() {
        if (this.doVerification) {
            this.verifyingCode = false;
            this.verifyUtf8 = false;
        }
    }

    /**
     * Verify the size of the parameter based on the descriptor.
     *
     * @param accessFlags Access flags.
     * @param descriptor  Method descriptor.
     * @return Size of the parameter based on the descriptor.
     */
    private int verifyDescriptorParams(final int accessFlags, final String descriptor) {
        // Counts argument slots, adding one for the receiver unless ACC_STATIC is set. For
        // "(J[Ljava/lang/String;I)V" the count is 4 when static and 5 otherwise.
        int size = (accessFlags & ACC_STATIC) == 0 ? 1 : 0;
        // Skip (
        int i = 1;
        int l = descriptor.length();
        loop:
        while (i < l) {
            switch (descriptor.charAt(i)) {
                case ')': // parens
                    break loop;
                case 'Z':
                case 'B': // byte
                case 'C': // char
                case 'S': // short
                case 'F': // float
                case 'I': // int
                    break;
                case 'J':
                case 'D':
                    // long and double take two slots
                    size++;
                    break;
                case 'L':
                    i = descriptor.indexOf(';', i);
                    break;
                // An array of any element type takes one slot. The loop stops on the element type,
                // and an object element type is skipped up to its ';'.
                case '[': // array
                    // Skip over all [ until it gets to a non-array type.
                    while (descriptor.charAt(++i) == '[') {
                        ;
                    }
                    if (descriptor.charAt(i) == 'L') {
                        // skip objects
                        i = descriptor.indexOf(';', i);
                    }
                    break;
                // 'V' and any unknown character are rejected inside the parameter list.
                default:
                    throw classFormatError("Invalid descriptor");
            }
            // Skip over already processed character
            i++;
            size++;
        }
        // Reaching the end without finding ')' means the descriptor has no closing parenthesis.
        if (i >= l) {
            throw classFormatError("Invalid descriptor");
        }

        return size;
    }

    Error classFileErrorDuringRecompiling(final Throwable e) {
        logBadClassFile(
                e != null ? e.getClass().getName() : "UNKNOWN",
                this.getClassName(),
                e,
                "classfile error during recompilation",
                this.b,
                this.magicIndex,
                this.classfileLength);
        // Errors that are already ClassFormatError, VerifyError or AnnotationFormatError are
        // returned unchanged. Anything else is wrapped, with the cause attached only in debug or
        // self-test mode.
        if (e instanceof ClassFormatError || e instanceof VerifyError || e instanceof AnnotationFormatError ) {
            return (Error) e;
        }
        final ClassFormatError cfe = new ClassFormatError("Error defining class" + (this.className != null ? " " + this.className : ""));
        if ((IS_DEBUG || BuiltInSelfTest.RECOMPILER.isEnabled()) && e != null) {
            cfe.initCause(e);
        }
        return cfe;
    }

    static ClassFormatError classFileErrorDuringLoading(String cname, final Throwable e, final String message,
            final byte[] data, final int offset, final int length) {
        writeBadClassFileToLog(
                e != null ? e.getClass().getName() : "UNKNOWN",
                cname,
                e,
                message != null ? message : "classfile error during loading",
                data, offset, length);
        if (!(e instanceof ClassFormatError)) {
            final ClassFormatError error = new ClassFormatError("Error defining class"
                    + (cname != null ? " " + cname : ""));
            if ((IS_DEBUG || BuiltInSelfTest.RECOMPILER.isEnabled()) && e != null) {
                error.initCause(e);
            }
            return error;
        }
        return (ClassFormatError)e;
    }

    ClassFormatError classFormatError(Exception e) {
        return classFormatError(e, null);
    }

    ClassFormatError classFormatError(String message) {
        return classFormatError(null, message);
    }

    ClassFormatError classFormatError(Exception e, String message) {
        logBadClassFile("ClassFormatError", this.className, e, message, this.b, this.magicIndex, this.classfileLength);
        final ClassFormatError error = new ClassFormatError("Error defining class"
                + (this.className != null ? " " + this.className : ""));
        if ((IS_DEBUG || BuiltInSelfTest.RECOMPILER.isEnabled()) && e != null) {
            error.initCause(e);
        }
        throw error;
    }

    static ClassFormatError classFormatErrorDuringLoading(String cname, String message,
            final byte[] data, final int offset, final int length) {
        // Passes a ClassFormatError built from the message, so that same error is returned after
        // logging.
        return classFileErrorDuringLoading(cname, new ClassFormatError(message), message, data, offset, length);
    }

    VerifyError verifyError(Exception e) {
        return verifyError(e, null);
    }

    VerifyError verifyError(String message) {
        return verifyError(null, message);
    }

    VerifyError verifyError(Exception e, String message) {
        logBadClassFile("VerifyError", this.className, e, message, this.b, this.magicIndex, this.classfileLength);
        // Without a message, the class name becomes the error text.
        final VerifyError error = new VerifyError((message != null) ? message : this.className);
        if ((IS_DEBUG || BuiltInSelfTest.RECOMPILER.isEnabled()) && e != null) {
            error.initCause(e);
        }
        return error;
    }

    private void logBadClassFile(String type, String className, Throwable e, String message, final byte[] b, final int off, final int len) {
        // Only the first error for this reader is dumped.
        if (!isBadClassFile) {
            writeBadClassFileToLog(type, className, e, message, b, off, len);
            isBadClassFile = true;
        }
    }

    private static void writeBadClassFileToLog(String type, String className, Throwable e, String message, final byte[] b, final int off, final int len) {
        // Dumps are written only in debug mode. The whole array is encoded, and off and len show
        // where the class lies within it.
        if (!IS_DEBUG) {
            return;
        }
        // Failures while logging are swallowed so they cannot replace the error being reported.
        try {
            VMLog.error(LogCategory.VERIFIER, "VERIFIER DUMP...");
            VMLog.error(LogCategory.VERIFIER, "errorType=" + type);
            VMLog.error(LogCategory.VERIFIER, "className=" + className);
            VMLog.error(LogCategory.VERIFIER, "cause=" + e);
            VMLog.error(LogCategory.VERIFIER, "desc=" + message);
            if (e == null) {
                e = new Exception("stack trace");
            }
            VMLog.error(LogCategory.VERIFIER, e);
            VMLog.error(LogCategory.VERIFIER, "offset=" + off);
            VMLog.error(LogCategory.VERIFIER, "length=" + len);
            VMLog.error(LogCategory.VERIFIER, "data...\n\n" + NonceGenerator.encodeToString(b) + "\n\n");
        } catch (Throwable ex) {
            // Ignore failures while writing to the log.
        }
    }
}

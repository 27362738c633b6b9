package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.util.Arrays;

/**
 * A light view of a class file in {@code bytes[start..start+length)}: the header, the constant pool
 * and the method table are read on demand, without the checks of {@link ClassReaderVerifier}.
 */
@Inaccessible
public final class ClassFileInfo {

    private static final int MAGIC = 0xCAFEBABE;

    private byte[] bytes;
    private int start;
    private int length;

    /**
     * Offset of each constant pool entry (its tag byte), indexed by constant pool index; 0 for the
     * unused slots. Read on first use.
     */
    private int[] items;
    /**
     * Offset of the access flags that follow the constant pool.
     */
    private int header;
    private String[] strings;

    public ClassFileInfo(byte[] bytes) {
        reset(bytes);
    }

    public void reset(byte[] bytes) {
        reset(bytes, 0, bytes.length);
    }

    public void reset(byte[] bytes, int start, int length) {
        this.bytes = bytes;
        this.start = start;
        this.length = length;
        this.items = null;
        this.strings = null;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getStartIndex() {
        return start;
    }

    public int getLength() {
        return length;
    }

    /**
     * @return the class file alone: the array itself when it holds nothing else, a copy otherwise
     */
    public byte[] getBytesTrimmed() {
        if (start == 0 && length == bytes.length) {
            return bytes;
        }
        return Arrays.copyOfRange(bytes, start, start + length);
    }

    public int getMajorVersion() {
        return u2(start + 6);
    }

    public int getConstantPoolCount() {
        return u2(start + 8);
    }

    /**
     * @return the internal name of the class, or null when the bytes do not start like a class file
     */
    public String getName() {
        if (length < 10 || u4(start) != MAGIC) {
            return null;
        }
        items();
        return getClassName(u2(header + 2));
    }

    /**
     * @return true if the bytes are those of the given class, as far as its name tells
     */
    public boolean isCompatible(Class<?> cls) {
        return cls.getName().replace('.', '/').equals(getName());
    }

    /**
     * @return the owner of the Methodref or InterfaceMethodref at the index, or null for any other
     *         entry
     */
    public String getMethodrefClass(int index) {
        return isMethodref(index) ? getClassName(u2(items()[index] + 1)) : null;
    }

    public String getMethodrefName(int index) {
        return isMethodref(index) ? getUtf8(u2(nameAndType(index) + 1)) : null;
    }

    public String getMethodrefDescriptor(int index) {
        return isMethodref(index) ? getUtf8(u2(nameAndType(index) + 3)) : null;
    }

    /**
     * @return max_locals of the named method's code, or -1 when the class declares no such method
     *         with code
     */
    public int getMaxLocals(String name, String descriptor) {
        items();
        int offset = header + 6;
        offset += 2 + 2 * u2(offset);
        offset = skipMembers(offset);
        int methods = u2(offset);
        offset += 2;
        for (int i = 0; i < methods; i++) {
            boolean match = name.equals(getUtf8(u2(offset + 2))) && descriptor.equals(getUtf8(u2(offset + 4)));
            int attributes = u2(offset + 6);
            offset += 8;
            for (int a = 0; a < attributes; a++) {
                if (match && "Code".equals(getUtf8(u2(offset)))) {
                    return u2(offset + 8);
                }
                offset += 6 + u4(offset + 2);
            }
        }
        return -1;
    }

    /**
     * Skips the field table at offset.
     */
    private int skipMembers(int offset) {
        int count = u2(offset);
        offset += 2;
        for (int i = 0; i < count; i++) {
            int attributes = u2(offset + 6);
            offset += 8;
            for (int a = 0; a < attributes; a++) {
                offset += 6 + u4(offset + 2);
            }
        }
        return offset;
    }

    private boolean isMethodref(int index) {
        int[] items = items();
        if (index <= 0 || index >= items.length || items[index] == 0) {
            return false;
        }
        int tag = bytes[items[index]];
        return tag == 10 || tag == 11;
    }

    private int nameAndType(int methodref) {
        return items()[u2(items()[methodref] + 3)];
    }

    private String getClassName(int classIndex) {
        return getUtf8(u2(items()[classIndex] + 1));
    }

    private String getUtf8(int index) {
        String s = strings[index];
        if (s == null) {
            int offset = items[index];
            s = readUtf(bytes, offset + 3, u2(offset + 1), new char[u2(offset + 1)]);
            strings[index] = s;
        }
        return s;
    }

    private int[] items() {
        if (items == null) {
            int count = getConstantPoolCount();
            int[] offsets = new int[count];
            int offset = start + 10;
            for (int i = 1; i < count; i++) {
                offsets[i] = offset;
                switch (bytes[offset]) {
                    case 1: // Utf8
                        offset += 3 + u2(offset + 1);
                        break;
                    case 5: // Long
                    case 6: // Double
                        offset += 9;
                        i++;
                        break;
                    case 15: // MethodHandle
                        offset += 4;
                        break;
                    case 7: // Class
                    case 8: // String
                    case 16: // MethodType
                    case 19: // Module
                    case 20: // Package
                        offset += 3;
                        break;
                    default: // Integer, Float, the refs, NameAndType, Dynamic, InvokeDynamic
                        offset += 5;
                        break;
                }
            }
            header = offset;
            strings = new String[count];
            items = offsets;
        }
        return items;
    }

    private int u2(int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    private int u4(int offset) {
        return (u2(offset) << 16) | u2(offset + 2);
    }

    /**
     * Decodes {@code length} bytes of modified UTF-8 at offset; buffer must hold as many chars.
     */
    static String readUtf(byte[] b, int offset, int length, char[] buffer) {
        int end = offset + length;
        int n = 0;
        while (offset < end) {
            int c = b[offset++];
            if ((c & 0x80) == 0) {
                buffer[n++] = (char) c;
            } else if ((c & 0xE0) == 0xC0) {
                buffer[n++] = (char) (((c & 0x1F) << 6) + (b[offset++] & 0x3F));
            } else {
                buffer[n++] = (char) (((c & 0xF) << 12) + ((b[offset++] & 0x3F) << 6) + (b[offset++] & 0x3F));
            }
        }
        return new String(buffer, 0, n);
    }
}

/*
 * Keeps a list of TaintData entries taken from TaintBackend for a String, StringBuilder,
 * StringBuffer, byte array or char array. Callers read entries by index and append entries or
 * ranges from other buffers, then write the list back through TaintBackend with setTaintData. A
 * buffer built from an object remembers it, so setTaintData() with no argument writes to that
 * object. The list can start as a fixed-size view of the source array and is copied into an
 * ArrayList before the first append.
 */
package valvirel.core.tainting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A simple buffer class for tainted objects
 */
final class TraceBuffer
{
    /**
     * Either an Arrays.asList view that wraps the given array without copying, which cannot grow,
     * or an ArrayList; makeAppendable switches to the second.
     */
    private List<TaintData>     buffer;
    /**
     * Target for setTaintData(); null for the no-argument, array-of-TaintData and capacity
     * constructors.
     */
    private final Object        taintedObject;

    public TraceBuffer() {
        this(null, null);
    }

    TraceBuffer(TaintData datas[]) {
        this(null, datas);
    }

    /**
     * A null datas array gives an empty ArrayList, so the buffer is usable and charAt returns null
     * for every index.
     */
    private TraceBuffer(Object taintedObject, TaintData datas[]) {
        if(datas != null) {
            buffer = Arrays.asList(datas);
        }
        else {
            buffer = new ArrayList<>();
        }
        this.taintedObject = taintedObject;
    }

    /**
     * The capacity only preallocates; the buffer still starts with size 0.
     */
    TraceBuffer(int initalCapacity) {
        buffer = new ArrayList<>(initalCapacity);
        taintedObject = null;
    }

    TraceBuffer(String str) {
        this(str, TaintBackend.getTaintData(str));
    }

    TraceBuffer(StringBuilder sb) {
        this(sb, TaintBackend.getTaintData(sb));
    }

    TraceBuffer(StringBuffer sb) {
        this(sb, TaintBackend.getTaintData(sb));
    }

    TraceBuffer(byte bytes[]) {
        this(bytes, TaintBackend.getTaintData(bytes));
    }

    TraceBuffer(char chars[]) {
        this(chars, TaintBackend.getTaintData(chars));
    }

    /**
     * Dispatches on the runtime type: other CharSequence types throw IllegalArgumentException, and
     * null gives an empty buffer with a null target.
     */
    TraceBuffer(CharSequence str) {
        this(str, getTaintDataFor(str));
    }

    TraceBuffer(Appendable sb) {
        this(sb, getTaintDataFor(sb));
    }

    private static TaintData[] getTaintDataFor(CharSequence chars) {
        if(chars instanceof String) {
            return TaintBackend.getTaintData((String)chars);
        }
        else if(chars instanceof StringBuilder) {
            return TaintBackend.getTaintData((StringBuilder)chars);
        }
        else if(chars instanceof StringBuffer) {
            return TaintBackend.getTaintData((StringBuffer)chars);
        }
        else if(chars == null) {
            return (TaintData[])null;
        }
        else {
            throw new IllegalArgumentException("Invalid type '"+chars.getClass()+"' for trace buffer");
        }
    }

    /**
     * Since String is not Appendable, only StringBuilder and StringBuffer are accepted here.
     */
    private static TaintData[] getTaintDataFor(Appendable chars) {
        if(chars instanceof StringBuilder) {
            return TaintBackend.getTaintData((StringBuilder)chars);
        }
        else if(chars instanceof StringBuffer) {
            return TaintBackend.getTaintData((StringBuffer)chars);
        }
        else if(chars == null) {
            return (TaintData[])null;
        }
        else {
            throw new IllegalArgumentException("Invalid type '"+chars.getClass()+"' for trace buffer");
        }
    }

    /**
     * A positive index past the end yields null instead of throwing. With 3 entries, get(5)
     * returns null, but get(-1) still throws from List.get.
     */
    private TaintData get(int i) {
        if(i < buffer.size()) {
            return buffer.get(i);
        }
        else {
            return null;
        }
    }

    /**
     * Adding to an Arrays.asList view throws UnsupportedOperationException, so the view is copied
     * into an ArrayList first; later calls find an ArrayList and do not copy.
     */
    private void makeAppendable() {
        if(!(buffer instanceof ArrayList)) {
            buffer = new ArrayList<>(buffer);
        }
    }

    private void add(TaintData data) {
        makeAppendable();
        buffer.add(data);
    }

    Object setTaintData() {
        return setTaintDataImpl(taintedObject);
    }

    Object setTaintData(Object obj) {
        return setTaintDataImpl(obj);
    }

    /**
     * A String gets a new tainted string from TaintBackend, so callers must use the returned
     * object. Builders, buffers and arrays are updated in place and returned as they are; other
     * types and null come back with no data applied.
     */
    private Object setTaintDataImpl(Object obj) {
        if(obj != null) {
            final TaintData datas[] = getTaintData();
            if(obj instanceof String) {
                return TaintBackend.newTaintedString((String)obj, datas);
            }
            else if(obj instanceof StringBuilder) {
                TaintBackend.setTaintData((StringBuilder)obj, datas);
            }
            else if(obj instanceof StringBuffer) {
                TaintBackend.setTaintData((StringBuffer)obj, datas);
            }
            else if(obj instanceof byte[]) {
                TaintBackend.setTaintData((byte[])obj, datas);
            }
            else if(obj instanceof char[]) {
                TaintBackend.setTaintData((char[])obj, datas);
            }
        }
        return obj;
    }

    private TaintData[] getTaintData() {
        return buffer.toArray(new TaintData[0]);
    }

    TaintData charAt(int i) {
        return get(i);
    }

    void append(TaintData data) {
        add(data);
    }

    /**
     * Appends entries start to end - 1 of the other buffer, with null for positions beyond its
     * size. A source of size 2 with start 1 and end 4 appends entry 1, null and null.
     */
    void append(TraceBuffer buffer, int start, int end) {
        makeAppendable();
        while(start < end) {
            this.buffer.add(buffer.get(start));
            ++start;
        }
    }

    /**
     * Appends every entry of the other buffer in order, including any null entries.
     */
    void append(TraceBuffer buffer) {
        makeAppendable();
        this.buffer.addAll(buffer.buffer);
    }
}

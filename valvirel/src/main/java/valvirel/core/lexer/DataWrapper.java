package valvirel.core.lexer;

import drlvm.unsafe.Inaccessible;

import valvirel.core.tainting.TaintData;

/**
 * The data an inspection lexes, with its taint data and the bounds of interest:
 * <code>start</code> to <code>end</code>, and <code>offset</code>, the position reached.
 */
@Inaccessible
public class DataWrapper implements Cloneable {

    private final String data;
    private final TaintData[] taintData;
    int start;
    int offset;
    int end;

    public DataWrapper(String data, TaintData[] taintData) {

        this.data = data;
        this.taintData = taintData;
        this.end = data.length();
    }

    void setBounds(int start, int end, int offset) {

        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    /**
     * @return the data between the bounds
     */
    public String getLexedData() {

        return data.substring(start, end);
    }

    public TaintData[] getTaintData() {

        return taintData;
    }

    public String toString(int from, int to) {

        return data.substring(from, to);
    }

    public String debugString() {

        return "start=" + start + " offset=" + offset + " end=" + end + " data=" + data;
    }

    @Override
    public DataWrapper clone() {

        try {
            return (DataWrapper) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}

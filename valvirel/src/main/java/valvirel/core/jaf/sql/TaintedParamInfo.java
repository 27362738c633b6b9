package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

import valvirel.core.tainting.TaintData;

/**
 * The tainted part of a query that changed its syntax, with the taint data of its characters.
 */
@Inaccessible
public final class TaintedParamInfo {
    private final String taintedParam;
    private final TaintData[] taintData;

    TaintedParamInfo(String taintedParam, TaintData[] taintData) {
        this.taintedParam = taintedParam;
        this.taintData = taintData;
    }

    public String getTaintedParam() {
        return taintedParam;
    }

    public TaintData[] getTaintData() {
        return taintData;
    }
}

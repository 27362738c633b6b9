package renlera.impl.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrCode;

public final class ArmrCodeImpl implements ArmrCode {

    private final ArmrConstant language;
    private final ArmrList imports;
    private final ArmrString source;

    public ArmrCodeImpl(ArmrConstant language, ArmrList imports, ArmrString source) {
        this.language = language;
        this.imports = imports;
        this.source = source;
    }

    @Override
    public ArmrConstant getLanguage() {
        return language;
    }

    @Override
    public ArmrList getImports() {
        return imports;
    }

    @Override
    public ArmrString getSource() {
        return source;
    }

    @Override
    public String toString() {
        return source.toString();
    }
}

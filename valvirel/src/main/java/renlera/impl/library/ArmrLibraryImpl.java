package renlera.impl.library;

import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.api.library.ArmrLibrary;
import renlera.impl.core.ArmrRuleImpl;

public final class ArmrLibraryImpl extends ArmrRuleImpl implements ArmrLibrary {

    public ArmrList libraryList;

    public ArmrLibraryImpl() {
        super(ArmrRuleType.LIBRARY);
    }

    @Override
    public ArmrList getLibraryList() {
        return libraryList;
    }
}

package valvirel.core.access;

import java.io.IOException;
import java.io.Writer;

import valvirel.core.env.KeepClassMember;

public final class WriterAccess extends Access {

    @KeepClassMember private static WriterAccess access;

    public static void install(WriterAccess access) {
        checkInstall(WriterAccess.access, access);
        WriterAccess.access = access;
    }

    public static WriterAccess get() { return access; }

    public void close(Object writer) throws IOException {
        ((Writer) writer).close();
    }
}

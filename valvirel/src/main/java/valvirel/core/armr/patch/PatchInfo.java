package valvirel.core.armr.patch;

import renlera.api.core.ArmrCode;
import renlera.api.patch.ArmrPatch;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.env.ClassLoaderReference;

/**
 * A patch rule with its code block. The code is compiled when the patched class is rewritten, once
 * per class loader (see {@link CodeBlock}); a compile error or a failing load() is logged as a
 * LINK_RULE failure and leaves the method unpatched. Patches are equal when their rules are.
 */
public final class PatchInfo implements Patch {

    private static final String JAVA = "java";
    private static final String LINE = "line ";

    private final ArmrLogger logger;
    private final ArmrPatch rule;
    private final int location;
    /**
     * Null when the rule has no Java code.
     */
    private final CodeBlock codeBlock;

    public PatchInfo(ArmrLogger logger, ArmrPatch rule) {
        this.logger = logger;
        this.rule = rule;
        this.location = parseLocation(rule.getLocation().toString());
        ArmrCode code = rule.getCode();
        this.codeBlock = code == null || !JAVA.equals(code.getLanguage().toString()) ? null
                : new CodeBlock(JAVA, ArmrRuleReader.toStringArray(code.getImports()), code.getSource().toString());
    }

    /**
     * @param location "entry", "exit" or "line n"
     * @return {@link #ENTRY}, {@link #EXIT} or n
     * @throws IllegalArgumentException for any other text
     */
    static int parseLocation(String location) {
        if ("entry".equals(location)) {
            return ENTRY;
        } else if ("exit".equals(location)) {
            return EXIT;
        } else if (location.startsWith(LINE)) {
            return Integer.parseInt(location.substring(LINE.length()).trim());
        }
        throw new IllegalArgumentException("Invalid location '" + location + "'");
    }

    public boolean hasJavaCodeBlock() {
        return codeBlock != null;
    }

    public ArmrPatch getArmrPatchRef() {
        return rule;
    }

    public int getLocation() {
        return location;
    }

    public long link(ClassLoaderReference loader, byte[] classFile) {
        CodeImpl code = codeBlock.compile(logger, rule, loader, rule.getFunction().getFunctionName().toString(), classFile);
        if (code == null) {
            return NOT_LINKED;
        }
        code.patchRule = rule;
        code.logger = logger;
        long key;
        // The key and its slot come from the same table: a commit that replaces the table between
        // them would hand this code a slot of the new table.
        synchronized (CodeBlockTrampoline.class) {
            key = CodeBlockTrampoline.nextPatchKey();
            if (CodeBlockTrampoline.installTrampoline(key, code) != null) {
                return NOT_LINKED;
            }
        }
        logger.logRuleLink(rule);
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PatchInfo && rule.equals(((PatchInfo) obj).rule);
    }

    @Override
    public int hashCode() {
        return rule.hashCode();
    }
}

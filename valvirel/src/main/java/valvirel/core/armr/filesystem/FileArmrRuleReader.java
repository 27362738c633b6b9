package valvirel.core.armr.filesystem;

import renlera.api.filesystem.ArmrFileSystem;

import valvirel.core.armr.ArmrRuleReader;

final class FileArmrRuleReader {

    private FileArmrRuleReader() { }

    /**
     * The path patterns of the rule as written; FileLookupTree matches them against normalized
     * and raw paths.
     */
    static String[] getFilePaths(ArmrFileSystem rule) {
        return ArmrRuleReader.toStringArray(rule.getPaths());
    }
}

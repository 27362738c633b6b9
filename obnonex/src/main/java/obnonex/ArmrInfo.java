package obnonex;

import java.util.List;

import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

/**
 * Pairs the ARMR rule types a product supports with the language versions it reports. Both arrays
 * are stored and returned as given, without copying.
 */
public final class ArmrInfo {
    static final String[] ALL_ARMR_RULE_TYPES = {
            "dns",
            "filesystem",
            "http",
            "library",
            "marshal",
            "patch",
            "process",
            "sanitization",
            "socket",
            "sql",
    };

    private static final Logger logger = Logger.getInstance();
    private final String[] models;
    private final int[][] versions;

    private ArmrInfo(String[] models, int[][] versions) {
        this.models = models;
        this.versions = versions;
    }

    public String[] getModels() {
        return models;
    }

    public int[][] getVersions() {
        return versions;
    }

    /**
     * Generates string representation of supplied version information.
     * @param numericVersions int[][]
     * @return String
     */
    public static String toString(int[][] numericVersions) {
        final StringBuilder result = new StringBuilder();

        String separator = "";
        // Each entry must hold at least two ints. {{1,3},{2,0}} gives "1.3,2.0", and an empty
        // array gives "".
        for (int[] version: numericVersions) {
            result.append(separator).append(version[0]).append('.').append(version[1]);
            separator = ",";
        }

        return result.toString();
    }

    /**
     * Sets ARMR supported models and versions to ArmrInfo object.
     *
     * @param models plain array of ARMR supported models E.g. {"http", "sql"}
     * @param versions two dimensional arrays where per each element belonging to array:
     *                 first element represents MAJOR part of version;
     *                 second element represents MINOR part of version;
     * @return ArmrInfo
     */
    public static ArmrInfo make(String[] models, int[][] versions) {
        return new ArmrInfo(models, versions);
    }

    /**
     * Sets ARMR supported models and versions to ArmrInfo object.
     *
     * @param models plain array of ARMR supported models E.g. {"http", "sql"}
     * @return ArmrInfo
     */
    public static ArmrInfo make(String[] models) {
        return make(models, loadManifestVersions());
    }

    /**
     * Loads ARMR versions supported by Container in proper format used by ArmrInfo object.
     *
     * @return int[][]
     */
    public static int[][] loadManifestVersions() {
        try {
            final String csvVersions =
                    Configuration.getValvirelJarManifestValues().get("ARMR-Language-Versions-Supported");

            final List<String> allVersions = StringUtils.csvToList(csvVersions);
            final int[][] numericVersions = new int[allVersions.size()][];

            for (int index = 0; index < allVersions.size(); index++) {
                // Splits on a literal dot. Each entry must be exactly MAJOR.MINOR, so "1.3"
                // becomes {1, 3}.
                final String[] splitVersion = allVersions.get(index).split("[.]");
                if (splitVersion.length != 2) {
                    // Rejects entries like "1" or "1.2.3"; the catch below turns this into a null
                    // result.
                    throw new IllegalStateException();
                } else {
                    numericVersions[index] = new int[2];
                    numericVersions[index][0] = Integer.parseInt(splitVersion[0]);
                    numericVersions[index][1] = Integer.parseInt(splitVersion[1]);
                }
            }

            return numericVersions;
        } catch (Exception exception) {
             logger.severe("Unable to provide ARMR version information to the Management Console");
             return null;
        }
    }
}

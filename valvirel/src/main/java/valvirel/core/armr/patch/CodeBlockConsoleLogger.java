/*
 * Chooses between a logger that ignores compilations and one that prints the generated source to
 * the console with numbered lines. The choice follows the ShowARMRCompilation flag, which is read
 * once at class initialization. Each instance made by makeInstance therefore keeps the behaviour
 * the flag had at that time.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrLocation;

import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;

abstract class CodeBlockConsoleLogger {

    private static final boolean SHOW_COMPILATION = Flag.getBoolean("com.obnonex.ShowARMRCompilation");

    abstract void showCompilation(String ruleName, ArmrLocation location, String sourceCode);

    static CodeBlockConsoleLogger makeInstance() {
        if (!SHOW_COMPILATION) {
            return new CodeBlockConsoleLogger() {
                void showCompilation(String ruleName, ArmrLocation location, String sourceCode) {
                }
            };
        } else {
            return new CodeBlockConsoleLogger() {
                void showCompilation(String ruleName, ArmrLocation location, String sourceCode) {
                    ConsoleLogger.info(sourceCodeMessage(ruleName, location, sourceCode));
                }
            };
        }
    }

    static String sourceCodeMessage(String ruleName, ArmrLocation location, String sourceCode) {
        StringBuilder message = new StringBuilder();
        message.append("Obnonex debug (").append("com.obnonex.ShowARMRCompilation").append("):\n");
        addLinePrefixNA(message);
        message.append("function(\"").append(ruleName).append("\")\n");
        addLinePrefixNA(message);
        message.append(location).append("\n");
        int lineNum = 0;
        for (String s : sourceCode.split("\n")) {
            lineNum++;
            addLinePrefix(message, lineNum);
            message.append(s).append('\n');
        }
        return message.toString();
    }

    static void addLinePrefix(StringBuilder builder, int lineNum) {
        builder.append("[").append(String.format("%3d", lineNum)).append("] ");
    }

    private static void addLinePrefixNA(StringBuilder builder) {
        // emulate "[ ] ";
        builder.append("     ");
    }

}

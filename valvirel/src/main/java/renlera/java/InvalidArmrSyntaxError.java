package renlera.java;

/**
 * A rules file breaks the grammar; the message names the file and line.
 */
public class InvalidArmrSyntaxError extends Error {

    public InvalidArmrSyntaxError(String message) {
        super(message);
    }
}

package renlera.java;

/**
 * An app of a rules file is well formed but not valid; the message names the file and line.
 */
public class InvalidArmrAppException extends Exception {

    public InvalidArmrAppException(String message) {
        super(message);
    }
}

package renlera.patch;

/**
 * The frame of the patched function at the patch location, handed to the patch code.
 */
public interface Frame {
}

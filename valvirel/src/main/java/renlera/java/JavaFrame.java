package renlera.java;

import renlera.patch.Frame;

/**
 * The frame of a patched Java method, handed to the patch code.
 */
public interface JavaFrame extends Frame {

    /**
     * @return the object the method runs on; null in a static method and in a constructor
     */
    Object getThis();
}

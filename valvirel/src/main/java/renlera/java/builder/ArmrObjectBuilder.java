package renlera.java.builder;

/**
 * Builds an ARMR object from the values set on the builder.
 */
public interface ArmrObjectBuilder<T> {

    T createArmrObject();
}

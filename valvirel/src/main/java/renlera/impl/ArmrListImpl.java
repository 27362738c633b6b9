package renlera.impl;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrObjectIterator;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;

/**
 * Lists are equal when their elements are, in the same order. toString() gives the elements
 * separated by ", ".
 */
public final class ArmrListImpl implements ArmrList {

    private final ArmrObject[] elements;

    public ArmrListImpl(ArmrObject[] elements) {
        this.elements = elements;
    }

    @Override
    public ArmrInteger size() {
        return ArmrPrimitives.newArmrInteger(elements.length);
    }

    @Override
    public ArmrBoolean isEmpty() {
        return ArmrPrimitives.newArmrBoolean(elements.length == 0);
    }

    @Override
    public ArmrBoolean contains(ArmrObject object) {
        return ArmrPrimitives.newArmrBoolean(Arrays.asList(elements).contains(object));
    }

    @Override
    public ArmrObjectIterator getObjectIterator() {
        return new ArmrObjectIterator() {
            private int next;

            @Override
            public ArmrBoolean hasNext() {
                return ArmrPrimitives.newArmrBoolean(next < elements.length);
            }

            @Override
            public ArmrObject next() {
                return elements[next++];
            }
        };
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArmrListImpl && Arrays.equals(elements, ((ArmrListImpl) obj).elements);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(elements);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (ArmrObject element : elements) {
            text.append(text.length() == 0 ? "" : ", ").append(element);
        }
        return text.toString();
    }
}

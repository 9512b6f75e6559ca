/*
 * Adds block removal and extraction over inclusive index ranges to java.util.Vector, working
 * directly on the inherited elementData array and elementCount. extractBlock copies the range out
 * first and then hands it to removeBlock. Both do nothing when inRange rejects the indices, and
 * extractBlock then returns null.
 */
package com.zalvavio.foundation.collections;

import java.util.stream.IntStream;

public class Vector<E> extends java.util.Vector<E> implements fVector<E>
{
    private static final long serialVersionUID = 1L;

    public Vector()
    {
    }

    public Vector(int initialCapacity)
    {
        super(initialCapacity);
    }

    public Vector(java.util.Vector<E> v)
    {
        // Sizes the new vector to the source's capacity before copying the elements in.
        this(v.capacity());
        super.addAll(v);
    }

    @Override public void removeBlock(int fromIndex, int toIndex) {
        if (inRange(fromIndex, toIndex)) {
            // elements after toIndex are shifted down to fromIndex
            int numElementsToBePreserved = elementCount - (toIndex + 1);
            System.arraycopy(elementData, toIndex + 1, elementData, fromIndex, numElementsToBePreserved);
            // Example: size 10, fromIndex 2, toIndex 4 gives 5 preserved elements, which are
            // copied from slots 5..9 to 2..6, so elementCount becomes 7.
            elementCount = numElementsToBePreserved + fromIndex;
            // Nulls every slot past the new count so the removed elements are no longer
            // referenced.
            IntStream.range(elementCount, elementData.length).forEach(i -> elementData[i] = null);
        }
    }

    @Override public Object[] extractBlock(int fromIndex, int toIndex) {
        if (inRange(fromIndex, toIndex)) {
            // Both ends are inclusive, so 2..4 gives a three-element result.
            Object[] rv = new Object[toIndex - fromIndex + 1];
            System.arraycopy(elementData, fromIndex, rv, 0, rv.length);
            removeBlock(fromIndex, toIndex);
            return rv;
        }
        return null;
    }

    /**
     * Both indices must lie within the current size and fromIndex may not exceed toIndex.
     */
    private boolean inRange(int fromIndex, int toIndex) {
        return fromIndex >= 0 && fromIndex < size()
            && toIndex >= 0 && toIndex < size() && fromIndex <= toIndex;
    }
}

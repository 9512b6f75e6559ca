/*
 * Common set of Vector-style operations implemented by the array-backed Vector and the paged
 * fPageArray, including inclusive-range block removal and extraction.
 */
package com.zalvavio.foundation.collections;

public interface fVector<E>
{
    void insertElementAt(E object, int idx);

    int indexOf(Object o);

    E lastElement();

    int size();

    void addElement(E o);

    void removeElementAt(int idx);

    E elementAt(int idx);

    void removeAllElements();

    E remove(int i);

    void trimToSize();

    Object[] extractBlock(int fromIndex, int toIndex);

    void removeBlock(int fromIndex, int toIndex);
}

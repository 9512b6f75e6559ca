package com.zalvavio.foundation.drivers.jdk;

/**
 * Raw memory access (the operations of sun.misc.Unsafe that the shared memory and off-heap code use).
 */
public interface fUnSafe
{
	/** @return the offset of the first element in an array of the class */
	public int arrayBaseOffset(Class<?> anArrayClass);
	/** Copies bytes between objects or addresses (null object means absolute address). */
	public void copyMemory(Object aSource, long aSourceOffset, Object aTarget, long aTargetOffset, long aLength);
	/** @return the long at the address, with volatile semantics */
	public long getLongVolatile(Object anObject, long anOffset);
	/** Stores a long at the address with volatile semantics. */
	public void putLongVolatile(Object anObject, long anOffset, long aValue);
	/** Stores a long at the address with release (ordered) semantics. */
	public void putOrderedLong(Object anObject, long anOffset, long aValue);
	/** @return true if the long at the address was the expected one and is now the new one */
	public boolean compareAndSwapLong(Object anObject, long anOffset, long anExpected, long aValue);
	/** @return the address of a new block of native memory */
	public long allocateMemory(long aSize);
	/** Frees a block from allocateMemory. */
	public void freeMemory(long anAddress);
}

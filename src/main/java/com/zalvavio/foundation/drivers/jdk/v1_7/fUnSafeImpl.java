/*
 * Implements fUnSafe by passing each call, with its arguments unchanged, to the one
 * sun.misc.Unsafe instance read in the constructor, which is the object's only state.
 */
package com.zalvavio.foundation.drivers.jdk.v1_7;

import com.zalvavio.foundation.drivers.jdk.fUnSafe;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * fUnSafe over sun.misc.Unsafe (module jdk.unsupported), whose instance is read by reflection.
 */
public class fUnSafeImpl implements fUnSafe
{
	private final Unsafe myUnsafe;

	/**
	 * @throws ReflectiveOperationException if the Unsafe instance cannot be read
	 */
	public fUnSafeImpl() throws ReflectiveOperationException
	{
		// The singleton is held in the private static field theUnsafe; if reading it fails, the
		// constructor throws and no instance is made.
		Field field = Unsafe.class.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		// The field is static, so the receiver passed to get is null.
		myUnsafe = (Unsafe) field.get(null);
	}

	public int arrayBaseOffset(Class<?> anArrayClass)
	{
		return myUnsafe.arrayBaseOffset(anArrayClass);
	}

	public void copyMemory(Object aSource, long aSourceOffset, Object aTarget, long aTargetOffset, long aLength)
	{
		myUnsafe.copyMemory(aSource, aSourceOffset, aTarget, aTargetOffset, aLength);
	}

	public long getLongVolatile(Object anObject, long anOffset)
	{
		return myUnsafe.getLongVolatile(anObject, anOffset);
	}

	public void putLongVolatile(Object anObject, long anOffset, long aValue)
	{
		myUnsafe.putLongVolatile(anObject, anOffset, aValue);
	}

	public void putOrderedLong(Object anObject, long anOffset, long aValue)
	{
		// A release store: earlier writes cannot be reordered after it, but it may become visible
		// later than a volatile store would.
		myUnsafe.putOrderedLong(anObject, anOffset, aValue);
	}

	public boolean compareAndSwapLong(Object anObject, long anOffset, long anExpected, long aValue)
	{
		return myUnsafe.compareAndSwapLong(anObject, anOffset, anExpected, aValue);
	}

	public long allocateMemory(long aSize)
	{
		// The block is neither zeroed nor reclaimed by the garbage collector; it stays allocated
		// until freeMemory is called with its address.
		return myUnsafe.allocateMemory(aSize);
	}

	public void freeMemory(long anAddress)
	{
		myUnsafe.freeMemory(anAddress);
	}
}

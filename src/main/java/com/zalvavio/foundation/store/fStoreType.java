package com.zalvavio.foundation.store;

public enum fStoreType 
{
	SIMPLE1	(0),   //Simple type used for index manager (and Object store)
	RELIABLE(1),        //reliable realm     
	PERSISTENT (2),     //persistent realm     
	MIXED(3),           //mixed reliable realm
	SIMPLE(4),          //Simple type used for index manager (and Object store)
	TRANSIENT(5),       //transient realm                                   
	JDBC(6),			//JDBC Store
	OFF_HEAP(7),        //OFF_HEAP
	PAGED(8),			//PAGED
	SPINDLE(9);			//SPINDLE
	//integer representation of the type
	final int value;
	
	fStoreType(int value) { this.value = value; }
	
	public static fStoreType lookupByInt(int index)
	{
		// Indexes values() by ordinal, not by the value field. This matches
		// lookupIntRepresentation only while each constant's value equals its declaration position
		// (0 to 9), so reordering or renumbering breaks round trips. Out-of-range input throws
		// ArrayIndexOutOfBoundsException.
		return values()[index];
	}

	public static int lookupIntRepresentation(fStoreType storeType) {
		return storeType.value;
	}
}

/*
 * Stores typed values under text or byte keys in an insertion-ordered map and turns them into a
 * tagged binary stream and back. The put overloads box primitives, wrap text in fStringEntry and
 * store arrays and nested dictionaries by reference. The typed getters convert what they find, and
 * return zero, false or null on a miss or a type they don't accept. Every lookup goes through
 * getObjectFromHash, which asks the optional missing-key handler when the map has nothing.
 * writeExternal and readExternal share one layout: an entry count, then key bytes, a type tag and
 * a value per entry, with recursion for nested dictionaries and arrays, and an optional gzip
 * wrapper. A write lock, a cached sorted entry list and the merge, copy and compare helpers all
 * work on the same map.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.collections.SortedVectorIterator;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@SuppressWarnings("unchecked")
public class fEventDictionary extends fBaseTransportObject
{

	/**
	 * Type tags written before each value; readExternal and readArray switch on the same numbers,
	 * so both ends must agree on them. c_Array is followed by a second tag naming the element
	 * type.
	 */
	private static final byte c_String = 0;
	private static final byte c_Long = 1;
	private static final byte c_Double = 2;
	private static final byte c_Boolean = 3;
	private static final byte c_Integer = 4;
	private static final byte c_Float = 5;
	private static final byte c_Char = 6;
	private static final byte c_Byte = 7;
	private static final byte c_Short = 8;
	/**
	 * Tag for a nested dictionary, whose own count and entries follow inline in the same stream.
	 */
	private static final byte c_Dictionary = 9;
	private static final byte c_Array = 100;

	/**
	 * Separates key from value in toString output and in the text lines that extractKeyPair
	 * parses.
	 */
	private static final String sMyDelimiter = "<delimiter>";
	/**
	 * Keys of the two-entry wrapper that writeExternal emits when it compresses; readExternal
	 * looks for them to unwrap.
	 */
	private static final String IS_COMPRESSED = "is_compressed";
	private static final String COMPRESSED_BODY = "compressed_body";
	
	/**
	 * Starting value of heapUsageEstimate. Only readExternal adds to it; put, remove and merge
	 * leave it as it was.
	 */
	private static final int SIZE_ESTIMATE = 96; // (8 for Map) + (8 for entry) 
												 // + (40 for fStringEntry key) + (40 for fStringEntry value)

	private int heapUsageEstimate = SIZE_ESTIMATE;


	/**
	 * Values held here are boxed primitives, fStringEntry, nested dictionaries, or primitive,
	 * fStringEntry and dictionary arrays. The insertion order is the write order when
	 * sort-on-write is off.
	 */
	private final LinkedHashMap<fStringEntry, Object> myHash = new LinkedHashMap<fStringEntry, Object>();
	
	/**
	 * Becomes false only in the text constructor or deserialize, when the input lacks the expected
	 * markers; copy sets it back to true.
	 */
	private boolean isValidDictionary;
	
	private boolean enableCaching = true;	
	
	/**
	 * Consulted by each getObjectFromHash overload when the map returns null. Its answer is
	 * returned but never stored, so containsKey can be true for a key the map does not hold.
	 */
	private fMissingKeyHandler myMissingHandler;
	
	private boolean mySortOnWrite = false;
	
	/**
	 * Lazily built in writeExternal, and holds key and value pairs sorted by key. The mutating
	 * methods here set it to null so that the next sorted write rebuilds it from current values.
	 */
	private SortedVector mySortedKeys;

	
    /**
     * Added once per entry by readExternal, in addition to the per-value size of that entry.
     */
    private static final int MAP_PER_KEY_USAGE_ESTIMATE = 80; // 40 for fStringEntry key + 40 for fStringEntry value
    
   	/**
   	 * Added once per non-empty dictionary read by readExternal.
   	 */
   	private static final int MAP_USAGE_ESTIMATE = 80; // (8 for Map) + (32 for Map's Entry)
   											   // + (40 for fStringEntry key)
   	
   	private static final int INTEGER_OBJ_SIZE= 16;
   	private static final int FLOAT_OBJ_SIZE = 16;
   	private static final int SHORT_OBJ_SIZE = 16;
   	private static final int CHAR_OBJ_SIZE = 16;
   	private static final int BYTE_OBJ_SIZE = 16;
   	private static final int BOOLEAN_OBJ_SIZE = 16;
   	private static final int DOUBLE_OBJ_SIZE = 24;
   	private static final int LONG_OBJ_SIZE = 24;
   	private static final int ARRAY_OBJ_SIZE = 16;
	
	/**
	 * Read by the isWriteLocked() method of the same name. Unless fRuntime.sThrowErrorOnReadOnly
	 * is set, a locked dictionary only logs and still accepts the write.
	 */
	private boolean isWriteLocked;

	/**
	 * Empty, valid and unlocked; no missing-key handler and no sort-on-write.
	 */
	public fEventDictionary()
	{
		isValidDictionary = true;
		isWriteLocked =false;
		
	}

	/**
	 * Text without the flag leaves an empty dictionary marked invalid. Text with it goes to
	 * deserialize, which can still mark it invalid. A null argument throws NullPointerException at
	 * contains.
	 */
	public fEventDictionary(String aString)
	{
		if (aString.contains("EventDictionaryFlag"))
		{
			isValidDictionary = true;
			deserialize(aString);
		}
		else
		{
			isValidDictionary = false;
		}
		isWriteLocked =false;
	}

	/**
	 * Set a missing key handler for this dictionary.
	 * If you set this every time a key is not found this handler
	 * will be called and the value returned
	 * 
	 * @param aHandler
	 */
	public void setMissingKeyHandler(fMissingKeyHandler aHandler)
	{
		myMissingHandler = aHandler;
	}
	
	/**
	 * Does this dictionary have a missing key handler
	 * @return If there is a handler
	 */
	public boolean hasMissingKeyHandler()
	{
		return (myMissingHandler != null);
	}
	
	/**
	 * Set the dictionary into read only mode
	 * @param aValue If this dictionary is read only
	 */
	public void setReadOnly(boolean aValue)
	{
		isWriteLocked = aValue;
	}
	
	/**
	 * If true, when this dictionary is written it will do so
	 * in a sorted key order.
	 * 
	 * @param aValue
	 */
	public void setSortOnWrite(boolean aValue)
	{
		mySortOnWrite = aValue;
	}
	
	/**
	 * writeItem and writeArray copy this flag into nested dictionaries before writing them.
	 */
	private boolean getSortOnWrite()
	{
		return mySortOnWrite;
	}
	
	/**
	 * Does this dictionary contain the specified key
	 * @param aKey The key
	 * @return true if it exists
	 */
	public boolean containsKey(String aKey)
	{
		// A key stored with a null value counts as absent, because LinkedHashMap.get returns null
		// for both cases; a value from the handler counts as present.
		return (getObjectFromHash(aKey) != null);
	}	

	/**
	 * Remove the key from this dictionary
	 * @param aKey The key
	 */
	public void remove(String aKey)
	{
		// The lock check runs here and again in removeObjectFromHash; with the runtime flag off,
		// both only log and the key is still removed.
		isWriteLocked();
		removeObjectFromHash(aKey);
		// The sorted cache holds the removed entry, so it must be dropped.
		mySortedKeys = null;
	}
	

	/**
	 * Merge another dictionary into this one performing a deep
	 * merge.
	 * 
	 * @param obj The value
	 * @param aValue Should obj overwrite existing values
	 */
	public void merge(fEventDictionary obj, boolean aValue)
	{
		// Passes aCleanDuplicates true, so scalar entries equal on both sides are removed from
		// obj.
		isWriteLocked();
		merge(obj, aValue, true);
	}
		
	/**
	 * Merge another dictionary into this one performing a deep
	 * merge.
	 * 
	 * @param obj The dictionary to merge in
	 * @param aValue Should obj overwrite existing values
	 * @param aCleanDuplicates If a value is equal in obj then it is ignored. 
	 * If this is set to true and obj overwrites the EXACT same entry it will be removed from obj
	 */
	public void merge(fEventDictionary obj, boolean aValue, boolean aCleanDuplicates)
	{
		isWriteLocked();
		// Walks obj's own entry iterator because matching duplicates are removed from obj through
		// itr.remove during the walk.
		Iterator<Map.Entry<fStringEntry, Object>> itr = obj.myHash.entrySet().iterator();
		while (itr.hasNext())
		{
			Map.Entry<fStringEntry, Object> entry = itr.next();
			Object toCopy = entry.getValue();
			if (toCopy instanceof fEventDictionary)
			{
				// Values are added by reference, not copied, so later changes to a value taken
				// from obj show up in both dictionaries.
				if (myHash.containsKey(entry.getKey()) == true)
				{
					Object alreadyInMyHash = myHash.get(entry.getKey());
					if (alreadyInMyHash instanceof fEventDictionary)
					{
						
						// A fresh target leaves both nested originals unchanged. The first merge
						// into an empty dictionary takes every entry as it is, and the second
						// passes false so toCopy loses nothing; put then replaces the value in
						// place and keeps the key's position.
						fEventDictionary work = new fEventDictionary();
						work.merge((fEventDictionary)alreadyInMyHash, aValue);
						work.merge((fEventDictionary)toCopy, aValue, false);
						myHash.put((fStringEntry) entry.getKey(), work);

					}
					else
					{
						// A non-dictionary value already here is replaced by obj's dictionary only
						// when aValue is true. Removing before put moves the key to the end of the
						// insertion order.
						if (aValue == true)
						{
							myHash.remove(entry.getKey());
							myHash.put((fStringEntry) entry.getKey(), toCopy);
						}
					}
				}
				else
				{
					myHash.put((fStringEntry) entry.getKey(), toCopy);
				}
			}
			else
			{
				if (myHash.containsKey(entry.getKey()) == true)
				{
					if (aValue == true)
					{
						boolean foundToDelete = false;
						// The marker deletes the key only when it already exists here and aValue
						// is true. When the key is absent, the marker is stored as an ordinary
						// string by the else branch below.
						if ((toCopy instanceof String) || (toCopy instanceof fStringEntry))
						{
							if (toCopy.toString().equals("<NRVUPD_KEY_DELETED>"))
							{
								myHash.remove(entry.getKey());
								foundToDelete = true;
							}
						}
						if (!foundToDelete)
						{
							Object oldVal = myHash.get(entry.getKey());
							// equals is identity for arrays, so equal-content arrays still count
							// as different. Example: this holds a=5 and obj holds a=6 as Integer,
							// so a becomes 6; if obj also held 5, nothing changes here and, with
							// aCleanDuplicates, a is dropped from obj.
							if (oldVal == null || !oldVal.equals(toCopy))
							{
								myHash.remove(entry.getKey());
								myHash.put((fStringEntry) entry.getKey(), toCopy);
							}
							else
							{
								if (aCleanDuplicates)
								{
									// Unlike isWriteLocked(), this throws whenever obj is locked,
									// whatever the runtime flag says.
									if (obj.isWriteLocked)
										throw new Error("Dictionary is currently write locked");
									// Removing through the iterator is the only way to delete from
									// obj's map during this loop; obj.remove would make the next
									// itr.next throw ConcurrentModificationException.
									itr.remove();
									obj.mySortedKeys = null;
								}
							}
						}
					}
				}
				else
				{
					myHash.put((fStringEntry) entry.getKey(), toCopy);
				}
			}
		}		
		mySortedKeys = null;
	}
		
	/**
	 * Shallow: nested dictionaries and arrays become shared with obj. The handler, sort flag and
	 * lock are not copied.
	 */
	public void copy(fEventDictionary obj)
	{
		isWriteLocked();
		myHash.clear();
		myHash.putAll(obj.myHash);
		isValidDictionary=true;
		mySortedKeys = null;
	}
	
	public void copy(fEventDictionary obj, boolean aDeep)
	{
		isWriteLocked();
		if (!aDeep)
		{
			// aDeep false is exactly the shallow copy; its lock check runs a second time.
			copy(obj);
		}
		else
		{
			myHash.clear();
			
			for (Map.Entry<fStringEntry, Object> e : obj.myHash.entrySet())
			{
				Object o = e.getValue();
				// Only directly nested dictionaries are copied recursively; arrays, including
				// dictionary arrays, and all other values stay shared with obj.
				if (o instanceof fEventDictionary) {
					fEventDictionary fed = (fEventDictionary)o;
					o = new fEventDictionary();
					((fEventDictionary)o).copy(fed, true);
				}
				myHash.put(e.getKey(), o);
			}

			isValidDictionary=true;
			mySortedKeys = null;
		}
	}

	public boolean isEnableCaching()
	{
		return enableCaching;
	}

	public void setEnableCaching(boolean aValue)
	{
		enableCaching = aValue;
	}

	/**
	 * Live view of the map's keys. Removing through this iterator or through getKeySet skips the
	 * lock check and leaves mySortedKeys as it was.
	 */
	public Iterator<fStringEntry> getKeyIterator()
	{
		return myHash.keySet().iterator();
	}

	public Iterator<Object> getValueIterator()
	{
		return myHash.values().iterator();
	}
	
	public Collection<Object> values(){
		return myHash.values();
	}
	
	public Iterator< Map.Entry<fStringEntry, Object> > getEntrySet()
	{
		return myHash.entrySet().iterator();
	}

	/**
	 * Copies the keys into a Vector first, so the returned enumeration is not affected by later
	 * changes to the map.
	 */
	public Enumeration<fStringEntry> getKeys()
	{
		Vector<fStringEntry> work = new Vector<fStringEntry>();
		for (fStringEntry e: myHash.keySet())
		{
			work.add(e);	
		}
		return work.elements();
	}
	
	public Set<fStringEntry> getKeySet()
	{
		return myHash.keySet();
	}

	public Enumeration<Object> getValues()
	{
		Vector<Object> work = new Vector<Object>();
		for (Object e: myHash.values())
		{
			work.add(e);	
		}
		return work.elements();
	}


	public Enumeration<String> getKeysAsStrings()
	{
		Vector<String> work = new Vector<String>();
		for (fStringEntry obj: myHash.keySet())
		{
			work.add(obj.toString());
		}
		return work.elements();
	}

	/**
	 * Same name as Object.getClass but a different parameter list. It returns Class.toString text
	 * such as "class java.lang.Integer", so stored strings report the fStringEntry class.
	 */
	public String getClass(String aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if (obj == null)
		{
			return null;
		}
		else
		{
			return obj.getClass().toString();
		}
	}

	/**
	 * fStringEntry values come back as String and fStringEntry[] as a new String[]. Any other
	 * value, arrays included, is returned as stored rather than copied.
	 */
	public Object get(String aKey)
	{
		Object obj = getObjectFromHash(aKey);
		
		if (obj instanceof fStringEntry)
		{
			obj = ((fStringEntry)obj).getString();
		}
		else if (obj instanceof fStringEntry[])
		{
			obj = convertToStringArray((fStringEntry[])obj);
		}
		return obj;
	}

	/**
	 * Same unwrapping as get(String); on a miss the handler receives the key bytes instead of a
	 * String.
	 */
	public Object get(byte[] aKey)
	{
		Object obj = getObjectFromHash(aKey);
		
		if (obj instanceof fStringEntry)
		{
			obj = ((fStringEntry)obj).getString();
		}
		else if (obj instanceof fStringEntry[])
		{
			obj = convertToStringArray((fStringEntry[])obj);
		}
		return obj;
	}

	/**
	 * Returns the stored object without any unwrapping, so text comes back as fStringEntry.
	 */
	public Object getNative(fStringEntry aKey)
	{
		return getObjectFromHash(aKey);
	}
	
	
	/**
	 * Text comes back as its bytes; fStringEntry arrays are returned as stored.
	 */
	public Object getRaw(String aKey)
	{
		Object obj = getObjectFromHash(aKey);
		
		if (obj instanceof fStringEntry)
		{
			obj = ((fStringEntry)obj).getBytes();
		}
		return obj;
	}

	public void put(String aKey, fEventDictionary aValue)
	{
		putObjectInHash(aKey, aValue);
	}

	/**
	 * The value is not checked here. At write time writeItem's instanceof chain picks its tag, and
	 * any type that chain doesn't list is handed to writeArray.
	 */
	public void put(String aKey, Object aValue)
	{
		putObjectInHash(aKey, aValue);
	}

	public void put(byte[] aKey, Object aValue)
	{
		putObjectInHash(aKey, aValue);
	}

	public void put(String aKey, fEventDictionary[] aValue)
	{
		putObjectInHash(aKey, aValue);
	}


	public fEventDictionary getDictionary(String aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if (!(obj instanceof fEventDictionary))
		{
			return null;
		}
		return (fEventDictionary) obj;
	}

	public fEventDictionary getDictionary(byte[] aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if (!(obj instanceof fEventDictionary))
		{
			return null;
		}
		return (fEventDictionary) obj;
	}
	
	public fEventDictionary[] getDictionaryArray(String aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if (!(obj instanceof fEventDictionary[]))
		{
			return null;
		}
		return (fEventDictionary[]) obj;
	}
	
	/**
	 * Text is held as fStringEntry, which get and getString turn back into a String.
	 */
	public void put(String aKey, String aValue)
	{
		putObjectInHash(aKey, new fStringEntry(aValue));
	}
	
	public void put(byte[] aKey, String aValue)
	{
		putObjectInHash(aKey, new fStringEntry(aValue));
	}
	
	/**
	 * Unlike put(String, byte[]), this stores the bytes as text (fStringEntry), so getByteArray
	 * will not return them while getString and getRaw will.
	 */
	public void put(byte[] aKey, byte[] aValue)
	{
		putObjectInHash(aKey, new fStringEntry(aValue));
	}
	
	/**
	 * A null array is ignored and any existing entry is kept. Null elements stay null and are
	 * written as null byte arrays.
	 */
	public void put(String aKey, String[] aValue)
	{
		if (aValue != null)
		{
			fStringEntry[] obj = new fStringEntry[aValue.length];
			for (int i = 0; i < aValue.length; i++)
			{
				if (aValue[i]!=null)
				{
					obj[i] = new fStringEntry(aValue[i]);
				}
			}
			putObjectInHash(aKey, obj);
		}
	}

	public void put(String aKey, short aValue)
	{
		putObjectInHash(aKey, Short.valueOf(aValue));
	}

	public void put(String aKey, short[] aValue)
	{
		putObjectInHash(aKey, aValue);
	}
	
	public void put(String aKey, byte aValue)
	{
		putObjectInHash(aKey, Byte.valueOf(aValue));
	}
	
	public void put(byte[] aKey, byte aValue)
	{
		putObjectInHash(aKey, Byte.valueOf(aValue));
	}

	/**
	 * Stored as a raw byte[] and written with the array tag; getByteArray returns this same array.
	 */
	public void put(String aKey, byte[] aValue)
	{
		putObjectInHash(aKey, aValue);
	}
	

	/**
	 * Accepts the four integer box types and keeps the low 8 bits. Example: an Integer 300 gives
	 * 300 - 256 = 44. Float, Double and text give 0.
	 */
	public byte getByte(String aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if ((obj == null)
				|| (!((obj instanceof Long) || (obj instanceof Short) || (obj instanceof Byte) || (obj instanceof Integer))))
		{
			return (byte) 0;
		}
		else
		{

			if (obj instanceof Byte)
			{
				return ((Byte) obj).byteValue();
			}
			else if (obj instanceof Long)
			{
				return (byte) ((Long) obj).longValue();
			}
			else if (obj instanceof Short)
			{
				return (byte) ((Short) obj).shortValue();
			}
			else
			{
				return (byte) ((Integer) obj).intValue();
			}
		}
	}
	
	/**
	 * Returns the stored array itself, so changes to it change the dictionary's contents.
	 */
	public byte[] getByteArray(String aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if (!(obj instanceof byte[]))
		{
			return null;
		}
		else
		{
			byte[] arr = (byte[]) obj;
			return (byte[]) arr;
		}
	}

	/**
	 * Narrows to 16 bits. Example: an Integer 70000 gives 70000 - 65536 = 4464.
	 */
	public short getShort(String aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if ((obj == null)
				|| ((!(obj instanceof Long)) && (!(obj instanceof Short) && (!(obj instanceof Byte)) && (!(obj instanceof Integer)))))
		{
			return 0;
		}
		else
		{

			if (obj instanceof Short)
			{
				return ((Short) obj).shortValue();
			}
			else if (obj instanceof Byte)
			{
				return (short) ((Byte) obj).byteValue();
			}
			else if (obj instanceof Integer)
			{
				return (short) ((Integer) obj).intValue();
			}
			else
			{
				return (short) ((Long) obj).longValue();
			}
		}
	}

	public short[] getShortArray(String aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if (!(obj instanceof short[]))
		{
			return null;
		}
		else
		{
			short[] arr = (short[]) obj;
			return (short[]) arr;
		}
	}
	
	public void put(String aKey, char aValue)
	{
		putObjectInHash(aKey, Character.valueOf(aValue));
	}
	public void put(byte[] aKey, char aValue)
	{
		putObjectInHash(aKey, Character.valueOf(aValue));
	}
	public void put(String aKey, char[] aValue)
	{
		putObjectInHash(aKey, aValue);
	}

	/**
	 * Only a Character counts; anything else, including one-character text, gives 0.
	 */
	public char getChar(String aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if (!(obj instanceof Character))
		{
			return 0;
		}
		char temp = (Character) obj;
		return temp;
	}
	
	public char[] getCharArray(String aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if (!(obj instanceof char[]))
		{
			return null;
		}
		else
		{
			char[] arr = (char[]) obj;
			return (char[]) arr;
		}
	}

	
	
	public void put(String aKey, boolean aValue)
	{
		putObjectInHash(aKey, Boolean.valueOf(aValue));
	}
	public void put(byte[] aKey, boolean aValue)
	{
		putObjectInHash(aKey, Boolean.valueOf(aValue));
	}
	
	public void put(String aKey, boolean[] aValue)
	{
		putObjectInHash(aKey, aValue);
	}

	public void put(String aKey, int aValue)
	{
		putObjectInHash(aKey, Integer.valueOf(aValue));
	}
	public void put(byte[] aKey, int aValue)
	{
		putObjectInHash(aKey, Integer.valueOf(aValue));
	}
	
	public void put(String aKey, int[] aValue)
	{
		putObjectInHash(aKey, aValue);
	}

	/**
	 * A Long is truncated to its low 32 bits. Example: 4294967297L (2^32 + 1) gives 1.
	 */
	public int getInt(String aKey)
	{
		Object obj = getObjectFromHash(aKey);
		if ((obj == null)
				|| (!((obj instanceof Long) || (obj instanceof Short) || (obj instanceof Byte) || (obj instanceof Integer))))
		{
			return 0;
		}
		else
		{

			if (obj instanceof Integer)
			{
				return ((Integer) obj).intValue();
			}
			else if (obj instanceof Byte)
			{
				return (int) ((Byte) obj).byteValue();
			}
			else if (obj instanceof Short)
			{
				return (int) ((Short) obj).shortValue();
			}
			return ((Long) obj).intValue();
		}
	}
	/**
	 * Same conversions as getInt(String), with the byte form of the handler lookup.
	 */
	public int getInt(byte[] aKey)
	{
		Object obj = getObjectFromHash(aKey);
		if ((obj == null)
				|| (!((obj instanceof Long) || (obj instanceof Short) || (obj instanceof Byte) || (obj instanceof Integer))))
		{
			return 0;
		}
		else
		{

			if (obj instanceof Integer)
			{
				return ((Integer) obj).intValue();
			}
			else if (obj instanceof Byte)
			{
				return (int) ((Byte) obj).byteValue();
			}
			else if (obj instanceof Short)
			{
				return (int) ((Short) obj).shortValue();
			}
			return ((Long) obj).intValue();
		}
	}

	
	/**
	 * The array getters need the exact primitive array type, so an int[] is not returned by
	 * getLongArray and a long[] is not returned by this one.
	 */
	public int[] getIntArray(String aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if (!(obj instanceof int[]))
		{
			return null;
		}
		else
		{
			int[] arr = (int[]) obj;
			return (int[]) arr;
		}
	}
	
	public void put(String aKey, long aValue)
	{
		putObjectInHash(aKey, Long.valueOf(aValue));
	}
	public void put(byte[] aKey, long aValue)
	{
		putObjectInHash(aKey, Long.valueOf(aValue));
	}
	public void put(String aKey, long[] aValue)
	{
		putObjectInHash(aKey, aValue);
	}
	

	public void put(String aKey, float aValue)
	{
		putObjectInHash(aKey, Float.valueOf(aValue));
	}
	public void put(byte[] aKey, float aValue)
	{
		putObjectInHash(aKey, Float.valueOf(aValue));
	}
	public void put(String aKey, float[] aValue)
	{
		putObjectInHash(aKey, aValue);
	}

	/**
	 * Integer types give 0 here. A Double is narrowed, so 1e300 becomes Infinity.
	 */
	public float getFloat(String aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if ((!(obj instanceof Float)) && (!(obj instanceof Double)))
		{
			return 0F;
		}

		if (obj instanceof Float)
		{
			return ((Float) obj).floatValue();
		}
		else
		{
			return (float) ((Double) obj).doubleValue();
		}
	}

	/**
	 * Same conversions as getFloat(String), with the byte form of the handler lookup.
	 */
	public float getFloat(byte[] aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if ((!(obj instanceof Float)) && (!(obj instanceof Double)))
		{
			return 0F;
		}

		if (obj instanceof Float)
		{
			return ((Float) obj).floatValue();
		}
		else
		{
			return (float) ((Double) obj).doubleValue();
		}
	}
	
	public float[] getFloatArray(String aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if (!(obj instanceof float[]))
		{
			return null;
		}
		else
		{
			float[] arr = (float[]) obj;
			return (float[]) arr;
		}
	}
	public void put(String aKey, double aValue)
	{
		putObjectInHash(aKey, Double.valueOf(aValue));
	}
	public void put(String aKey, double[] aValue)
	{
		putObjectInHash(aKey, aValue);
	}

	/**
	 * Any value is turned into text: an Integer 5 gives "5", a nested dictionary gives its
	 * toString form, and a primitive array gives the default Object.toString text.
	 */
	public String getString(String aKey)
	{
		Object obj = get(aKey);

		if (obj == null)
		{
			return null;
		}

		return obj.toString();
	}
	
	/**
	 * Null on a miss; otherwise it returns the bytes of the value's text form.
	 */
	public byte[] getStringAsBytes(String aKey)
	{
		Object obj = get(aKey);

		if (obj == null)
		{
			return null;
		}
		else
		{
			if (obj instanceof fStringEntry)
			{
				return ((fStringEntry) obj).getBytes();
			}
			return fStringByteConverter.convert(obj.toString());
		}

	}
	
	/**
	 * Only an fStringEntry[] qualifies; each call builds a new String[].
	 */
	public String[] getStringArray(String aKey)
	{
		Object obj = getObjectFromHash(aKey);
		
		if (obj == null)
		{
			return null;
		}
		else if (!(obj instanceof fStringEntry[]))
		{
			return null;
		}
		else
		{
			 return convertToStringArray((fStringEntry[]) obj);
		}
	}
	
	/**
	 * The result has the same length as the input, and null elements stay null.
	 */
	public static String[] convertToStringArray(fStringEntry[] aValues)
	{
		String[] temps = new String[aValues.length];
		for (int i = 0; i < aValues.length; i++)
		{
			if (aValues[i] != null)
			{
				temps[i] = aValues[i].getString();
			}
		}
		return (String[]) temps;
	}
	

	/**
	 * Bypasses get and unwraps fStringEntry directly; any other value gives its toString text.
	 */
	public String getString(byte[] aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if (!(obj instanceof fStringEntry))
		{
			if (obj == null)
			{
				return null;
			}
			else
			{
				return obj.toString();
			}
		}
		else
		{
			return ((fStringEntry) obj).getString();
		}
	}
	
	/**
	 * The four integer box types widen to long without loss; Float, Double and text give 0.
	 */
	public long getLong(String aKey)
	{
		Object obj = getObjectFromHash(aKey);
		if ((obj == null)
				|| (!((obj instanceof Long) || (obj instanceof Short) || (obj instanceof Byte) || (obj instanceof Integer))))
		{
			return 0;
		}
		else
		{
			
			
			if (obj instanceof Long)
			{
				return (Long) obj;
			}
			else if (obj instanceof Short)
			{
				return ((Short) obj).longValue();
			}
			else if (obj instanceof Integer)
			{
				return ((Integer) obj).longValue();
			}
			return ((Byte) obj).longValue();
		}
	}

	public long getLong(byte[] aKey)
	{
		Object obj = getObjectFromHash(aKey);
		if ((obj == null)
				|| (!((obj instanceof Long) || (obj instanceof Short) || (obj instanceof Byte) || (obj instanceof Integer))))
		{
			return 0;
		}
		else
		{
			
			
			if (obj instanceof Long)
			{
				return (Long) obj;
			}
			else if (obj instanceof Short)
			{
				return ((Short) obj).longValue();
			}
			else if (obj instanceof Integer)
			{
				return ((Integer) obj).longValue();
			}
			return ((Byte) obj).longValue();
		}
	}
	
	public long[] getLongArray(String aKey)
	{
		Object obj = getObjectFromHash(aKey);
		
		if (!(obj instanceof long[]))
		{
			return null;
		}
		else
		{
			long[] arr = (long[]) obj;
			return (long[]) arr;
		}
	}

	/**
	 * Only a Boolean counts, so the text "true" gives false.
	 */
	public boolean getBoolean(String aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if (!(obj instanceof Boolean))
		{
			return false;
		}

		return ((Boolean) obj).booleanValue();
	}
	public boolean getBoolean(byte[] aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if (!(obj instanceof Boolean))
		{
			return false;
		}

		return ((Boolean) obj).booleanValue();
	}
	
	public boolean[] getBooleanArray(String aKey)
	{
		Object obj = getObjectFromHash(aKey);
		
		if (!(obj instanceof boolean[]))
		{
			return null;
		}
		else
		{
			boolean[] arr = (boolean[]) obj;
			return (boolean[]) arr;
		}
	}

	/**
	 * A Float widens exactly; integer types give 0.
	 */
	public double getDouble(String aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if ((!(obj instanceof Float)) && (!(obj instanceof Double)))
		{
			return 0D;
		}

		if (obj instanceof Double)
		{
			return ((Double) obj).doubleValue();
		}
		else
		{
			return (double) ((Float) obj).floatValue();
		}
	}

	public double getDouble(byte[] aKey)
	{
		Object obj = getObjectFromHash(aKey);

		if ((!(obj instanceof Float)) && (!(obj instanceof Double)))
		{
			return 0D;
		}

		if (obj instanceof Double)
		{
			return ((Double) obj).doubleValue();
		}
		else
		{
			return (double) ((Float) obj).floatValue();
		}
	}
	
	public double[] getDoubleArray(String aKey)
	{
		Object obj = getObjectFromHash(aKey);
		
		if (!(obj instanceof double[]))
		{
			return null;
		}
		else
		{
			double[] arr = (double[]) obj;
			return (double[]) arr;
		}
	}


	/**
	 * Each entry becomes key<delimiter>value followed by a comma; an entry with a null value
	 * writes only the key and delimiter. The output carries the flag the text constructor checks
	 * for.
	 */
	@Override
	public String toString()
	{
		Iterator<fStringEntry> i = getKeyIterator();
		StringBuilder sb = new StringBuilder("EventDictionaryFlag : ");
		while (i.hasNext())
		{
			fStringEntry x = i.next();
			sb.append(x.toString()).append(sMyDelimiter);
			if (myHash.get(x) != null)
			{
				sb.append(myHash.get(x).toString()).append(",");
			}
		}
		return sb.toString();
	}

	public boolean isValid()
	{
		return isValidDictionary;
	}

	public int getSize()
	{
		return myHash.size();
	}

	public int estimateHeapUsage()
	{
		return heapUsageEstimate ;
	}

	/**
	 * Entries are added to the current map without clearing it first, so reading into a non-empty
	 * dictionary replaces keys that repeat. Example: two entries, a Long and some text, give 96 +
	 * 24 + 40 + 2 * 80 + 80 = 400.
	 */
	@Override
	public void readExternal(fEventInputStream aInStream) throws IOException
	{
		int myHashSize = aInStream.readInt();

		for (int objIndex = 0; objIndex < myHashSize; objIndex++)
		{
			byte[] keyBytes = aInStream.readByteArray();

			Object value = null;
			byte objType = aInStream.readByte();

			switch (objType)
			{
				case c_String:
					value = new fStringEntry(aInStream.readByteArray());
					heapUsageEstimate += 40;
					break;
				case c_Long:
					value = aInStream.readLong();
					heapUsageEstimate += LONG_OBJ_SIZE;
					break;
				case c_Double:
					value = aInStream.readDouble();
					heapUsageEstimate += DOUBLE_OBJ_SIZE;
					break;
				case c_Boolean:
					value = aInStream.readBoolean();
					heapUsageEstimate += BOOLEAN_OBJ_SIZE;
					break;
				case c_Byte:
					value = (byte) aInStream.readByte();
					heapUsageEstimate += BYTE_OBJ_SIZE;
					break;
				case c_Integer:
					value = aInStream.readInt();
					heapUsageEstimate += INTEGER_OBJ_SIZE;
					break;
				case c_Float:
					value = aInStream.readFloat();
					heapUsageEstimate += FLOAT_OBJ_SIZE;
					break;
				case c_Char:
					// The char is carried as text and only its first character is kept; empty text
					// throws StringIndexOutOfBoundsException.
					value = aInStream.readString().charAt(0);
					heapUsageEstimate += CHAR_OBJ_SIZE;
					break;
				case c_Short:
					value = aInStream.readShort();
					heapUsageEstimate += SHORT_OBJ_SIZE;
					break;
				case c_Dictionary:
					// Reads from the same stream, and its estimate, which includes its own
					// starting 96, is added to this one.
					value = new fEventDictionary();
					((fEventDictionary)value).readExternal(aInStream);
					heapUsageEstimate += ((fEventDictionary)value).estimateHeapUsage();
					break;
				case c_Array :
					value = readArray(aInStream);
					// An array counts as a flat 16 whatever its length or element type.
					heapUsageEstimate += ARRAY_OBJ_SIZE;
					break;
				default:
					// An unknown tag stores null under the key and reads no value bytes, so later
					// entries are read from wherever the stream now stands.
					fConstants.logger.error("Unknown dictionary entry type while reading dictionary: " + objType);
			}
			try
			{
				myHash.put(new fStringEntry(keyBytes), value);	
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// The sorted cache is dropped for each entry read.
			mySortedKeys = null;
		}
		
		// An empty dictionary keeps the estimate at SIZE_ESTIMATE.
		if(myHashSize > 0){
			heapUsageEstimate += myHashSize * MAP_PER_KEY_USAGE_ESTIMATE +  MAP_USAGE_ESTIMATE;
		}

		// A wrapper written by the compressing branch of writeExternal is recognised here. Its
		// body is gunzipped and read into a temporary dictionary whose entries then replace the
		// wrapper's.
		if (containsKey(IS_COMPRESSED) && this.getBoolean(IS_COMPRESSED))
		{
			try
			{
				ByteArrayInputStream byteInputOutputStream = new ByteArrayInputStream(this.getByteArray(COMPRESSED_BODY));
				GZIPInputStream zipInputStream = new GZIPInputStream(byteInputOutputStream);
				fEventInputStream newInStream = new fEventInputStream(zipInputStream);

				//Decompress values
				fEventDictionary e = new fEventDictionary();
				e.readExternal(newInStream);

				// The estimate still reflects the wrapper's two entries; the decompressed
				// dictionary's estimate is not added.
				myHash.clear();
				myHash.putAll(e.myHash);
				// The wrapper's own keys were already dropped by clear, so these removes only
				// matter when the decompressed entries carry the same keys.
				this.remove(IS_COMPRESSED);
				this.remove(COMPRESSED_BODY);

				try
				{
					zipInputStream.close();
					newInStream.close();
				}
				catch (Throwable t)
				{
				}
			}
			catch (Throwable e)
			{
				fConstants.logger.error("Error while decompressing dictionary");
				fConstants.logger.error(e);
			}
		}
	}

	/**
	 * Writes the key bytes, then the tag, then the value; readExternal reads back in exactly this
	 * order.
	 */
	private void writeItem(fEventOutputStream aOutStream, fStringEntry aKey, Object aValue) throws IOException
	{
		aOutStream.writeByteArray(aKey.getBytes());

		if (aValue instanceof fEventDictionary)
		{
			// Overwrites the nested dictionary's own sort flag with this one's before writing it,
			// and the change stays after the write.
			aOutStream.writeByte(c_Dictionary);
			((fEventDictionary)aValue).setSortOnWrite(getSortOnWrite());
			((fEventDictionary)aValue).writeExternal(aOutStream);
		}
		else if (aValue instanceof fStringEntry)
		{
			aOutStream.writeByte(c_String);
			aOutStream.writeByteArray(((fStringEntry) aValue).getBytes());
		}
		else if (aValue instanceof String)
		{
			aOutStream.writeByte(c_String);
			aOutStream.writeByteArray(fStringByteConverter.convert((String) aValue));
		}
		else if (aValue instanceof Long)
		{
			aOutStream.writeByte(c_Long);
			aOutStream.writeLong(((Long) aValue).longValue());
		}
		else if (aValue instanceof Double)
		{
			aOutStream.writeByte(c_Double);
			aOutStream.writeDouble(((Double) aValue).doubleValue());
		}
		else if (aValue instanceof Boolean)
		{
			aOutStream.writeByte(c_Boolean);
			aOutStream.writeBoolean(((Boolean) aValue).booleanValue());
		}
		else if (aValue instanceof Byte)
		{
			aOutStream.writeByte(c_Byte);
			aOutStream.writeByte(((Byte) aValue).byteValue());
		}
		else if (aValue instanceof Integer)
		{
			aOutStream.writeByte(c_Integer);
			aOutStream.writeInt(((Integer) aValue).intValue());
		}
		else if (aValue instanceof Float)
		{
			aOutStream.writeByte(c_Float);
			aOutStream.writeFloat(((Float) aValue).floatValue());
		}
		else if (aValue instanceof Character)
		{
			aOutStream.writeByte(c_Char);
			aOutStream.writeString(aValue.toString());
		}
		else if (aValue instanceof Short)
		{
			aOutStream.writeByte(c_Short);
			aOutStream.writeShort(((Short) aValue).shortValue());
		}
		else if (aValue == null)
		{
			aOutStream.writeByte(c_String);
			aOutStream.writeByteArray(null);
		}
		else // Must be an array
		{
			aOutStream.writeByte(c_Array);
			writeArray(aOutStream, aValue);
		}
	}
	
	@Override
	public void writeExternal(fEventOutputStream aOutStream) throws IOException
	{

		// A dictionary that already holds IS_COMPRESSED is written plainly. That stops the wrapper
		// built below from compressing itself again.
		if (aOutStream.isBufferCompressionEnabled() && !containsKey(IS_COMPRESSED))
		{
			byte[] compressedValues = compress(this);
			
			fEventDictionary e = new fEventDictionary();
			e.put(COMPRESSED_BODY, compressedValues);
			e.put(IS_COMPRESSED, true);
			e.writeExternal(aOutStream);
		}
		else
		{
			// The count comes first, and readExternal uses it to know how many entries to read.
			aOutStream.writeInt(myHash.size());

			
			if (mySortOnWrite == true)
			{
				Iterator<Map.Entry<fStringEntry, Object>> itr = myHash.entrySet().iterator();
				// The cache is built and then read while holding this object's monitor. Any
				// exception while adding one entry is swallowed and that entry is skipped.
				synchronized (this)
				{
					if (mySortedKeys == null)
					{
						mySortedKeys = new SortedVector();
						
						while (itr.hasNext())
						{
							try
							{
								Map.Entry<fStringEntry, Object> entry = itr.next();
								// Each cache element keeps the value as well as the key, so the
								// sorted pass needs no further map lookups. The order comes from
								// SortedString.lessThan.
								mySortedKeys.add(new SortedString(entry.getKey(), entry.getValue()));
							}
							catch (Exception e)
							{
							}
						}
					}
				}
				
				synchronized (this)
				{
					// Reuses the cache across writes until a mutating method sets it to null.
					itr = new SortedVectorIterator(mySortedKeys);
					while (itr.hasNext())
					{
						SortedString s = (SortedString)itr.next();
						writeItem(aOutStream, s.getKey(), s.getVal());
					}
				}
			}
			else
			{
				// Insertion order of the LinkedHashMap.
				for (Map.Entry<fStringEntry, Object> entry : myHash.entrySet())
				{
					writeItem(aOutStream,entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Serializes the whole dictionary through gzip into memory, and returns null after logging if
	 * anything throws.
	 */
	private static byte[] compress(fEventDictionary anEvent)
	{
		byte[] bytes = null;
		try
		{
			ByteArrayOutputStream byteOutputOutputStream = new ByteArrayOutputStream();
			GZIPOutputStream zipOutputStream = new GZIPOutputStream(byteOutputOutputStream);
			fEventOutputStream out = new fEventOutputStream(zipOutputStream);
			anEvent.writeExternal(out);
			out.flush();
			// finish writes the gzip trailer, which must happen before toByteArray or the bytes
			// taken would be incomplete.
			zipOutputStream.finish();
			bytes = byteOutputOutputStream.toByteArray();
			fConstants.logger.info("Compressed dictionary to " + bytes.length + " bytes");
			try
			{
				out.close();
				zipOutputStream.close();
			}
			catch (Throwable t)
			{
			}

		}
		catch (Throwable e)
		{
			fConstants.logger.error("Error while compressing dictionary");
			fConstants.logger.error(e);
		}
		return bytes;
	}

	private void removeObjectFromHash(String aKey)
	{
		isWriteLocked();
		myHash.remove(new fStringEntry(aKey));
	}

	public void clear()
	{
		isWriteLocked();
		myHash.clear();
		mySortedKeys = null;
	}

	/**
	 * The map is checked first; the handler is asked only when the map gives null, and its result
	 * is not cached.
	 */
	private Object getObjectFromHash(String aKey)
	{
		Object obj = null;
		
		// Each lookup wraps the key in a new fStringEntry, so a hit depends on how fStringEntry
		// defines equals and hashCode.
		obj = myHash.get(new fStringEntry(aKey));
		if (obj != null)
		{
			return obj;
		}
		
		
		if (myMissingHandler != null)
		{
			obj = myMissingHandler.getObjectFromString(aKey);
		}
		return obj;
	}

	private Object getObjectFromHash(byte[] aKey)
	{		
		Object obj = null;
		
		obj = myHash.get(new fStringEntry(aKey));
		if (obj != null)
		{
			return obj;
		}
		
		
		if (myMissingHandler != null)
		{
			obj = myMissingHandler.getObjectFromBytes(aKey);
		}
		return obj;
	}
	
	/**
	 * The handler has text and byte lookups only, so this overload passes it the key's bytes.
	 */
	private Object getObjectFromHash(fStringEntry aKey)
	{
		Object obj = null;
		
		obj = myHash.get(aKey);

		if (obj != null)
		{
			return obj;
		}
		
		if (myMissingHandler != null)
		{
			obj = myMissingHandler.getObjectFromBytes(aKey.getBytes());
		}

		return obj;
	}

	/**
	 * Exceptions from put are swallowed; the sorted cache is dropped only when the put succeeded.
	 */
	private void putObjectInHash(String aKey, Object aValue)
	{
		isWriteLocked();
		try
		{
			myHash.put(new fStringEntry(aKey), aValue);	
			mySortedKeys = null;
		}
		catch (Exception e)
		{
		}
	}

	private void putObjectInHash(byte[] aKey, Object aValue)
	{
		isWriteLocked();
		try
		{
			myHash.put(new fStringEntry(aKey), aValue);	
			mySortedKeys = null;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns nothing; callers keep going unless it throws the Error.
	 */
	private void isWriteLocked()
	{
		if (isWriteLocked == true)
		{
			fConstants.logger.log("Error: Dictionary is currently write locked");
			if (fRuntime.sThrowErrorOnReadOnly)
			{
				throw new Error("Dictionary is currently write locked");
			}
		}
	}

	/**
	 * The layout is an int length, an element tag, then the elements, matching writeArray. A
	 * negative length throws NegativeArraySizeException. An unknown element tag returns null after
	 * only the length and tag have been read.
	 */
	private Object readArray(fEventInputStream aInStream) throws IOException
	{
		int anArrayLength = aInStream.readInt();
		byte arrayType = aInStream.readByte();
		
		switch (arrayType)
		{
			case c_String:
				fStringEntry[] objArray = new fStringEntry[anArrayLength];
				for ( int i = 0; i < anArrayLength; i++)
				{
					objArray[i] = new fStringEntry(aInStream.readByteArray());
				}
				return objArray;
			case c_Long:
				long[] longArray = new long[anArrayLength];
				for ( int i = 0; i < anArrayLength; i++)
				{
					longArray[i] = aInStream.readLong();
				}
				return longArray;
			case c_Double:
				double[] doubleArray = new double[anArrayLength];
				for ( int i = 0; i < anArrayLength; i++)
				{
					doubleArray[i] = aInStream.readDouble();
				}
				return doubleArray;
			case c_Boolean:
				boolean[] booleanArray = new boolean[anArrayLength];
				for ( int i = 0; i < anArrayLength; i++)
				{
					booleanArray[i] = aInStream.readBoolean();
				}
				return booleanArray;
			case c_Integer:
				int[] intArray = new int[anArrayLength];
				for ( int i = 0; i < anArrayLength; i++)
				{
					intArray[i] = aInStream.readInt();
				}
				return intArray;
			case c_Float:
				float[] floatArray = new float[anArrayLength];
				for ( int i = 0; i < anArrayLength; i++)
				{
					floatArray[i] = aInStream.readFloat();
				}
				return floatArray;
			case c_Char:
				char[] charArray = new char[anArrayLength]; 
				for ( int i = 0; i < anArrayLength; i++)
				{
					// One read() per char, matching writeArray's single write per char.
					charArray[i] = (char) aInStream.read();
				}
				return charArray;
			case c_Byte:
				byte[] byteArray = new byte[anArrayLength];
				for ( int i = 0; i < anArrayLength; i++)
				{
					byteArray[i] = aInStream.readByte();
				}
				return byteArray;
			case c_Short:
				short[] shortArray = new short[anArrayLength];
				for ( int i = 0; i < anArrayLength; i++)
				{
					shortArray[i] = aInStream.readShort();
				}
				return shortArray;
			case c_Dictionary:
				// Each element is a full nested dictionary read in turn from the same stream.
				fEventDictionary[] dicArray = new fEventDictionary[anArrayLength];
				for ( int i= 0; i < anArrayLength; i++)
				{
					fEventDictionary d = new fEventDictionary();
					d.readExternal(aInStream);
					dicArray[i] = d;
				}
				return dicArray;
				
		}
		
		return null;
	}
	
	/**
	 * Writes the length, then the element tag, then the elements, in the order readArray expects.
	 * Byte arrays go out in a single write call.
	 */
	private void writeArray(fEventOutputStream aOutStream, Object aValue) throws IOException
	{
		
		if (aValue instanceof byte[])
		{
			byte[] arr = (byte[])aValue;
			aOutStream.writeInt(arr.length);
			aOutStream.writeByte(c_Byte);
			aOutStream.write(arr);
		}
		else if (aValue instanceof char[])
		{
			char[] arr = (char[])aValue;
			aOutStream.writeInt(arr.length);
			aOutStream.writeByte(c_Char);
			for (char c : arr)
			{
				aOutStream.write(c);
			}
		}
		else if (aValue instanceof boolean[])
		{
			boolean[] arr = (boolean[])aValue;
			aOutStream.writeInt(arr.length);
			aOutStream.writeByte(c_Boolean);
			for (boolean b : arr)
			{
				aOutStream.writeBoolean(b);
			}
		}
		else if (aValue instanceof short[])
		{
			short[] arr = (short[])aValue;
			aOutStream.writeInt(arr.length);
			aOutStream.writeByte(c_Short);
			for (short s : arr)
			{
				aOutStream.writeShort(s);
			}
		}
		else if (aValue instanceof int[])
		{
			int[] arr = (int[])aValue;
			aOutStream.writeInt(arr.length);
			aOutStream.writeByte(c_Integer);
			for (int i : arr)
			{
				aOutStream.writeInt(i);
			}
		}
		else if (aValue instanceof long[])
		{
			long[] arr = (long[])aValue;
			aOutStream.writeInt(arr.length);
			aOutStream.writeByte(c_Long);
			for (long l : arr)
			{
				aOutStream.writeLong(l);
			}
		}
		else if (aValue instanceof float[])
		{
			float[] arr = (float[])aValue;
			aOutStream.writeInt(arr.length);
			aOutStream.writeByte(c_Float);
			for (float f : arr)
			{
				aOutStream.writeFloat(f);
			}
		}
		else if (aValue instanceof double[])
		{
			double[] arr = (double[])aValue;
			aOutStream.writeInt(arr.length);
			aOutStream.writeByte(c_Double);
			for (double d : arr)
			{
				aOutStream.writeDouble(d);
			}
		}
		else if (aValue instanceof fStringEntry[])
		{
			fStringEntry[] arr = (fStringEntry[])aValue;
			aOutStream.writeInt(arr.length);
			aOutStream.writeByte(c_String);
			for (fStringEntry s : arr)
			{
				// Null text elements are written as null byte arrays, so the array keeps its
				// length.
				if (s == null)
				{
					aOutStream.writeByteArray(null);
				}
				else
				{
					aOutStream.writeByteArray(s.getBytes());
				}
			}
		}
		else if (aValue instanceof fEventDictionary[])
		{
			fEventDictionary[] arr = (fEventDictionary[])aValue;
			aOutStream.writeInt(arr.length);
			aOutStream.writeByte(c_Dictionary);
			for (fEventDictionary d : arr)
			{
				// A null element throws NullPointerException here. Every element takes this
				// dictionary's sort flag and keeps it afterwards.
				d.setSortOnWrite(getSortOnWrite());
				d.writeExternal(aOutStream);
			}
		}
	}
	
	
	
	/**
	 * Maps a value to the tag writeItem would use; null maps to the string tag and anything
	 * unlisted to the array tag.
	 */
	public byte getType(Object aValue)
	{
		byte tAThis = (byte) c_String;
		if ((aValue instanceof fStringEntry))
		{
			tAThis = (byte) c_String;
		}
		else if ((aValue instanceof String))
		{
			tAThis = (byte) c_String;
		}
		else if ((aValue instanceof Long))
		{
			tAThis = (byte) c_Long;
		}
		else if ((aValue instanceof Double))
		{
			tAThis = (byte) c_Double;
		}
		else if ((aValue instanceof Boolean))
		{
			tAThis = (byte) c_Boolean;
		}
		else if ((aValue instanceof Byte))
		{
			tAThis = (byte) c_Byte;
		}
		else if ((aValue instanceof Integer))
		{
			tAThis = (byte) c_Integer;
		}
		else if ((aValue instanceof Float))
		{
			tAThis = (byte) c_Float;
		}
		else if ((aValue instanceof Character))
		{
			tAThis = (byte) c_Char;
		}
		else if ((aValue instanceof Short))
		{
			tAThis = (byte) c_Short;
		}
		else if ((aValue instanceof fEventDictionary))
		{
			tAThis = (byte) c_Dictionary;
		}
		else if (aValue == null)
		{
			tAThis = (byte) c_String;
		}
		else 
		{
			tAThis = (byte) c_Array;
		}
		return tAThis;
	}

	/**
	 * True for the listed scalar types, fStringEntry, dictionaries, the listed object arrays and
	 * null. Primitive arrays such as int[] fall through to false.
	 */
	public boolean validateDictionaryValue(Object aValue)
	{
		boolean found = false;
		
		if ((aValue instanceof fStringEntry))
		{
			found = true;
		}
		else if ((aValue instanceof String))
		{
			found = true;
		}
		else if ((aValue instanceof Long))
		{
			found = true;
		}
		else if ((aValue instanceof Double))
		{
			found = true;
		}
		else if ((aValue instanceof Boolean))
		{
			found = true;
		}
		else if ((aValue instanceof Byte))
		{
			found = true;
		}
		else if ((aValue instanceof Integer))
		{
			found = true;
		}
		else if ((aValue instanceof Float))
		{
			found = true;
		}
		else if ((aValue instanceof Character))
		{
			found = true;
		}
		else if ((aValue instanceof Short))
		{
			found = true;
		}
		else if ((aValue instanceof fEventDictionary))
		{
			found = true;
		}
		else if ((aValue instanceof fStringEntry[]))
		{
			found = true;
		}
		else if ((aValue instanceof String[]))
		{
			found = true;
		}
		else if ((aValue instanceof Long[]))
		{
			found = true;
		}
		else if ((aValue instanceof Double[]))
		{
			found = true;
		}
		else if ((aValue instanceof Boolean[]))
		{
			found = true;
		}
		else if ((aValue instanceof Byte[]))
		{
			found = true;
		}
		else if ((aValue instanceof Integer[]))
		{
			found = true;
		}
		else if ((aValue instanceof Float[]))
		{
			found = true;
		}
		else if ((aValue instanceof Character[]))
		{
			found = true;
		}
		else if ((aValue instanceof Short[]))
		{
			found = true;
		}
		else if ((aValue instanceof fEventDictionary[]))
		{
			found = true;
		}
		else if (aValue == null)
		{
			found = true;
		}

		return found;
	}
	
	
	/**
	 * The input is split on newlines. Example: "dbEventFilterTag\nname<delimiter>abc" stores name
	 * = "abc". Any other first line stores the whole text under TAG and marks the dictionary
	 * invalid.
	 */
	private void deserialize(String aString) 
	{
		StringTokenizer st = new StringTokenizer(aString,"\n");
		String classFlag = st.nextToken();
		
		if (!classFlag.equalsIgnoreCase("dbEventFilterTag"))
		{
			put("TAG", aString);
			isValidDictionary = false;
			return;
		}
		
		while (st.hasMoreElements())
		{
			String temp = st.nextToken();
			extractKeyPair(temp);
		}
	}
	
	/**
	 * Splits at the first delimiter, so later delimiters stay in the value. A line without one is
	 * ignored, and values are always stored as text.
	 */
	private void extractKeyPair(String aString)
	{
		int i = aString.indexOf(sMyDelimiter);
		if (i != -1)
		{
			put(aString.substring(0,i), aString.substring(i+ sMyDelimiter.length()));
		}
		return;
	}

	/**
	 * Checks only the entries of aDictionary, so keys present only here are ignored and
	 * a.compareTo(b) can differ from b.compareTo(a). This side is read through get, which unwraps
	 * text and may consult the handler, while their values are taken raw.
	 */
	public boolean compareTo(fEventDictionary aDictionary)
	{
		for (Map.Entry<fStringEntry, Object> e : aDictionary.myHash.entrySet())
		{
			Object myVal = get(e.getKey().getBytes());
			Object theirVal = e.getValue();
			if ((myVal == null && theirVal != null)|| (myVal != null && theirVal == null))
			{
				return false;
			}
			// equals settles most scalar pairs first; arrays fall through to Arrays.equals because
			// array equals is identity.
			if (myVal!=null && !myVal.equals(theirVal))
			{
				if (myVal instanceof byte[] && theirVal instanceof byte[] )
				{
					if (!Arrays.equals((byte[])myVal, (byte[])theirVal))
					{
						return false;
					}
				}
				else if (myVal instanceof char[] && theirVal instanceof char[] )
				{
					if (!Arrays.equals((char[])myVal, (char[])theirVal))
					{
						return false;
					}
				}
				else if (myVal instanceof boolean[] && theirVal instanceof boolean[] )
				{
					if (!Arrays.equals((boolean[])myVal, (boolean[])theirVal))
					{
						return false;
					}
				}
				else if (myVal instanceof short[] && theirVal instanceof short[] )
				{
					if (!Arrays.equals((short[])myVal, (short[])theirVal))
					{
						return false;
					}
				}
				else if (myVal instanceof int[] && theirVal instanceof int[] )
				{
					if (!Arrays.equals((int[])myVal, (int[])theirVal))
					{
						return false;
					}
				}
				else if (myVal instanceof long[] && theirVal instanceof long[] )
				{
					if (!Arrays.equals((long[])myVal, (long[])theirVal))
					{
						return false;
					}
				}
				else if (myVal instanceof float[] && theirVal instanceof float[] )
				{
					if (!Arrays.equals((float[])myVal, (float[])theirVal))
					{
						return false;
					}
				}
				else if (myVal instanceof double[] && theirVal instanceof double[] )
				{
					if (!Arrays.equals((double[])myVal, (double[])theirVal))
					{
						return false;
					}
				}
				else if (myVal instanceof String[] && (theirVal instanceof String[] || theirVal instanceof fStringEntry[]))
				{
					if (!Arrays.equals((String[])myVal, theirVal instanceof fStringEntry[] ? convertToStringArray((fStringEntry[])theirVal) : (String[])theirVal))
					{
						return false;
					}
				}
				else if (myVal instanceof fEventDictionary[] && theirVal instanceof fEventDictionary[])
				{
					// Dictionary arrays must have the same length and match element by element,
					// using this same one-directional check.
					if (((fEventDictionary[])myVal).length != ((fEventDictionary[])theirVal).length)
					{
						return false;
					}
					fEventDictionary[] ourTemp = (fEventDictionary[])myVal;
					fEventDictionary[] theirTemp = (fEventDictionary[])theirVal;
					for (int i=0; i<ourTemp.length; i++)
					{
						if (!ourTemp[i].compareTo(theirTemp[i]))
						{
							return false;
						}
					}
				}
				else
				{
					// A String on one side and an fStringEntry on the other are compared by their
					// text forms.
					if (   (myVal instanceof String && theirVal instanceof fStringEntry)
						|| (myVal instanceof fStringEntry && theirVal instanceof String))
					{
						if (!myVal.toString().equals(theirVal.toString()))
						{
							return false;
						}
					}
					else if (myVal instanceof fEventDictionary && theirVal instanceof fEventDictionary)
					{
						if (!((fEventDictionary)myVal).compareTo((fEventDictionary)theirVal))
						{
							return false;
						}
					}
					else
					{
						// Any other type mismatch counts as different; for example, an Integer 5
						// against a Long 5 returns false.
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Pairs a key with its value for the sorted write cache. Ordering and equality use
	 * fStringEntry.compare on the key, and hashCode follows the key's hash so it agrees with
	 * equals.
	 */
	private static class SortedString implements SortedObject
	{
		private final fStringEntry key;
		private final Object obj;
		
		public SortedString(fStringEntry k, Object v)
		{
			key = k;
			obj = v;
		}
		
		public fStringEntry getKey()
		{
			return key;
		}
		
		public Object getVal()
		{
			return obj;
		}

		/**
		 * Comparisons against a long are not used for ordering and return false.
		 */
		@Override
		public boolean equals(long aValue)
		{
			return false;
		}

		@Override
		public boolean lessThan(long aValue)
		{
			return false;
		}

		@Override
		public boolean lessThan(Object aValue)
		{
			if (aValue instanceof SortedString)
			{
				return key.compare(((SortedString)aValue).key) < 0;
			}
			else
			{
				// A non-SortedString argument is handed straight to the key's compare.
				return (key.compare(aValue)< 0);
			}
		}

		@Override
		public boolean equals(Object aValue)
		{
			if (aValue == null)
			{
				return false;
			}
			
			if (aValue instanceof SortedString)
			{
				return key.compare(((SortedString)aValue).key) == 0;
			}
			else
			{
				return (key.compare(aValue) == 0);
			}
		}
		
		@Override
		public int hashCode()
		{
			return key.hashCode();
		}
	}
}

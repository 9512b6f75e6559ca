package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fStringEntry;

import java.util.Enumeration;
import java.util.Map;

/**
 * The nEventProperties class wraps an fEventDictionary and exposes its values
 * as client API classes; sub dictionaries are returned as nEventProperties.
 */
public class nEventProperties
{
    /** A fEventDictionary that contains this event properties' key/value pairs */
    protected fEventDictionary myDictionary;
    /**
     * Only one listener is held; registering another replaces it, and when it is null every
     * mutation skips notification.
     */
    private nEventPropertyChangeListener myListener;

    /**
     * Default constructor
     */
    public nEventProperties()
    {
        myDictionary = new fEventDictionary();
    }

    /**
     * Extracts field values from given event properties and copies to the underline dictionary.
     * 
     * @param other Another dictionary
     */
    public nEventProperties( nEventProperties other )
    {
        // A fresh dictionary is filled from the other one, so later puts on either object do not
        // add keys to the other.
        myDictionary = new fEventDictionary();
        myDictionary.copy(other.myDictionary);
    }

    /**
     * Extracts field values from given event properties and copies to the underline dictionary or make the new
     * EventProperties to share the same underline dictionary.
     * 
     * @param other Another dictionary
     * @param performDeepCopy True when one wishes to make an independent copy of the underline dictionary; false
     *            otherwise
     */
    public nEventProperties( nEventProperties other, boolean performDeepCopy )
    {
        // With performDeepCopy false both objects wrap the same dictionary, so a put or remove
        // through one is visible through the other.
        if( performDeepCopy )
        {
            myDictionary = new fEventDictionary();
            myDictionary.copy(other.myDictionary, true);
        }
        else
        {
            // Shared, not copied: this object and other stay bound to one dictionary until either
            // is rebound by setBaseDictionary.
            myDictionary = other.myDictionary;
        }
    }

    /**
     * Constructor for use where Nirvana content is not used.
     * 
     * @param contentType the content type of the underlying dictionary
     */
    @Deprecated
    public nEventProperties( String contentType )
    {
        myDictionary = new fEventDictionary(contentType);
    }

   
    /**
     * Returns true if this dictionary contains the given key.
     * 
     * @param key
     *            the key to find
     */
    public boolean containsKey( String key )
    {
        return myDictionary.containsKey(key);
    }
    /**
     * Removes a key from the dictionary.
     * @param key the key to remove.
     */
    public void remove( String key )
    {
        // The listener is told of the deletion after the key is gone, and it is told even when the
        // key was absent.
        myDictionary.remove( key );
        
        if ( myListener != null )
        {
            myListener.deleted( key );
        }
    }

    /**
     * Performs a merge of the given dictionary with this one.
     * @param dictionary the dictionary to merge with this one.
     * @param overwrite true indicates that existing keys should be replace.
     */
    public void merge( nEventProperties dictionary, boolean overwrite )
    {
        // Keys are merged from the wrapped dictionary of the argument; the argument itself is left
        // unchanged by this call.
        myDictionary.merge(dictionary.myDictionary , overwrite);
    }

    /**
     * Performs a merge of the given dictionary with this one this method recurses through subdictionaries and merges them too.
     * @param dictionary the dictionary to merge with this one.
     * @param overwrite true indicates that existing keys should be replace.
     * @param recurse true indicates recurse through subdictionaries.
     */
    public void merge( nEventProperties dictionary, boolean overwrite, boolean recurse )
    {
        myDictionary.merge(dictionary.myDictionary , overwrite , recurse);
    }
    
    /**
     * Clears existing content out of this dictionary and copies from the one given. 
     * @param dictionary the dictionary to overwrite this one with.
     */
    public void copy( nEventProperties dictionary )
    {
        myDictionary.copy(dictionary.myDictionary );
    }
    
    /**
     * Gets an enumeration of all keys in the event.
     * @return an enumeration of all keys in the event.
     */
    public Enumeration getKeys()
    {
        return myDictionary.getKeys();
    }
    
    /**
     * Gets an enumeration of all keys in the event in their string form.
     * @return an enumeration of all keys in the event as String objects.
     */
    public Enumeration getKeysAsStrings()
    {
        return myDictionary.getKeysAsStrings();
    }
    
    /**
     * Gets an enumeration of all values in the event.
     * @return an enumeration of all values in the event.
     */
    public Enumeration getValues()
    {
        return myDictionary.getValues();
    }

    /**
     * Gets an iterator for the keys in the dictionary
     * 
     * @return an iterator for the keys in the dictionary
     */
    public nEventPropertiesIterator<String> getKeyIterator()
    {
        return new nEventPropertiesIterator<String>(myDictionary.getKeyIterator(),
                                            nEventPropertiesIterator.KEY );
    }

    /**
     * Gets an iterator for the values in the dictionary
     * 
     * @return an iterator for the values in the dictionary
     */
    public nEventPropertiesIterator<Object> getValueIterator()
    {
        return new nEventPropertiesIterator<Object>(myDictionary.getValueIterator(),
                                            nEventPropertiesIterator.VAL );
    }

    /**
     * Gets an iterator for the entry set in the dictionary
     * 
     * @return an iterator for the entry set in the dictionary
     */
    public nEventPropertiesIterator<Map.Entry<fStringEntry, Object>> getEntrySet()
    {
        return new nEventPropertiesIterator<Map.Entry<fStringEntry, Object>>
                        (myDictionary.getEntrySet(), nEventPropertiesIterator.SET );
    }

    /**
     * Retrieves the type of the given key's value.
     * @param key the key to be checked.
     * @return a string that defines the type of the given key's value.
     */
    public String getClass( String key )
    {
        return myDictionary.getClass( key );
    }
    /**
     * Retrieves the value for a given key.  It is up to the caller to cast the value as appropriate.
     * @param key the key to get the value of.
     * @return the value for a given key.
     */
    public Object get( String key )
    {
        // The cast sends the call to get(Object), so String keys also pass through the client
        // class conversion.
        return get((Object)key);
    }

    /**
     * Retrieves the value for a given key.
     * If the value is of a special fStringEntry type, it will be converted.
     * Therefore the caller does not have to.
     * Caller has to cast it appropriately.
     * 
     * @param key the key to retrieve the value for.
     * @return
     *            the value of the specified key, or <code>null</code> if the key type is not supported
     */
    public Object get( Object key )
    {
        Object value = null;
        // An fStringEntry key is looked up by its bytes, so it matches the same entry a String or
        // byte[] key with those bytes would.
        if ( key instanceof fStringEntry )
        {
            fStringEntry entryKey = (fStringEntry) key ;
            value = myDictionary.get( entryKey.getBytes() );
        }
        else if ( key instanceof String )
        {
            value = myDictionary.get( (String) key );
        }
        else if (key instanceof byte[] )
        {
            value = myDictionary.get( (byte[]) key );
        }
        else
        {
            // Unsupported key types return null at once, so a null result does not prove the key
            // is absent.
            return null;
        }
        return convertToClientClasses( value );
    }

    /**
     * Converts the object back to client API classes if it's a fStringEntry, an 
     * array of fStringEntry, a dictionary or a dictionary array.
     * Other objects are returned unchanged.
     * 
     * @param object
     *            the object to convert.
     * @return the object
     */
    static Object convertToClientClasses( Object object )
    {
        // Values of any other type, including null, fall through and are returned as they are.
        if ( object instanceof fStringEntry )
        {
            // String object is provided in publish API
            object = object.toString();
        }
        else if ( object instanceof fStringEntry[] )
        {
            // String array should also be handled
            object = fEventDictionary.convertToStringArray((fStringEntry[]) object );
        }
        else if ( object instanceof fEventDictionary )
        {
            // Sub-dictionary is provided in publish API
            nEventProperties subProperties = new nEventProperties();
            // The wrapper shares the stored sub dictionary instead of copying it, so changes made
            // through the returned nEventProperties change the parent's entry.
            subProperties.myDictionary = (fEventDictionary) object;
            object = subProperties;
        }
        else if (object instanceof fEventDictionary[] )
        {
            // Sub-dictionary array is provided in publish API
            fEventDictionary[] subDics = (fEventDictionary[])object;
            // An empty array converts to an empty nEventProperties array; each element wraps, not
            // copies, its dictionary.
            nEventProperties[] subArr = new nEventProperties[subDics.length];
            for ( int i = 0; i < subArr.length; i++ )
            {
                subArr[i] = new nEventProperties();
                subArr[i].myDictionary = subDics[i];
            }
            object = subArr;
        }
        return object;
    }

    /**
     * Assigns a sub property value to the given key. It is up to the caller to cast the given properties values as
     * appropriate.
     * 
     * @param name
     *            Property key
     * @param properties
     *            Sub properties instance
     */
    public void put( String name, nEventProperties properties )
    {
        if ( myListener != null )
        {
            // The listener sees the new value and the previous raw value before the dictionary
            // changes, so a listener that throws stops the put from happening.
            myListener.added(name, properties, myDictionary.get(name ));
        }
        // The sub properties' own dictionary is stored, not a copy, so later changes to properties
        // show up under this key.
        myDictionary.put( name, properties.myDictionary );
    }

    /**
     * Assigns the Sub event property array to the given key. It is up to the caller to cast the given properties
     * values as appropriate.
     * 
     * @param name
     *            Property key
     * @param properties
     *            Sub properties instance
     */
    public void put( String name, nEventProperties[] properties )
    {
        if ( myListener != null )
        {
            myListener.added(name, properties, myDictionary.get(name ));
        }
        // Each element's dictionary is stored by reference; a null element in properties throws a
        // NullPointerException after the listener was already notified.
        fEventDictionary[] dictArray = new fEventDictionary[properties.length];
        for ( int i = 0; i < properties.length; i++ )
        {
            dictArray[i] = properties[i].myDictionary;
        }
        myDictionary.put( name, dictArray );
    }

    /**
     * Tries to retrieve a sub dictionary with the given key.
     * 
     * @param name
     *            the key whose value is to be found
     * @return the subdictionary found, or an empty one if there is none
     */
    public nEventProperties getDictionary( String name )
    {
        // A missing key yields an empty, detached wrapper rather than null; puts into it do not
        // reach this dictionary.
        nEventProperties dictionary = new nEventProperties();
        fEventDictionary myFDictionary = myDictionary.getDictionary(name );
        if ( myFDictionary != null )
        {
            // When found, the wrapper shares the sub dictionary, so changes made through it update
            // this one.
            dictionary.myDictionary = myFDictionary;
        }
        return dictionary;
    }

    /**
     * Retrieves a sub dictionary array given the key
     * 
     * @param name
     *            the key whose value is to be found
     * @return the sub dictionary array found or <code>null</code>
     */
    public nEventProperties[] getDictionaryArray( String name )
    {
        fEventDictionary[] subDicArr = myDictionary.getDictionaryArray(name );

        // Unlike getDictionary, a missing array is reported as null, not as an empty result.
        if ( subDicArr == null )
        {
            return null;
        }

        nEventProperties[] subPropArr = new nEventProperties[subDicArr.length];
        for ( int i = 0; i < subPropArr.length; i++ )
        {
            subPropArr[i] = new nEventProperties();
            subPropArr[i].myDictionary = subDicArr[i];
        }

        return subPropArr;
    }

    /**
     * Gets the size of the dictionary.
     * @return the size of the dictionary.
     */
    public int getSize()
    {
        return myDictionary.getSize();
    }

    /**
     * Assigns a string value to the given key.
     * @param name the keyname for the given value.
     * @param value the value to be put.
     */
    public void put( String name, String value )
    {
        if ( myListener != null )
        {
            // Every typed put follows the same order: notify with the new and old values, then
            // store.
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Assigns a string array value to the given key.
     * @param name the keyname for the given value.
     * @param value the value to be put.
     */
    public void put( String name, String[] value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Assigns a short value to the given key.
     * @param name the keyname for the given value.
     * @param value the value to be put.
     */
    public void put( String name, short value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Assigns a short array value to the given key.
     * @param name the keyname for the given value.
     * @param value the value to be put.
     */
    public void put( String name, short[] value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Assigns a byte value to the given key.
     * @param name the keyname for the given value.
     * @param value the value to be put.
     */
    public void put( String name, byte value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Assigns a byte array value to the given key.
     * @param name the keyname for the given value.
     * @param value the value to be put.
     */
    public void put( String name, byte[] value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    
    /**
     * Retrieves a value of the key as a byte.
     * @param key the key to retrieve the value of.
     * @return the byte value.
     */
    public byte getByte( String key )
    {
        return myDictionary.getByte(key);
    }

    /**
     * Retrieves a value of the key as a byte array.
     * @param key the key to retrieve the value of.
     * @return the byte array value.
     */
    public byte[] getByteArray( String key )
    {
        return myDictionary.getByteArray(key);
    }
    
    /**
     * Retrieves a value of the key as a short.
     * @param key the key to retrieve the value of.
     * @return the short value.
     */
    public short getShort( String key )
    {
        return myDictionary.getShort(key);
    }

    /**
     * Retrieves a value of the key as a short array.
     * @param key the key to retrieve the value of.
     * @return the short array value.
     */
    public short[] getShortArray( String key )
    {
        return myDictionary.getShortArray(key);
    }
    
    /**
     * Assigns a char value to the given key.
     * @param name the keyname for the given value.
     * @param value the char to be put.
     */
    public void put( String name, char value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Assigns a char array value to the given key.
     * @param name the keyname for the given value.
     * @param value the char array to be put.
     */
    public void put( String name, char[] value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Returns the char value of the given key.
     * @param key the key to get the char value for.
     * @return the char value of the given key.
     */
    public char getChar( String key )
    {
        return myDictionary.getChar(key);
    }

    /**
     * Returns the char array value of the given key.
     * @param key the key to get the char array value for.
     * @return the char array value of the given key.
     */
    public char[] getCharArray( String key )
    {
        return myDictionary.getCharArray(key);
    }

    /**
     * Assigns a boolean value to the given key.
     * @param name the keyname for the given value.
     * @param value the value to be put.
     */
    public void put( String name, boolean value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Assigns a boolean array value to the given key.
     * @param name the keyname for the given value.
     * @param value the boolean array to be put.
     */
    public void put( String name, boolean[] value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Assigns a int value to the given key.
     * @param name the keyname for the given value.
     * @param value the int to be put.
     */
    public void put( String name, int value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Assigns a int array value to the given key.
     * @param name the keyname for the given value.
     * @param value the int array to be put.
     */
    public void put( String name, int[] value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }


    /**
     * Retrieves a integer value of the given key.
     * @param key the key to get the integer value for.
     * @return the integer value for the given key.
     */
    public int getInt( String key )
    {
        return myDictionary.getInt(key);
    }


    /**
     * Retrieves a integer array value of the given key.
     * @param key the key to get the integer array value for.
     * @return the integer array value for the given key.
     */
    public int[] getIntArray( String key )
    {
        return myDictionary.getIntArray(key);
    }


    /**
     * Assigns a long value to the given key.
     * @param name the keyname for the given value.
     * @param value the long to be put.
     */
    public void put( String name, long value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Assigns a long array value to the given key.
     * @param name the keyname for the given value.
     * @param value the long array to be put.
     */
    public void put( String name, long[] value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Assigns a float value to the given key.
     * @param name the keyname for the given value.
     * @param value the float to be put.
     */
    public void put( String name, float value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Assigns a float array value to the given key.
     * @param name the keyname for the given value.
     * @param value the float array to be put.
     */
    public void put( String name, float[] value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Retrieves a float value of the given key.
     * @param key the key to get the value for.
     * @return the float value for the given key.
     */
    public float getFloat( String key )
    {
        return myDictionary.getFloat(key);
    }
    
    /**
     * Retrieves a float array of the given key.
     * @param key the key to get the value for.
     * @return the float array value for the given key.
     */
    public float[] getFloatArray( String key )
    {
        return myDictionary.getFloatArray(key);
    }

    /**
     * Assigns a double value to the given key.
     * @param name the keyname for the given value.
     * @param value the double to be put.
     */
    public void put( String name, double value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Assigns a double array value to the given key.
     * @param name the keyname for the given value.
     * @param value the double array to be put.
     */
    public void put( String name, double[] value )
    {
        if ( myListener != null )
        {
            myListener.added(name, value, myDictionary.get(name ));
        }
        myDictionary.put( name, value );
    }

    /**
     * Returns the string value of the given key.
     * @param key the key to get the value for.
     * @return the string value of the given key.
     */
    public String getString( String key )
    {
        return myDictionary.getString(key);
    }
    /**
     * Returns the string array value of the given key.
     * @param key the key to get the value for.
     * @return the string array value of the given key.
     */
    public String[] getStringArray( String key )
    {
        // This is the only getter that checks for a null dictionary; the others throw a
        // NullPointerException when one was wrapped by the fEventDictionary constructor.
        if (myDictionary == null )
        {
            return null;
        }
        return myDictionary.getStringArray(key);
    }

    /**
     * Retrieves a long value of the given key.
     * @param key the key to get the value for.
     * @return the long value for the given key.
     */
    public long getLong( String key )
    {
        return myDictionary.getLong(key);
    }
    
    /**
     * Retrieves a long array of the given key.
     * @param key the key to get the value for.
     * @return the long array value for the given key.
     */
    public long[] getLongArray( String key )
    {
        return myDictionary.getLongArray(key);
    }

    /**
     * Retrieves a boolean value of the given key.
     * @param key the key to get the value for.
     * @return the boolean value for the given key.
     */
    public boolean getBoolean( String key )
    {
        return myDictionary.getBoolean(key);
    }

    /**
     * Retrieves a boolean array of the given key.
     * @param key the key to get the value for.
     * @return the boolean array value for the given key.
     */
    public boolean[] getBooleanArray( String key )
    {
        return myDictionary.getBooleanArray(key);
    }

    /**
     * Retrieves a double value of the given key.
     * @param key the key to get the value for.
     * @return the double value for the given key.
     */
    public double getDouble( String key )
    {
        return myDictionary.getDouble(key);
    }

    /**
     * Retrieves a double array of the given key.
     * @param key the key to get the value for.
     * @return the double array value for the given key.
     */
    public double[] getDoubleArray( String key )
    {
        return myDictionary.getDoubleArray(key);
    }

    /**
     * Indicates whether the created dictionary is valid or not.
     * @return <code>true</code> if the dictionary is valid.
     */
    public boolean isValid()
    {
        return myDictionary.isValid();
    }

    /**
     * Sets the base event dictionary to the one wrapped by the given properties.
     * @param baseDictionary the properties whose base event dictionary is to be wrapped.
     */
    protected void setBaseDictionary( nEventProperties baseDictionary )
    {
        // After this call both objects share one dictionary; the previously wrapped dictionary is
        // no longer referenced here.
        myDictionary = baseDictionary.myDictionary;
    }

    /**
     * Wraps the given dictionary; the underline dictionary used in this properties is provided externally and
     * should not be modified externally subsequently.
     * 
     * @param dictionary
     *            The external dictionary
     */
    public nEventProperties( fEventDictionary dictionary )
    {
        // The given dictionary is wrapped as is; null is accepted here, and most later calls then
        // fail.
        myDictionary = dictionary;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        Object value = null;
        Object key = null;
        // Keys come back from the iterator already converted to client classes, so get(key) takes
        // the String branch.
        nEventPropertiesIterator i = this.getKeyIterator();
        nEventProperties prop = null;
        while ( i.hasNext() )
        {
            key = i.next();
            value = get(key);
            // A nested dictionary is printed in brackets by recursion, so a dictionary that
            // contains itself would recurse without end.
            if ( value instanceof nEventProperties )
            {
                prop = (nEventProperties) value;
                sb.append("[").append(prop.toString()).append("]");
            }
            else if (value instanceof nEventProperties[] )
            {
                nEventProperties[] properties = (nEventProperties[]) value;
                for ( int j = 0; j < properties.length; j++ )
                {
                    // Each array element is written as its index, then the index again in
                    // brackets, e.g. "0[ 0 ...]1[ 1 ...]".
                    sb.append(j).append("[ ").append(j).append(" ").append(properties[j].toString()).append("]");
                }
            }
            else
            {
                // get(key) is called a second time here rather than using value, so the lookup and
                // conversion run twice.
                sb.append("").append(key).append(":").append(get(key)).append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Gets the base event dictionary that this class is wrapping.
     * @return the base event dictionary that this class is wrapping.
     */
    protected fEventDictionary getBaseDictionary()
    {
        return myDictionary;
    }

    /**
     * Not to be used by API user, for internal use.
     * 
     * @param propertyChangeListener
     *            the listener to be registered
     */
    protected void registerListener( nEventPropertyChangeListener propertyChangeListener )
    {
        myListener = propertyChangeListener;
    }
}

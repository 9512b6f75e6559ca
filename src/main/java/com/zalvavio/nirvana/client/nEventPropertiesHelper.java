package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fStringEntry;

import java.util.Map;

/**
 * Helper class for event properties.
 */
public class nEventPropertiesHelper
{

    /**
     * Retrieves the key for a given map entry.
     * 
     * @param entry
     *            the map entry to retrieve the key for
     * @return the key for the given map entry
     * @deprecated Use getKey(java.util.Map.Entry) instead
     */
    @Deprecated
    public static String getKey( Object entry )
    {
        // Throws ClassCastException if entry is not a Map.Entry; the key is turned into text with
        // toString.
        return ( (Map.Entry) entry ).getKey().toString();
    }

    /**
     * Retrieves the key for a given map entry.
     * 
     * @param entry
     *            the map entry to retrieve the key for
     * @return the key for the given map entry
     */

    public static String getKey( Map.Entry<fStringEntry, Object> entry )
    {
        return entry.getKey().toString();
    }

    /**
     * Retrieves the key for a given map entry, if the second param is true,
     * returns the String object,
     * false the raw key.
     * 
     * @param entry
     *            the map entry to retrieve the key for
     * @param asString
     *            whether the key to be returned should be a String object or
     *            the raw key
     * @return the key for the given map entry
     * @deprecated Use getKey(java.util.Map.Entry) instead
     */
    @Deprecated
    public static Object getKey( Object entry, boolean asString )
    {
        if ( asString )
        {
            return getKey( entry );
        }
        else
        {
            // The raw key is returned unconverted, for entries from getEntrySet an fStringEntry.
            return ( (Map.Entry) entry ).getKey();
        }
    }

    /**
     * Retrieves the value for a given map entry.
     * 
     * @param entry
     *            the map entry to retrieve the value for
     * @return the value for the given map entry
     * @deprecated Use getValue(java.util.Map.Entry) instead
     */
    @Deprecated
    public static Object getValue( Object entry )
    {
        // Values go through the same conversion as nEventProperties.get, so sub dictionaries come
        // back as shared wrappers.
        return nEventProperties.convertToClientClasses( ( (Map.Entry) entry ).getValue() );
    }

    /**
     * Retrieves the value for a given map entry.
     * 
     * @param entry
     *            the map entry to retrieve the value for
     * @return the value for the given map entry
     */

    public static Object getValue( Map.Entry<fStringEntry, Object> entry )
    {
        return nEventProperties.convertToClientClasses( entry.getValue() );
    }

    /**
     * Retrieves the value for a given map entry, if the second param is true,
     * returns the value converted to client classes,
     * false the raw value.
     * 
     * @param entry
     *            the map entry to retrieve the value for
     * @param asString
     *            whether the value to be returned should be converted to client
     *            classes or returned raw
     * @return the value for the given map entry
     * @deprecated Use getValue(java.util.Map.Entry) instead
     */
    @Deprecated
    public static Object getValue( Object entry, boolean asString )
    {
        if ( asString )
        {
            return getValue( entry );
        }
        else
        {
            // Raw mode returns the stored value unconverted, e.g. an fEventDictionary instead of
            // an nEventProperties.
            return ( (Map.Entry) entry ).getValue();
        }
    }
}

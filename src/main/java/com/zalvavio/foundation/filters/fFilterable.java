package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * An event that selectors can be evaluated against.
 */
public interface fFilterable
{
	/**
	 * @return the properties the selector identifiers are looked up in, or null
	 */
	fEventDictionary getFilterableDictionary();

	/**
	 * @return the header dictionary (nrv* keys), or null if the event has no header
	 */
	fEventDictionary getHeaderDictionary();

	/**
	 * @return the payload read by the EVENTDATA functions, or null
	 */
	byte[] getData();

	/**
	 * @return the tag returned by EVENTDATA.TAG, or null
	 */
	byte[] getTag();
}

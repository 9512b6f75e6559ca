package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * Converts the dictionary of a published event into the one used for filtering (for example a
 * data dictionary mapping); set on the event by nEventFactory.getDictionaryConverter.
 */
public interface nDataConverter
{
	/**
	 * @param dictionary the event's own dictionary
	 * @return the dictionary to filter on
	 */
	fEventDictionary getDictionary(fEventDictionary dictionary);

	/**
	 * Gives the converter for a clone of the event
	 *
	 * @param event the clone
	 * @return the converter bound to the clone
	 */
	nDataConverter getClone(nBasePublishEvent event);
}

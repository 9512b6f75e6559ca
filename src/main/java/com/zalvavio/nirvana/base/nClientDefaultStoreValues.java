package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * These defaults are read once at class load, so events per spindle is fixed after that.
 */
public final class nClientDefaultStoreValues
{
    /**
     * Default honoring of the client capacity allocation property.
     */
    public static final boolean CLIENT_CAPACITY_HONORING = true;
    
    /**
     * Default honoring of the client automatic maintenance property.
     */
    public static final boolean CLIENT_AUTO_MAINTANANCE = true;

    /**
     * Default value of the client events per spindle property.
     */
    public static final int CLIENT_EVENTS_PER_SPINDLE = loadDefaultEventsPerSpindle();

    /**
     * Loads the default EventsPerSpindle provided from the com.softwareag.um.client.store.EventPerSpindle property.
     * @return the value specified, or 50000 if no value is given or it cannot be parsed.
     */
    private static int loadDefaultEventsPerSpindle()
    {
        String value = fSystemConfiguration.getProperty("com.softwareag.um.client.store.EventPerSpindle");
        // 50000 stays when the property is unset or unparsable. A parsed value is used as given,
        // with no range check, so zero or negative values pass through.
        int events = 50000;
        if (value != null)
        {
            try
            {
                events = Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
                nConstants.logger.warn("Could not parse com.softwareag.um.client.store.EventPerSpindle client default property value [" + value + "].", e);
            }
        }
        return events;
    }
}

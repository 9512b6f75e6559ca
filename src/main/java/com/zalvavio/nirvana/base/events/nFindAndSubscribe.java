package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.nirvana.base.nSubscriptionAttributes;

/**
 * nFindAndSubscribe finds channels and subscribes to them in a single batched request
 */
public class nFindAndSubscribe extends nBaseBatchedChannel
{
    /**
     * Held only in memory: this class adds no serialization for it, so it does not travel with the
     * event.
     */
    private Object originalAttributes[];

    /**
	 * Class constructor
	 */
	public nFindAndSubscribe()
	{
		super(nEventFactory.FIND_SUBSCRIBE);
	}

    /**
     * Class constructor
     *
     * @param myRequestAttributes the attributes to use to find channels and on the basis of which subscriptions will be created
     */
    public nFindAndSubscribe(nSubscriptionAttributes[] myRequestAttributes)
    {
        this(myRequestAttributes, null);
    }

    /**
	 * Class constructor
     *
	 * @param myRequestAttributes the attributes to use to find channels and on the basis of which subscriptions will be created
     * @param originalAttributes the attributes deserialised on the server side
	 */
	public nFindAndSubscribe(nSubscriptionAttributes[] myRequestAttributes, Object originalAttributes[])
	{
        this();
		this.myRequestAttributes = myRequestAttributes;
        this.originalAttributes = originalAttributes;
	}

	public nSubscriptionAttributes [] getSubscriptionAttributes()
	{
		// The cast holds only while the request attributes are an nSubscriptionAttributes array,
		// as getRequestAttributes(int) creates when reading.
		return (nSubscriptionAttributes[])getRequestAttributes();
	}

	/**
	 * Supplies the array type for decoded request attributes, which keeps the cast in
	 * getSubscriptionAttributes valid.
	 */
	@Override
	public fExternalable[] getRequestAttributes(int size)
	{
		return new nSubscriptionAttributes [size];
	}

	@Override
	public fExternalable getRequestAttribute()
	{
		return new nSubscriptionAttributes();
	}

	/**
	 * Despite the name this stores response attributes, not request attributes.
	 */
	public void setAttributes(fExternalable[] myResponseAttributes)
    {
		setResponseAttributes(myResponseAttributes);
    }

    /**
     * Sets the list of subscription attributes
     * @param attrs the list of subscriptions
     */
    public void setSubscriptionAttributes(nSubscriptionAttributes[] attrs)
    {
        setRequestAttributes(attrs);
    }

    /**
     * Gets the attributes deserialised on the server side.
     * @return the array
     */
    public Object[] getOriginalAttributes()
    {
        return originalAttributes;
    }

    @Override
	public String getEventName()
    {
        return "Find and Subscribe";
    }

}

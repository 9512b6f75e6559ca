package com.zalvavio.nirvana.client;

/**
 * This class defines an ordered durable as defined by the
 * durable attributes.
 * 
 * 
 **/
public class nSerialDurable extends nIndexedDurable
{

	/**
	 * The inherited constructor
	 * @param parent The channel there this durable is on
	 * @param name The name of the durable
	 * @param start The start event
	 * @param end The end event
	 * @param persistent Is the durable persistent
	 * @param verified Verify the events
	 * @param timeout The timeout
	 * @param selector The JMS selector if any
	 */
	nSerialDurable(nChannel parent, String name, long start, long end,boolean persistent, boolean verified, long timeout, String selector)
	{
		// All parameters are passed to the indexed durable unchanged; the only difference in this
		// class is isSerial.
		super(parent,name,start,end,persistent,verified,timeout,selector);
	}

	public boolean isSerial()
	{
		// Always true, which marks this durable as one that delivers events in order.
		return true;
	}
}

package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nHeader;

import java.util.Enumeration;

/**
 * The header attributes of an event (time stamp, time to live, JMS fields and so on), read by
 * name. Backed by the event's header.
 */
public class nEventAttributes
{
	private final nHeader myHeader;

	/** Creates attributes with a new, empty header. */
	public nEventAttributes()
	{
		// Starts from a new empty header, so nothing is set until a setter or the realm fills it
		// in.
		this(new nHeader());
	}

	/**
	 * @param header the event header the attributes read from
	 */
	public nEventAttributes(nHeader header)
	{
		// The header is held, not copied. The setters below write straight into it, and getHeader
		// hands out the same object.
		myHeader = header;
	}

	/** @return the header the attributes read from */
	public nHeader getHeader()
	{
		return myHeader;
	}

	/** @return the names of every header attribute */
	public Enumeration getAttributeNamesEnumeration()
	{
		// The names come from the static nHeader key list, so every event returns the same names,
		// set or not.
		return nHeader.getKeys().elements();
	}

	/**
	 * @param name the attribute name
	 * @return its value, or null when unknown or not set
	 */
	public Object getAttribute(String name)
	{
		return myHeader.getObjectFromString(name);
	}

	/** @return the priority of the event, 0 to 9 */
	public byte getPriority()
	{
		return myHeader.getPriority();
	}

	/** @param priority the priority of the event, 0 to 9 */
	public void setPriority(byte priority)
	{
		myHeader.setPriority(priority);
	}

	/** @param name the only subscriber (durable name) the event is delivered to */
	public void setSubscriberName(byte[] name)
	{
		// Written straight into the header. Nothing here checks it against the names given to
		// setSubscriberNames.
		myHeader.setSubName(name);
	}

	/** @param names the only subscribers (durable names) the event is delivered to */
	public void setSubscriberNames(String[] names)
	{
		myHeader.setSubNames(names);
	}

	/** @param host the only host whose subscribers get the event */
	public void setSubscriberHost(byte[] host)
	{
		myHeader.setSubHost(host);
	}
}

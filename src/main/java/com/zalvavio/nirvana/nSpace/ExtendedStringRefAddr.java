/*
 * Wraps a JNDI string address together with an event-property set and can return those properties
 * filtered to keys with a fixed prefix.
 */
package com.zalvavio.nirvana.nSpace;

import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nEventPropertiesIterator;

import java.util.Hashtable;

import javax.naming.StringRefAddr;

public class ExtendedStringRefAddr extends StringRefAddr
{

	private nEventProperties props = null;

	public ExtendedStringRefAddr(String type, String content, nEventProperties props)
	{
		super(type, content);
		this.props = props;
	}

	/**
	 * Builds a new Hashtable on each call. Props must be non-null and every key must be a String,
	 * or the call throws.
	 */
	public Object getExtendedContent()
	{
		Hashtable ht = new Hashtable();
		nEventPropertiesIterator it = props.getKeyIterator();
		String key = "";
		while (it.hasNext())
		{
			key = (String) it.next();
			if (key.startsWith("JMS_my-channels"))
			{
				ht.put(key, props.get(key));
			}
		}
		return ht;
	}

}

/*
 * JNDI object factory that rebuilds a TopicImpl from a bound Reference. It reads the content of
 * the reference's "Topic" address as the channel name.
 */
package com.zalvavio.nirvana.nJMS;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class TopicFactory implements ObjectFactory
{
	/**
	 * Constructor
	 */
	public TopicFactory()
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Consructing "+this.getClass().getSimpleName());
	}
	
	/* (non-Javadoc)
	 * @see javax.naming.spi.ObjectFactory#getObjectInstance(java.lang.Object, javax.naming.Name, javax.naming.Context, java.util.Hashtable)
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,Hashtable environment) throws Exception {
		
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".getObjectInstance()");

		if(obj instanceof Reference)
		{
			// cast the object as a reference
			Reference ref = (Reference) obj;
			// get the channel name
			String channel = (String) ref.get("Topic").getContent();
			// TopicImpl(String) turns dots into slashes, so "a.b" becomes the channel "a/b".
			return new TopicImpl(channel);
		}
		// Returning null for anything that is not a Reference tells JNDI that this factory cannot
		// build the object.
		return null;
	}

}

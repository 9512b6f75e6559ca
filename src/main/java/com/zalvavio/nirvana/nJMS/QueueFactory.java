/*
 * Rebuilds a queue destination from a JNDI Reference. It reads the content of the string address
 * keyed "Queue" and constructs a QueueImpl from it, whose constructor replaces dots in the name
 * with slashes. Any object that is not a Reference yields null.
 */
package com.zalvavio.nirvana.nJMS;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class QueueFactory implements ObjectFactory {

	public QueueFactory() {
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".getObjectInstance()");

		String rname = null;

		if (obj instanceof Reference) {

			Reference r = (Reference) obj;
			RefAddr t = r.get("Queue");
			rname = (String) t.getContent();

			DestinationImpl asy = new QueueImpl(rname);
			return asy;
		} else {
			return null;
		}
	}
}

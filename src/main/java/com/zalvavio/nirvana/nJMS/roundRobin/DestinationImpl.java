package com.zalvavio.nirvana.nJMS.roundRobin;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

/**
 * Implements the basic <code>Destination</code> interface. An abstract class
 * for Queues and Topics.
 */
@Deprecated
public abstract class DestinationImpl implements Destination, Referenceable, SessionListener {

	protected final String name;
	/**
	 * Set outside this class; subclasses report it through isInitialized.
	 */
	boolean initialized;
	private boolean verifiedConsistency;

	static final String DESTINATION_NOT_INITIALIZED = "Destination has not been initialized properly";
	
	public DestinationImpl(final String name) {
		this.name = name;
	}

	protected boolean isInitialized() {
		return initialized;
	}
	
	boolean isVerifiedConsistency() {
		return verifiedConsistency;
	}

	void setVerifiedConsistency(final boolean verifiedConsistency) {
		this.verifiedConsistency = verifiedConsistency;
	}

	public Reference getReference() throws NamingException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling " + this.getClass().getSimpleName() + ".getReference()");
		}
		try {
			// The reference is taken from a plain nJMS destination of the same name, so a lookup
			// yields that type rather than this one.
			return new com.zalvavio.nirvana.nJMS.DestinationImpl(name).getReference();
		} catch (Exception e) {
			if (Constants.canTrace()) {
				Constants.trace(e);
			}
			// Any failure is turned into a NamingException with the original kept as root cause.
			NamingException ne = new NamingException(e.getMessage());
			ne.setRootCause(e);
			throw ne;
		}
	}

	/**
	 * Get Native implementation of the Destination for the given the Connection number.
	 * 
	 * @param no
	 *            The connection number or index.
	 * @return The nJMS Destination implementation.
	 */
	protected abstract Destination getDestinationImpl(final int no) throws JMSException;
	
	/**
	 * Does nothing here; subclasses override it where a commit needs work.
	 */
	public void commit() throws JMSException {
	}
	
	public String toString() {
	    return name;
	}
}

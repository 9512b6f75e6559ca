/*
 * A singleton ConnectionMetaData that takes JMS version values and property names from the base
 * nJMS metadata, but reports its own provider name prefix and a fixed provider version.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import java.util.Enumeration;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/**
 * This class encapsulates the ConnectionMetadata functionality Java Message
 * Service All the methods return the metadata of the API classes.
 */
class ConnectionMetaDataImpl implements ConnectionMetaData {
	/**
	 * Singleton instance for the ConnectionMetaData interface.
	 */
	private final static ConnectionMetaData instance = new ConnectionMetaDataImpl();

	/**
	 * Created once inside the private constructor; every JMS-level query is delegated to it.
	 */
	private final com.zalvavio.nirvana.nJMS.ConnectionMetaDataImpl baseMetaData;

	public static ConnectionMetaData getInstance() {
		return instance;
	}

	private ConnectionMetaDataImpl() {
		this.baseMetaData = new com.zalvavio.nirvana.nJMS.ConnectionMetaDataImpl();
	}

	public String getJMSVersion() throws JMSException {
		return baseMetaData.getJMSVersion();
	}

	public int getJMSMajorVersion() throws JMSException {
		return baseMetaData.getJMSMajorVersion();
	}

	public int getJMSMinorVersion() throws JMSException {
		return baseMetaData.getJMSMinorVersion();
	}

	public String getJMSProviderName() throws JMSException {
		// A fixed prefix is joined to the base provider name.
		return "Software AG - " + baseMetaData.getJMSProviderName();
	}

	/**
	 * Kept in step with the major 0 and minor 1 returned below.
	 */
	public String getProviderVersion() throws JMSException {
		return "0.1";
	}

	public int getProviderMajorVersion() throws JMSException {
		return 0;
	}

	public int getProviderMinorVersion() throws JMSException {
		return 1;
	}

	public Enumeration getJMSXPropertyNames() throws JMSException {
		return baseMetaData.getJMSXPropertyNames();
	}
}

/*
 * Builds JMS queue connections for the destination held by this factory, and publishes that
 * destination as a JNDI reference. Every create path first checks that a destination is set. Paths
 * that take credentials also reject an empty username or password. All paths end in one private
 * builder, which constructs the connection, applies the shared key store and trust store settings,
 * and then initialises it. The overloads without key-store arguments use the factory's own
 * keyStorePath, trustStorePath, cipherSuite and protocol fields instead.
 */
package com.zalvavio.nirvana.nJMS;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

public class QueueConnectionFactoryImpl extends ConnectionFactoryImpl implements QueueConnectionFactory {
	public QueueConnectionFactoryImpl() {
		super();
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	public QueueConnectionFactoryImpl(DestinationImpl n) {
		super(n);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	public QueueConnectionFactoryImpl(String rname) {
		super(rname);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	public QueueConnection createQueueConnection() throws JMSException, JMSSecurityException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() +
			".createQueueConnection()");
		if(myDestination==null) {
			throw new JMSException("QueueConnectionFactory: Destination not set");
		}
		// Null credentials are passed straight through, so the empty-string check is not needed on
		// this path.
		return createQueueConnectionImpl(null, null);
	}
	
	@Override
	public Connection createConnection() throws JMSException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() +
				".createConnection()");
			// Routes the generic JMS entry point through the queue-specific one, so the
			// destination check still applies and the result is a queue connection.
			return createQueueConnection();
	}
	
	@Override
	public Connection createConnection(String username, String password) throws JMSException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() +
				".createConnection()");
			return createQueueConnection(username, password);
	}

	@Override
	public QueueConnection createQueueConnection(String username, String password) throws JMSException, JMSSecurityException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() +
			".createQueueConnection()");
		if(myDestination==null) {
			throw new JMSException("QueueConnectionFactory: Destination not set");
		}
		
		// Null means no credential and is allowed, but an empty string is rejected. For example,
		// username "" with password null throws, while null with null goes on to build the
		// connection.
		if((username != null && username.length() == 0) ||
			 (password != null && password.length() == 0)){
			throw new JMSSecurityException("Invalid user / password, cannot be 0 length");
		}
		
		return createQueueConnectionImpl(username, password);
	}
	
	@Override
	public QueueConnection createConnection(String keyStorePath, String keyStorePass, String keyStoreCert, String trustStorePath, String trustStorePass,
             String[] cipherSuite, String protocol) throws JMSException{
		// Passing null credentials skips the empty-string check in the nine-argument overload,
		// which still checks the destination.
		return createConnection(null, null, keyStorePath, keyStorePass, keyStoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);
	}
	
	@Override
	public QueueConnection createConnection(String username, String password, String keyStorePath, String keyStorePass, String keyStoreCert, String trustStorePath, String trustStorePass,
            String[] cipherSuite, String protocol) throws JMSException{
		
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() +
				".createConnection()");
			if(myDestination==null) {
				throw new JMSException("ConnectionFactory: Destination not set");
			}

			if((username != null && username.length() == 0) ||  (password != null && password.length() == 0)) {
				throw new JMSSecurityException("Invalid user / password, cannot be 0 length");
			}
			
			return createQueueConnectionImpl(username, password, keyStorePath, keyStorePass, keyStoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);
	}
	
	private QueueConnectionImpl createQueueConnectionImpl(String username, String password) throws JMSException{
		// Reads the secure-connection arguments from the factory's fields at call time, so changes
		// to them only affect connections created afterwards.
		return createQueueConnectionImpl(username, password, keyStorePath, keyStorePass, keyStoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);
	}
	
	private QueueConnectionImpl createQueueConnectionImpl(String username, String password, String keyStorePath, String keyStorePass, String keyStoreCert, String trustStorePath, String trustStorePass, 
															String[] cipherSuite, String protocol) throws JMSException{
		
		// The connection is bound to the destination here, before any settings are applied.
		ConnectionImpl con = new QueueConnectionImpl(username, password, myDestination);
		
		// The value returned by the settings call replaces con. init runs last so that it sees the
		// applied settings.
		con = applyCommonConnectionSettings(con, keyStorePath, keyStorePass, keyStoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);			
		
		((QueueConnectionImpl)con).init();

		return (QueueConnectionImpl)con;
	}

	public Reference getReference() throws NamingException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".getReference()");
		
		// The properties string becomes the fourth Reference argument. The destination name goes
		// in a string address keyed "QueueConnectionFactory", and QueueConnectionFactoryFactory is
		// named as the class that rebuilds the factory.
		String connectionProperties = getPropertiesString();			
		
		try {
			Reference rt = new Reference(javax.jms.QueueConnectionFactory.class.getName(), 
				new StringRefAddr("QueueConnectionFactory", myDestination.getRNAME()),					
				QueueConnectionFactoryFactory.class.getName(), connectionProperties);
			
			return rt;
		} catch (Exception e) {
			NamingException ne = new NamingException("Error while creating reference object for Queue connection factory.");
			ne.setRootCause(e);
			throw ne;
		}
	}
}

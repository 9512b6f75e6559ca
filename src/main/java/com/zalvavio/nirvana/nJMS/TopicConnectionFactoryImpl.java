package com.zalvavio.nirvana.nJMS;

import javax.jms.Connection;
import javax.jms.JMSSecurityException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * A client uses a TopicConnectionFactory to create a TopicConnection with a destination
 * @see javax.jms.TopicConnectionFactory
 */
public class TopicConnectionFactoryImpl extends ConnectionFactoryImpl implements TopicConnectionFactory
{

	public TopicConnectionFactoryImpl()
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing "+ this.getClass().getSimpleName());
	}

	/**
	 * Constructor
	 * @param dest The destination to connect to
	 */
	public TopicConnectionFactoryImpl(DestinationImpl dest)
	{
		super(dest);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing "+ this.getClass().getSimpleName());
	}

	public TopicConnectionFactoryImpl(String rname)
	{
		super(rname);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing "+ this.getClass().getSimpleName());

	}

	/**
	 * Creates a Topic connection with the default user identity  <br/>The Topic
	 * connection is created in stopped mode
	 *  
	 * @return a newly created Topic connection
	 * @exception JMSException  if the Topic connection cannot be created due to 
	 * 	   internal error.
	 */
	public TopicConnection createTopicConnection() throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".createTopicConnection()");
		if(myDestination==null)
		{
			throw new JMSException("TopicConnectionFactory: Destination not set");
		}
		// Null user and password select the default identity; the empty-string check in the
		// overload lets nulls through.
		return createTopicConnection(null, null);
	}

	/**
	 * Creates a Topic connection with the default user identity
	 * 
	 * @return a newly created Topic connection
	 * @exception JMSException if the Topic connection cannot be created due to 
	 * 		  internal error.
	 */
	public Connection createConnection() throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".createConnection()");
		// Generic clients get a topic connection, so the same destination check applies.
		return createTopicConnection();
	}

	/**
	 * Delegates to the topic variant so the empty-credential and destination checks still apply.
	 */
	public Connection createConnection(String userName, String password) throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".creatConnection()");
		return createTopicConnection(userName, password);
	}

	public TopicConnection createTopicConnection(String userName, String password) throws javax.jms.JMSException, JMSSecurityException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".createTopicConnection()");
		// Null means default identity, but an empty user or password is rejected before the
		// destination check, so it fails with a security error even when no destination is set.
		if((userName!=null && userName.length()==0)|| (password!=null && password.length()==0))
		{
			throw new JMSSecurityException("Invalid user / password, cannot be 0 length");
		}
		if(myDestination==null)
		{
			throw new JMSException("TopicConnectionFactory: Destination not set");
		}
		return createTopicConnectionImpl(userName,password);
	}

	public TopicConnection createConnection(String keyStorePath,
			String keystorePass,
			String keystoreCert,
			String trustStorePath,
			String trustStorePass,
			String cipherSuite[],
			String protocol) throws javax.jms.JMSException
	{
		// TLS settings without credentials; null user and password select the default identity.
		return createConnection(null, null, keyStorePath, keystorePass, keystoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);
	}

	public TopicConnection createConnection(String userName,
			String passWord,
			String keyStorePath,
			String keystorePass,
			String keystoreCert,
			String trustStorePath,
			String trustStorePass,
			String cipherSuite[],
			String protocol) throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".createConnection()");
		// Here the destination is checked before the credentials, the reverse order of
		// createTopicConnection(String, String).
		if(myDestination==null)
		{
			throw new javax.jms.JMSException("ConnectionFactory: Destination not set");
		}

		if((userName!=null && userName.length()==0)|| (passWord!=null && passWord.length()==0))
		{
			throw new JMSSecurityException("Invalid user / password, cannot be 0 length");
		}
		return createTopicConnectionImpl(userName, passWord, keyStorePath, keystorePass, keystoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);
	}

	/**
	 * Uses the keystore, truststore, cipher suite and protocol held by this factory.
	 */
	private TopicConnectionImpl createTopicConnectionImpl(String userName,String password) throws javax.jms.JMSException
	{
		return createTopicConnectionImpl(userName,password,keyStorePath, keyStorePass, keyStoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);
	}


	private TopicConnectionImpl createTopicConnectionImpl(String userName, String password,
			String keyStorePath,
			String keystorePass,
			String keystoreCert,
			String trustStorePath,
			String trustStorePass,
			String cipherSuite[],
			String protocol) throws javax.jms.JMSException
	{
		// Common settings are applied to the new connection before init runs, so they are in place
		// when init starts.
		TopicConnectionImpl con = (TopicConnectionImpl) applyCommonConnectionSettings(
				new TopicConnectionImpl(userName,password, myDestination),
				keyStorePath, keystorePass, keystoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);
		con.init();
		return con;
	}

	/*
	 * Method returns a reference object which can be used for rebinding this factory in JNDI
	 * @return
	 * 		A reference object that can be used for rebinding
	 * @throws NamingException
	 */
	public Reference getReference() throws NamingException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".getReference()");
		// The reference stores the destination name under the address type
		// "TopicConnectionFactory". It names TopicConnectionFactoryFactory as the factory that
		// rebuilds this object from JNDI, and carries the properties string.
		String props = getPropertiesString();
		Reference ref = null;
		try
		{
			ref = new Reference(javax.jms.TopicConnectionFactory.class.getName(), 
					new StringRefAddr("TopicConnectionFactory", myDestination.getRNAME()), 
					TopicConnectionFactoryFactory.class.getName(),props
			);
		}
		catch(Exception e)
		{
			// Any failure here, including a missing destination, surfaces as NamingException with
			// the cause attached.
			NamingException ex = new NamingException("Error while creating reference object for Topic connection factory.");
			ex.setRootCause(e);
			throw ex;
		}
		return ref;
	}
}

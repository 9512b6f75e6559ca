package com.zalvavio.nirvana.nJMS;

import javax.jms.QueueConnection;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * Factory that hands out XA connections for every JMS entry point, so even the plain, queue and
 * topic methods inherited from the JMS interfaces yield XA-capable connections where the return
 * type allows it.
 */
public class XAConnectionFactoryImpl extends ConnectionFactoryImpl
    implements XAConnectionFactory, XAQueueConnectionFactory, XATopicConnectionFactory {

    XAConnectionFactoryImpl() {
        super();
    }

    public XAConnectionFactoryImpl(String rname) {
        super(rname);
    }

    /**
     * Creates an XA Connection using the details on this connnection factory.
     * 
     * @return the XA connection.
     * 
     * @throws javax.jms.JMSException if error constructing the XA connection.
     */

    public XAConnection createXAConnection() throws javax.jms.JMSException {
        try {
            // A destination must be set before any connection is built; every create method
            // repeats this check because the connection constructors take myDestination directly.
            if (myDestination == null){
                throw new javax.jms.JMSException("ConnectionFactory: Destination not set");
            }
            return createXAConnectionImpl(null, null);
        } catch (javax.jms.JMSException f) {
            throw f;
        } catch (Exception e) {
            throw new javax.jms.JMSException("Failed to create XAConnection");
        }
    }

    /**
     * Creates an XA Connection using the details on this connnection factory.
     * 
     * @return the XA connection.
     * @param user client id.
     * @param password client password.
     * @throws javax.jms.JMSException if error constructing the XA connection.
     */

    public XAConnection createXAConnection(String user, String password) throws javax.jms.JMSException {
        try {
            if (myDestination == null){
                throw new javax.jms.JMSException("ConnectionFactory: Destination not set");
            }
            return createXAConnectionImpl(user, password);
        } catch (javax.jms.JMSException f) {
            throw f;
        } catch (Exception e) {
            throw new javax.jms.JMSException("Failed to create XAConnection");
        }
    }

    /**
     * TLS variant without credentials; the connection is built with a null user and password
     * rather than empty strings.
     */
    public XAConnection createConnection(String keyStorePath, String keyStorePass, String keyStoreCert, String trustStorePath, String trustStorePass, String[] cipherSuite, String protocol)
            throws javax.jms.JMSException {
        return createConnection(null, null, keyStorePath, keyStorePass, keyStoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);
    }

    public XAConnection createConnection(String user, String password, String keyStorePath, String keyStorePass, String keyStoreCert, String trustStorePath, String trustStorePass,
            String[] cipherSuite, String protocol) throws javax.jms.JMSException {

        if (Constants.trace) {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createConnection()");
        }

        if (myDestination == null){
            throw new javax.jms.JMSException("ConnectionFactory: Destination not set");
        }

        // Null means no credentials and is allowed, but an empty user or password is rejected. The
        // two-argument createXAConnection does not apply this check.
        if ((user != null && user.length() == 0) || (password != null && password.length() == 0)) {
            throw new javax.jms.JMSSecurityException("Invalid user / password, cannot be 0 length");
        }

        // Uses the TLS settings passed in here, not the ones stored on the factory.
        return createXAConnectionImpl(user, password, keyStorePath, keyStorePass, keyStoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);
    }

    public XAConnection createConnection() throws javax.jms.JMSException {
        if (Constants.trace) {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createConnection()");
        }
        // Returns an XA connection even through the plain JMS createConnection, so callers receive
        // XAConnectionImpl.
        return createXAConnection();
    }

    public XAConnection createConnection(java.lang.String userName, java.lang.String password) throws javax.jms.JMSException {
        if (Constants.trace) {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".creatConnection()");
        }
        return createXAConnection(userName, password);
    }

    public Reference getReference() throws NamingException {
        if (Constants.trace) {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getReference()");
        }
        // The property string is read before the try block, so a failure here is not wrapped in
        // the NamingException below.
        String properties = this.getPropertiesString();

        try {
            // The reference records the XAConnectionFactory type, the destination's RNAME as the
            // address and XAConnectionFactoryFactory as the object factory. A null myDestination
            // fails inside the try and is reported as a NamingException.
            Reference ref =
                    new Reference(javax.jms.XAConnectionFactory.class.getName(), new StringRefAddr("XAConnectionFactory", myDestination.getRNAME()), XAConnectionFactoryFactory.class
                            .getName(), properties);
            return ref;

        } catch (Exception e) {
            NamingException ne = new NamingException("Error while creating reference object for XA connection factory.");
            ne.setRootCause(e);
            throw ne;
        }
    }

    /**
     * Creates an XA QueueConnection that is equivlent to the XAConnection that is created by the
     * createXAConnection() method.
     * 
     * @throws javax.jms.JMSException if error constructing the XA connection.
     * @return the <code>XAConnection</code> just as createXAConnectionImpl().
     */
    public XAQueueConnection createXAQueueConnection() throws javax.jms.JMSException {
        // This cast always succeeds because XAConnectionImpl implements XAQueueConnection.
        return (XAQueueConnection) this.createXAConnection();
    }

    /**
     * Creates an XA QueueConnection that is equivlent to the XAConnection that is created by the
     * createXAConnection() method.
     * 
     * @param user client id.
     * @param password client password.
     * @return the <code>XAConnection</code> just as createXAConnectionImpl().
     * @throws javax.jms.JMSException if error constructing the XA connection.
     */
    public XAQueueConnection createXAQueueConnection(String user, String password) throws javax.jms.JMSException {
        return (XAQueueConnection) this.createXAConnection(user, password);
    }

    /**
     * Creates an XA TopicConnection that is equivlent to the XAConnection that is created by the
     * createXAConnection() method.
     * 
     * @return the <code>XAConnection</code> just as createXAConnectionImpl().
     */
    public XATopicConnection createXATopicConnection() throws javax.jms.JMSException {
        // This cast always succeeds because XAConnectionImpl implements XATopicConnection.
        return (XATopicConnection) this.createXAConnection();
    }

    /**
     * Creates an XA TopicConnection that is equivlent to the XAConnection that is created by the
     * createXAConnection() method.
     * 
     * @param user client id.
     * @param password client password.
     * @return the <code>XAConnection</code> just as createXAConnectionImpl().
     */
    public XATopicConnection createXATopicConnection(String user, String password) throws javax.jms.JMSException {
        return (XATopicConnection) this.createXAConnection(user, password);
    }

    /**
     * Creates a QueueConnection using the details on this connnection factory.
     * 
     * @return the queue connection.
     * 
     * @throws javax.jms.JMSException if error constructing the queue connection.
     */
    public QueueConnection createQueueConnection() throws javax.jms.JMSException {
        if (myDestination == null){
            throw new javax.jms.JMSException("ConnectionFactory: Destination not set");
        }
        // Even this non-XA queue method returns a QueueConnectionImpl built with the same TLS and
        // acknowledgement settings as the XA path.
        return createQueueConnectionImpl(null, null);
    }

    /**
     * Creates a QueueConnection using the details on this connnection factory.
     * 
     * @return the queue connection.
     * @param user client id.
     * @param password client password.
     * @throws javax.jms.JMSException if error constructing the queue connection.
     */
    public QueueConnection createQueueConnection(String user, String password) throws javax.jms.JMSException {
        if (myDestination == null){
            throw new javax.jms.JMSException("ConnectionFactory: Destination not set");
        }
        if ((user != null && user.length() == 0) || (password != null && password.length() == 0)) {
            throw new javax.jms.JMSSecurityException("Invalid user / password, cannot be 0 length");
        }

        return createQueueConnectionImpl(user, password);

    }

    /**
     * Creates a TopicConnection using the details on this connnection factory.
     * 
     * @return the Topic connection.
     * 
     * @throws javax.jms.JMSException if error constructing the Topic connection.
     */
    public TopicConnection createTopicConnection() throws javax.jms.JMSException {
        if (myDestination == null){
            throw new javax.jms.JMSException("TopicConnectionFactory: Destination not set");
        }
        return createTopicConnectionImpl(null, null);

    }

    /**
     * Creates a TopicConnection using the details on this connnection factory.
     * 
     * @return the Topic connection.
     * @param user client id.
     * @param password client password.
     * @throws javax.jms.JMSException if error constructing the Topic connection.
     */
    public TopicConnection createTopicConnection(String user, String password) throws javax.jms.JMSException {
        if (myDestination == null){
            throw new javax.jms.JMSException("ConnectionFactory: Destination not set");
        }
        if ((user != null && user.length() == 0) || (password != null && password.length() == 0)) {
            throw new javax.jms.JMSSecurityException("Invalid user / password, cannot be 0 length");
        }

        return createTopicConnectionImpl(user, password);

    }

    private XAConnectionImpl createXAConnectionImpl(String user, String password) throws javax.jms.JMSException {
        // Fills the TLS arguments from this factory's stored settings.
        return createXAConnectionImpl(user, password, this.keyStorePath, this.keyStorePass, this.keyStoreCert, this.trustStorePath, this.trustStorePass, this.cipherSuite, this.protocol);
    }

    private XAConnectionImpl createXAConnectionImpl(String user, String password, String keyStorePath, String keyStorePass, String keyStoreCert, String trustStorePath, String trustStorePass,
            String[] cipherSuite, String protocol) throws javax.jms.JMSException {
        XAConnectionImpl con;

        // Common settings must be applied before the fields below are copied and before init()
        // runs, since init() is the last step and the returned connection is expected to be fully
        // configured.
        con = (XAConnectionImpl) applyCommonConnectionSettings(new XAConnectionImpl(user, password, myDestination), keyStorePath, keyStorePass, keyStoreCert, trustStorePath, trustStorePass,
                cipherSuite, protocol);

        // These two values are copied per connection, so changing them on the factory later has no
        // effect on connections already created.
        con.syncNamedTopicAcks = syncNamedTopicAcks;
        con.adapterBuffer = adapterBuffer;

        con.init();
        return con;
    }

    private TopicConnectionImpl createTopicConnectionImpl(String user, String password) throws javax.jms.JMSException {
        return createTopicConnectionImpl(user, password, this.keyStorePath, this.keyStorePass, this.keyStoreCert, this.trustStorePath, this.trustStorePass, this.cipherSuite, this.protocol);
    }

    private TopicConnectionImpl createTopicConnectionImpl(String user, String password, String keyStorePath, String keyStorePass, String keyStoreCert, String trustStorePath,
            String trustStorePass, String[] cipherSuite, String protocol) throws javax.jms.JMSException {
        TopicConnectionImpl con;

        con = (TopicConnectionImpl) applyCommonConnectionSettings(new TopicConnectionImpl(user, password, myDestination), keyStorePath, keyStorePass, keyStoreCert, trustStorePath,
                trustStorePass, cipherSuite, protocol);

        con.syncNamedTopicAcks = syncNamedTopicAcks;
        con.adapterBuffer = adapterBuffer;

        con.init();
        return con;
    }

    private QueueConnectionImpl createQueueConnectionImpl(String user, String password) throws javax.jms.JMSException {
        return createQueueConnectionImpl(user, password, this.keyStorePath, this.keyStorePass, this.keyStoreCert, this.trustStorePath, this.trustStorePass, this.cipherSuite, this.protocol);
    }

    private QueueConnectionImpl createQueueConnectionImpl(String user, String password, String keyStorePath, String keyStorePass, String keyStoreCert, String trustStorePath,
            String trustStorePass, String[] cipherSuite, String protocol) throws javax.jms.JMSException {
        QueueConnectionImpl con;

    	// Same order as the XA and topic builders: common settings, then the copied fields, then
    	// init().
    	con = (QueueConnectionImpl) applyCommonConnectionSettings(new QueueConnectionImpl(user, password, myDestination), keyStorePath, keyStorePass, keyStoreCert, trustStorePath,
                trustStorePass, cipherSuite, protocol);

    	con.syncNamedTopicAcks = syncNamedTopicAcks;
    	con.adapterBuffer = adapterBuffer;

       	con.init();
        return con;
    }

}

/*
 * Takes a snapshot of an nSessionAttributes, holding its SSL, reconnect and cluster settings for a
 * session to read back. The constructor copies every value once, copies the connection groups into
 * new lists, and then derives two values: whether the session spans more than one connection
 * group, and a fallback session name. All fields are final apart from the
 * disconnect-on-cluster-failure and daemon-thread flags, which keep setters.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.drivers.fConnectionDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * An object that contains various information elements that are used to specify the configuration settings for a connection.
 */
class SessionAttributes implements com.zalvavio.nirvana.base.clientimpl.SessionAttributes
{
    /**
     * Outer list and each inner list are new ArrayLists built here, but the fConnectionDetails
     * objects in them are the ones held by the source attributes.
     */
    private final List<List<fConnectionDetails>> connectionDetails;
    private final String[] enabledCiphers;
    private final String keyStorePath;
    private final String keyStorePassword;
    private final String certificateAlias;
    private final String trustStorePath;
    private final String trustStorePassword;
    private final String sslProtocol;
    private final String sessionNameIdentifier;
    private final long reconnectInterval;
    private final long initialConnectionRetryCount;
    private final boolean isRequestPriorityConnection;
    private final boolean isFollowTheMaster;
    private final boolean isDisableReconnect;
    private final boolean isRequestUnthrottledConnection;
    private final boolean isAdviseAsynchronousEventListenersOfStoreDelete;
    private final boolean isReconnectImmediately;
    private final boolean isHorizontalScalabilitySession;
    /**
     * Not final, unlike the fields above, so the isDisconnectOnClusterFailure(boolean) setter can
     * change it after construction; isSessionThreadsDaemon below works the same way.
     */
    private boolean isDisconnectOnClusterFailure;
    private boolean isSessionThreadsDaemon;

    SessionAttributes(nSessionAttributes nSessionAttributes)
    {
        this.enabledCiphers = nSessionAttributes.getEnabledCiphers();
        this.keyStorePath = nSessionAttributes.getKeyStorePath();
        this.keyStorePassword = nSessionAttributes.getKeyStorePass();
        this.certificateAlias = nSessionAttributes.getKeyStoreCert();
        this.trustStorePath = nSessionAttributes.getTrustStorePath();
        this.trustStorePassword = nSessionAttributes.getTrustStorePass();
        this.sslProtocol = nSessionAttributes.getSSLProtocol();
        this.reconnectInterval = nSessionAttributes.getReconnectInterval();
        this.initialConnectionRetryCount = nSessionAttributes.getInitialConnectionRetryCount();
        this.isRequestPriorityConnection = nSessionAttributes.isRequestPriorityConnection();
        this.isFollowTheMaster = nSessionAttributes.isFollowTheMaster();
        this.isDisconnectOnClusterFailure = nSessionAttributes.isDisconnectOnClusterFailure();
        this.isDisableReconnect = nSessionAttributes.isDisableReconnect();
        this.isRequestUnthrottledConnection = nSessionAttributes.isRequestUnthrottledConnection();
        this.isSessionThreadsDaemon = nSessionAttributes.isSessionThreadsDaemon();
        this.isAdviseAsynchronousEventListenersOfStoreDelete = nSessionAttributes.isAdviseAsynchronousEventListenersOfStoreDelete();
        this.isReconnectImmediately = nSessionAttributes.getReconnectImmediately();
        
        // The list must be filled before the next step, since isHorizontalScalabilitySession and
        // the default session name both depend on how many groups it holds.
        connectionDetails = new ArrayList<List<fConnectionDetails>>();
        fillConnectionDetails(nSessionAttributes.getConnections());

        // Two or more connection groups make this a horizontal scalability session; for example,
        // getConnections returning two inner lists gives size 2, so this is true. One group or
        // none gives false.
        isHorizontalScalabilitySession = connectionDetails.size() > 1;

        String sessionNameIdentifier = nSessionAttributes.getName();
        // A null name, or one made only of whitespace, falls back to a fixed name chosen by the
        // session kind; any other name is kept as given, without trimming.
        if (sessionNameIdentifier == null || sessionNameIdentifier.trim().isEmpty())
        {
            if (isHorizontalScalabilitySession)
                sessionNameIdentifier = "UM Horizontal Scalability Session";
            else sessionNameIdentifier = "UM Session";
        }
        this.sessionNameIdentifier = sessionNameIdentifier;
    }

    /**
     * Each inner list is copied into a new ArrayList, so adding to or removing from the source
     * lists later does not change this object's groups.
     */
    private void fillConnectionDetails(List<List<fConnectionDetails>> nSessionConnectionDetails)
    {
        for (List<fConnectionDetails> fConnectionDetailsArray : nSessionConnectionDetails)
        {
            connectionDetails.add(new ArrayList<fConnectionDetails>(fConnectionDetailsArray));
        }
    }

    @Override
    public List<List<fConnectionDetails>> getConnectionDetails()
    {
        // Hands out the internal list itself rather than a copy, so changes a caller makes to it
        // are seen by this object.
        return connectionDetails;
    }

    @Override
    public boolean isSSLConfigured()
    {
        // True as soon as any single SSL setting is non-null; only null is checked, so an empty
        // string or an empty cipher array still counts as configured.
        return (getTrustStorePath() != null || getTrustStorePassword() != null || getKeyStorePath() != null || getKeyStorePassword() != null
                || getCertificateAlias() != null || getEnabledCiphers() != null || getSslProtocol() != null);
    }

    @Override
    public String[] getEnabledCiphers()
    {
        return enabledCiphers;
    }

    @Override
    public String getKeyStorePath()
    {
        return keyStorePath;
    }

    @Override
    public String getKeyStorePassword()
    {
        return keyStorePassword;
    }

    @Override
    public String getCertificateAlias()
    {
        return certificateAlias;
    }

    @Override
    public String getTrustStorePath()
    {
        return trustStorePath;
    }

    @Override
    public String getTrustStorePassword()
    {
        return trustStorePassword;
    }

    @Override
    public String getSslProtocol()
    {
        return sslProtocol;
    }

    @Override
    public String getSessionName()
    {
        return sessionNameIdentifier;
    }

    @Override
    public long getReconnectInterval()
    {
        return reconnectInterval;
    }

    @Override
    public long getInitialConnectionRetryCount()
    {
        return initialConnectionRetryCount;
    }

    @Override
    public boolean isHorizontalScalabilitySession()
    {
        return isHorizontalScalabilitySession;
    }

    @Override
    @Deprecated
    public boolean isRequestPriorityConnection()
    {
        return isRequestPriorityConnection;
    }

    @Override
    public boolean isFollowTheMaster()
    {
        return isFollowTheMaster;
    }

    @Override
    public boolean isDisconnectOnClusterFailure()
    {
        return isDisconnectOnClusterFailure;
    }

    /**
     * Setter despite its is-prefixed name; it overwrites the flag read by the getter above.
     */
    @Override
    public void isDisconnectOnClusterFailure(boolean isDisconnectOnClusterFailure)
    {
        this.isDisconnectOnClusterFailure = isDisconnectOnClusterFailure;
    }

    @Override
    public boolean isDisableReconnect()
    {
        return isDisableReconnect;
    }

    @Override
    public boolean isRequestUnthrottledConnection()
    {
        return isRequestUnthrottledConnection;
    }

    @Override
    public boolean isSessionThreadsDaemon()
    {
        return isSessionThreadsDaemon;
    }

    /**
     * Setter with an is-prefixed name; it replaces the daemon flag taken from the source
     * attributes.
     */
    @Override
    public void isSessionThreadsDaemon(boolean sessionThreadsDaemon)
    {
        this.isSessionThreadsDaemon = sessionThreadsDaemon;
    }

    @Override
    public boolean isAdviseAsynchronousEventListenersOfStoreDelete()
    {
        return isAdviseAsynchronousEventListenersOfStoreDelete;
    }

    @Override
    public boolean isReconnectImmediately()
    {
        return isReconnectImmediately;
    }

    @Override
    public String toString()
    {
        // Prints the group count followed by the list's own text, for example a single group gives
        // "nSessionAttributes:conns=1/[[...]]".
        return "nSessionAttributes:" + "conns=" + connectionDetails.size() + "/" + connectionDetails;
    }
}

/*
 * Narrows a set of session attributes that spans several connections down to one connection. The
 * constructor copies every setting from the given attributes but keeps only the connection-details
 * list at the given index, so the session for one connection can be built from the shared
 * settings. The copy always reports that it is not a horizontal scalability session. Only two
 * settings, disconnect-on-cluster-failure and session-threads-daemon, can change after
 * construction.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.drivers.fConnectionDetails;

import java.util.ArrayList;
import java.util.List;

class SessionAttributes implements com.zalvavio.nirvana.base.clientimpl.SessionAttributes
{
    /**
     * Always holds exactly one element, the inner list picked in the constructor, wrapped so it
     * keeps the outer-list shape the interface returns.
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
    /**
     * Not final, because the boolean setter below changes it.
     */
    private boolean isDisconnectOnClusterFailure;
    private final boolean isDisableReconnect;
    private final boolean isRequestUnthrottledConnection;
    /**
     * Not final, because the boolean setter below changes it.
     */
    private boolean isSessionThreadsDaemon;
    private final boolean isAdviseAsynchronousEventListenersOfStoreDelete;
    private final boolean isReconnectImmediately;

    public SessionAttributes(com.zalvavio.nirvana.base.clientimpl.SessionAttributes someAttributes, int aConnectionIndex)
    {
        // References are copied as they are, so the cipher array is shared with the source
        // attributes.
        this.enabledCiphers = someAttributes.getEnabledCiphers();
        this.keyStorePath = someAttributes.getKeyStorePath();
        this.keyStorePassword = someAttributes.getKeyStorePassword();
        this.certificateAlias = someAttributes.getCertificateAlias();
        this.trustStorePath = someAttributes.getTrustStorePath();
        this.trustStorePassword = someAttributes.getTrustStorePassword();
        this.sslProtocol = someAttributes.getSslProtocol();
        this.sessionNameIdentifier = someAttributes.getSessionName();
        this.reconnectInterval = someAttributes.getReconnectInterval();
        this.initialConnectionRetryCount = someAttributes.getInitialConnectionRetryCount();
        this.isRequestPriorityConnection = someAttributes.isRequestPriorityConnection();
        this.isFollowTheMaster = someAttributes.isFollowTheMaster();
        this.isDisconnectOnClusterFailure = someAttributes.isDisconnectOnClusterFailure();
        this.isDisableReconnect = someAttributes.isDisableReconnect();
        this.isRequestUnthrottledConnection = someAttributes.isRequestUnthrottledConnection();
        this.isSessionThreadsDaemon = someAttributes.isSessionThreadsDaemon();
        this.isAdviseAsynchronousEventListenersOfStoreDelete = someAttributes.isAdviseAsynchronousEventListenersOfStoreDelete();
        this.isReconnectImmediately = someAttributes.isReconnectImmediately();
        
        connectionDetails = new ArrayList<List<fConnectionDetails>>();
        // Example: for a source with three inner lists and aConnectionIndex 1, the result holds
        // only the second list; an index outside the source list makes List.get throw
        // IndexOutOfBoundsException.
        connectionDetails.add(someAttributes.getConnectionDetails().get(aConnectionIndex));
    }

    @Override
    public List<List<fConnectionDetails>> getConnectionDetails()
    {
        return connectionDetails;
    }

    @Override
    public boolean isSSLConfigured()
    {
        // Returns true if any one of the seven SSL-related settings is non-null, and false only
        // when all seven are null.
        return getTrustStorePath() != null || getTrustStorePassword() != null || getKeyStorePath() != null || getKeyStorePassword() != null || getCertificateAlias() != null || getEnabledCiphers() != null || getSslProtocol() != null;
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
        // Always false, so this copy reports a single-connection session whatever the source
        // reported.
        return false;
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
     * A setter that shares the getter's name and differs only by its boolean parameter; it changes
     * only this copy.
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

    @Override
    public void isSessionThreadsDaemon(boolean isSessionThreadsDaemon)
    {
        // Changes only this copy; the source attributes keep their own value.
        this.isSessionThreadsDaemon = isSessionThreadsDaemon;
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
      // Because connectionDetails always holds one list, the count printed here is always 1,
      // followed by that list's own toString.
      return "nSessionAttributes:conns=" + connectionDetails.size() + "/" + connectionDetails;
    }
}

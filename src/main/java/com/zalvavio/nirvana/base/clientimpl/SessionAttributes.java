/*
 * Declares the settings a session is built from: connection details as a list of lists, reconnect
 * timing and retries, cluster behaviour, threading, and SSL certificate configuration inherited
 * from fSslCertificateConfiguration. nConnectionManagerBuilder reads
 * isHorizontalScalabilitySession to pick the manager implementation.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.foundation.drivers.configuration.fSslCertificateConfiguration;
import com.zalvavio.foundation.drivers.fConnectionDetails;

import java.util.List;

public interface SessionAttributes extends fSslCertificateConfiguration
{
    public List<List<fConnectionDetails>> getConnectionDetails();
    public String getSessionName();
    public long getReconnectInterval();
    public long getInitialConnectionRetryCount();
    /**
     * Whether the session requests priority over other client sessions in respect to server resource allocation.
     * 
     * @deprecated use {@link #isRequestUnthrottledConnection()}
     */
    @Deprecated
    public boolean isRequestPriorityConnection();
    public boolean isFollowTheMaster();
    public boolean isDisconnectOnClusterFailure();
    /**
     * Despite its is-prefix, this boolean-taking overload is a setter;
     * isSessionThreadsDaemon(boolean) follows the same pattern.
     */
    public void isDisconnectOnClusterFailure(boolean value);
    public boolean isDisableReconnect();
    public boolean isRequestUnthrottledConnection();
    public boolean isSessionThreadsDaemon();
    public void isSessionThreadsDaemon(boolean value);
    public boolean isAdviseAsynchronousEventListenersOfStoreDelete();
    public boolean isReconnectImmediately();
    public boolean isHorizontalScalabilitySession();
}

/*
 * Declares the contract for a client connection manager, which nConnectionManagerBuilder builds as
 * either a multi-connection or a single-connection implementation, depending on the session
 * attributes. Callers use its getters to reach the session's sub-managers: stores, data groups,
 * realms, redirects, statistics, durables, channel iterators and event processing. They drive its
 * lifecycle with initialise, isInitialised and close, and read values the server supplied for the
 * session. Several accessors declare nSessionNotConnectedException, so callers of those must
 * handle a session that is not connected.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nServerExtensionCallback;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.io.IOException;
import java.util.List;

public interface ClientConnectionManager extends nReaderClose
{
    public nExceptionListenerManager getExceptionListenerManager();
    public nStoreManager getStoreManager();
    public nDataGroupManager getDataGroupManager();
    public nRealmManager getRealmManager();
    public nRedirectManager getRedirectManager();
    public nConnectionStatisticsManager getConnectionStatisticsManager();
    public nEventProcessor getEventProcessor();
    public void close();
    /**
     * Takes a stream listener, an event handler initialiser and two flags, and returns the
     * session's nDataStream. A failed initialise reaches the caller as one of the three declared
     * exceptions: realm unreachable, not connected or security.
     */
    public nDataStream initialise(nDataStreamListener streamListener, EventHandlerInitialiser eventHandlerInitialiser, boolean isAdminAPI, boolean aWILDCARDproxyUsed) throws nRealmUnreachableException, nSessionNotConnectedException, nSecurityException;
    public boolean isInitialised();
    public void addReconnectHandler(nReconnectHandler aReconnectHandler);
    public void removeReconnectHandler(nReconnectHandler aReconnectHandler);
    public void releaseRequests();
    public void unblockThread(String command);
    public long getServerProvidedSessionID();
    public String getServerProvidedRealmName() throws nSessionNotConnectedException;
    public int getServerProvidedMaxBufferSize();
    public boolean isMaxBufferSizeClientCheck();
    public void setHTTPURLParameters(String httpurlParameters);
    public String getThirdPartyCookies() throws nSessionNotConnectedException;
    /**
     * Takes another ClientConnectionManager as its session argument, not an nSession.
     */
    public void configureMultiplexManager(ClientConnectionManager session);
    public String getRemoteUrl() throws nSessionNotConnectedException;
    public boolean isConnected();
    public String getLocalHostAndPort() throws nSessionNotConnectedException;
    public void setPrincipals(String[] ps);
    public fSubject getSubjectFromConnection() throws nSessionNotConnectedException;
    public String getServerProvidedURLList();
    public boolean isVirtual() throws nSessionNotConnectedException;
    public void updateConnectionListWithServerList() throws IOException, nIllegalArgumentException;
    public List<fConnectionDetails> getSessionAttributesList();
    public void registerExtensionCallback(nServerExtensionCallback nServerExtensionCallback);
    public boolean isMemberOfCluster();
    public nDurableHelper getDurableManagerHelper();
    public nChannelIteratorManager getChannelIteratorManager();
    public boolean isPaused();
    public long getServerProvidedTransactionTTL();
    /**
     * Takes the channel the transaction is for and returns the allocated transaction ID as a long.
     */
    public long allocateTransactionID(nAbstractChannel anAbstractChannel);
    public String getClientAllocatedSessionID();
    public String getSessionInfo();
}

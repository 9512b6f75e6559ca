/*
 * Presents several independent client connections as one connection manager. The constructor
 * builds one sub-manager per connection entry in the session attributes, and most queries fan out
 * over that fixed list and merge the answers: they join strings in parentheses, take a minimum or
 * maximum, or check whether any connection agrees. Shared store, exception, event and
 * connection-state managers are built once over the same list and handed to each other. initialise
 * must run before the sub-connections are used; it starts the event processor, then the state
 * manager, then links every sub-connection's store manager back to the root store manager.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorHelper;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorManager;
import com.zalvavio.nirvana.base.clientimpl.nConnectionManagerBuilder;
import com.zalvavio.nirvana.base.clientimpl.nConnectionStatisticsManager;
import com.zalvavio.nirvana.base.clientimpl.nDataGroupManager;
import com.zalvavio.nirvana.base.clientimpl.nDataGroupManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nDurableHelper;
import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nServerExtensionCallback;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ClientConnectionManagerImpl implements ClientConnectionManager {

	/**
	 * One sub-manager per entry in the session attributes' connection details, in that order. A
	 * connection's position here is the index that allocateTransactionID puts in its IDs and looks
	 * up in a store group's hidden store array. The list is unmodifiable, so its size is fixed
	 * after construction.
	 */
	private final List<ClientConnectionManager> myClientConnections;
	/**
	 * Manages the state of the underlying client connections
	 */
	private final ClientConnectionStateManager myClientConnectionsStateManager;
	/**
	 * The Manager for handling Exception Listeners
	 */
	private final nExceptionListenerManager myExceptionListenerManager;
	/**
	 * A manager to handle any Redirect requests
	 */
	private final nRedirectManager myRedirectionManager;
	/**
	 * Class responsible for caching all the dynamic destinations this client
	 * knows about
	 */
	private final nStoreManagerImpl myStoreManager;
	/**
	 * Holds all the DataGroups that currently exist
	 */
	private final nDataGroupManagerImpl myDataGroupManager;
	/**
	 * Manages all the Connection stats
	 */
	private final nConnectionStatisticsManagerImpl myConnectionStatisticsManager;
	/**
	 * Holds references to all the Realm in the cluster
	 */
	private final nRealmMangerImpl myRealmManager;

	private final nSession mySession;

	private final com.zalvavio.nirvana.base.clientimpl.SessionAttributes sessionAttributes;

	private final nDurableHelper myDurableManagerHelper;

	private final nChannelIteratorManagerImpl myChannelIteratorManager;

	private final nThreadManager myThreadManager;

	/**
	 * Lower part of every allocated transaction ID. It increments on each allocation, whichever
	 * connection is picked.
	 */
	private final AtomicLong myTransactionalCounter = new AtomicLong(0);
	
	/**
	 * Flipped by the first close call, so the connection state manager is closed at most once,
	 * even if close runs on several threads.
	 */
	private final AtomicBoolean isClosing;

	private final nEventProcessorImpl myEventProcessor;

	/**
	 * Base ID. Each sub-connection gets this value with "-" and its index appended, e.g. "id"
	 * becomes "id-0" and "id-1" for two connections.
	 */
	private final String myUniqueClientAllocatedConnectionID;

	/**
	 * Set only at the end of initialise. An exception thrown during initialise leaves it false.
	 */
	private boolean isInitialised;

	public ClientConnectionManagerImpl(String uniqueClientAllocatedConnectionID,
									   nSession session,
									   com.zalvavio.nirvana.base.clientimpl.SessionAttributes sessionAttributes,
									   nThreadManager threadManager,
									   nQueueReaderManagerHelper queueReaderManagerHelper,
									   nDataGroupManagerHelper dataGroupManagerHelper,
									   nChannelIteratorHelper channelIteratorHelper,
									   nRedirectManagerHelper redirectManagerHelper,
									   nStoreManagerHelper storeManagerHelper,
									   nDurableHelper durableManagerHelper,
									   String username,
									   String password) {

        this.mySession = session;
        this.isClosing = new AtomicBoolean(false);
		this.isInitialised = false;
        this.sessionAttributes = sessionAttributes;

        // Filled here, then wrapped as unmodifiable once every connection has been built.
        List<ClientConnectionManager> workingList = new ArrayList<ClientConnectionManager>();
        //Create a ConnectionManager for each connection in the SessionAttributes
        for (int i = 0; i < sessionAttributes.getConnectionDetails().size(); i++) {
			// Each sub-manager gets its own SessionAttributes view bound to connection index i. It
			// shares the helpers, thread manager and credentials, and admin API mode is switched
			// off for all of them.
			workingList.add(new nConnectionManagerBuilder()
					.setUniqueClientAllocatedID(uniqueClientAllocatedConnectionID + "-" + i)
					.setSession(session)
				    .setSessionAttributes(new com.zalvavio.nirvana.base.clientimpl.multiconnection.SessionAttributes(sessionAttributes, i))
				    .setThreadManager(threadManager)
				    .setQueueReaderManagerHelper(queueReaderManagerHelper)
				    .setDataGroupManagerHelper(dataGroupManagerHelper)
				    .setChannelIteratorHelper(channelIteratorHelper)
				    .setRedirectManagerHelper(redirectManagerHelper)
				    .setStoreManagerHelper(storeManagerHelper)
				    .setDurableManagerHelper(durableManagerHelper)
				    .setUsername(username)
				    .setPassword(password)
				    .setAdminApiSession(false)
					.createConnectionManager());
        }

		this.myUniqueClientAllocatedConnectionID = uniqueClientAllocatedConnectionID;

		this.myClientConnections = Collections.unmodifiableList(workingList);
		this.myDurableManagerHelper = durableManagerHelper;
		this.myThreadManager = threadManager;

		// The exception listener manager must exist before the store manager, which receives it.
		myExceptionListenerManager = new nExceptionListenerManagerImpl(myClientConnections, myThreadManager);
		myRedirectionManager = new nRedirectManagerImpl();
		myDataGroupManager = new nDataGroupManagerImpl();
		myRealmManager = new nRealmMangerImpl();
		myConnectionStatisticsManager = new nConnectionStatisticsManagerImpl();
        myChannelIteratorManager = new nChannelIteratorManagerImpl(channelIteratorHelper);

        // The store manager receives this object and the connection list. It has to be built
        // before the state manager and event processor, which both take it.
        myStoreManager = new nStoreManagerImpl(mySession,
                threadManager,
                this,
                new nQueueReaderManagerImpl(queueReaderManagerHelper),
                storeManagerHelper,
                myExceptionListenerManager,
                myClientConnections);

		myClientConnectionsStateManager = new ClientConnectionStateManager(mySession, myClientConnections, myStoreManager);

		myEventProcessor = new nEventProcessorImpl(this,
								myClientConnections,
								myStoreManager);
	}

	@Override
	public nExceptionListenerManager getExceptionListenerManager() {
		return myExceptionListenerManager;
	}

	@Override
	public nStoreManagerImpl getStoreManager() {
		return myStoreManager;
	}

	@Override
	public nDataGroupManager getDataGroupManager() {
		return myDataGroupManager;
	}

	@Override
	public nRealmManager getRealmManager() {
		return myRealmManager;
	}

	@Override
	public nRedirectManager getRedirectManager() {
		return myRedirectionManager;
	}

	@Override
	public nConnectionStatisticsManager getConnectionStatisticsManager() {
		return myConnectionStatisticsManager;
	}

	@Override
	public nEventProcessor getEventProcessor() {
		return myEventProcessor;
	}

	@Override
	public boolean isMemberOfCluster() {
		return false;
	}

	@Override
	public nDurableHelper getDurableManagerHelper() {
		return myDurableManagerHelper;
	}

	@Override
	public nChannelIteratorManager getChannelIteratorManager() {
		return myChannelIteratorManager;
	}

	@Override
	public void close() {
		// Only the first close call shuts down the connection state; later calls skip it.
		if (!isClosing.getAndSet(true)) {
			myClientConnectionsStateManager.close();
		}

		// Runs on every call, including repeated ones.
		myStoreManager.close();
	}

	@Override
	public nDataStream initialise(final nDataStreamListener dataListener,
								  final EventHandlerInitialiser eventHandlerInitialiser,
								  final boolean isReaderSession,
								  final boolean isReconnect) throws nRealmUnreachableException,
																	   nSessionNotConnectedException,
																	   nSecurityException {

		// A data stream listener is rejected outright; null is the only accepted value, since, as
		// the message says, data streams cannot be combined with horizontal scalability.
		if (dataListener != null) {
			throw new IllegalArgumentException(new nIllegalArgumentException("Cannot use data stream with horizontal scalability"));
		}

		// Two pool threads per connection, e.g. three connections give a pool of six.
		myThreadManager.setThreadPoolSize(myClientConnections.size() * 2);

		// The event processor is initialised before the connection state manager, and both before
		// any state listeners are linked.
		myEventProcessor.initialise();

		myClientConnectionsStateManager.initialise(eventHandlerInitialiser, isReaderSession, isReconnect);

		//Register the root StoreManager as a state listener for all Connection event changes.
		for (ClientConnectionManager mgr : myClientConnections) {
			mgr.getStoreManager().registerStateListener(myStoreManager.getStoreManagerStateListener());
		}
		
		// Only reached once every step above has returned without an exception.
		isInitialised = true;

		// Always returns null, because no data stream is supported here.
		return null;
	}

	@Override
	public boolean isInitialised() {
		return isInitialised;
	}

	@Override
	public void addReconnectHandler(final nReconnectHandler reconnectHandler) {
		myClientConnectionsStateManager.addReconnectHandler(reconnectHandler);
	}

	@Override
	public void removeReconnectHandler(final nReconnectHandler reconnectHandler) {
		myClientConnectionsStateManager.removeReconnectHandler(reconnectHandler);
	}

	@Override
	public void releaseRequests() {
		myEventProcessor.releaseRequests();
	}

	@Override
	public void unblockThread(String tid) {
		myEventProcessor.unblockThread(tid);
	}

	@Override
	public long getServerProvidedSessionID() {
		// Returns -1 rather than any single connection's server session ID.
		return -1;
	}

	@Override
	public String getServerProvidedRealmName() throws nSessionNotConnectedException {
		StringBuilder sb = new StringBuilder();
		for (ClientConnectionManager connection : myClientConnections) {
			try {
				// A disconnected connection is skipped silently. With two connections and only the
				// second connected, the result holds just one parenthesised name; with none
				// connected, it is empty.
				String realmName = connection.getServerProvidedRealmName();
				sb.append('(').append(realmName).append(')');
			} catch (nSessionNotConnectedException exc){
				//Ignore
			}
		}

		return sb.toString();
	}

	@Override
	public int getServerProvidedMaxBufferSize() {
		// Lowest limit among connections that enforce a client-side check. If none do,
		// Integer.MAX_VALUE is returned. E.g. checking connections reporting 1000 and 500 give
		// 500.
		int lowest = Integer.MAX_VALUE;
		for (ClientConnectionManager connection : myClientConnections) {
			if (connection.isMaxBufferSizeClientCheck()) {
				lowest = Math.min(connection.getServerProvidedMaxBufferSize(), lowest);
			}
		}

		return lowest;
	}

	@Override
	public boolean isMaxBufferSizeClientCheck() {
		// True as soon as any one connection enforces the check.
		for (ClientConnectionManager connection : myClientConnections) {
			if (connection.isMaxBufferSizeClientCheck()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void setHTTPURLParameters(String params) {
		// The same parameters go to every connection.
		for (ClientConnectionManager connection : myClientConnections) {
			connection.setHTTPURLParameters(params);
		}
	}

	@Override
	public String getThirdPartyCookies() throws nSessionNotConnectedException {
		// Method not implemented
		throw new UnsupportedOperationException();
	}

	@Override
	public void configureMultiplexManager(ClientConnectionManager multiplexManager) {
		// Method not implemented
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRemoteUrl() throws nSessionNotConnectedException {
		// Every connection is included here, connected or not, unlike getLocalHostAndPort.
		StringBuilder sb = new StringBuilder();
		for (ClientConnectionManager connection : myClientConnections) {
			sb.append("(").append(connection.getRemoteUrl()).append(")");
		}
		return sb.toString();
	}

	@Override
	public boolean isConnected() {
		return myClientConnectionsStateManager.isConnected();
	}

	@Override
	public String getLocalHostAndPort() throws nSessionNotConnectedException {
        StringBuilder sb = new StringBuilder();
        for (ClientConnectionManager connection : myClientConnections) {
            // Only connected connections contribute, so the result may list fewer entries than
            // there are connections.
            if (connection.isConnected()) {
                sb.append("(").append(connection.getLocalHostAndPort()).append(")");
            }
        }
        return sb.toString();
	}

	@Override
	public void setPrincipals(final String[] p) {
		// The same principals are passed to each connection.
		for (ClientConnectionManager connection : myClientConnections) {
			connection.setPrincipals(p);
		}
	}

	@Override
	public fSubject getSubjectFromConnection() throws nSessionNotConnectedException {
		//We should be able to just return this from the first connection
		return myClientConnections.get(0).getSubjectFromConnection();
	}

	@Override
	public String getServerProvidedURLList() {
        StringBuilder sb = new StringBuilder();
        for (ClientConnectionManager connection : myClientConnections) {
            sb.append("(").append(connection.getServerProvidedURLList()).append(")");
        }
        return sb.toString();
	}

	@Override
	public boolean isVirtual() {
		return false;
	}

	@Override
	public void updateConnectionListWithServerList() throws IOException, nIllegalArgumentException {
		// Connections are updated in list order. An exception from one stops the loop, and later
		// connections are not updated.
		for (ClientConnectionManager connection : myClientConnections) {
			connection.updateConnectionListWithServerList();
		}
	}

	@Override
	public List<fConnectionDetails> getSessionAttributesList() {
		// Method not implemented
		throw new UnsupportedOperationException();
	}

	@Override
	public void registerExtensionCallback(nServerExtensionCallback callback) {
		// Method not implemented
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isPaused() {
		// Paused state comes from the session, not from the individual connections.
		return mySession.isPaused();
	}

	@Override
	public long getServerProvidedTransactionTTL() {
		// Largest TTL across connections. With no connections, the result stays Long.MIN_VALUE.
		long max = Long.MIN_VALUE;
		for (ClientConnectionManager connection : myClientConnections) {
			max = Math.max(connection.getServerProvidedTransactionTTL(), max);
		}
		return max;
	}

	@Override
	public long allocateTransactionID(nAbstractChannel ch) {
		// j ends as the chosen connection index. If no candidate qualifies within as many attempts
		// as there are connections, j keeps the last location the store group handed out.
		int j = 0;
		int i = 0;
		// Pick a connected connection that holds this store, trying each connection at most once
		while (i++ < myClientConnections.size()) {
			
			// The attributes and store group are looked up again on each attempt, and each attempt
			// asks the store group for another publish location.
			nChannelAttributes at = myStoreManager.getStoreManagerHelper().getAttributes(ch);
			final StoreGroup channelStoreGroup = myStoreManager.getStoreList(at.getUniqueId());
			j = channelStoreGroup.allocateNextPublishRequestLocation();
			
			// A candidate is accepted only if its connection is connected and the store has a
			// hidden entry at that index. This second lookup is keyed by the channel's own store
			// attributes' unique ID.
			if (myClientConnections.get(j).isConnected()) {
				final StoreGroup channelStoreGroup2 = myStoreManager.getStoreList(ch.getStoreAttributes().getUniqueId());
				if (channelStoreGroup2.getHiddenStoreList()[j] != null) {
					break;
				}
			}
		}

		// Connection index in the upper 32 bits, counter in the lower bits
		long val = ((long) j) << 32;
		// E.g. index 2 with counter 5 gives (2 << 32) + 5 = 8589934597. The connection index is
		// then read back from the upper 32 bits.
		val += myTransactionalCounter.getAndIncrement();

		return val;
	}

	@Override
	public String getClientAllocatedSessionID() {
		return myUniqueClientAllocatedConnectionID;
	}

    @Override
    public String getSessionInfo() {
        return "";
    }

	/**
	 * True from the first close call onward, even while close is still running.
	 */
	public boolean isClosing() {
		return isClosing.get();
	}
	
	public boolean isAlive() {
		// Alive means close has not started and the state manager still reports a connection.
		return !isClosing.get() && myClientConnectionsStateManager.isConnected();
	}

	public com.zalvavio.nirvana.base.clientimpl.SessionAttributes getSessionAttributes() {
		return sessionAttributes;
	}

    @Override
    public void closeQueueSyncReader(final long storeID, final long readerID, final boolean rollback) {

        // An unknown store ID does nothing, not even removing the reader.
        final StoreGroup storeGroup = myStoreManager.getStoreList(storeID);
        if (storeGroup != null) {

            // Without rollback, only the reader's event manager is removed.
            if (rollback) {

                final SynchronousEventConsumerManager synchronousEventConsumerManager = storeGroup.getReaderEventConsumerManager(readerID);
                final nAbstractChannel[] hiddenStoreList = storeGroup.getHiddenStoreList();
                // Index i is used both for the hidden store and for the consumer's callback
                // wrapper, tying wrapper i to hidden store i.
                for (int i = 0; i < hiddenStoreList.length; i++) {

                    // Resolved for every index, even where no events end up being rolled back.
                    final nChannelImpl baseChannel = myStoreManager.getStoreManagerHelper().getBaseChannel(hiddenStoreList[i]);
                    if (synchronousEventConsumerManager != null) {
                        final nSynchronousCallbackWrapper[] ws = synchronousEventConsumerManager.getEventCallbackWrappers();

                        // Only a wrapper still holding an inbound event has anything to roll back.
                        if (ws[i] != null && ws[i].getInboundEvent() != null) {

                            final List<Long> toRollback = new ArrayList<Long>();
                            final nEvent inbound = ws[i].getInboundEvent();

                            // 33 is the pop queue event id
                            if (inbound.getId() == 33) {
                                // Both the single event and the batch array are collected, so a
                                // pop carrying either or both contributes every EID.
                                final nPopQueue popQueue = (nPopQueue) inbound;
                                if(popQueue.getEvent() != null) {
                                    toRollback.add(popQueue.getEvent().getEID());
                                }

                                if(popQueue.getEvents() != null) {
                                    final nPublished[] pubEvents = popQueue.getEvents();
                                    for (nPublished event : pubEvents) {
                                        toRollback.add(event.getEID());
                                    }
                                }
                            }

                            // An inbound event of any other type leaves the list empty, and no
                            // rollback is sent.
                            if (!toRollback.isEmpty()) {
                                try {
                                    // A failed rollback is logged at DEBUG and swallowed. The
                                    // remaining hidden stores are still processed, and the reader
                                    // is still removed.
                                    baseChannel.rollbackOnlyTheseEvents(HSCommonHelper.listToLongArray(toRollback));
                                } catch (Exception e) {
                                    HSLogger.println(fLogLevel.DEBUG, "Failed to rollback events on reader close.", e);
                                }
                            }
                        }
                    }
                }
            }

            // Reached with or without rollback whenever the store group exists.
            storeGroup.removeReaderEventManager(readerID);
        }
    }
}

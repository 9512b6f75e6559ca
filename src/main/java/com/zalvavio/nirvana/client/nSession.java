package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.system.memory.Constants;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.CommonStaticMethods;
import com.zalvavio.nirvana.base.clientimpl.nConnectionManagerBuilder;
import com.zalvavio.nirvana.base.clientimpl.nConnectionStatisticsManager;
import com.zalvavio.nirvana.base.clientimpl.nDataGroupManager;
import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManager;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.base.events.nAddRealm;
import com.zalvavio.nirvana.base.events.nBatchPublish;
import com.zalvavio.nirvana.base.events.nCancelRequests;
import com.zalvavio.nirvana.base.events.nClientHeartBeat;
import com.zalvavio.nirvana.base.events.nDataStreamPublish;
import com.zalvavio.nirvana.base.events.nDelRealm;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nDeleteChannels;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nFindAndSubscribe;
import com.zalvavio.nirvana.base.events.nGetChannelList;
import com.zalvavio.nirvana.base.events.nGetRealm;
import com.zalvavio.nirvana.base.events.nHasQuorum;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nMakeChannels;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nRedirection;
import com.zalvavio.nirvana.base.events.nServerDisconnect;
import com.zalvavio.nirvana.base.events.nServerExtensionEvent;
import com.zalvavio.nirvana.base.events.nUserFind;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nThreadManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is the central point of operations in the client API. A session connects to a realm
 * and is used to create, find and delete channels and queues, to publish events, to manage
 * data groups and data streams and to manage realm relations.
 */
public class nSession
{
	/**
	 * Shared by every session in the JVM. incrementAndGet makes the first id "1" and keeps ids
	 * distinct when several threads create sessions at once.
	 */
	private static final AtomicInteger	sClientSideID	= new AtomicInteger(0);

	// User name this session has been created with
	private final String					myUsername;
	// Password this session has been created with
	private final String					myPassword;
	// session attributes this session has been created with
	private final nSessionAttributes		myAttributes;
	// session id
	protected final String					myUniqueClientAllocatedID;
	// is this session paused ?
	private boolean							isPaused;
	//flag signalling if the close() method has been called
	private final AtomicBoolean				isClosing = new AtomicBoolean(false);
	private final nThreadManager			myThreadManager;
	protected final nEventProcessor 		myEventProcessor;
	private final nExceptionListenerManager myExceptionListenerManager;
	private final nConnectionStatisticsManager myConnectionStatisticsManager;
	protected final nStoreManager			myStoreManager;
	protected final nDataGroupManager		myDataGroupManager;
	private final nRealmManager				myRealmManager;
	final nRedirectManager					myRedirectionManager;
	protected final ClientConnectionManager	myConnectionManager;
	private nDurableHelper					myDurableHelper;
	

	/**
	 * Primary constructor; every other constructor delegates here. The checks for null attributes,
	 * shared memory support and the single list for admin sessions all run before any thread
	 * manager or connection manager exists, so a rejected configuration leaves nothing to close.
	 */
	private nSession(nSessionAttributes sAttributes, String username, String password) throws nIllegalArgumentException
	{
		if(sAttributes == null)
		{
			throw new nIllegalArgumentException("Provided nSessionAttributes was null");
		}
		// getConnections holds lists of connection details, and every detail in every list is
		// checked. A single shared-memory entry anywhere rejects the session on platforms without
		// memory mapping.
		for(int i=0; i<sAttributes.getConnections().size(); ++i)
		{
			List<fConnectionDetails> cons = sAttributes.getConnections().get(i);
			for (fConnectionDetails connectionDetails : cons)
			{
				// connection type 12 is the shared memory protocol
				if(connectionDetails.getType() == 12 && !Constants.sMappingSupported)
				{
					throw new nIllegalArgumentException("SHM protocol is not supported on current platform");
				}
			}
		}
		// isAdminApiSession is overridable and runs during construction, before a subclass's own
		// fields are set, so an override must not depend on subclass state. Admin sessions accept
		// only one connection list.
		if(isAdminApiSession() && sAttributes.getConnections().size() > 1)
		{
			throw new nIllegalArgumentException("Provided nSessionAttributes is configured for horizontal scalabilty, this is illegal when we are a admin sesison");
		}
		this.myAttributes = sAttributes;
		this.myUsername = username;
		this.myPassword = password;

		// setup the unique id for this client
		myUniqueClientAllocatedID = Long.toString(sClientSideID.incrementAndGet());
		nConstants.logger.warn("Session "+ myUniqueClientAllocatedID +" has been created with URL list: "+myAttributes.toString());
		
		// The thread manager is keyed by the same id as the session.
		myThreadManager = new nThreadManager(myUniqueClientAllocatedID);			
		myDurableHelper = new nDurableHelper();		
		// The builder receives this while the constructor is still running, and the cached manager
		// fields below are still null at that point. The connection manager must not reach them
		// through the session during construction. The same nDurableHelper instance is kept in
		// myDurableHelper and returned by getDurableManagerHelper.
		myConnectionManager = new nConnectionManagerBuilder().
				setUniqueClientAllocatedID(myUniqueClientAllocatedID).
				setSession(this)
				.setSessionAttributes(new SessionAttributes(this.myAttributes))
				.setThreadManager(myThreadManager)
				.setQueueReaderManagerHelper(new nQueueReaderManagerHelper())
				.setDataGroupManagerHelper(new nDataGroupManagerHelper())
				.setChannelIteratorHelper(new nChannelIteratorHelper())
				.setRedirectManagerHelper(new nRedirectManagerHelper())
				.setStoreManagerHelper(new nStoreManagerHelper())
				.setDurableManagerHelper(myDurableHelper)
				.setUsername(myUsername).setPassword(myPassword)
				.setAdminApiSession(isAdminApiSession())
				.createConnectionManager();

		// Cache
		myExceptionListenerManager = myConnectionManager.getExceptionListenerManager();
		// Each manager is read from the connection manager once and kept in a final field for the
		// life of the session.
		myStoreManager = myConnectionManager.getStoreManager();	
		myDataGroupManager = myConnectionManager.getDataGroupManager();
		myRealmManager = myConnectionManager.getRealmManager();
		myRedirectionManager = myConnectionManager.getRedirectManager();
		myConnectionStatisticsManager = myConnectionManager.getConnectionStatisticsManager();
		myEventProcessor = myConnectionManager.getEventProcessor();
		nConstants.logger.warn("Session "+ myUniqueClientAllocatedID +" has been created with URL list: "+myAttributes.toString());
	}
	/**
	 *Instantiates the object from the specified attributes, using the user name of the current environment.
	 *
	 *@param attributes
	 *			an instance of the nSessionAttributes encapsulating the realm connection and session reconnection information.
	 */
	protected nSession(nSessionAttributes attributes) throws nIllegalArgumentException
	{
		// Delegates through the handler constructor with no handler, the current environment's
		// user name and no password.
		this(attributes, null, fEnvironment.getUsername(), null);
	}
	/**
	 *Instantiates the object from the attributes of the specified session and shares its connection manager.
	 *
	 *@param session 
	 *				nSession instance to be used for the connection details for the local realm
	 */
	protected nSession(nSession session, String username, String password) throws nIllegalArgumentException
	{
		// A null session gives null attributes, so the primary constructor throws
		// nIllegalArgumentException before session is dereferenced below. The new session uses the
		// same nSessionAttributes object, so changes made through either session, such as those
		// from the deprecated init overloads, are seen by both.
		this(session != null ? session.myAttributes : null, username, password);
		// Share the same connection manager across different sessions if one of them established connection
		myConnectionManager.configureMultiplexManager(session.myConnectionManager);
	}
	
	/**
	 * Creates a nSession with specified session attributes and reconnect handler.
	 *@param attributes
	 *			an instance of the nSessionAttributes encapsulating the realm connection and session reconnection information.
	 *@param handler
	 * 			reconnect handler for the session
	 */
	protected nSession(nSessionAttributes attributes, nReconnectHandler handler) throws nIllegalArgumentException
	{
		// Java requires the delegating call to come first, so the null check below runs only after
		// construction. The caller still receives nIllegalArgumentException for a null handler.
		this(attributes, handler, fEnvironment.getUsername(), null);
		
		if(handler == null)
		{
			throw new nIllegalArgumentException("nReconnectHandler was null");
		}
	}
	
	/**
	 * Creates a nSession with specified session attributes, reconnect handler with user and password for authentication.
	 * @param attributes
	 * @param handler
	 * @param username
	 * @param password
	 */
	protected nSession(nSessionAttributes attributes, nReconnectHandler handler, String username, String password) throws nIllegalArgumentException
	{
		this(attributes, username, password);
		// Registered only after the primary constructor has built the connection manager.
		myConnectionManager.addReconnectHandler(handler);
	}

	/**
	 * Initializes this session and attempts to make the connection to the realm.
	 *   
	 *@throws nRealmUnreachableException if the realm is not running, or this
	 *   session was instantiated with invalid connection details.
	 *@throws nSecurityException if this user is not valid in the realm
	 *@throws nSessionNotConnectedException if the session attempts to redirect to a different
	 *session and that session is not connected
	 *@throws nSessionAlreadyInitialisedException if the session has already been initialised
	 */
	public void init() throws nRealmUnreachableException, nSecurityException, nSessionNotConnectedException, nSessionAlreadyInitialisedException
	{
		// A literal null can only bind to init(nDataStreamListener), because the boolean overload
		// takes a primitive.
		init(null);
	}
	
	/**
	 * Initializes this session and attempts to make the connection to the realm.
	 * 
	 * @param disconnectOnClusterFailure value to store in the session attributes before initialising
	 *   
	 *@throws nRealmUnreachableException if the realm is not running, or this
	 *   session was instantiated with invalid connection details.
	 *@throws nSecurityException if this user is not valid in the realm
	 *@throws nSessionNotConnectedException if the session attempts to redirect to a different
	 *session and that session is not connected
	 *@throws nSessionAlreadyInitialisedException if the session has already been initialised
	 */
	@Deprecated
	public void init(boolean disconnectOnClusterFailure) throws nRealmUnreachableException, nSecurityException, nSessionNotConnectedException, nSessionAlreadyInitialisedException
	{
		// Stored in the attributes before init, because init reads it from there when connecting.
		// Setting it after init has no effect on that connection, and sessions sharing these
		// attributes see the change too.
		myAttributes.setDisconnectOnClusterFailure(disconnectOnClusterFailure);
		init(null);
	}
	
	
	/**
	 * Initializes this session and attempts to make the connection to the realm
	 * with a nDataStream listener.
	 * 
	 * @param disconnectOnClusterFailure value to store in the session attributes before initialising
	 * @param sessionStreamListener listener for the session data stream
	 * @return the nSession datastream
	 * @throws nRealmUnreachableException if the realm is not running, or this
	 *   session was instantiated with invalid connection details.
	 * @throws nSecurityException if this user is not valid in the realm
	 * @throws nSessionNotConnectedException if the session attempts to redirect to a different
	 *   session and that session is not connected
	 * @throws nSessionAlreadyInitialisedException if the session has already been initialised
	 */
	@Deprecated
	public nDataStream init(boolean disconnectOnClusterFailure,  nDataStreamListener sessionStreamListener) throws nRealmUnreachableException, nSecurityException, nSessionNotConnectedException, nSessionAlreadyInitialisedException
	{
		myAttributes.setDisconnectOnClusterFailure(disconnectOnClusterFailure);
		
		return init(sessionStreamListener);
	}
	
	
	/**
	 * Initializes this session and attempts to make the connection to the realm
	 * with a nDataStream listener.
	 * @param sessionStreamListener listener for the session data stream
	 * @return the nSession datastream
	 * @throws nRealmUnreachableException if the realm is not running, or this
	 *   session was instantiated with invalid connection details.
	 * @throws nSecurityException if this user is not valid in the realm
	 * @throws nSessionNotConnectedException if the session attempts to redirect to a different
	 *   session and that session is not connected
	 * @throws nSessionAlreadyInitialisedException if the session has already been initialised
	 */
	public nDataStream init( nDataStreamListener sessionStreamListener) throws nRealmUnreachableException, nSecurityException, nSessionNotConnectedException, nSessionAlreadyInitialisedException
	{
		// Once the connection manager reports itself initialised, every init overload throws.
		if (myConnectionManager.isInitialised())
		{
			throw new nSessionAlreadyInitialisedException("Session already initialised");
		}
		// The thread manager is started before the connection manager, which was built around it,
		// begins connecting.
		myThreadManager.initialise();
		// The disconnect and daemon settings are read from the attributes here.
		// setReadThreadAsDaemon and the deprecated init overloads only take effect when called
		// before this point.
		return myConnectionManager.initialise(sessionStreamListener, getEventHandlerInitialser(),myAttributes.isDisconnectOnClusterFailure(),myAttributes.isSessionThreadsDaemon());
	}
	
	
	/**
	 * Marks the session threads as daemon or user threads.
	 * 
	 * @param isDaemon true for daemon threads, false for user threads
	 * @deprecated Use nSessionAttributes.setSessionThreadsAsDaemon instead.
	 */
	@Deprecated
	public void setReadThreadAsDaemon(boolean isDaemon)
	{
		// Only updates the attributes; the value takes effect at init.
		myAttributes.setSessionThreadsAsDaemon(isDaemon);
	}
	
	/**
	 * Sets the size of the thread pool used to execute the asynchronous listener methods.
	 * 
	 * @param threadPoolSize the size of the nThreadManager threads
	 */
	public void setThreadPoolSize(int threadPoolSize)
	{
		myThreadManager.setThreadPoolSize(threadPoolSize);
	}
	
	
	/**
	 * Gets the size of the thread pool used to execute the asynchronous listener methods.
	 *
	 * @return number of threads used in the thread pool
	 */
	public int getThreadPoolSize()
	{
		return myThreadManager.getThreadPoolSize();
	}

	
	/**
	 * Enables the thread pool used to execute the asynchronous listener methods.
	 */
	public synchronized void enableThreading()
	{
		// The no-argument form asks for a fixed-size pool.
		myThreadManager.enableThreading(true);
	}
	
	
	/**
	 * Enables the thread pool used to execute the asynchronous listener methods.
	 * 
	 * @param isFixedThreadPool true to use a fixed size thread pool, false otherwise
	 */
	public synchronized void enableThreading(boolean isFixedThreadPool)
	{
		myThreadManager.enableThreading(isFixedThreadPool);
	}
	
	
	/**
	 * Sets the thread pool size and enables the thread pool used to execute the
	 * asynchronous listener methods.
	 * 
	 * @param threadPoolSize the size of the nThreadManager threads
	 */
	public synchronized void enableThreading(int threadPoolSize)
	{
		// The size is set before threading is enabled, so the pool starts at that size.
		myThreadManager.setThreadPoolSize(threadPoolSize);
		myThreadManager.enableThreading();
	}
	
	
	/**
	 * Unblocks a thread that is blocked on the specified resource.
	 * 
	 * @param resourceOrChannelName the resource or channel name the thread is blocked on
	 */
	public void unblockThread(String resourceOrChannelName)
	{
		myConnectionManager.unblockThread(resourceOrChannelName);
	}
	
	
	/**
	 * Pauses the realm session.
	 * 
	 * @param unblockThreads true to cancel outstanding requests and release waiting threads
	 */
	public synchronized void pause(boolean unblockThreads)
	{
		nConstants.logger.warn("Pausing nSession");
		// The flag is set before any cancellation, so it holds even if cancelling fails.
		isPaused = true;
		
		if(unblockThreads==true)
		{
			try
			{
				// With unblockThreads set, the server is told to cancel outstanding requests
				// without waiting for a reply, and local waiters are then released. Any exception
				// is ignored, so pause itself never fails.
				nCancelRequests cancelR = new nCancelRequests();
				cancelR.setSynchronous(false);
				myEventProcessor.writeEvent(cancelR);
				myConnectionManager.releaseRequests();
			}
			catch (Exception e){/* ignore */}
		}
	}

	/**
	 * Resumes the realm session.
	 */
	public synchronized void resume()
	{
		nConstants.logger.warn("Resuming nSession");
		// Only clears the flag. Requests cancelled by pause(true) are not sent again.
		isPaused = false;
	}

	/**
	 * Gets whether or not the session is paused
	 * @return true if paused else false
	 */
	public boolean isPaused()
	{
		return isPaused;
	}

	/**
	 * Gets whether or not the session is connected to a server node.
	 * 
	 * @return True if connected.
	 */
	public boolean isConnected()
	{
		// Turns false as soon as close starts, even while the transport is still open.
		return (myConnectionManager.isConnected() && !isClosing.get());
	}

	/**
	 * Gets whether or not the session is initialised
	 * @return true if initialised
	 */
	public boolean isInitialised()
	{
		return myConnectionManager.isInitialised();		
	}

	/**
	 *Gets the <b>local end</b> address of an open connection.
	 *@return the local host and port of this session's connection
	 *@throws nSessionNotConnectedException if this session is not connected
	 */
	public String getId() throws nSessionNotConnectedException
	{
		// Because isConnected also checks the closing flag, this throws while a close is in
		// progress.
		if (!isConnected())
		{
			throw new nSessionNotConnectedException("The session is not currently connected");
		}
		return myConnectionManager.getLocalHostAndPort();
	}

	/**
	 *Gets the third party cookie for this session from the server
	 *@return the third party cookie for this session
	 *@throws nSessionNotConnectedException if this session is not connected
	 */
	public String get3rdPartyCookie() throws nSessionNotConnectedException
	{
		return myConnectionManager.getThirdPartyCookies();
	}
	
	/**
	 * Gets the address of the remote realm node to which this session is
	 * connected.
	 * 
	 * @return the id of the remote realm to which this session is
	 *         connected,
	 * @throws nSessionNotConnectedException
	 *             if this session is not connected
	 */
	public String getRemoteId() throws nSessionNotConnectedException
	{
		return myConnectionManager.getRemoteUrl();
	}
	
	/**
	 * This allows this user to supply a number of additional identities that
	 * they believe this session is associated with.
	 *  
	 * @param identityList <b>Optional</b> additional identities.
	 */
	public void setAdditionalPrincipals(String[] identityList)
	{
		myConnectionManager.setPrincipals(identityList);
	}
	
	/**
	 * Gets the session connection id provided by the server
	 * @return nirvana connection id
	 *            
	 */
public long getSessionConnectionId()
	{
		return myConnectionManager.getServerProvidedSessionID();
	}

	/**
	 * Allows monitoring of queue overflow information.
	 * 
	 * @param listener
	 *            the nConnectionQueueListener to receive notification events
	 * @throws nIllegalArgumentException
	 *             if a null nConnectionQueueListener is supplied.
	 */
	public void addConnectionQueueListener(nConnectionQueueListener listener) throws nIllegalArgumentException
	{
		// Listeners are only supported by write handler type 1
		if (nConstants.getWriteHandlerType()!=1) return;

		// Because of the early return above, a null listener returns silently for any other write
		// handler type instead of throwing.
		if (listener == null)
		{
			throw new nIllegalArgumentException("Must supply a non null nConnectionQueueListener");
		}
		myConnectionStatisticsManager.addInternalConnectionQueueConnectionListener(listener);
	}
	
	/**
	 * Allows monitoring of queue overflow. The flags are ignored.
	 * @param listener nConnectionQueueListener interface
	 * @throws nIllegalArgumentException Must supply a non null listener 
	 * @deprecated use public void addConnectionQueueListener(final nConnectionQueueListener listener) instead
	 */
	@Deprecated
	public void addConnectionQueueListener(nConnectionQueueListener listener,boolean Ready,boolean Eventswaiting,boolean BatchDone, boolean Inputbufferwarning, boolean Outputbufferwarning, boolean Batchinbound) throws nIllegalArgumentException
	{	
		 
		addConnectionQueueListener(listener);
	}

	/**
	 * Removes the supplied nConnectionQueueListener from this session.
	 * 
	 * @param listener
	 *            the nConnectionQueueListener to remove
	 * @throws nIllegalArgumentException if nConnectionQueueListener is null.
	 */
	public void removeConnectionQueueListener(nConnectionQueueListener listener) throws nIllegalArgumentException
	{
		if (listener == null)
		{
			throw new nIllegalArgumentException("Must supply a non null nConnectionQueueListener");
		}
		// There is no write-handler check here, so removal is attempted for every handler type.
		myConnectionStatisticsManager.removeInternalConnectionQueueListener(listener);
	}

	/**
	 * Gets the Subject for connected user in an array of nSubject
	 * 
	 * @return the array of nSubject with the connected user information
	 * @throws nSessionNotConnectedException
	 *             if the session is not connected
	 */
	public nSubject[] getSubject() throws nSessionNotConnectedException 
	{
		if (!isConnected())
		{
			throw new nSessionNotConnectedException("The session is not currently connected");
		}
		
		fSubject clientSubject = myConnectionManager.getSubjectFromConnection();
		// One nSubject per principal, in the order the subject holds them. A subject without
		// principals gives an empty array.
		nSubject[] s = new nSubject[clientSubject.getPrincipals().size()];
		for( int i = 0; i < clientSubject.getPrincipals().size(); i++){
			s[i] = new nSubject((fPrincipal)clientSubject.getPrincipals().elementAt(i));
		}
		return s;
	}

	/**
	 * Gets the Subject for connected user
	 * 
	 * @return the nSubject object with the connected user information
	 * @throws nSessionNotConnectedException if the session is not connected
	 */
	public nSubject getSubjectObject() throws nSessionNotConnectedException 
	{

		// Unlike getSubject, isConnected is not checked here; a null subject alone signals not
		// connected.
		fSubject subject = myConnectionManager.getSubjectFromConnection();
		if (subject != null)
		{
			return new nSubject(subject);
		}
		else
		{
			throw new nSessionNotConnectedException("The session is not currently connected");
		}
	}

	/**
	 * Gets the number of bytes sent through this connection.
	 * 
	 * @return the number of bytes sent, or -1 if not connected
	 */
	public long getOutputByteCount()
	{
		// -1 means not connected, so callers must treat it apart from a real count of 0. The
		// statistics getters below follow the same rule.
		try
		{
			return myConnectionStatisticsManager.getOutputByteCount();
		}
		catch (nSessionNotConnectedException e)
		{
			return -1;
		}
	}

	/**
	 * Gets the number of bytes received through this connection.
	 * 
	 * @return the number of bytes received, or -1 if not connected
	 */
	public long getInputByteCount()
	{
		try
		{
			return myConnectionStatisticsManager.getInputByteCount();
		}
		catch (nSessionNotConnectedException e)
		{
			return -1;
		}
	}
	
	/**
	 * Number of event we are holding on our out queue
	 * @return the outstanding queue size, or -1 if not connected
	 */
	public long getQueueSize()
	{
		try
		{
			return myConnectionStatisticsManager.getQueueSize();
		}
		catch (nSessionNotConnectedException e)
		{
			return -1;
		}
	}

	/**
	 * Gets the total number of sent Events on this Session
	 * 
	 * @return the Event count, or -1 if not connected
	 */
	public long getSentEventCount()
	{
		try
		{
			return myConnectionStatisticsManager.getEventTxCount();
		}
		catch (nSessionNotConnectedException e)
		{
			return -1;
		}
	}

	/**
	 * Gets the total number of received Events on this Session
	 * 
	 * @return the Event count, or -1 if not connected
	 */
	public long getReceivedEventCount()
	{
		try
		{
			return myConnectionStatisticsManager.getEventRxCount();
		}
		catch (nSessionNotConnectedException e)
		{
			return -1;
		}
	}

	/**
	 * Gets current latency from Server.
	 * 
	 * @return current latency from Server, or -1 if not connected
	 */
	public int getCurrentLatency()
	{
		try
		{
			return myConnectionStatisticsManager.getCurrentResponseTime();
		}
		catch (nSessionNotConnectedException e)
		{
			return -1;
		}
	}
	
	/**
	 * If this client is involved in a Virtual URL Configuration
	 * 
	 * @return true if this connection is virtual
	 */
	public boolean isConnectionVirtual()
	{
		try
		{
			// Not connected reports false, the same as a connection that is not virtual.
			return myConnectionManager.isVirtual();
		}
		catch (nSessionNotConnectedException e)
		{
			return false;
		}
	}

	/**
	 * The URL List provided by the server.
	 * 
	 * @return the URL List provided by the server
	 */
	public String getConnectionList()
	{
		return myConnectionManager.getServerProvidedURLList();
	}
	
	/**
	 * Ask the server for an updated list and add urls to our current list
	 */
	public void updateConnectionListWithServerList()
	{
		// Failures are swallowed, so the caller gets no sign of whether the list changed.
		try
		{
			myConnectionManager.updateConnectionListWithServerList();			
		}
		catch (nIllegalArgumentException | IOException e) 
		{}
	
	}
	
	/**
	 * Gets the servers epoch time in milliseconds
	 * 
	 * @return the servers epoch time in milliseconds
	 * @throws nSessionNotConnectedException
	 *             if this session is not connected
	 * @throws nRequestTimedOutException
	 *             if this request timed out
	 * @throws nUnexpectedResponseException
	 *             if any other problem occurs during processing.
	 * @throws nSessionPausedException
	 *             if this session is paused on the client
	 * @throws nSecurityException
	 *             if no permission to make this request
	 */
	public long getServerTime() throws nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException,
			nSessionPausedException, nSecurityException
	{
		// 0 is returned when the response is not a heartbeat, so callers cannot tell it apart from
		// a server time of 0.
		long srvTime = 0;
		nClientHeartBeat req = new nClientHeartBeat();

		nEvent resp = myEventProcessor.writeEvent(req);
		if (resp instanceof nClientHeartBeat)
		{
			nClientHeartBeat hb = (nClientHeartBeat) resp;
			srvTime = hb.getServerTime();
		}

		return srvTime;
	}

	/**
	 * Gets the name of the realm that the connected server node is part of.
	 * 
	 * @return the realm name
	 * @throws nSessionNotConnectedException
	 *             if this session is not connected
	 */
	public String getServerRealmName() throws nSessionNotConnectedException
	{
		return myConnectionManager.getServerProvidedRealmName();
	}

	/**
	 * Registers a reconnect handler.
	 * 
	 * @param handler
	 *            the reconnect handler to register
	 */
	public void addReconnectHandler(nReconnectHandler handler)
	{
		myConnectionManager.addReconnectHandler(handler);
	}

	/**
	 * Removes a reconnect handler.
	 * 
	 * @param handler
	 *            the previously registered reconnect handler to
	 *            remove
	 */
	public void removeReconnectHandler(nReconnectHandler handler)
	{
		myConnectionManager.removeReconnectHandler(handler);
	}

	/**
	 * True if the member is part of a running cluster
	 * 
	 * @return true if it is part of a running cluster
	 */
	public boolean isMemberOfCluster()
	{
		return myConnectionManager.isMemberOfCluster();
	}

	/**
	 * check the cluster to see if there is sufficient members to reach quorum
	 * at this point in time.
	 * 
	 * @return true if there is a quorum
	 * @throws nSessionNotConnectedException
	 */
	public boolean hasQuorum() throws nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, 
	nSessionPausedException, nSecurityException
	{
		// Any other response type yields false, the same as having no quorum.
		boolean result = false;
		nHasQuorum req = new nHasQuorum();

		nEvent resp = myEventProcessor.writeEvent(req);
		if (resp instanceof nHasQuorum)
		{
			nHasQuorum hb = (nHasQuorum) resp;
			result = hb.hasQuorum();
		}
		return result;
	}

	/**
	 * Returns the same instance that was given to the connection manager builder.
	 */
	protected com.zalvavio.nirvana.base.clientimpl.nDurableHelper getDurableManagerHelper()
	{
		return myDurableHelper;
	}
	
	/**
	 * Closes this session through the nSessionFactory.
	 */
	public void close()
	{
		try
		{
			// Exceptions from the factory are swallowed, so close never throws.
			nSessionFactory.close(this);
		}
		catch (Exception e)
		{}
	}

	protected void mainClose()
	{
		// getAndSet lets close run once: later or concurrent calls return at once. isConnected
		// turns false before the disconnect is sent.
		if(isClosing.getAndSet(true)) return;
		try
		{
		try
		{
			// The disconnect notice is best effort; its failure must not stop the local close.
			myEventProcessor.writeEvent(new nServerDisconnect(),5000);
		} catch (Exception e)	{/* Ignore on the basis we are trying to close the session */}
		myConnectionManager.close();
		}
		finally
		{
			// The thread manager is closed in finally so its threads stop even if closing the
			// connection throws. In that case the log line below is skipped.
			try
			{
				myThreadManager.close();
			}
			catch (Throwable e) {/* Nothing to do */}
		}
		nConstants.logger.warn("Session "+ myUniqueClientAllocatedID +" has been closed");
	}

	/**
	 * The username this session was initialised with
	 * 
	 * @return instance of java.lang.String containing this session's 
	 * username
	 */
	public String getUsername()
	{
		return myUsername;
	}

	/**
	 * The password this session was initialised with
	 * 
	 * @return instance of java.lang.String containing this session's 
	 * password
	 */
	protected String getPassword()
	{
		return myPassword;
	}

	/**
	 *Gets the session attributes this session was instantiated with
	 *
	 * @return the session's attributes
	 */
	public nSessionAttributes getAttributes()
	{
		return myAttributes;
	}
	
	/**
	 * Gets the Server Provided Max Buffer Size
	 * 
	 * @return the Server Provided Max Buffer Size
	 */
	public int getServerMaxBufferSize()
	{
		return myConnectionManager.getServerProvidedMaxBufferSize();
	}

	/**
	 * Gets whether or not the Max Buffer size validation is performed client 
	 * side
	 * 
	 * @return true if the Max Buffer size validation is performed client side
	 */
	public boolean isMaxBufferSizeClientCheck()
	{
		return myConnectionManager.isMaxBufferSizeClientCheck();
	}
	
	/**
	 * Sets the http parameters added to the URL. The parameters are only applied
	 * if they contain a "?" or are empty.
	 * @param parameters  string of http parameters
	 */
	public void setHTTPURLParameter(String parameters)
	{
		// Null is ignored, and a string without "?", such as "a=1", is dropped without notice.
		if (parameters != null && (parameters.contains("?") || parameters.length()==0))
		{
			myConnectionManager.setHTTPURLParameters(parameters);
		}
	}
	
	/**
	 * Add an async exception listener that is used to notify of asynchronous
	 * errors.
	 * 
	 * @param listener an asynchronous exception listener
	 * @throws nIllegalArgumentException if listener registered is null
	 */
	public void addAsyncExceptionListener(nAsyncExceptionListener listener) throws nIllegalArgumentException
	{
		myExceptionListenerManager.add(listener);
	}
	
	/**
	 * Remove the asynchronous exception listener previously supplied to 
	 * the client. After being removed the listener will no longer be notified
	 * 
	 * @param listener the listener to be removed
	 * @throws nIllegalArgumentException if no listener is supplied or if the
	 * listener was not previously registered
	 */
	public void removeAsyncExceptionListener(nAsyncExceptionListener listener) throws nIllegalArgumentException
	{
		myExceptionListenerManager.remove(listener);
	}
	
	/**
	 * Turn channel stores multiplexing on or off. 
	 * 
	 * This must be called before the session is initialised.
	 * 
	 * <pre>
	 * nSessionAttributes att = new nSessionAttributes(&quot;http://realm.example&quot;);
	 * nSession sess = nSessionFactory.create(att);
	 * sess.setChannelMultiplexing(false);
	 * sess.init();
	 * </pre>
	 * 
	 * @param multiplex
	 *           true to turn multiplexing on, false otherwise.
	 * @throws nSessionAlreadyInitialisedException
	 *            if init has already been called for this session.
	 */
	public void setChannelMultiplexing(boolean multiplex) throws nSessionAlreadyInitialisedException
	{
		// Multiplexing can only be set before init; after init the call throws.
		if (!myConnectionManager.isInitialised())
		{
			myStoreManager.setMultiplexStoreFlag(multiplex);
		}
		else
		{
			throw new nSessionAlreadyInitialisedException("Session has been initialised already");
		}
	}
	
	
	/**
	 * Gets the value of channel multiplexing.
	 * 
	 * @return true if multiplexing is on, false otherwise.
	 */
	public boolean getChannelMultiplexing()
	{
		return myStoreManager.isMultiplexStores();
	}
	
	/**
	 * Returns false for plain sessions. It is read during construction and passed to the builder,
	 * so the answer is fixed per class.
	 */
	protected boolean isAdminApiSession()
	{
		return false;
	}
	
	/**
	 * Called by init to create the event handler initialiser handed to the connection manager.
	 */
	protected EventHandlerInitialiser getEventHandlerInitialser()
	{
		return new EventHandlerInitialiser();
	}
	
	/**
	 * Adds a realm to this session indicating a realm heirarchy between ourself and the session. 
	 * This method will inform both realm sessions of our event heirarchy
	 * 
	 * @param realm the realm to add to our heirarchy
	 * @throws nRealmAlreadyBoundException if the supplied realm is already part of heirarchy
	 * @throws nRealmUnreachableException if the remote realm cannot be connected to
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nSecurityException if no permission to make this request
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nRequestTimedOutException if this request timed out
	 * @throws nRealmNotFoundException if the supplied realm was not found
	 * @throws nIllegalArgumentException if the supplied realm is null
	 * @throws nNameSpaceConflictException if the supplied realm has a name space that already exists
	 */
	public void addRealm(nRealm realm) throws nRealmAlreadyBoundException, nRealmUnreachableException, nSecurityException, 
		nSessionNotConnectedException, nIllegalArgumentException, nRealmNotFoundException, nUnexpectedResponseException, 
		nSessionPausedException, nRequestTimedOutException, nNameSpaceConflictException
	{
		addRealm(realm, null);
	}

	/**
	 * Adds a realm to this session indicating a realm heirarchy between ourself and the session. 
	 * This method will inform both realm sessions of our event heirarchy
	 * 
	 * @param replica the realm to add to our heirarchy
	 * @param replicationSession a seperate nSession to create the replica heirarchy from
	 * @throws nRealmAlreadyBoundException if the supplied realm is already part of heirarchy
	 * @throws nRealmUnreachableException if the remote realm cannot be connected to
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nSecurityException if no permission to make this request
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nRequestTimedOutException if this request timed out
	 * @throws nRealmNotFoundException if the supplied realm was not found
	 * @throws nIllegalArgumentException if the supplied realm is null
	 * @throws nNameSpaceConflictException  if the supplied realm has a name space that already exists
	 */
	public void addRealm(nRealm replica, nSession replicationSession) throws nRealmAlreadyBoundException, nRealmUnreachableException, nSecurityException, nSessionNotConnectedException, nIllegalArgumentException, 
		nRealmNotFoundException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nNameSpaceConflictException
	{
		// The public overloads pass no replication session and no realm names. A replica without a
		// public key therefore gets a temporary session, opened and closed inside the call.
		addRealm(replica, replicationSession, null, null);
	} 
	
	/**
	 * eventRealm is sent as the source realm of the add request.
	 */
	protected void addRealm(nRealm replica, nSession replicationSession, String eventRealm, String channelRealm) throws nRealmAlreadyBoundException, nRealmUnreachableException, nSecurityException, nSessionNotConnectedException, nIllegalArgumentException, 
			nRealmNotFoundException, nUnexpectedResponseException, nRequestTimedOutException, nSessionPausedException, nNameSpaceConflictException
	{
		addRealmReentrantBase(replica, replicationSession, false, eventRealm, channelRealm);
	}
	
	/**
	 * Shared body of both addRealm entry points, and also the target of its own nested call. When
	 * the replica has no public key, the key and name are fetched from the replica's realm and
	 * written into the caller's nRealm object before the add request is sent, so the caller's
	 * instance is changed. When isReentrant is false, this realm is also registered with the
	 * replica, which makes the relation two-way. The nested call passes true, so the recursion
	 * stops after one level.
	 */
	private void addRealmReentrantBase(nRealm replica, nSession replicationSession, boolean isReentrant, String eventRealm, String channelRealm) throws nRealmAlreadyBoundException, nRealmUnreachableException, 
		nSecurityException, nSessionNotConnectedException, nIllegalArgumentException, nRealmNotFoundException, nUnexpectedResponseException,
		nRequestTimedOutException, nSessionPausedException, nNameSpaceConflictException
	{
		if(replica == null)
		{
			throw new nIllegalArgumentException("Must supply a non null nRealm");
		}
		
		if(replica.getName() == null)
		{
			throw new nIllegalArgumentException("Must supply a valid nRealm. Name is not set");
		}
		
		if(replica.getRealm().getPublicKey() == null)
		{
			boolean closeReplica = false;
			try
			{
				// A session is opened here only when the caller supplied none. closeReplica
				// records that this method owns it, so the finally block closes a session created
				// here and never one the caller passed in.
				if(replicationSession == null)
				{
					closeReplica = true;
					replicationSession = nSessionFactory.create(new nSessionAttributes(replica.getProtocols()));
					try
					{
						// init on a session from the factory can report that it is already
						// initialised. That case is ignored and the session is used as it is.
						replicationSession.init();
					}
					catch (nSessionAlreadyInitialisedException e)
					{
					}
				}
				
				// The replica is asked for its own realm under the name it reports for itself, so
				// the key and name come from the replica and not from the caller's nRealm.
				nRealm remoteReplicant = replicationSession.getRealm(replicationSession.getServerRealmName());
				
				byte[] rSationKey = remoteReplicant.getRealm().getPublicKey();
				
				if(!isReentrant)
				{
					nRealm localRealm = getRealm(getServerRealmName(), true);
					// Addresses handed to the replica: the realm's own protocols if the replica
					// can reach this host the way this session connected, otherwise this session's
					// connection URLs as well. See checkForNAT.
					String[] redirectURls = checkForNAT(localRealm.getProtocols(), localRealm.getHosts());
					nRealm whatToSend = new nRealm(localRealm.getName(), redirectURls);
					whatToSend.getRealm().setPublicKey(localRealm.getRealm().getPublicKey());
					try
					{
						// The nested call runs on the replica's session and passes this session as
						// its replication session, so the replica reaches this realm without
						// opening another connection. eventRealm and channelRealm are passed in
						// swapped order. If the local realm already carries a public key, the
						// nested call skips the key lookup. An nRealmAlreadyBoundException from
						// the replica only means the reverse relation exists, so the local add
						// still goes ahead.
						replicationSession.addRealmReentrantBase(whatToSend, this, true, channelRealm, eventRealm);
					}
					catch (nRealmAlreadyBoundException e)
					{
						/*Ignore this, it just means the replica knows about us*/
					}
				}
				
				// These two writes replace the caller-supplied key and name. The nAddRealm request
				// below then carries the replica's identity as the replica reports it.
				replica.getRealm().setPublicKey(rSationKey);
				replica.setName(remoteReplicant.getName());
			}
			finally
			{
				if(closeReplica)
				{
					replicationSession.close();
				}
			}
		}

		// The source realm is null when called through the public addRealm overloads.
		nAddRealm realmEvt = new nAddRealm(replica.getRealm());
		realmEvt.setSourceRealm(eventRealm);
		nEvent evt = myEventProcessor.writeEvent(realmEvt);
		if (evt instanceof nAddRealm)
		{
			// OK
		}
		else if (evt instanceof nRedirection)
		{
			nConstants.logger.info("Being redirected");
			// A redirection is handed to the redirect manager together with the replica, and this
			// method then returns normally.
			myRedirectionManager.processRealmRedirect((nRedirection)evt, replica);
		}
		else
		{
			// Each check throws its own exception type when the event carries that error. Only if
			// none match does the generic nUnexpectedResponseException follow, so keep the
			// specific checks before the final throw.
			nExceptionEventProcessor.checkSecurityException(evt);
			nExceptionEventProcessor.checkRealmAlreadyBound(evt);
			nExceptionEventProcessor.checkRealmUnreachable(evt);
			nExceptionEventProcessor.checkNameSpaceConflict(evt);
			throw new nUnexpectedResponseException("addRealm");
		}
	}
	/**
	 * Decides which addresses to give a replica. The host of this session's first connection
	 * detail is resolved and compared with every host of the local realm. InetAddress.equals
	 * compares IP addresses, so a host name and its numeric form match. On a match the protocols
	 * are returned unchanged. Otherwise the result is this session's connection URLs followed by
	 * the protocols: 2 session URLs and 3 protocols give 5 entries, URLs at 0 and 1, protocols at
	 * 2 to 4. A resolution failure also returns the protocols unchanged, because
	 * UnknownHostException is an IOException. An empty session attribute list ends in
	 * IndexOutOfBoundsException, which is not caught here.
	 */
	private String[] checkForNAT(String[] protocols, List<String> hosts)
	{
		try
		{
			//Can the replica connect to me on the URL's I used to connect to it from me
			InetAddress me = InetAddress.getByName(((fConnectionDetails) myConnectionManager.getSessionAttributesList().get(0)).getHost());

			for (String string : hosts)
			{
				InetAddress replicant = InetAddress.getByName(string);
				if(replicant.equals(me))
				{
					return protocols;
				}
			}
			//If we got here I can't connect so send our connection details as well as our internal protocols
			List<fConnectionDetails> myURLList = myConnectionManager.getSessionAttributesList();
			String[] redirects = new String[myURLList.size()+protocols.length];
			// Protocols are copied to the tail first, starting at index myURLList.size(). The loop
			// below fills indices 0 to size-1, so the two ranges never overlap.
			System.arraycopy(protocols, 0, redirects, myURLList.size(), protocols.length);
			int j = 0;
			for (fConnectionDetails string : myURLList)
			{
				redirects[j++] = string.toString();
			}
			return redirects;
		}
		catch (IOException e)
		{
			return protocols;
		}
	}

	/**
	 * Deletes a heirarchical realm relation from the specified nRealm
	 * 
	 * @param replica the realm to delete from our heirarchy
	 * @throws nRealmNotFoundException in the specified nRealm could not be located on the remote server
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nRealmUnreachableException i the specified nRealm could not be contacted on the remote server
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if this request timed out
	 * @throws nIllegalArgumentException on null nRealm
	 * @throws nRealmInUseException the remote realm cannot be deleted while in use (see the exception for an explanation)
	 */
	public void deleteRealm(nRealm replica) throws nRealmNotFoundException, nSessionPausedException, nRealmUnreachableException, nSecurityException, 
	nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException, nRealmInUseException
	{
		if(replica == null)
		{
			throw new nIllegalArgumentException("Must supply a valid non null nRealm");
		}
		// Only the realm's name is used. The public entry always tries to remove the reverse
		// relation on the replica first.
		deleteRealm(replica.getName(), true);
	}
	
	/**
	 * Deletes the realm relation by name, optionally removing the reverse relation on the remote realm first.
	 */
	private void deleteRealm(String replicaName, boolean checkDeleteRemotePath) throws nRealmNotFoundException, nSessionPausedException, nSecurityException, 
		nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException, nRealmInUseException
	{
		if(replicaName == null)
		{
			throw new nIllegalArgumentException("Must supply a valid non null nRealm");
		}

		// With checkDeleteRemotePath set, the replica is first asked to drop its relation to this
		// realm over a temporary session, and that session is always closed in the finally block.
		// If the replica cannot be looked up, reached or initialised, the whole call aborts with
		// nRealmNotFoundException carrying the original cause, and the local relation is left in
		// place. nSessionNotConnectedException is the only exception that passes through
		// unchanged. A failure of the remote delete itself is ignored.
		if(checkDeleteRemotePath)
		{
			nSession remoteSess = null;
			try
			{
				nRealm remoteRealm = getRealm(replicaName, true);
				remoteSess = nSessionFactory.create(new nSessionAttributes(remoteRealm.getProtocols()));
				try
				{
					remoteSess.init();
				}
				catch (nSessionAlreadyInitialisedException e)
				{
					//Shouldn't happen since we only just created it, log just in case
					nConstants.logger.fatal(e);
				}

				try
				{
					// false stops the replica from reaching back to this realm, so the exchange
					// stays one level deep.
					remoteSess.deleteRealm(getServerRealmName(), false);
				}
				catch(Exception e)
				{
					// It doesn't really matter if this fails we are cleaning up. At least let the other realm know this is a one way trip
				}
			}
			catch (nSessionNotConnectedException e)
			{
				// Rethrown as it is so the broader catch below does not wrap it into
				// nRealmNotFoundException. The order of the two catch blocks matters.
				throw e;
			}
			catch (Exception e)
			{
				nRealmNotFoundException except = new nRealmNotFoundException(e.getMessage());
				except.initCause(e);
				throw except;
			}
			finally
			{
				if(remoteSess != null)
				{
					remoteSess.close();
				}
			}
		}
		
		nDelRealm delReq = new nDelRealm(replicaName);
		nEvent evt = myEventProcessor.writeEvent(delReq);
		if (evt instanceof nDelRealm)
		{
			// OK
		}
		else
		{
			nExceptionEventProcessor.checkSecurityException(evt);
			nExceptionEventProcessor.checkRealmNotFound(evt);
			nExceptionEventProcessor.checkRealmInUse(evt);
			throw new nUnexpectedResponseException("deleteRealm");
		}
	}
	
	/**
	 * Gets the specified nRealm from the connected realm 
	 * 
	 * @param name obtain the specified nRealm
	 * @throws nIllegalArgumentException on null or empty string parameter
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nSecurityException if no permission to make this request
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nRequestTimedOutException if this request timed out
	 * @throws nRealmNotFoundException if the supplied realm was not found
	 */
	public nRealm getRealm(String name) throws nRealmNotFoundException, nSessionPausedException, nSecurityException, 
		nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		return getRealm(name, false);
	}
	

	
	/**
	 * Gets the specified nRealm from the connected realm, using the local cache first.
	 * @param name obtain the specified nRealm
	 * @param admin specify that request is from an admin client.
	 * @throws nIllegalArgumentException on null or empty string parameter
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nSecurityException if no permission to make this request
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nRequestTimedOutException if this request timed out
	 * @throws nRealmNotFoundException if the supplied realm was not found
	 */
	protected nRealm getRealm(String name, boolean admin) throws nRealmNotFoundException, nSessionPausedException, nSecurityException, 
		nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		// Null, empty and whitespace-only names such as "  " are rejected before any lookup.
		if(name == null)
		{
			throw new nIllegalArgumentException("Invalid realm name supplied. null");
		}
		
		if(name.length() == 0 || name.trim().length() == 0)
		{
			throw new nIllegalArgumentException("Invalid realm name supplied. empty string");
		}
		
		nRealm retReam = null;
		// The local realm cache is checked first. A cached entry is returned whatever the admin
		// flag is, so the flag only reaches the server on a cache miss.
		com.zalvavio.nirvana.base.nRealm remoteRealm = myRealmManager.get(name);
		if(remoteRealm != null)
		{
			retReam = new nRealm(remoteRealm);
		}
		else
		{
			
			nGetRealm wantReam = new nGetRealm(name);
			wantReam.setIsAdmin(admin);

			//Otherwise get it from the server
			nEvent evt = myEventProcessor.writeEvent(wantReam);
			if (evt instanceof nGetRealm)
			{
				wantReam = (nGetRealm)evt;
				// The cache is filled under the name the server returns, not the requested name. A
				// later lookup only hits the cache when the two match.
				myRealmManager.put(wantReam.getName(), wantReam.getRealm());
				return new nRealm(wantReam.getRealm());
			}
			else
			{
				nExceptionEventProcessor.checkSecurityException(evt);
				nExceptionEventProcessor.checkRealmNotFound(evt);
				throw new nUnexpectedResponseException("getRealm");
			}
		}
		return retReam;
	}
	
	/**
	 * Get the realms known to the connected realm.
	 * 
	 * @return the array of realms, or null if the server returned none
	 * @throws nSecurityException
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nUnexpectedResponseException
	 * @throws nRequestTimedOutException
	 * @throws nIllegalArgumentException 
	 */
	public nRealm[] getRealms() throws nSecurityException, nSessionNotConnectedException, nSessionPausedException, nUnexpectedResponseException,
		nRequestTimedOutException, nIllegalArgumentException
	{
		return getRealms(false);
	}
	
	/**
	 * Get the realms known to the connected realm.
	 * 
	 * @param admin specify that request is from an admin client.
	 * @return the array of realms, or null if the server returned none
	 * @throws nSecurityException
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nUnexpectedResponseException
	 * @throws nRequestTimedOutException
	 * @throws nIllegalArgumentException 
	 */
	public nRealm[] getRealms(boolean admin) throws nSecurityException, nSessionNotConnectedException, nSessionPausedException, nUnexpectedResponseException,
		nRequestTimedOutException, nIllegalArgumentException
	{
		nGetRealm wantReam = new nGetRealm(true, admin);
		
		nEvent evt = myEventProcessor.writeEvent(wantReam);
		if (evt instanceof nGetRealm)
		{
			// getRealms never reads or writes the realm cache. A null server array gives null, not
			// an empty array.
			nRealm[] retVal = null;
			wantReam = (nGetRealm)evt;
			com.zalvavio.nirvana.base.nRealm[] remRealms = wantReam.getRealms();
			if(remRealms != null)
			{
				retVal = new nRealm[remRealms.length];
				for (int i = 0; i < remRealms.length; i++)
				{
					retVal[i] = new nRealm(remRealms[i]);
				}
			}
			return retVal;
		}
		else
		{
			nExceptionEventProcessor.checkSecurityException(evt);
			throw new nUnexpectedResponseException("getRealms");
		}
	}

	
	/**
	 * This finds stores on the currently connected realm using the supplied attributes. Stores already
	 * known to this session are taken locally, the rest are requested from the server.
	 *    
	 * @param attrs a list of attributes to find on the remote realm
	 * @return the results, with exceptions where the store could not be found.
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nUnknownRemoteRealmException if the store named the wrong realm and this
	 * realm is using internal authorisation.
	 * @throws nSecurityException if this user does not have find permission on
	 * of the supplied stores
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nIllegalArgumentException if the attrs or one of the arrays element are null.
	 * @throws nUnexpectedResponseException on unexpected processing of the argument
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 */
	public nFindResult[] find(nChannelAttributes[] attrs) throws nSessionPausedException, nUnknownRemoteRealmException, nSecurityException, 
		nUnexpectedResponseException, nSessionNotConnectedException, nIllegalArgumentException, nRequestTimedOutException
	{
		// attrs must be non-null, non-empty and free of null elements. All three are checked
		// before any lookup.
		if(attrs == null)
		{
			throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
		}
		if(attrs.length == 0)
		{
			throw new nIllegalArgumentException("Must supply at least 1 channel attribute");
		}

		for (nChannelAttributes channelAttributes : attrs)
		{
			if(channelAttributes == null)
			{
				throw new nIllegalArgumentException("Attributes cannot contain null values");
			}
		}
		
		// Stores already known to the store manager are answered without a request. Only the rest
		// go to the server, in a single nGetChannelList.
		ArrayList<com.zalvavio.nirvana.base.nChannelAttributes> pullFromServer = new ArrayList<com.zalvavio.nirvana.base.nChannelAttributes>();
		// Results are keyed by store name in a LinkedHashMap, so the returned array keeps
		// insertion order: local hits in request order, then server matches in server order, then
		// misses in request order. Duplicate names collapse to one entry. Attributes named "a",
		// "a" and "b" give at most two results.
		LinkedHashMap<String, nFindResult> results = new LinkedHashMap<String, nFindResult>();

		nAbstractChannel chan;
		//Check local list first
		for (nChannelAttributes channelAttributes : attrs)
		{
			chan = myStoreManager.get(channelAttributes.getBaseAttributesValidated());
			if(chan != null)
			{
				results.put(channelAttributes.getName(), new nFindResult(channelAttributes, chan));
			}
			else
			{
				pullFromServer.add(channelAttributes.getBaseAttributesValidated());
			}
		}
		
		//Check for anything on the server we haven't already got
		if(pullFromServer.size() != 0)
		{
			nGetChannelList req = new nGetChannelList(pullFromServer);
			nEvent evt = myEventProcessor.writeEvent(req);
			if (evt instanceof nGetChannelList)
			{
				nGetChannelList ecl = (nGetChannelList) evt;
				Collection<com.zalvavio.nirvana.base.nChannelAttributes> chanList = ecl.getChannelList();

				for (Iterator<com.zalvavio.nirvana.base.nChannelAttributes> iterator = chanList.iterator();iterator.hasNext();)
				{
					com.zalvavio.nirvana.base.nChannelAttributes chanAttr = (com.zalvavio.nirvana.base.nChannelAttributes) iterator.next();
					// Server results are keyed by the name the server returns. A requested name
					// only counts as found when the server uses the same name; otherwise the
					// not-found pass below adds a separate entry for it.
					results.put(chanAttr.getName(), new nFindResult(new nChannelAttributes(chanAttr), myStoreManager.get(chanAttr)));
				}
				
			}
			else
			{
				nExceptionEventProcessor.checkSecurityException(evt);
				nExceptionEventProcessor.checkUnknownRemoteRealm(evt);
				// If this check does not throw, processing continues and every store not answered
				// locally is reported as not found.
				nExceptionEventProcessor.checkUnexpectedExceptionEvent(evt, "Unexpected response when finding stores");
			}
		}
		
		//Report every store that was not found
		for (nChannelAttributes channelAttributes : attrs)
		{
			// Every requested name without an entry gets a result carrying
			// nChannelNotFoundException, so a missing store never makes find throw.
			if(!results.containsKey(channelAttributes.getName()))
			{
				results.put(channelAttributes.getName(), new nFindResult(channelAttributes, 
						new nChannelNotFoundException("Specified attribute not found on server")));
			}
		}

		nFindResult resultArray[] = new nFindResult[results.size()];
		int i = 0;
		for (Iterator<nFindResult> iterator = results.values().iterator();iterator.hasNext();)
		{
			resultArray[i] = (nFindResult) iterator.next();
			i++;
		}
		return resultArray;
	}
	
	/**
	 * @param subscriptions array of subscription attributes to send to the server which
	 * will be subscribed to in a find and subscribe request.
	 * @return the supplied subscriptions on success, otherwise null
	 *
	 */
	public nSubscriptionAttributes[] subscribe(nSubscriptionAttributes subscriptions[]) throws Exception
	{
		for (nSubscriptionAttributes nSubscriptionAttributes : subscriptions)
		{
			if(nSubscriptionAttributes == null)
			{
				throw new nIllegalArgumentException("Attributes cannot contain null values");
			}
		}
		// b[i] is built from subscriptions[i], so the converted and original arrays line up by
		// position.
		com.zalvavio.nirvana.base.nSubscriptionAttributes []b = new com.zalvavio.nirvana.base.nSubscriptionAttributes[subscriptions.length];
		
		// Convert to the base subscription attributes
		for (int i=0; i<subscriptions.length; i++)
		{
			if (subscriptions[i]!=null)
			{
				b[i] = new com.zalvavio.nirvana.base.nSubscriptionAttributes(subscriptions[i].getChannelName(), 
					subscriptions[i].getSelector(), subscriptions[i].getEID());			
			}
		}
		
		// Only the type of the response is checked. No exception events are inspected, so any
		// other response yields null, not an exception.
		nFindAndSubscribe subs = new nFindAndSubscribe(b, subscriptions);

	    nEvent evt = myEventProcessor.writeEvent(subs);
	    
	    if (evt instanceof nFindAndSubscribe )
		{
			return subscriptions;
	    }
	    return null;
	}

	/**
	 * Gets the channels attributes currently available in the connected realm
	 * 
	 * @return the array of available realm channels nChannelAttributes
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nSecurityException if no permission to make this request
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nRequestTimedOutException if this request timed out
	 */
	public nChannelAttributes[] getChannels() throws nSecurityException, nSessionNotConnectedException, nSessionPausedException, nUnexpectedResponseException, nRequestTimedOutException
	{
		return getChannels(null);
	}

	/**
	 * This finds the set of remote channels on the connected realm matching the supplied name
	 * 
	 * @param match the name to match in the remote realm, or null
	 * @return the array of matching realm channels nChannelAttributes
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nSecurityException if no permission to make this request
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nRequestTimedOutException if this request timed out
	 */
	public nChannelAttributes[] getChannels(String match) throws nSecurityException, nSessionNotConnectedException, 
		nSessionPausedException, nUnexpectedResponseException, nRequestTimedOutException
	{
		nGetChannelList egcl = new nGetChannelList(match);
		nEvent evt = myEventProcessor.writeEvent(egcl);
		if (evt instanceof nGetChannelList)
		{
			nGetChannelList gcl = (nGetChannelList) evt;
			Collection<com.zalvavio.nirvana.base.nChannelAttributes> chanAttrs = gcl.getChannelList();
			nChannelAttributes remoteAttributes[] = new nChannelAttributes[chanAttrs.size()];
			int index = 0;
			for (com.zalvavio.nirvana.base.nChannelAttributes attr: chanAttrs)
			{
				// If building or filling one entry throws, index still advances. That slot stays
				// null, or holds only the fields set before the failure.
				try
				{
					remoteAttributes[index] = new nChannelAttributes(attr.getName(), attr.getMaxEvents(), attr.getTTL(), attr.getType());
					remoteAttributes[index].setChannelMode(attr.getChannelMode());
					remoteAttributes[index].setPublishKeys(attr.getPublishKeys());
					remoteAttributes[index].setMetaData(attr.getMetaData());
					remoteAttributes[index].setClusterWide(attr.isClusterWide());
					remoteAttributes[index].setUniqueId(attr.getUniqueId());
				}
				catch(Exception e)
				{
					// Attributes that cannot be copied are skipped
				}
				index++;
			}
			return remoteAttributes;
		}
		else
		{
			nExceptionEventProcessor.checkSecurityException(evt);
			throw new nUnexpectedResponseException("getChannels");
		}
	}

	/**
	 * Convenience method, calls nCreateResult[] create(nChannelAttributes[] channelAttrs, Collection<Collection<nStorePermission>> perms) 
	 * with a null argument for perms
	 * @throws nIllegalArgumentException
	 * @see nCreateResult[] create(nChannelAttributes[] channelAttrs, Collection<Collection<nStorePermission>> perms)
	 */
	public nCreateResult[] create(nChannelAttributes[] channelAttrs) throws nUnknownRemoteRealmException, nSecurityException, 
		nChannelAlreadyExistsException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, 
		nIllegalArgumentException
	{
		return create(channelAttrs, null);
	}
	
	/**
	 * Creates a batch of stores in one request.
	 * 
	 * @param channelAttrs an array of attributes
	 * @param perms an optional collection of nStorePermission for each channel, one entry per store
	 * @return nCreateResult[] indicates the result of the request, either the channel or a nBaseClientException.
	 * @throws nUnknownRemoteRealmException if the store named the wrong realm and this
	 * realm is using internal authorisation.
	 * @throws nSecurityException if no permission to make this request
	 * @throws nChannelAlreadyExistsException if the store already exists, but with
	 * different base attributes
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nIllegalArgumentException if the array is null or empty, contains null, or the number of permission lists differs
	 */
	public nCreateResult[] create(nChannelAttributes[] channelAttrs, Collection<Collection<nStorePermission>> perms) throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException, 
		nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		// channelAttrs must be non-empty. perms is optional, but when given it must hold exactly
		// one collection per store: 3 stores need 3 collections, even if some of them are null.
		if(channelAttrs == null || channelAttrs.length == 0)
		{		
			throw new nIllegalArgumentException("Provide a valid non null or empty array of nChannelAttributes");
		}
		
		boolean hasPermissions = (perms != null);
		
		if (hasPermissions && perms.size() != channelAttrs.length) 
		{
			throw new nIllegalArgumentException("The number of permission lists must be equal to the number of the channels/queues requested be created.");
		}
		
		nMakeChannel[] reqs = new nMakeChannel[channelAttrs.length];
		// The permission iterator advances once per store, keeping perms and channelAttrs in step
		// by position. A null entry means no permissions for that store.
		Iterator<Collection<nStorePermission>> pIt = hasPermissions ? perms.iterator() : null;
		Collection<nStorePermission> p = null;
		for (int i = 0; i < channelAttrs.length;i++)
		{
			// A null element fails the whole call before anything is sent, because the batch is
			// written only after this loop.
			if(channelAttrs[i] == null)
			{
				throw new nIllegalArgumentException("Provide a valid non null nChannelAttributes element inside array");
			}
			
			// Queues (mode 101) need their attributes checked
			if(channelAttrs[i].getChannelMode() == 101)
			{
				// Queue attributes are checked here because this batch path does not go through
				// createQueue.
				checkQueueAttributes(channelAttrs[i]);
			}
			
			if (hasPermissions) p = pIt.next();
			
			reqs[i] = new nMakeChannel(channelAttrs[i].getBaseAttributesValidated(), 
					hasPermissions && p != null ? (nStorePermission.getBaseStorePermissions(p,channelAttrs[i].getBaseAttributes().getChannelMode())) : null);
		}
		
		nMakeChannels makeChannel = new nMakeChannels(reqs);
		
		nEvent evt = myEventProcessor.writeEvent(makeChannel);
		if (evt instanceof nMakeChannels)
		{
			makeChannel = (nMakeChannels)evt;
			fExternalable[] ecAllChan = makeChannel.getResults();
			// Results and errors are matched by position. When entry i of the response is not a
			// nMakeChannel, it is reported against channelAttrs[i] and errors[i]. The server
			// response must therefore keep the request order.
			nBaseClientException[] errors = CommonStaticMethods.getChannelAttributesException(makeChannel);
			nCreateResult[] results = new nCreateResult[ecAllChan.length];
			
			for (int i = 0; i < ecAllChan.length; i++)
			{
				if(ecAllChan[i] instanceof nMakeChannel)
				{
					nMakeChannel ec = (nMakeChannel)ecAllChan[i];
					
					//Use the configuration returned by the server
					com.zalvavio.nirvana.base.nChannelAttributes chanAtt = ec.getChannelAttributes();
					// The store is built from the attributes the server returned, not the ones the
					// caller passed.
					nAbstractChannel remoteChannel = myStoreManager.get(chanAtt);
					results[i] = new nCreateResult(remoteChannel);
				}
				else
				{
					results[i] = new nCreateResult(channelAttrs[i], errors[i]);
				}
			}
			return results;
		}
		else
		{
			nExceptionEventProcessor.checkSecurityException(evt);
			nExceptionEventProcessor.checkChannelAlreadyExists(evt);
			nExceptionEventProcessor.checkUnknownRemoteRealm(evt);
			nExceptionEventProcessor.checkNameSpaceConflictThrowIllegal(evt);
			nExceptionEventProcessor.checkIllegalArgument(evt);
			
			throw new nUnexpectedResponseException("create(nChannelAttributes[])");
		}
	}
	
	

	/**
	 * This will do batch deletion of stores on a remote realm.
	 * 
	 * @param channelAttrs an array of channel attributes
	 * @throws nUnknownRemoteRealmException if the store named the wrong realm and this
	 * realm is using internal authorisation.
	 * @throws nSecurityException if no permission to make this request
	 * @throws nChannelNotFoundException if the store is unknown to the realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nIllegalArgumentException if the supplied array is null or empty
	 * @return a result for each nChannelAttribute in the array either the attribute or a nBaseClientException for a batch delete
	 */
	public nDeleteResult[] delete(nChannelAttributes[] channelAttrs) throws nUnknownRemoteRealmException, nSecurityException, 
		nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, 
		nRequestTimedOutException, nIllegalArgumentException
	{
		if(channelAttrs == null || channelAttrs.length == 0)
		{
			throw new nIllegalArgumentException("Must supply a valid non null or empty array of nChannelAttributes");
		}
		
		// One nDeleteChannel per attribute, sent as a single batch. The response is mapped back by
		// position, as in create.
		nDeleteChannel[] delRequests = new nDeleteChannel[channelAttrs.length];
		for (int i = 0; i < channelAttrs.length; i++)
		{
			delRequests[i] = new nDeleteChannel(channelAttrs[i].getBaseAttributesValidated());
		}
		//Batch the delete call
		nDeleteChannels delChannels = new nDeleteChannels(delRequests);
		nEvent evt = myEventProcessor.writeEvent(delChannels);
		
		if (evt instanceof nDeleteChannels)
		{
			delChannels = (nDeleteChannels)evt;
			fExternalable[] allExpectedEcs = delChannels.getResults();
			nBaseClientException[] errors = CommonStaticMethods.getChannelAttributesException(delChannels);
			nDeleteResult[] results = new nDeleteResult[allExpectedEcs.length];
			
			for (int i = 0; i < allExpectedEcs.length; i++)
			{
				if(allExpectedEcs[i] instanceof nDeleteChannel)
				{
					nDeleteChannel ec = (nDeleteChannel)allExpectedEcs[i];
					results[i] = new nDeleteResult(new nChannelAttributes(ec.getChannelAttributes()));
				}
				else
				{
					results[i] = new nDeleteResult(channelAttrs[i], errors[i]);
				}
			}
			return results;
		}
		else
		{
			nExceptionEventProcessor.checkSecurityException(evt);
			nExceptionEventProcessor.checkChannelNotFound(evt);
			nExceptionEventProcessor.checkUnknownRemoteRealm(evt);
			nExceptionEventProcessor.checkNameSpaceConflictThrowIllegal(evt);
			
			throw new nUnexpectedResponseException("delete(nChannelAttributes[])");
		}
	}
	

	/**
	 * This will write the specified nConsumeEvent to the specified channels
	 * 
	 * @param anEvent the event you wish to write
	 * @param aListOfChannels the channels that the event should be published to 
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if the event needs to be split
	 */
	public void write(nConsumeEvent anEvent, nAbstractChannel[] aListOfChannels) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		write(anEvent, aListOfChannels, false);
	}

	/**
	 * This will write an array events to a channel
	 * 
	 * @param consumeEvList an array of events
	 * @param aStore the channel to write the events to 
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if one of the events needs to be split
	 */
	public void write(nConsumeEvent[] consumeEvList, nAbstractChannel aStore) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		write(consumeEvList, aStore, false);
	}
	
	/**
	 * This will write an array events to the specified channels
	 * 
	 * @param consumeEvList an array of events
	 * @param aListOfChannels the channels that the event should be published to 
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if anyone of the events needs to be split
	 */
	public void write(nConsumeEvent[] consumeEvList, nAbstractChannel[] aListOfChannels) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException{
		write(consumeEvList, aListOfChannels, false);
	}
	
	/**
	 * This will write an array events to the specified channels
	 * 
	 * @param consumeEvList an array of events
	 * @param aListOfChannels the channels that the event should be published to 
	 * @param synchronous true if you want the operation to be synchronous on a remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if anyone of the events needs to be split
	 */
	public void write(nConsumeEvent[] consumeEvList, nAbstractChannel[] aListOfChannels, boolean synchronous) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		// Each event is converted, then all go out in one nBatchPublish to the listed stores. The
		// return value of writeEvent is not inspected, so errors only surface as exceptions thrown
		// by writeEvent.
		nPublished pubEvList[] = new nPublished[consumeEvList.length];
		for (int i=0; i<pubEvList.length; i++)
		{
			pubEvList[i] = nConsumeEventConverter.nConsumeEventToPublishRequest(consumeEvList[i], null, -1, myConnectionManager);
		}
		long storeNameList[] = new long[aListOfChannels.length];
		for (int i=0; i<storeNameList.length; i++)
		{
			// Stores are addressed by unique id, not by name.
			storeNameList[i] = aListOfChannels[i].getBaseAttributes().getUniqueId();
		}
		nBatchPublish pub = new nBatchPublish(pubEvList, storeNameList);
		pub.setSynchronous(synchronous);
		myEventProcessor.writeEvent(pub);
	}

	/**
	 * This will write an event to the specified channels
	 * 
	 * @param event the event you wish to write
	 * @param aListOfChannels the channels that the event should be published to 
	 * @param synchronous true if you want the operation to be synchronous on a remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if the event needs to be split
	 */
	public void write(nConsumeEvent event, nAbstractChannel[] aListOfChannels, boolean synchronous) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		write(new nConsumeEvent[]{event}, aListOfChannels, synchronous);
	}
	
	/**
	 * This will write an array events to a channel
	 * 
	 * @param consumeEvList an array of events
	 * @param aStore the channel to write the events to 
	 * @param synchronous true if you want the operation to be synchronous on a remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if one of the events needs to be split
	 */
	public void write(nConsumeEvent[] consumeEvList, nAbstractChannel aStore, boolean synchronous) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		write(consumeEvList, new nAbstractChannel[]{aStore}, synchronous);
	}
	
	/**
	 * This will write an event to a channel
	 * 
	 * @param anEvent the event you wish to write
	 * @param aStore the channel to publish the event to 
	 * @param synchronous true if you want the operation to be synchronous on a remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if the event needs to be split because it exceeded the buffer
	 */
	public void write(nConsumeEvent anEvent, nAbstractChannel aStore, boolean synchronous) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		write(new nConsumeEvent[]{anEvent}, new nAbstractChannel[]{aStore}, synchronous);
	}
	
	/**
	 * This will write multiple events each to their associated channels
	 * 
	 * @param consumeEvMap a collection of nConsumeEvents to nChannel mappings
	 * @param synchronous true if you want the operation to be synchronous on a remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if one of the events needs to be split
	 */
	public void write(Map<nConsumeEvent, nAbstractChannel> consumeEvMap, boolean synchronous) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		// Events and stores go into two parallel arrays in map iteration order, so entry i of one
		// pairs with entry i of the other. Pass a LinkedHashMap for a predictable send order.
		// Because events are map keys, one event can go to only one store per call.
		nPublished[] pubEvList = new nPublished[consumeEvMap.size()];
		long[] storeNameList = new long[consumeEvMap.size()];
		int i = 0;
		for (Map.Entry<nConsumeEvent,nAbstractChannel> entry : consumeEvMap.entrySet())
		{
			pubEvList[i] = nConsumeEventConverter.nConsumeEventToPublishRequest(entry.getKey(), null, -1, myConnectionManager);
			storeNameList[i++] = entry.getValue().getBaseAttributes().getUniqueId(); 
		}
		// This form passes false as a third argument, which the array form leaves out.
		nBatchPublish pub = new nBatchPublish(pubEvList, storeNameList, false);
		pub.setSynchronous(synchronous);
		myEventProcessor.writeEvent(pub);
	}

	/**
	 * This creates a channel with the supplied channelAttributes.
	 * 
	 * @param channelAttrs configuration for the channel to create
	 * @return nChannel the created channel
	 * @throws nUnknownRemoteRealmException if the store named the wrong realm and this
	 * realm is using internal authorisation.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nSecurityException if you are not allowed to create this channel
	 * @throws nChannelAlreadyExistsException if the channel already exists but with different base attributes
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nIllegalArgumentException 
	 * @throws nUnexpectedResponseException 
	 */
	public nChannel createChannel( nChannelAttributes channelAttrs) throws nUnknownRemoteRealmException,
			nSecurityException, nChannelAlreadyExistsException, nSessionPausedException, nSessionNotConnectedException, 
			nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException

	{
		// Uses initial EID 0, and heartbeat -1 through the overload chain.
		return createChannel(channelAttrs, 0);
	}

	/**
	 * This creates a channel with the supplied channelAttributes and initial eid.
	 * 
	 * @param channelAttrs configuration for the channel to create
	 * @param initialEID initial eid in the channel
	 * @return nChannel the created channel
	 * @throws nUnknownRemoteRealmException if the store named the wrong realm and this
	 * realm is using internal authorisation.
	 * @throws nSecurityException if you are not allowed to create this channel
	 * @throws nChannelAlreadyExistsException if the channel already exists but with different base attributes
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException 
	 * @throws nIllegalArgumentException 
	 * @throws nUnexpectedResponseException 
	 */
	public nChannel createChannel(nChannelAttributes channelAttrs, long initialEID) throws nUnknownRemoteRealmException, 
	nSecurityException, nChannelAlreadyExistsException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, 
		nRequestTimedOutException, nIllegalArgumentException
	{
		return createChannel(channelAttrs, initialEID,-1, null);
	}
	
	/**
	 * This creates a channel with the supplied channelAttributes, initial eid and heartbeat.
	 * 
	 * @param channelAttrs configuration for the channel to create
	 * @param initialEID initial eid in the channel
	 * @param heartBeat the heartbeat value sent with the create request
	 * @return nChannel the created channel
	 * @throws nUnknownRemoteRealmException if the store named the wrong realm and this
	 * realm is using internal authorisation.
	 * @throws nSecurityException if you are not allowed to create this channel
	 * @throws nChannelAlreadyExistsException if the channel already exists but with different base attributes
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException 
	 * @throws nIllegalArgumentException 
	 * @throws nUnexpectedResponseException 
	 */
	public nChannel createChannel(nChannelAttributes channelAttrs, long initialEID, long heartBeat) throws nUnknownRemoteRealmException, 
	nSecurityException, nChannelAlreadyExistsException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, 
		nRequestTimedOutException, nIllegalArgumentException
	{
		return createChannel(channelAttrs, initialEID, heartBeat, null);
	}
	
	/**
	 * This creates a channel with the supplied channelAttributes, initial eid and store permissions.
	 * @param channelAttrs configuration for the channel to create
	 * @param initialEID initial eid in the channel
	 * @param permissions  store permissions for this channel if created
	 * @return nChannel the created channel
	 * @throws nUnknownRemoteRealmException
	 * @throws nSecurityException
	 * @throws nChannelAlreadyExistsException
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nUnexpectedResponseException
	 * @throws nRequestTimedOutException
	 * @throws nIllegalArgumentException 
	 */
	public nChannel createChannel(nChannelAttributes channelAttrs, long initialEID, Collection<nStorePermission> permissions) throws nIllegalArgumentException, nUnexpectedResponseException, 
		nUnknownRemoteRealmException, nChannelAlreadyExistsException, nSecurityException, nSessionNotConnectedException, nSessionPausedException,
		nRequestTimedOutException
	{
		return createChannel(channelAttrs, initialEID,-1, permissions);
	}
	
	/**
	 * This creates a channel with the supplied channelAttributes, initial eid, heartbeat and store permissions.
	 * 
	 * @param channelAttrs configuration for the channel to create
	 * @param initialEID initial eid in the channel
	 * @param heartBeat the heartbeat value sent with the create request
	 * @param permissions store permissions for this channel if created
	 * @return nChannel the created channel
	 * @throws nUnknownRemoteRealmException if the store named the wrong realm and this
	 * realm is using internal authorisation.
	 * @throws nSecurityException if you are not allowed to create this channel
	 * @throws nChannelAlreadyExistsException if the channel already exists but with different base attributes
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException 
	 * @throws nIllegalArgumentException 
	 * @throws nUnexpectedResponseException 
	 */
	private nChannel createChannel( nChannelAttributes channelAttrs,  long initialEID, long heartBeat, Collection<nStorePermission> permissions) throws nIllegalArgumentException, nUnexpectedResponseException, nUnknownRemoteRealmException, 
			nChannelAlreadyExistsException, nSecurityException,nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException
	{
		if(channelAttrs == null)
		{
			throw new nIllegalArgumentException("Provide a valid non null nChannelAttributes");
		}

		// initialEID must lie between 0 and Long.MAX_VALUE - 1, both inclusive.
		if(initialEID < 0)
		{
			throw new nIllegalArgumentException("Provide an EID greater than -1");
		}

		if(initialEID == Long.MAX_VALUE)
		{
			throw new nIllegalArgumentException("Provide an EID less than "+Long.MAX_VALUE);
		}
		// The resynch point sent to the server is one below the initial EID: an initialEID of 10
		// gives 9, and 0 gives -1.
		long heartBeatToResynchOn = initialEID - 1;
		// The channel mode is forced on the caller's own attributes object. Any failure of
		// setChannelMode is ignored, and the request goes ahead with the attributes as they are.
		try
		{
			// 100 is channel mode
			channelAttrs.setChannelMode(100);
		}
		catch (Exception exception)
		{
			// ignore
		}
		if(heartBeatToResynchOn < 0)
		{
			heartBeatToResynchOn = -1;
		}
		
		com.zalvavio.nirvana.base.nStorePermission[] perms = null;
		if(permissions != null)
		{
			// Permissions are converted for channel mode, to match the mode forced above.
			perms = nStorePermission.getBaseStorePermissions(permissions,100);
		}
		
		nMakeChannel makeChannel = new nMakeChannel(channelAttrs.getBaseAttributesValidated(),heartBeatToResynchOn,heartBeat, perms);
		nEvent evt = myEventProcessor.writeEvent(makeChannel);
		if (evt instanceof nMakeChannel)
		{
			makeChannel = (nMakeChannel)evt;
			
			try
			{
				// If getChannel rejects the mode, execution falls through to the exception checks
				// below and ends in nUnexpectedResponseException.
				return myStoreManager.getChannel(makeChannel.getChannelAttributes());
			}
			catch (nIllegalChannelMode e1)
			{
				//Should not get here we are enforcing single channel mode
			}
		}
		else if (evt instanceof nRedirection)
		{
			nConstants.logger.info("Being redirected");
			// The same resynch point is passed on, so a redirected create starts from the same
			// EID.
			return myRedirectionManager.getChannel(channelAttrs, (nRedirection)evt, heartBeatToResynchOn);
		}
		
		//Check for exceptions
		nExceptionEventProcessor.checkSecurityException(evt);
		nExceptionEventProcessor.checkChannelAlreadyExists(evt);
		nExceptionEventProcessor.checkUnknownRemoteRealm(evt);
		nExceptionEventProcessor.checkNameSpaceConflictThrowIllegal(evt);
		nExceptionEventProcessor.checkIllegalArgument(evt);
		
		throw new nUnexpectedResponseException("createChannel");
	}

	/**
	 * This locates a channel, first in this session and then in the remote realm.
	 *  
	 * @param channelAttributes
	 * @return nChannel
	 * @throws nChannelNotFoundException if the specified channel was not found on the remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nUnknownRemoteRealmException if the store named the wrong realm and this
	 * realm is using internal authorisation.
	 * @throws nSecurityException if you are not allowed to locate the channel 
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nIllegalChannelMode if the requested channel is in Queue mode
	 * @see nChannel
	 */
	public nChannel findChannel(nChannelAttributes channelAttributes) throws nChannelNotFoundException, nSessionPausedException, nUnknownRemoteRealmException,
			nSecurityException, nSessionNotConnectedException, nIllegalArgumentException, nUnexpectedResponseException, nRequestTimedOutException, 
			nIllegalChannelMode
	{
		if(channelAttributes == null)
		{
			throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
		}
		
		// The local lookup uses the caller's attributes before the mode is forced below. findQueue
		// does the opposite and sets the queue mode first.
		nChannel channel = myStoreManager.getChannel(channelAttributes.getBaseAttributes());
		if(channel != null)
		{
			//Found it done.
			return channel;
		}

		//Have to pull from the remote realm store doesn't exist locally
		try
		{
			// As in createChannel, the caller's attributes object is changed and any failure is
			// ignored.
			channelAttributes.setChannelMode(100);
		}
		catch (Exception exception)
		{
			// ignore
		}
		nUserFind req = new nUserFind(channelAttributes.getBaseAttributesValidated());
		nEvent evt = myEventProcessor.writeEvent(req);
		if (evt instanceof nUserFind)
		{
			return myStoreManager.getChannel(((nUserFind)evt).getChannelAttributes());
		}
		else if (evt instanceof nRedirection)
		{
			nConstants.logger.info("Being redirected");
			return myRedirectionManager.getChannel(channelAttributes, (nRedirection)evt);
		}
		// Common errors are checked first, then an unknown remote realm. A response that matches
		// none of them ends in nUnexpectedResponseException.
		nExceptionEventProcessor.checkCommonExceptions(evt);
		nExceptionEventProcessor.checkUnknownRemoteRealm(evt);
		

		//Unexpected
		nExceptionEventProcessor.checkUnexpectedExceptionEvent(evt, "findChannel");
		throw new nUnexpectedResponseException("findChannel");
	}

	/**
	 * This locates a queue, first in this session and then in the remote realm.
	 * 
	 * @param channelAttributes
	 * @return nQueue the queue found
	 * @throws nChannelNotFoundException if the specified channel was not found on the remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nUnknownRemoteRealmException if the store named the wrong realm and this
	 * realm is using internal authorisation.
	 * @throws nSecurityException if you are not allowed to locate the channel
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nIllegalChannelMode if the requested store already exists but is not in Queue mode
	 * @see nQueue
	 */
	public nQueue findQueue(nChannelAttributes channelAttributes) throws nChannelNotFoundException, nSessionPausedException, nUnknownRemoteRealmException,
			nSecurityException, nSessionNotConnectedException, nIllegalArgumentException, nUnexpectedResponseException, nRequestTimedOutException, 
			nIllegalChannelMode 
	{
		if(channelAttributes == null)
		{
			throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
		}
		
		// The mode is set before the local lookup, so both the lookup and the server request use
		// queue mode.
		try
		{
			// 101 is queue mode
			channelAttributes.setChannelMode(101);
		}
		catch (Exception exception)
		{
			// ignore
		}
		
		nQueue queue = myStoreManager.getQueue(channelAttributes.getBaseAttributesValidated());
		if(queue != null)
		{
			//Found it done.
			return queue;
		}
		nEvent evt;

		//Have to pull from the remote realm store doesn't exist locally
		nUserFind req = new nUserFind(channelAttributes.getBaseAttributesValidated());
		evt = myEventProcessor.writeEvent(req);
		if (evt instanceof nUserFind)
		{
			return myStoreManager.getQueue(((nUserFind)evt).getChannelAttributes());
		}
		else if (evt instanceof nRedirection)
		{
			nConstants.logger.info("Being redirected");
			return myRedirectionManager.getQueue(channelAttributes, (nRedirection)evt);
		}
		
		//Unexpected
		nExceptionEventProcessor.checkCommonExceptions(evt);
		nExceptionEventProcessor.checkUnknownRemoteRealm(evt);
		
		nExceptionEventProcessor.checkUnexpectedExceptionEvent(evt, "findQueue");
		throw new nUnexpectedResponseException("findQueue");
	}
	
	/**
	 * This deletes a remote channel based on the supplied nChannelAttributes.
	 * 
	 * @param channelAttributes details of what to delete
	 * @throws nUnknownRemoteRealmException if the store named the wrong realm and this
	 * realm is using internal authorisation.
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nChannelNotFoundException if the store was not found
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nIllegalArgumentException 
	 */
	public void deleteChannel(nChannelAttributes channelAttributes) throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException, 
		nChannelNotFoundException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		if(channelAttributes == null)
		{
			throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
		}
		// Unlike the create and find paths, setChannelMode is not guarded here. A failure
		// propagates to the caller and nothing is sent.
		channelAttributes.setChannelMode(100);

		deleteStore(channelAttributes);
	}

	
	
	/**
	 * This creates a queue in the remote realm based on the supplied nChannelAttributes.
	 * @param cAttributes attributes of the queue to create
	 * @param initialEID the initial eid of the store
	 * @return nQueue the created queue
	 * @throws nUnknownRemoteRealmException if the store named the wrong realm and this
	 * realm is using internal authorisation.
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nChannelAlreadyExistsException if the queue already exists but with different base attributes
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nIllegalArgumentException 
	 */
	public nQueue createQueue(nChannelAttributes cAttributes, long initialEID) throws nUnknownRemoteRealmException, nSessionPausedException,
			nSecurityException, nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException, 
			nRequestTimedOutException, nIllegalArgumentException
	{
		return createQueue(cAttributes, initialEID, null);
	}

	/**
	 * This creates a queue in the remote realm based on the supplied nChannelAttributes and store permissions.
	 * @param cAttributes attributes of the queue to create
	 * @param permissions  store permissions for this channel if created
	 * @return nQueue the created queue
	 * @throws nUnknownRemoteRealmException if the store named the wrong realm and this
	 * realm is using internal authorisation.
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nChannelAlreadyExistsException if the queue already exists but with different base attributes
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nIllegalArgumentException 
	 */
	public nQueue createQueue(nChannelAttributes cAttributes, Collection<nStorePermission> permissions) throws nUnknownRemoteRealmException, nSessionPausedException,
			nSecurityException, nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		return createQueue(cAttributes,-1, permissions);
	}

	/**
	 * This creates a queue in the remote realm based on the supplied nChannelAttributes.
	 * <pre>
	 * nQueue aQueue = client.createQueue(cAttributes);
	 * </pre>
	 * @param cAttributes attributes of the queue to create
	 * @return nQueue the created queue
	 * @throws nUnknownRemoteRealmException if the store named the wrong realm and this
	 * realm is using internal authorisation.
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nChannelAlreadyExistsException if the queue already exists but with different base attributes
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nIllegalArgumentException 
	 */
	public nQueue createQueue(nChannelAttributes cAttributes) throws nUnknownRemoteRealmException, nSessionPausedException,
			nSecurityException, nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException, 
			nRequestTimedOutException, nIllegalArgumentException
	{
		// Passes -1 as the initial EID.
		return createQueue(cAttributes,-1);
	}
	
	/**
	 * This creates a queue in the remote realm based on the supplied nChannelAttributes.
	 * @param cAttributes attributes of the queue to create
	 * @param initialEID the first entry in the queue
	 * @param permissions  store permissions for this channel if created
	 * @return nQueue the created queue
	 * @throws nUnknownRemoteRealmException if the store named the wrong realm and this
	 * realm is using internal authorisation.
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nChannelAlreadyExistsException if the queue already exists but with different base attributes
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nIllegalArgumentException 
	 */
	private nQueue createQueue(nChannelAttributes cAttributes, long initialEID, Collection<nStorePermission> permissions) throws nUnknownRemoteRealmException, nSessionPausedException,
			nSecurityException, nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		// The attributes are checked for null and the JMS engine before the mode is changed, so a
		// rejected call leaves the caller's object unchanged.
		checkQueueAttributes(cAttributes);
		nMakeChannel makeChannel;

		try
		{
			cAttributes.setChannelMode(101);
		}
		catch (Exception exception)
		{
			// ignore
		}
		
		com.zalvavio.nirvana.base.nStorePermission[] perms = null;
		if(permissions != null)
		{
			perms = nStorePermission.getBaseStorePermissions(permissions,101);
		}
		
		// Argument positions differ from createChannel. Here -1 fills the slot where createChannel
		// puts the resynch point, and initialEID fills the slot where createChannel puts the
		// heartbeat. Unlike createChannel, initialEID is not range-checked; the overloads without
		// an EID pass -1.
		makeChannel = new nMakeChannel(cAttributes.getBaseAttributesValidated(), -1, initialEID, perms);
		nEvent evt = myEventProcessor.writeEvent(makeChannel);
		
		if (evt instanceof nMakeChannel)
		{
			makeChannel = (nMakeChannel)evt;
			try
			{
				return myStoreManager.getQueue(makeChannel.getChannelAttributes());
			}
			catch (nIllegalChannelMode e)
			{
				//Should not get here
			}
		} 
		else if (evt instanceof nRedirection)
		{
			nConstants.logger.info("Being redirected");
			// On redirection the queue comes from the redirect manager.
			return myRedirectionManager.getOrCreateQueue(cAttributes, (nRedirection)evt);
		}

		//Check for exceptions
		nExceptionEventProcessor.checkSecurityException(evt);
		nExceptionEventProcessor.checkChannelAlreadyExists(evt);
		nExceptionEventProcessor.checkUnknownRemoteRealm(evt);
		nExceptionEventProcessor.checkNameSpaceConflictThrowIllegal(evt);
		nExceptionEventProcessor.checkIllegalArgument(evt);
		
		throw new nUnexpectedResponseException("createQueue");
	}

	/**
	 * This deletes a remote queue based on the supplied nChannelAttributes.
	 * @param channelAttributes details of what to delete
	 * @throws nUnknownRemoteRealmException if the store named the wrong realm and this
	 * realm is using internal authorisation.
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nChannelNotFoundException if the store was not found
	 * @throws nUnexpectedResponseException if any other problem occurs during processing.
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nIllegalArgumentException 
	 */
	public void deleteQueue(nChannelAttributes channelAttributes) throws nUnknownRemoteRealmException, nSessionPausedException,
			nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		if(channelAttributes == null)
		{
			throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
		}
		// As in deleteChannel, a failure to set the mode propagates and no request is sent.
		channelAttributes.setChannelMode(101);
		deleteStore(channelAttributes);
	}
	
	/**
	 * Shared by deleteChannel and deleteQueue, which set the mode beforehand. A redirection is
	 * handed to the redirect manager and then counts as success.
	 */
	private void deleteStore(nChannelAttributes cAttributes) throws nIllegalArgumentException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
			nUnknownRemoteRealmException, nSecurityException, nUnexpectedResponseException, nChannelNotFoundException
	{
		nDeleteChannel delChannel = new nDeleteChannel(cAttributes.getBaseAttributesValidated());
		nEvent evt = myEventProcessor.writeEvent(delChannel);
		
		if (evt instanceof nDeleteChannel)
		{
			//Done
			return;
		}
		else if (evt instanceof nRedirection)
		{
			nConstants.logger.info("Being redirected");
			myRedirectionManager.deleteStore(cAttributes, (nRedirection)evt);
			return;
		}
		
		
		nExceptionEventProcessor.checkSecurityException(evt);
		nExceptionEventProcessor.checkChannelNotFound(evt);
		nExceptionEventProcessor.checkUnknownRemoteRealm(evt);
		throw new nUnexpectedResponseException("deleteStore");
	}
	
	/**
	 * Rejects null attributes and the JMS engine, the only two rules applied to queues here.
	 */
	private void checkQueueAttributes(nChannelAttributes cAttributes) throws nIllegalArgumentException
	{
		if(cAttributes == null)
		{		
			throw new nIllegalArgumentException("Provide a valid non null nChannelAttributes");
		}

		//Queues cannot use the JMS engine
		if(cAttributes.isJMSEngine())
		{
			throw new nIllegalArgumentException("JMS engine cannot be used when creating a queue");
		}
	}

	/**
	 * @return the identifier of the nDataStream associated with this sesion.
	 */
	public String getStreamId()
	{
		return myDataGroupManager.getSessionDataStream().getName();
	}

	/**
	 * Pauses the data stream temporarily.
	 */
	public synchronized void pauseStream()
	{
		myDataGroupManager.pauseStream();
	}

	/**
	 * Resumes a data stream that has previously been paused.
	 */
	public synchronized void resumeStream()
	{
		myDataGroupManager.resumeStream();
	}
	
	/**
	 * This will write the specified nConsumeEvent to the specified nDataStream
	 * @param anEvent the event you wish to write
	 * @param aListOfChannels the stream that the event should be published to 
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if the event needs to be split
	 */
	public void writeDataStream(nConsumeEvent anEvent, nDataStream aListOfChannels) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		writeDataStream(anEvent, aListOfChannels, false);
	}
	/**
	 * This will write the specified nConsumeEvent to the specified nDataStreams
	 * 
	 * @param anEvent the event you wish to write
	 * @param aListOfChannels the streams that the event should be published to 
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if the event needs to be split
	 */
	public void writeDataStream(nConsumeEvent anEvent, nDataStream[] aListOfChannels) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		writeDataStream(anEvent, aListOfChannels, false);
	}
	
	/**
	 * This will write an array events to the specified nDataStream
	 * @param consumeEvList an array of events
	 * @param aStore the stream to write the events to 
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if one of the events needs to be split
	 */
	public void writeDataStream(nConsumeEvent[] consumeEvList, nDataStream aStore) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		writeDataStream(consumeEvList, aStore, false);
	}
	
	/**
	 * This will write an array events to the specified nDataStreams
	 * @param consumeEvList an array of events
	 * @param aListOfChannels the streams that the events should be published to 
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if any events need to be split
	 */
	public void writeDataStream(nConsumeEvent[] consumeEvList, nDataStream[] aListOfChannels) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		writeDataStream(consumeEvList, aListOfChannels, false);
	}
	
	
	/**
	 * This will write multiple events each to their associated streams
	 * @param consumeEvMap a collection of nConsumeEvents to nDataStream mappings
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if an of the events need to be split because they exceeded buffer size
	 */
	public void writeDataStream(Map<nConsumeEvent, nDataStream> consumeEvMap) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		writeDataStream(consumeEvMap, false);
	}
	
	/**
	 * This will write multiple events each to their associated streams
	 * @param consumeEvMap a collection of nConsumeEvents to nDataStream mappings
	 * @param synchronous true if you want the operation to be synchronous on a remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if an of the events need to be split because they exceeded buffer size
	 */
	public void writeDataStream(Map<nConsumeEvent, nDataStream> consumeEvMap, boolean synchronous) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		// Parallel arrays built in map order, as in write(Map, boolean). Streams are addressed by
		// name here; data groups are addressed by ID in the methods below.
		nPublished[] pubEvList = new nPublished[consumeEvMap.size()];
		String[] storeNameList = new String[consumeEvMap.size()];
		int i = 0;
		for (Map.Entry<nConsumeEvent,nDataStream> entry : consumeEvMap.entrySet())
		{
			pubEvList[i] = nConsumeEventConverter.nConsumeEventToPublishRequest(entry.getKey(), null, -1, myConnectionManager);
			storeNameList[i++] = entry.getValue().getName(); 
		}
		// Map forms pass false as the third flag and array forms pass true, so the flag is fixed
		// by the form used.
		nDataStreamPublish pub = new nDataStreamPublish(pubEvList, storeNameList, false, false, synchronous);
		writeDataStreamPublish(pub);
	}
	
	/**
	 * This will write the specified nConsumeEvent to the specified datastream
	 * @param anEvent the event you wish to write
	 * @param aListOfChannels the stream that the event should be published to 
	 * @param synchronous true if you want the operation to be synchronous on a remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if an of the events need to be split because they exceeded buffer size
	 */
	public void writeDataStream(nConsumeEvent anEvent, nDataStream aListOfChannels, boolean synchronous) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		writeDataStream(anEvent, new nDataStream[]{aListOfChannels}, synchronous);
	}
	
	/**
	 * This will write the specified nConsumeEvent to the specified datastreams
	 * @param anEvent the event you wish to write
	 * @param aListOfChannels the streams that the event should be published to 
	 * @param synchronous true if you want the operation to be synchronous on a remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if the event needs to be split
	 */
	public void writeDataStream(nConsumeEvent anEvent, nDataStream[] aListOfChannels, boolean synchronous) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		// One converted event is sent to all listed streams in a single request.
		nPublished pubEv = nConsumeEventConverter.nConsumeEventToPublishRequest(anEvent, null, -1, myConnectionManager);
		String[] streamNameList = new String[aListOfChannels.length];
		for (int i=0; i<streamNameList.length; i++)
		{
			streamNameList[i] = aListOfChannels[i].getName();  
		}
		nDataStreamPublish pub = new nDataStreamPublish(pubEv, streamNameList, true, false, synchronous);
		writeDataStreamPublish(pub);
	}
	
	/**
	 * This will write an array events to the specified datastream
	 * @param consumeEvList an array of events
	 * @param aStore the stream to write the events to 
	 * @param synchronous true if you want the operation to be synchronous on a remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if one of the events needs to be split
	 */
	public void writeDataStream(nConsumeEvent[] consumeEvList, nDataStream aStore, boolean synchronous) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		writeDataStream(consumeEvList, new nDataStream[]{aStore}, synchronous);
	}
	
	/**
	 * This will write an array events to the specified datastreams
	 * @param consumeEvList an array of events
	 * @param aListOfChannels the streams that the events should be published to 
	 * @param synchronous true if you want the operation to be synchronous on a remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if one of the events needs to be split
	 */
	public void writeDataStream(nConsumeEvent[] consumeEvList, nDataStream[] aListOfChannels, boolean synchronous) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		nPublished[] pubEvList = new nPublished[consumeEvList.length];
		for (int i=0; i<pubEvList.length; i++)
		{
			pubEvList[i] = nConsumeEventConverter.nConsumeEventToPublishRequest(consumeEvList[i], null, -1, myConnectionManager);
		}
		String[] streamNameList = new String[aListOfChannels.length];
		for (int i=0; i<streamNameList.length; i++)
		{
			streamNameList[i] = aListOfChannels[i].getName(); 
		}
		nDataStreamPublish pub = new nDataStreamPublish(pubEvList, streamNameList, true, false, synchronous);
		writeDataStreamPublish(pub);
	}
	
	/**
	 * This will write the specified nConsumeEvent to the specified data group
	 * @param anEvent the event you wish to write
	 * @param groups the group that the event should be published to 
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if the event needs to be split
	 */
	public void writeDataGroup(nConsumeEvent anEvent, nDataGroup groups) throws nSecurityException, nRequestTimedOutException, 
			nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		writeDataGroup(anEvent, groups, false);
	}
	
	/**
	 * This will write the specified nConsumeEvent to the specified data groups
	 * @param anEvent the event you wish to write
	 * @param aListOfGroups the groups that the event should be published to 
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if one of the events needs to be split
	 */
	public void writeDataGroup(nConsumeEvent anEvent, nDataGroup[] aListOfGroups) throws nSecurityException, nRequestTimedOutException, 
			nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		writeDataGroup(anEvent, aListOfGroups, false);
	}
	
	/**
	 * This will write an array events to a data group
	 * 
	 * @param consumeEvList an array of events
	 * @param group the group to write the events to 
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if one of the events needs to be split
	 */
	public void writeDataGroup(nConsumeEvent[] consumeEvList, nDataGroup group) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		writeDataGroup(consumeEvList, group, false);
	}
	
	/**
	 * This will write multiple events each to their associated data groups
	 * @param consumeEvMap a collection of nConsumeEvents to nDataGroup mappings
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if an of the events need to be split because they exceeded buffer size
	 */
	public void writeDataGroup(Map<nConsumeEvent, nDataGroup> consumeEvMap) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		writeDataGroup(consumeEvMap, false);
	}
	
	/**
	 * This will write an array events to the specified data groups
	 * @param consumeEvList an array of events
	 * @param aListOfGroups the groups that the events should be published to 
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if one of the events needs to be split
	 */
	public void writeDataGroup(nConsumeEvent[] consumeEvList, nDataGroup[] aListOfGroups) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		writeDataGroup(consumeEvList, aListOfGroups, false);
	}
	
	/**
	 * This will write the specified nConsumeEvent to the specified nDataGroup
	 * @param anEvent the event you wish to write
	 * @param group the group that the event should be published to 
	 * @param synchronous true if you want the operation to be synchronous on a remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if an of the events need to be split because they exceeded buffer size
	 */
	public void writeDataGroup(nConsumeEvent anEvent, nDataGroup group, boolean synchronous) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		writeDataGroup(anEvent, new nDataGroup[]{group}, synchronous);
	}
	
	/**
	 * This will write the specified nConsumeEvent to the specified data groups
	 * @param anEvent the event you wish to write
	 * @param aListOfChannels the groups that the event should be published to 
	 * @param synchronous true if you want the operation to be synchronous on a remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if the event needs to be split
	 */
	public void writeDataGroup(nConsumeEvent anEvent, nDataGroup[] aListOfChannels, boolean synchronous) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		nPublished pubEv = nConsumeEventConverter.nConsumeEventToPublishRequest(anEvent, null, -1, myConnectionManager);
		long[] groupIdList = new long[aListOfChannels.length];
		for (int i=0; i<groupIdList.length; i++)
		{
			groupIdList[i] = aListOfChannels[i].getID();  
		}
		nDataStreamPublish pub = new nDataStreamPublish(pubEv, groupIdList, true, false, synchronous);
		writeDataStreamPublish(pub);
	}
	
	/**
	 * This will write an array events to the specified data group
	 * @param consumeEvList an array of events
	 * @param group the group to write the events to 
	 * @param synchronous true if you want the operation to be synchronous on a remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if one of the events needs to be split
	 */
	public void writeDataGroup(nConsumeEvent[] consumeEvList, nDataGroup group, boolean synchronous) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		writeDataGroup(consumeEvList, new nDataGroup[]{group}, synchronous);
	}
	
	/**
	 * This will write an array events to the specified data groups
	 * @param consumeEvList an array of events
	 * @param aListOfChannels the groups that the events should be published to 
	 * @param synchronous true if you want the operation to be synchronous on a remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if one of the events needs to be split
	 */
	public void writeDataGroup(nConsumeEvent[] consumeEvList, nDataGroup[] aListOfChannels, boolean synchronous) throws nSecurityException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		nPublished[] pubEvList = new nPublished[consumeEvList.length];
		for (int i=0; i<pubEvList.length; i++)
		{
			pubEvList[i] = nConsumeEventConverter.nConsumeEventToPublishRequest(consumeEvList[i], null, -1, myConnectionManager);
		}
		long[] groupIdList = new long[aListOfChannels.length];
		for (int i=0; i<groupIdList.length; i++)
		{
			groupIdList[i] = aListOfChannels[i].getID();  
		}
		nDataStreamPublish pub = new nDataStreamPublish(pubEvList, groupIdList, true, false, synchronous);
		writeDataStreamPublish(pub);
	}
	
	/**
	 * This will write multiple events each to their associated data groups
	 * 
	 * @param evMap a collection of nConsumeEvents to nDataGroup mappings
	 * @param synchronous true if you want the operation to be synchronous on a remote realm
	 * @throws nSessionPausedException if this session is paused on the client
	 * @throws nSecurityException if no permission to make this request
	 * @throws nRequestTimedOutException if the request timed out before processing could finish.
	 * @throws nSessionNotConnectedException if this session is not connected
	 * @throws nMaxBufferSizeExceededException if event needs to be split because they exceeded buffer size
	 */
	public void writeDataGroup(Map<nConsumeEvent, nDataGroup> evMap, boolean synchronous ) throws nSecurityException, nRequestTimedOutException, 
		nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		// Parallel arrays in map order, with groups addressed by ID. As with the other map forms,
		// one event can target only one group per call.
		nPublished[] pubEvList = new nPublished[evMap.size()];
		long[] groupIdList = new long[evMap.size()];
		int i = 0;
		for (Map.Entry<nConsumeEvent,nDataGroup> entry : evMap.entrySet())
		{
			pubEvList[i] = nConsumeEventConverter.nConsumeEventToPublishRequest(entry.getKey(), null, -1, myConnectionManager);
			groupIdList[i++] = entry.getValue().getID(); 
		}
		nDataStreamPublish pub = new nDataStreamPublish(pubEvList, groupIdList, false, false, synchronous);
		writeDataStreamPublish(pub);
	}
	
	
	/**
	 * Only a publish-paused exception is checked in the response. Any other response is not
	 * inspected.
	 */
	private void writeDataStreamPublish(nDataStreamPublish dataPublish) throws nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException
	{
		nEvent evt = myEventProcessor.writeEvent(dataPublish);
		nExceptionEventProcessor.checkPublishPausedException(evt);
	}

	/**
	 * commits the events to their nDataGroup objects
	 * 
	 * @param regEvts an array of nRegisteredEvents to commit all changes for
	 * @throws nIllegalArgumentException if the events are not part of a nDataGroup
	 * @throws nSecurityException if the user does no have the correct permissions
	 * @throws nSessionPausedException if the session is currently paused
	 */
	public void commitRegisteredEventsToDataGroups(nRegisteredEvent[] regEvts) throws nSecurityException, 
	nSessionPausedException, nIllegalArgumentException, nSessionNotConnectedException, nRequestTimedOutException, 
	nUnexpectedResponseException, nMaxBufferSizeExceededException
	{
		commitRegisteredEventsToDataGroups(regEvts, false);
	}
	
	/**
	 * commits the events to their nDataGroup objects
	 * 
	 * @param regEvts an array of nRegisteredEvents to commit all changes for
	 * @param forceChanged  boolean put in changed flag
	 * @throws nIllegalArgumentException if the events are not part of a nDataGroup
	 * @throws nSecurityException if the user does no have the correct permissions
	 * @throws nSessionPausedException if the session is currently paused
	 */
	public void commitRegisteredEventsToDataGroups(nRegisteredEvent[] regEvts, boolean forceChanged) throws nSecurityException, 
	nSessionPausedException, nIllegalArgumentException, nSessionNotConnectedException, nRequestTimedOutException, 
	nUnexpectedResponseException, nMaxBufferSizeExceededException
	{
		// Every event is checked before anything is written, so one event not taken from a data
		// group rejects the whole batch with nothing sent. The changed events are the map keys: an
		// event that appears twice keeps only its last group. LinkedHashMap keeps the commit
		// order.
		LinkedHashMap<nConsumeEvent, nDataGroup> hashMap = new LinkedHashMap<nConsumeEvent, nDataGroup>();
		for (nRegisteredEvent regEvt : regEvts)
		{
			if(!regEvt.isDataGroup())
			{
				throw new nIllegalArgumentException("Registered events must be from Data Group objects to use this method");
			}
			
			hashMap.put(regEvt.getChangedEvent(forceChanged), regEvt.getDataGroup());
		}
		
		// Commits are always sent synchronous, whatever the caller's other settings.
		writeDataGroup(hashMap, true);
	}
	
	/**
	 * This will find or create a nDataGroup based on the supplied name
	 * 
	 * @param name The name of the group
	 * @return nDataGroup representing the supplied name
	 * @throws nIllegalArgumentException if the name is null or empty
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	public nDataGroup createDataGroup(final String name) throws nIllegalArgumentException, nRequestTimedOutException, 
			nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		return createDataGroup(name, null, null, false,false);
	}
	
	/**
	 * This will find or create a nDataGroup based on the supplied name
	 * 
	 * @param name The name of the group
	 * @param listener a listener for the group
	 * 
	 * @return nDataGroup representing the supplied name
	 * @throws nIllegalArgumentException if the name is null or empty
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	public nDataGroup createDataGroup(final String name, final nDataGroupListener listener) throws nIllegalArgumentException, nRequestTimedOutException, 
			nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		return createDataGroup(name, listener, null, false,false);
	}
	
	/**
	 * This will find or create a nDataGroup based on the supplied name
	 * 
	 * @param name The name of the group
	 * @param listener a listener for the group
	 * @param attributes conflation Attributes for the data group
	 * 
	 * @return nDataGroup representing the supplied name
	 * @throws nIllegalArgumentException if the name is null or empty
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	public nDataGroup createDataGroup(final String name, final nDataGroupListener listener, final nConflationAttributes attributes) throws nRequestTimedOutException, nIllegalArgumentException, 
			nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		return createDataGroup(name, listener, attributes, false,false);
	}
	
	/**
	 * This will find or create a nDataGroup based on the supplied name
	 * 
	 * @param name The name of the group
	 * @param temp Whether or not this DataGroup should be temporary or not
	 * 
	 * @return nDataGroup representing the supplied name
	 * @throws nIllegalArgumentException if the name is null or empty
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	public nDataGroup createDataGroup(final String name, final boolean temp) throws nIllegalArgumentException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		return createDataGroup(name, null, null, temp,false);
	}
	
	/**
	 * This will find or create a nDataGroup based on the supplied name
	 * 
	 * @param name The name of the group
	 * @param listener a listener for the group
	 * @param temp Whether or not this DataGroup should be temporary or not
	 * 
	 * @return nDataGroup representing the supplied name
	 * @throws nIllegalArgumentException if the name is null or empty
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	public nDataGroup createDataGroup(final String name, final nDataGroupListener listener, final boolean temp) throws nIllegalArgumentException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		return createDataGroup(name, listener, null, temp,false);
	}

	/**
	 * This will find or create a nDataGroup based on the supplied name, with priority 4
	 * 
	 * @param name The name of the group
	 * @param listener a listener for the group
	 * @param attributes conflation Attributes for the data group
	 * @param temp Whether or not this DataGroup should be temporary or not
	 * @param topLevel Whether or not this DataGroup is a top level DataGroup
	 * 
	 * @return nDataGroup representing the supplied name
	 * @throws nIllegalArgumentException if the name is null or empty
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	public nDataGroup createDataGroup(final String name, final nDataGroupListener listener, final nConflationAttributes attributes, final boolean temp, final boolean topLevel) throws nRequestTimedOutException, nIllegalArgumentException, 
	nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		// Overloads without a priority use 4.
		return createDataGroup(name, listener, attributes, temp, topLevel, 4);
	}
	
	/**
	 * This will find or create a nDataGroup based on the supplied name
	 * 
	 * @param name The name of the group
	 * @param listener a listener for the group
	 * @param attributes conflation Attributes for the data group
     * @param temp Whether this is temporary or not
     * @param topLevel Whether this is a top level group or not
     * @param priority The priority of the data group, between 0 and 9
	 * 
	 * @return nDataGroup representing the supplied name
	 * @throws nIllegalArgumentException if the name is null or empty, or the priority is out of range
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	public nDataGroup createDataGroup(final String name, final nDataGroupListener listener, final nConflationAttributes attributes, final boolean temp, final boolean topLevel, int priority) throws nRequestTimedOutException, nIllegalArgumentException, 
	nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		// Unlike getRealm, a whitespace-only name is accepted here. Priority must be 0 to 9
		// inclusive, so 10 or -1 is rejected.
		if(name == null || name.length() == 0) throw new nIllegalArgumentException("Please supply a valid Data Group Name");
		if(priority < 0 || priority > 9)
		{
			throw new nIllegalArgumentException(String.format("Please supply a priority level between %d and %d", 0, 9));
		}
		return myDataGroupManager.findOrCreateGroup(name, listener, attributes, temp, topLevel, priority);
	}
	
	/**
	 * This will create nDataGroups on the session based on the supplied names
	 * 
	 * @param datagroups the set of nDataGroup names to create each element should be non null and non empty
	 * @return array of nDataGroup representing the supplied names
	 * @throws nIllegalArgumentException if the name or any element is null or empty
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	public nDataGroup[] createDataGroups(final String[] datagroups) throws nIllegalArgumentException, nRequestTimedOutException, 
			nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		return createDataGroups(datagroups, null, false);
	}
	
	/**
	 * This will create nDataGroups on the session based on the supplied names
	 * 
	 * @param datagroups the set of nDataGroup names to create each element should be non null and non empty
	 * @param temp Whether these DataGroups are temp or not
	 * @return array of nDataGroup representing the supplied names
	 * @throws nIllegalArgumentException if the name or any element is null or empty
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	public nDataGroup[] createDataGroups(final String[] datagroups, final boolean temp) throws nIllegalArgumentException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		return createDataGroups(datagroups, null, temp);
	}
	
	/**
	 * This will create nDataGroups on the session based on the supplied names
	 * 
	 * @param datagroups the set of nDataGroup names to create each element should be non null and non empty
	 * @param attributes conflation Attributes for the data group
	 * @return array of nDataGroup representing the supplied names
	 * @throws nIllegalArgumentException if the name or any element is null or empty
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	public nDataGroup[] createDataGroups(final String[] datagroups, final nConflationAttributes attributes) throws nIllegalArgumentException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		return createDataGroups(datagroups, attributes, false);
	}
	
	/**
	 * This will create nDataGroups on the session based on the supplied names
	 * 
	 * @param datagroups the set of nDataGroup names to create each element should be non null and non empty
	 * @param attributes conflation Attributes for the data group
	 * @param temp Whether these DataGroups are temp or not
	 * @return array of nDataGroup representing the supplied names
	 * @throws nIllegalArgumentException if the name or any element is null or empty
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	public nDataGroup[] createDataGroups(final String[] datagroups, final nConflationAttributes attributes, final boolean temp) throws nIllegalArgumentException, nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		return myDataGroupManager.createDataGroups(datagroups, attributes, temp);
	}
	
	/**
	 * This will delete the named nDataGroups
	 * 
	 * @param datagroups the set of nDataGroup names to delete
	 * @throws nIllegalArgumentException if the name or any element is null or empty
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 * @throws nSecurityException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 */
	public void deleteDataGroup(String[] datagroups) throws nIllegalArgumentException, nRequestTimedOutException, 
			nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		myDataGroupManager.deleteDataGroup(datagroups);
	}
	
	/**
	 * This will delete the named nDataGroup
	 * 
	 * @param datagroup the name of the nDataGroup to delete
	 * @throws nIllegalArgumentException if the name is null or empty
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 * @throws nSecurityException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 */
	public void deleteDataGroup(String datagroup) throws nIllegalArgumentException, nRequestTimedOutException, 
			nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		myDataGroupManager.deleteDataGroup(datagroup);
	}
	
	/**
	 * This will delete the supplied data group
	 * 
	 * @param datagroup the nDataGroup to delete
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 * @throws nSecurityException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 */
	public void deleteDataGroup(nDataGroup datagroup) throws nRequestTimedOutException, 
			nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		myDataGroupManager.deleteDataGroup(datagroup);
	}
	
	/**
	 * This will delete the supplied data groups
	 * 
	 * @param datagroups the nDataGroups to delete
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 * @throws nSecurityException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 */
	public void deleteDataGroup(nDataGroup[] datagroups) throws nRequestTimedOutException, 
			nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		myDataGroupManager.deleteDataGroup(datagroups);
	}
	
	/**
	 * Gets a handle to the default session data group.
	 * 
	 * @return handle to the default data group
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 */
	public nDataGroup getDefaultDataGroup() throws nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		// Passes false here and true in the listener overload, so calling this one differs from
		// passing a null listener to that one.
		return myDataGroupManager.getDefaultDataGroup(null, false);
	}
	
	/**
	 * Gets a handle to the default session data group and sets its listener.
	 * 
	 * @param listener a listener for the group
	 * @return handle to the default data group
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 */
	public nDataGroup getDefaultDataGroup(final nDataGroupListener listener) throws nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		return myDataGroupManager.getDefaultDataGroup(listener, true);
	}
	
	/**
	 * Get a list of all known nDataGroup objects.
	 * 
	 * @return array of all known nDataGroup objects
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	public nDataGroup[] getDataGroups() throws nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		return getDataGroups(null, null);
	}
	
	/**
	 * Get a list of all known nDataGroup objects matching the specified name
	 * 
	 * @param attribute name attribute to match by.
	 * @return array of matching nDataGroup objects
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	public nDataGroup[] getDataGroups(final String attribute) throws nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		return getDataGroups(attribute, null);
	}
	
	/**
	 * Get a list of all known nDataGroup objects, using the supplied default listener.
	 * 
	 * @param listener the default listener to use
	 * @return array of all known nDataGroup objects
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	public nDataGroup[] getDataGroups(final nDataGroupListener listener) throws nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		return getDataGroups(null, listener);
	}
	
	/**
	 * Get a list of all known nDataGroup objects matching the specified name
	 * 
	 * @param attribute name attribute to match by.
	 * @param listener the default listener to use
	 * @return array of matching nDataGroup objects
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	public nDataGroup[] getDataGroups(final String attribute, final nDataGroupListener listener) throws nRequestTimedOutException, 
	nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		return myDataGroupManager.getDataGroups(attribute, listener);
	}

	/**
	 * Returns the number of nDataGroup objects known to this session.
	 * 
	 * @return the number of nDataGroup objects
	 */
	public int getKnownGroupCount()
	{
		return myDataGroupManager.getKnownGroupCount();
	}

	protected void registerExtensionCallback(nServerExtensionCallback callback)
	{
		myConnectionManager.registerExtensionCallback(callback);
	}

	protected void sendExtensionData(long userType, byte[] aKey, nEventProperties properties) throws nSessionNotConnectedException, 
		nSessionPausedException, nRequestTimedOutException
	{
		// A null properties object sends a null dictionary. Otherwise the properties' own
		// dictionary is passed directly.
		fEventDictionary dict = null;
		if(properties != null)
		{
			dict = properties.myDictionary;
		}
		nServerExtensionEvent extEvt = new nServerExtensionEvent(userType, aKey, dict);
		// The response is not inspected; only exceptions thrown by writeEvent reach the caller.
		myEventProcessor.writeEvent(extEvt);
	}
}

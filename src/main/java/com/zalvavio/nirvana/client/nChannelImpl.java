/*
 * Client-side proxy for one channel or queue that turns each operation into a request event,
 * writes it through the connection manager's event processor and reads the reply. Most request
 * methods treat a reply of the same event type as success. Any other reply goes through a series
 * of nExceptionEventProcessor checks that may throw a specific exception, and otherwise ends in an
 * nUnexpectedResponseException built by handleUnexpectedResponse. Subscription state is split
 * between myChannelList, which holds the listener, connection listeners and the deleted flag, and
 * fields inherited from nChannelQueue such as myLastEID, mySelector and myWindowSize. Failed
 * subscribes undo their local registration, and reSubscribe reads that state before removing and
 * re-adding the subscription. setPublicStore must be called before any named-object lookup or
 * create, because those casts publicStore to nChannel.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nConnectionSubscribe;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nGetLastEID;
import com.zalvavio.nirvana.base.events.nGetLastStoredEID;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nPeekQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nChannelQueue;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nSubscriberMultiplexer;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

/**
 * nca, myLastEID, mySelector, myWindowSize, myAutoAck, myDurable, requestPurge and the other
 * fields used here without a declaration come from nChannelQueue.
 */
public class nChannelImpl extends nChannelQueue 
{
	/**
	 * Created once in the constructor with this channel as owner, and consulted for the current
	 * subscriber, connection listeners and the deleted state.
	 */
	private final nClientChannelList myChannelList;
	/**
	 * Set only by the durable addSubscriber and read by removeSubscriber to unregister the
	 * unacked-event manager; tidyUpConnections does not clear it.
	 */
	private nNamedObject myNamedObject;
	/**
	 * Stays null until setPublicStore is called; it is cast to nChannel every time a server named
	 * object is converted to an nDurable.
	 */
	private nAbstractChannel publicStore;
	/**
	 * Supplies the event processor for every write, the durable conversion helper and the
	 * server-provided session id.
	 */
	private final ClientConnectionManager myConnectionManager;
	/**
	 * Replaced with a new instance on each durable subscribe and unregistered from myNamedObject
	 * on removal.
	 */
	private nUnAckedEventManager unAckedEventManager;

	/**
	 * The window size starts at the global maximum of unacked events until a durable subscribe
	 * sets its own.
	 */
	protected nChannelImpl(com.zalvavio.nirvana.base.nChannelAttributes ca, nThreadManager manager,ClientConnectionManager connectionManager) throws nIllegalArgumentException
	{
		super(ca);
		myConnectionManager = connectionManager;
		myChannelList = new nClientChannelList(this, manager);
		myWindowSize = nConstants.getMaxUnackedEvents();
	} 
	
	/**
	 * All writes go through the connection manager's current event processor, so this object keeps
	 * no connection of its own.
	 */
	@Override
	protected nEvent writeEvent(nEvent ne, long timeout) 
	throws nSessionNotConnectedException, nSessionPausedException,  
	nRequestTimedOutException 
	{
		return myConnectionManager.getEventProcessor().writeEvent(ne, timeout);
	}

	/**
	 * Every request method in this class uses this no-timeout overload.
	 */
	@Override
	public nEvent writeEvent(nEvent ne) 
	throws nSessionNotConnectedException, nSessionPausedException,  
	nRequestTimedOutException 
	{
		return myConnectionManager.getEventProcessor().writeEvent(ne);
	}

	@Override
	public com.zalvavio.nirvana.base.nChannelAttributes getBaseChannelAttributes() {
		// Returns nca, the base attributes held by the superclass.
		return nca;
	}
	/**
	 * Find out the last EID allocated from the server for this channel
	 */
	protected long getLastEID() 
	throws nSecurityException, nChannelNotFoundException,
	nSessionNotConnectedException, nSessionPausedException, 
	nRequestTimedOutException, nUnexpectedResponseException 
	{
		// The same-type reply carries the EID; a different reply may become a security or
		// channel-not-found exception before falling back to an unexpected-response error.
		nEvent rev = writeEvent(new nGetLastEID(nca));

		if ( rev instanceof nGetLastEID)
		{
			return (((nGetLastEID)rev).getEID());
		}

		nExceptionEventProcessor.checkSecurityException(rev);
		nExceptionEventProcessor.checkChannelNotFound(rev);

		// handleUnexpectedResponse only builds the exception, so the caller must throw it.
		throw nChannelImpl.handleUnexpectedResponse(rev,"getLastEID");
	}
	/**
	 * Find out the last EID allocated from the server for this channel that is persisted
	 */
	protected long getLastStoredEID()
	throws nSecurityException, nChannelNotFoundException,
	nSessionNotConnectedException, nSessionPausedException, 
	nRequestTimedOutException, nUnexpectedResponseException
	{
		// Mirrors getLastEID but sends nGetLastStoredEID and reads the EID from that reply type.
		nEvent rev = writeEvent(new nGetLastStoredEID(nca));
		if(rev instanceof nGetLastStoredEID) {
			nGetLastStoredEID local = (nGetLastStoredEID)rev;
			return(local.getEID());
		} else {
			nExceptionEventProcessor.checkSecurityException(rev);
			nExceptionEventProcessor.checkChannelNotFound(rev);

			throw nChannelImpl.handleUnexpectedResponse(rev,"getLastStoredEID");
		}
	}
	public void delNamedObject(nNamedObject myObject) throws nSecurityException, nChannelNotFoundException, nNameDoesNotExistException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
	{
		// Rejects a named object whose channel is not this instance before anything is sent.
		validateNamedObjectOrigin(myObject);
		// Action code 1, with no name; the object is identified by the id set on the next line.
		nManageNamedSub req = new nManageNamedSub(nca,(byte) 1,null);
		req.setNameId(myObject.getID());

		nEvent ne = writeEvent(req);
		// Any nManageNamedSub reply counts as success; its content is not inspected.
		if ( ne instanceof nManageNamedSub)
		{
			return;
		}
		nExceptionEventProcessor.checkCommonExceptions(ne);
		nExceptionEventProcessor.checkNameDoesNotExist(ne);

		throw nChannelImpl.handleUnexpectedResponse(ne,"delNamedObject");
	}
	public void unbindNamedObject(nNamedObject myObject) throws nChannelNotFoundException, nNameDoesNotExistException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
	{
		// Action code 3 is sent with the object's id, after the same origin check as
		// delNamedObject.
		validateNamedObjectOrigin(myObject);
		nManageNamedSub req = new nManageNamedSub(nca,(byte) 3,null);
		req.setNameId(myObject.getID());

		nEvent ne = writeEvent(req);
		if ( ne instanceof nManageNamedSub)
		{
			return;
		}
		// Checks each exception kind one by one instead of calling checkCommonExceptions, and this
		// method declares no nSecurityException.
		nExceptionEventProcessor.checkSessionNotConnectedException(ne);
		nExceptionEventProcessor.checkRequestTimeoutException(ne);
		nExceptionEventProcessor.checkSessionPausedException(ne);
		nExceptionEventProcessor.checkChannelNotFound(ne);
		nExceptionEventProcessor.checkNameDoesNotExist(ne);

		throw nChannelImpl.handleUnexpectedResponse(ne,"unbindNamedObject");	}

	protected nDurable createDurable(nDurableAttributes attributes) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nNameAlreadyBoundException, nSelectorParserException
	{
		// Non-forced create, which sends action code 0.
		return createDurable(attributes, false);
	}
	public nDurable createDurable(nDurableAttributes attributes, boolean force) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nNameAlreadyBoundException, nSelectorParserException
	{
		// A clustered durable on a channel that is not cluster-wide is refused locally, before any
		// request is written.
		if(attributes.isClustered()) {
			if(!myChannelList.getAttributes().isClusterWide()) {
				throw new nUnexpectedResponseException("Channel is not cluster wide, yet the named object is request as being cluster wide");
			}
		}
		// Action code 0 by default, or 4 when force is true.
		int action = 0;
		if (force)
			action = 4;
		
		// The four booleans compare the one durable type against four values, so at most one of
		// them is true.
		nManageNamedSub req = new nManageNamedSub(nca, (byte) action, attributes.getName(),
				attributes.isPersistent(), attributes.isClustered(),attributes.getStartEID(), attributes.getType() == nDurableAttributes.nDurableType.Priority,
				attributes.getType() == nDurableAttributes.nDurableType.SharedQueued,
				attributes.getType() == nDurableAttributes.nDurableType.Shared,
				attributes.getType() == nDurableAttributes.nDurableType.Serial
				);
		// A selector is sent only for SharedQueued, Shared and Serial types; for any other type a
		// supplied selector is dropped without error.
		if((attributes.getType() == nDurableAttributes.nDurableType.SharedQueued ||
			attributes.getType() == nDurableAttributes.nDurableType.Shared ||
			attributes.getType() == nDurableAttributes.nDurableType.Serial) && attributes.getSelector() != null) {
			req.setSelector(attributes.getSelector());
		}

		nEvent ne = writeEvent(req);
		if ( ne instanceof nManageNamedSub)
		{
			nManageNamedSub ack = (nManageNamedSub)ne;

			// Converts the server's named object into an nDurable bound to publicStore, which must
			// already be set.
			return myConnectionManager.getDurableManagerHelper().convert((nChannel) publicStore, ack.getObject());	
		}

		nExceptionEventProcessor.checkCommonExceptions(ne);
		nExceptionEventProcessor.checkNameAlreadyBound(ne);
		nExceptionEventProcessor.checkSelectorParser(ne);

		// The error message reads createNamedObject, not createDurable.
		throw nChannelImpl.handleUnexpectedResponse(ne,"createNamedObject");	}

	public nDurable getNamedObject(String name) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException
	{
		// Action code 2 with a name looks up that single named object.
		nManageNamedSub req = new nManageNamedSub(nca,(byte) 2,name);

		nEvent ne = writeEvent(req);
		if ( ne instanceof nManageNamedSub)
		{
			nManageNamedSub ack = (nManageNamedSub)ne;

			nBaseNamedObject[] list = ack.getList();

			// Only the first list entry is used; a null or empty list returns null instead of
			// throwing nNameDoesNotExistException.
			if ( (list != null) && (list.length > 0) )
			{
				nBaseNamedObject nno = list[0];
				return myConnectionManager.getDurableManagerHelper().convert((nChannel) publicStore, nno);
			}
			else
			{
				return null;
			}
		}

		nExceptionEventProcessor.checkCommonExceptions(ne);
		nExceptionEventProcessor.checkNameDoesNotExist(ne);

		throw nChannelImpl.handleUnexpectedResponse(ne,"getNamedObject");
	}
	protected nDurable[] getNamedObject() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// Action code 2 with a null name; the reply list holds every named object on the channel.
		nManageNamedSub req = new nManageNamedSub(nca,(byte) 2,null);

		nEvent ne = writeEvent(req);
		if ( ne instanceof nManageNamedSub)
		{
			nManageNamedSub ack = (nManageNamedSub)ne;

			nBaseNamedObject[] list = ack.getList();
			// A null list gives an empty array, never null.
			if ( list == null )
			{
				list = new nBaseNamedObject[0];
			}

			nDurable[] qs = new nDurable[list.length];
			// Results keep the server's order, one converted nDurable per entry.
			for ( int i=0;i<list.length;i++)
			{
				nBaseNamedObject nno = list[i];
				nDurable namedObject = myConnectionManager.getDurableManagerHelper().convert((nChannel) publicStore, nno);

				qs[i] = namedObject;
			}
			return qs;

		}

		nExceptionEventProcessor.checkCommonExceptions(ne);

		throw nChannelImpl.handleUnexpectedResponse(ne,"getNamedObject");
	}

	protected nPeekQueue peekQueue(nQueuePeekContext qpc, int mode)
	throws nSecurityException, nChannelNotFoundException, 
	nSessionNotConnectedException, nSessionPausedException, 
	nRequestTimedOutException, nUnexpectedResponseException 
	{
		// All paging values come from the peek context; the caller gets the raw reply and reads
		// the events and continuation state from it.
		nEvent rev = writeEvent(new nPeekQueue(nca,qpc.getIndex(),qpc.getWindowSize(), qpc.hasMore(),qpc.getSelector(),mode));

		if ( rev instanceof nPeekQueue)
		{
			return((nPeekQueue)rev);
		}

		nExceptionEventProcessor.checkSecurityException(rev);
		nExceptionEventProcessor.checkChannelNotFound(rev);

		throw nChannelImpl.handleUnexpectedResponse(rev,"peekQueue");
	}

	protected int getEventCount() 
	throws nSecurityException, nChannelNotFoundException,
	nSessionNotConnectedException, nSessionPausedException, 
	nRequestTimedOutException, nUnexpectedResponseException 
	{

		// Sends the same request as getLastEID but reads the count field, so asking for both costs
		// two round trips.
		nEvent rev = writeEvent(new nGetLastEID(nca));

		if ( rev instanceof nGetLastEID)
		{
			return((( nGetLastEID )rev).getEventCount() );
		}

		nExceptionEventProcessor.checkSecurityException(rev);
		nExceptionEventProcessor.checkChannelNotFound(rev);

		throw nChannelImpl.handleUnexpectedResponse(rev,"getEventCount");
	}
	protected void purgeEvents(long start, long end, String selector, boolean sync, boolean sharedOnly) 
	throws nSecurityException, nChannelNotFoundException,
	nSessionNotConnectedException, nSessionPausedException, 
	nRequestTimedOutException, nUnexpectedResponseException 
	{
		nPurge evt = new nPurge(nca, start, end, selector, sharedOnly);
		// The sync flag decides whether the caller waits for a confirming reply.
		evt.setSyncFlag(sync);

		nEvent ne = writeEvent(evt);
		// Asynchronous purges return at once without looking at the reply.
		if ( !sync )
		{
			return;
		}
		else
		{
			if ( ne instanceof nPurge)
			{
				return;
			}
		}
		// Only a synchronous purge with a non-nPurge reply reaches these checks.
		nExceptionEventProcessor.checkSessionNotConnectedException(ne);
		nExceptionEventProcessor.checkSecurityException(ne);
		nExceptionEventProcessor.checkChannelNotFound(ne);

		throw nChannelImpl.handleUnexpectedResponse(ne,"purgeEvents");
	} 
	protected void publish(nConsumeEvent event, nMessageSigner signer) 
	throws nSessionNotConnectedException, nSessionPausedException, 
	nSecurityException, nMaxBufferSizeExceededException, 
	nPublishPausedException
	{
		// The consume event, the optional signer and the channel's unique id are converted into a
		// publish request.
		nPublished pubEvent = nConsumeEventConverter.nConsumeEventToPublishRequest(event, signer,nca.getUniqueId(),myConnectionManager);

		try
		{
			// The reply is discarded; a request timeout is caught and dropped, while the other
			// declared exceptions propagate.
			writeEvent(pubEvent);
		}
		catch(nRequestTimedOutException e)
		{ 
		}
	}

	public void addSubscriber(nEventListener es,String selector, long startEID) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException, nSelectorParserException
	{
		// Plain subscribe: no validator, and the listener is registered in the channel list.
		addSubscriber(es,selector,startEID,null,false);
	}
	public void resetSubscriber(nEventListener es,String selector, long startEID) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException, nSelectorParserException
	{
		// Passes isReSub as true, so the listener is not added to the channel list again and must
		// already be registered there.
		addSubscriber(es, selector, startEID, null, true);
	}
	protected void addSubscriber( nEventListener es,String selector,long startEID, nMessageValidator checker,boolean isReSub) 
	throws nSecurityException, nChannelNotFoundException, 
	nChannelAlreadySubscribedException, nSessionPausedException, 
	nSessionNotConnectedException, nRequestTimedOutException, 
	nUnexpectedResponseException, nSelectorParserException 
	{
		// Defaults: no priority ordering and a normal window.
		addSubscriber(es, selector, startEID, checker, isReSub, false,false);
	}
	public void addSubscriber( nEventListener es,String selector, long startEID, nMessageValidator checker,boolean isReSub, boolean maintainPriority,boolean infiniteWindow) 
	throws nSecurityException, nChannelNotFoundException, 
	nChannelAlreadySubscribedException, nSessionPausedException, 
	nSessionNotConnectedException, nRequestTimedOutException, 
	nUnexpectedResponseException, nSelectorParserException 
	{
		// For a first subscribe, addSub registers the listener and may throw
		// nChannelAlreadySubscribedException before anything is sent.
		if(!isReSub) {
			myChannelList.addSub(es, checker);
		}
	
		// Must run before the request is built, because the request carries the requestPurge value
		// that setupListener computes.
		setupListener(es);

		// Unlike the durable form, the second argument here is the start EID rather than a window
		// size.
		nUserSubscribe unsub = new nUserSubscribe(nca, startEID,selector, -1, -1,requestPurge,infiniteWindow);
		unsub.setMaintainPriority(maintainPriority);
		
		nEvent ne = null;
		try
		{
			ne = writeEvent(unsub);
		
		}
		catch(nSessionNotConnectedException e) {
			myChannelList.deleteSub();
			throw(e);
		} catch(nSessionPausedException e) { 
			myChannelList.deleteSub();
			throw(e);
		} catch(nRequestTimedOutException e) {
			myChannelList.deleteSub();
			throw(e);
		}
		// On success the start EID, selector and flags are stored, and reSubscribe later falls
		// back to mySelector.
		if ( ne instanceof nUserSubscribe)
		{
			myLastEID = startEID;
			mySelector = selector;
			myMaintainPriority = maintainPriority;
			myIsInfiniteWindow = infiniteWindow;
			return;
		}
		
		// The listener is removed before the exception checks, so every failure path below leaves
		// it unregistered.
		myChannelList.deleteSub();
		nExceptionEventProcessor.checkCommonExceptions(ne);
		nExceptionEventProcessor.checkChannelAlreadySubscribed(ne);
		nExceptionEventProcessor.checkSelectorParser(ne);

		throw nChannelImpl.handleUnexpectedResponse(ne,"addSubscriber");
	}
	/**
	 * Registers the listener locally and resets the start EID and selector without sending any
	 * subscribe request.
	 */
	public void setupSubscription(nEventListener es) throws nChannelAlreadySubscribedException
	{
		myChannelList.addSub(es, null);
		myLastEID = 0;
		mySelector = null;
		setupListener(es);
	}
	/**
	 * Recomputes requestPurge from scratch each time: a multiplexer decides for itself, a channel
	 * watcher always requests it, any other listener requests it only when the channel has publish
	 * keys, and otherwise it is false.
	 */
	private void setupListener(nEventListener es) {
		requestPurge = false;
		if(es instanceof nSubscriberMultiplexer) {
			requestPurge = ((nSubscriberMultiplexer)es).requestPurge();
		} else if (es instanceof nChannelWatcher) {
			requestPurge = true;
		} else if (nca.getPublishKeys() != null && nca.getPublishKeys().length > 0) {
			requestPurge = true;
		}
	}

	void reSubscribe(String selector,long startEID) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException
	{
		// The listener must be read before removeSubscriber, whose tidyUpConnections deletes it
		// from the channel list.
		nEventListener es = myChannelList.getSubscriber();
		removeSubscriber(true);
		
		// A null selector reuses the last subscribed selector, which tidyUpConnections leaves
		// intact.
		if ( selector == null )
		{
			selector = mySelector;
		}
		// Goes through the plain three-argument path, so validator, priority and infinite-window
		// settings return to their defaults.
		addSubscriber(es, selector, startEID);		
	}
	void reSubscribe(nNamedObject durable,String selector) 	throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, 
	nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException, nNameAlreadyBoundException, nNameDoesNotExistException, nIllegalArgumentException
	{
		nEventListener es = myChannelList.getSubscriber();
		// Window size and auto-ack are saved first because tidyUpConnections resets them to -1 and
		// false.
		int ws = myWindowSize;
		boolean ack = isAutoAck();
		
		removeSubscriber(true);
		// Re-subscribes with no validator and no priority listener, whatever the earlier
		// subscription used.
		addSubscriber(es, durable, selector,null, ack, ws,null);
	}
	public void addSubscriber(nEventListener es,nNamedObject durable, String selector, nMessageValidator checker,boolean autoAck, int windowSize, nNamedPriorityListener npl) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException, nNameAlreadyBoundException, nNameDoesNotExistException, nIllegalArgumentException
	{
		// The window size is stored before validateNamedObjectOrigin runs, so a rejected named
		// object still leaves it changed.
		myWindowSize = windowSize;
		validateNamedObjectOrigin(durable);
		// Each durable subscribe gets a fresh manager: the listener is wrapped so delivered events
		// pass through it, and the durable holds the same instance so removeSubscriber can
		// unregister it.
		unAckedEventManager = new nUnAckedEventManager();
		es = durable.wrapEventListener(es, unAckedEventManager);
		durable.registerUnackedEventManager(unAckedEventManager);
		myChannelList.addSub(es, checker);
		myChannelList.setNamedPriorityListener(npl);
		setupListener(es);
		myAutoAck = autoAck;
		myDurable = durable;
		myNamedObject = durable;
		
		// Shared and serial durables set isSharedNamedObject; tidyUpConnections does not reset
		// that flag.
		if(durable.isShared() || durable.isSerial()) {
			isSharedNamedObject = true;
		
			myWindowSize = windowSize;
		}
		// Sends the window size, the durable's id and the server-provided session id; the
		// infinite-window flag is always false here.
		nUserSubscribe unsub = new nUserSubscribe(nca, windowSize,selector, durable.getID(),myConnectionManager.getServerProvidedSessionID(),requestPurge, false);
		
		nEvent ne = null;
		try
		{
			ne = writeEvent(unsub);
		
		}
		catch(nSessionNotConnectedException e) {
			// On any transport failure tidyUpConnections clears the channel-list entry, auto-ack,
			// window size and durable, but the new unacked manager stays registered with the
			// durable.
			tidyUpConnections();
			throw(e);
		} catch(nSessionPausedException e) { 
			tidyUpConnections();
			throw(e);
		} catch(nRequestTimedOutException e) {
			tidyUpConnections();
			throw(e);
		}
		if ( ne instanceof nUserSubscribe)
		{
			// Only the selector is recorded on success; the other state was already set before the
			// write.
			mySelector = selector;
			return;
		}
		
		tidyUpConnections();
		nExceptionEventProcessor.checkCommonExceptions(ne);
		nExceptionEventProcessor.checkChannelAlreadySubscribed(ne);
		nExceptionEventProcessor.checkSelectorParser(ne);
		nExceptionEventProcessor.checkNameDoesNotExist(ne);
		nExceptionEventProcessor.checkNameAlreadyBound(ne);

		throw nChannelImpl.handleUnexpectedResponse(ne,"addSubscriber");
	}
	/**
	 * Resets local subscription state only and sends nothing; myNamedObject, isSharedNamedObject
	 * and the selector are left as they are.
	 */
	private void tidyUpConnections() {
		myChannelList.deleteSub();
		myAutoAck = false;
		myWindowSize = -1;
		myDurable = null;

	}

	public boolean isSubscribed() {
		return(myChannelList.isSubscribed());
	}

	public void startSubscribers()
	{
		// Delegates to the channel list.
		myChannelList.startSubscribers();
	}

	public void setPublicStore(nAbstractChannel basePublic) {
		// Must be set before any durable create or lookup.
		publicStore = basePublic;
	}

	public void removeSubscriber() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// Asynchronous removal.
		removeSubscriber(false);
	}
	public void removeSubscriber(boolean myRequestSync) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// Identifies the subscription by the channel's unique id plus the current durable id from
		// the superclass.
		nRemoveSub ne = new nRemoveSub(nca.getUniqueId(),getDurableId());
		ne.setSynchronous(myRequestSync);
		nEvent resp = writeEvent(ne);
		// A null reply or an event with id 17 needs nothing further; any other reply only passes
		// through these three checks and is otherwise ignored.
		if ( (resp == null) || (resp.getId() == 17))
		{
		}
		else
		{
			nExceptionEventProcessor.checkSessionPausedException(resp);
			nExceptionEventProcessor.checkSessionNotConnectedException(resp);
			nExceptionEventProcessor.checkRequestTimeoutException(resp);
		}

		// Local state is cleared only when no check threw; if one did, the subscription stays
		// recorded locally.
		tidyUpConnections();
		// Unregisters the manager from the last durable used.
		if ( myNamedObject != null )
		{
			myNamedObject.unregisterUnackedEventManager(unAckedEventManager);
		}
	}


	protected String getName()
	{
		return nca.getName();
	}


	protected void addConnectionListener(nChannelConnectionListener cl) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
	{
		// Asynchronous by default.
		addConnectionListener(cl,false);
	}
	protected void addConnectionListener(nChannelConnectionListener cl,boolean sync) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
	{
		// A null listener is a no-op and sends nothing.
		if ( cl != null )
		{
			// The same listener cannot be bound twice.
			if(myChannelList.containsListener(cl)) {
				throw new nIllegalArgumentException("A Connection Listener is already bound");
			}
			// The listener is added locally before the request, so if the write throws it stays in
			// the list.
			myChannelList.addConnectionListener(cl);

			nConnectionSubscribe ccs = new nConnectionSubscribe(nca,true);
			ccs.setSynchronous(sync);
			nEvent ne = writeEvent(ccs);

			// An illegal-argument reply throws; any other non-null reply goes to
			// checkUnexpectedExceptionEvent with a message saying no response was expected.
			nExceptionEventProcessor.checkIllegalArgument(ne);

			if ( ne != null )
			{
				nExceptionEventProcessor.checkUnexpectedExceptionEvent(ne,"Was not expecting any response to this request");
			}
		}
	}

	protected void removeConnectionListener(nChannelConnectionListener cl) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// The server-side connection subscription is cancelled only when the last local listener
		// is gone.
		myChannelList.delConnectionListener(cl);

		if ( !myChannelList.hasListeners() )
		{
			removeAllConnectionListener();
		}
	}

	protected void removeAllConnectionListener() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// Clears every local listener, then sends a connection unsubscribe whose reply is ignored.
		myChannelList.delAllConnectionListener();

		nConnectionSubscribe ccs = new nConnectionSubscribe(nca,false);

		writeEvent(ccs);

	}


	public nClientChannelList getChannelList() {
		return myChannelList;
	}

	protected int getType() {
		return nca.getType();
	}
	public void commitAllEventsUpToAndIncluding(long uptoEID) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
	{
		// A deleted queue refuses commits before any request is sent.
		if ( myChannelList.isDeleted() )
		{
			throw new nIllegalStateException("This queue object is obsolete please perform a findQueue and discard this object");
		}
		nEvent ne = writeEvent(nQueueTransactionStatus.createCommitEvent(nca, uptoEID));
		// A null reply or an event with id 90 needs no further handling; other replies are run
		// through four checks and ignored if none throws.
		if ( (ne == null) || (ne.getId() == 90) )
		{
		}
		else
		{
			nExceptionEventProcessor.checkIllegalStateException(ne);
			nExceptionEventProcessor.checkRequestTimeoutException(ne);
			nExceptionEventProcessor.checkSessionNotConnectedException(ne);
			nExceptionEventProcessor.checkSessionPausedException(ne);
		}
	}

	public void commitOnlyTheseEvents(long[] eids) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
	{
		// An empty array returns at once, before the deleted check and with no request; a null
		// array throws NullPointerException here.
		if ( eids.length == 0 )
		{
			return;
		}
		if ( myChannelList.isDeleted() )
		{
			throw new nIllegalStateException("This queue object is obsolete please perform a findQueue and discard this object");
		}
		nEvent ne = writeEvent(nQueueTransactionStatus.createCommitEvent(nca, eids));
		if ( (ne == null) || (ne.getId() == 90) )
		{
		}
		else
		{
			nExceptionEventProcessor.checkIllegalStateException(ne);
			nExceptionEventProcessor.checkRequestTimeoutException(ne);
			nExceptionEventProcessor.checkSessionNotConnectedException(ne);
			nExceptionEventProcessor.checkSessionPausedException(ne);
		}	
	}

	public void rollbackAllEventsUpToAndIncluding(long uptoEID) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
	{
		if ( myChannelList.isDeleted() )
		{
			throw new nIllegalStateException("This queue object is obsolete please perform a findQueue and discard this object");
		}
		// Same reply handling as the commit methods, with a rollback event.
		nEvent ne = writeEvent(nQueueTransactionStatus.createRollbackEvent(nca, uptoEID));
		if ( (ne == null) || (ne.getId() == 90) )
		{
		}
		else
		{
			nExceptionEventProcessor.checkIllegalStateException(ne);
			nExceptionEventProcessor.checkRequestTimeoutException(ne);
			nExceptionEventProcessor.checkSessionNotConnectedException(ne);
			nExceptionEventProcessor.checkSessionPausedException(ne);
		}
	}

	public void rollbackOnlyTheseEvents(long[] eids) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
	{
		// Empty arrays return before the deleted check, as in commitOnlyTheseEvents.
		if ( eids.length == 0 )
		{
			return;
		}
		if ( myChannelList.isDeleted() )
		{
			throw new nIllegalStateException("This queue object is obsolete please perform a findQueue and discard this object");
		}
		nEvent ne = writeEvent(nQueueTransactionStatus.createRollbackEvent(nca, eids));
		if ( (ne == null) || (ne.getId() == 90) )
		{
		}
		else
		{
			nExceptionEventProcessor.checkIllegalStateException(ne);
			nExceptionEventProcessor.checkRequestTimeoutException(ne);
			nExceptionEventProcessor.checkSessionNotConnectedException(ne);
			nExceptionEventProcessor.checkSessionPausedException(ne);
		}
	}
	public void processQueueEvent(long eid, boolean commit) throws nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nIllegalStateException
	{
		// Acts only when the subscriber is an EventConsumerWrapper around an
		// nQueueTransactionReader; in every other case the call does nothing.
		nEventListener el = getChannelList().getSubscriber();
		if(el instanceof nQueueAsyncReader.EventConsumerWrapper) {
			nQueueReader qr = ((nQueueAsyncReader.EventConsumerWrapper) el).getQueueReader();
			if(qr instanceof nQueueTransactionReader) {
				nQueueTransactionReader txn = (nQueueTransactionReader) qr;
				if(commit)
					txn.commit(eid);
				else
					txn.rollback(eid);
				return;
			}
		}
	}

	public void sendNamedAck(long[] eids, long groupId, boolean sync, boolean sharedOnly) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException
	{
		if(myChannelList.isDeleted()) {
			throw new nIllegalArgumentException("This channel object is obsolete please perform a findChannel and discard this object");
		}
		
		// Built like the rollback in sendNamedRollback, with only the last flag set to true
		// instead of false.
		nAckEvent ne  = new nAckEvent(nca,-1,groupId, eids,sharedOnly,true);
		ne.setSynchronous(sync);
		nEvent r = writeEvent(ne);
		// An exception reply is logged as fatal and the method returns without throwing and
		// without updating myLastAck.
		if(r instanceof nExceptionEvent) {
			nExceptionEvent x = (nExceptionEvent)r;
			nConstants.logger.fatal(nExceptionFactory.getException(x.getExceptionId(), x.getMessage()));
			return;
		}
		nExceptionEventProcessor.checkSessionPausedException(ne);
		nExceptionEventProcessor.checkRequestTimeoutException(ne);
		nExceptionEventProcessor.checkSessionNotConnectedException(ne);
		nExceptionEventProcessor.checkIllegalArgument(ne);
		// myLastAck takes the array's last element, not its largest: eids {5, 9, 7} set it to 7;
		// an empty array leaves it unchanged.
		if(eids.length > 0) {
			myLastAck = eids[eids.length-1];
		}
	}
	public void sendNamedRollback(long[] eids, long groupId, boolean sync, boolean sharedOnly) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException
	{
		if(myChannelList.isDeleted()) {
			throw new nIllegalArgumentException("This channel object is obsolete please perform a findChannel and discard this object");
		}
		
		// Same event as sendNamedAck with the last flag false; the reply is ignored and myLastAck
		// is not touched.
		nAckEvent ne = new nAckEvent(nca,-1,groupId, eids,sharedOnly,false);
		ne.setSynchronous(sync);
		writeEvent(ne);
	}

	
	static nUnexpectedResponseException handleUnexpectedResponse(nEvent ne, String where)
	{
		// Builds the message from the caller name and the reply: an exception event with id 3 and
		// message "denied" from getLastEID gives "getLastEID <reply class> [3]: denied"; a null
		// reply gives only the caller name.
		if ( ne != null )
		{
			if ( ne instanceof nExceptionEvent)
			{
				return(new nUnexpectedResponseException(where+" "+ne.getClass().getName()+" ["+((nExceptionEvent)ne).getExceptionId()+"]: "+((nExceptionEvent)ne).getMessage()));
			}

			// Non-exception replies are described by their class name and toString.
			return(new nUnexpectedResponseException(where+" "+ne.getClass().getName()+" "+ne.toString()));
		}

		return(new nUnexpectedResponseException(where));
	}

	public nConsumeEvent convertPublishedToConsumeEvent(nPublished pr)
	{
		// Delegates to the shared converter, the reverse of the conversion used in publish.
		return(nConsumeEventConverter.nPublishedTonConsumeEvent(pr));
	}

	public fEventDictionary getBaseDictionary(nEventProperties props) {
		return(props.getBaseDictionary());
	}
	public boolean isQueue()
	{
		return myChannelList.isQueue();
	}
	private void validateNamedObjectOrigin(nNamedObject object) throws nIllegalArgumentException {
		// Requires the object's channel to equal this implementation instance; a null object
		// throws NullPointerException.
		if(!object.getChannel().equals(this)) {
			throw new nIllegalArgumentException("This named object is not valid for use with this channel object");
		}
	}
}

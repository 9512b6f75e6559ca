/*
 * Applies a durable subscription command on every hidden connection of a store group after the
 * request has been sent. processEventOutbound only logs and wraps the event. processEventInbound
 * switches on the original event's command and runs the matching helper, which loops over
 * connection indexes, acts on the channel or durable at that index and counts failures. When every
 * connection fails, each helper returns an nExceptionEvent, and every helper except getDurable
 * also hands the exception to the store manager's exception listener. On any success the original
 * event is returned, and for add and get it carries a list holding the durable group's base named
 * object.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.DurableGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIndexedDurable;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

class nManageNamedSubHandler extends EventHandler {

    private final nStoreManagerImpl storeManager;
    /**
     * Unwraps a client channel to its base channel so createDurable, delNamedObject,
     * getNamedObject and unbindNamedObject can be called on it.
     */
    private final nStoreManagerHelper storeManagerHelper;

    nManageNamedSubHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManagerp) {
        // 85 is the event id this handler is registered under.
        super(85, eventProcessor);
        this.storeManager = storeManagerp;
        this.storeManagerHelper = storeManagerp.getStoreManagerHelper();
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent originalEvent) {
        nManageNamedSub originalSubEvent = (nManageNamedSub) originalEvent;
        
        HSLogger.println(fLogLevel.TRACE, "Sending durable: " + originalSubEvent.getName() + " operation: " + originalSubEvent.getCommand() + " to connection: " + eventProcessor.getHiddenConnectionsIDs());
        
        // Unlike the make-channels handler, this wrapper is built without the event processor.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), originalSubEvent);
    }



    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper multiplexWrapper) {
        // The replies held in the wrapper are not read here; each helper acts directly on the
        // per-connection channels or durables.
        nManageNamedSub nManageNamedSub = (com.zalvavio.nirvana.base.events.nManageNamedSub) multiplexWrapper.getOriginalEvent();
        // 0 and 4 both add a durable, and 4 sets shouldAddOrFail; 1 deletes, 2 gets, 3 unbinds and
        // 5 rebuilds the selector.
        switch (nManageNamedSub.getCommand()) {
            case 0:
                HSLogger.println(fLogLevel.TRACE, "Received durable: " + nManageNamedSub.getName() + " creation response event with command Add from connection: " + eventProcessor.getHiddenConnectionsIDs());
                return addDurable(nManageNamedSub, false);
            case 1:
                HSLogger.println(fLogLevel.TRACE, "Received durable: " + nManageNamedSub.getName() + " deletion response event from connection: " + eventProcessor.getHiddenConnectionsIDs());
                return deleteDurable(nManageNamedSub);
            case 2:
                // A get is only handled by name, because getDurable looks up and fetches the
                // durable by its name.
                if (nManageNamedSub.getName() == null) {
                    throw new UnsupportedOperationException();
                }
                HSLogger.println(fLogLevel.TRACE, "Received durable: " + nManageNamedSub.getName() + " get response event from connection: " + eventProcessor.getHiddenConnectionsIDs());
                return getDurable(nManageNamedSub);
            case 6:
                throw new UnsupportedOperationException();
            case 3:
                HSLogger.println(fLogLevel.TRACE, "Received durable: " + nManageNamedSub.getName() + " unbind response event from connection: " + eventProcessor.getHiddenConnectionsIDs());
                return unBindDurable(nManageNamedSub);
            case 4:
                HSLogger.println(fLogLevel.TRACE, "Received durable: " + nManageNamedSub.getName() + " creation response event with command AddOrFail from connection: " + eventProcessor.getHiddenConnectionsIDs());
                return addDurable(nManageNamedSub, true);
            case 5:
                HSLogger.println(fLogLevel.TRACE, "Received durable: " + nManageNamedSub.getName() + " rebuild response event from connection: " + eventProcessor.getHiddenConnectionsIDs());
                return rebuildSelector(nManageNamedSub);
        }
        throw new UnsupportedOperationException();
    }



    private nEvent addDurable(nManageNamedSub nManageNamedSub, boolean shouldAddOrFail) {

        //looks up the store group by the channel attributes id
        StoreGroup storeList = storeManager.getStoreList(nManageNamedSub.getChannelAttributesId());

        // Indexed by connection; a slot stays null where the connection had no store or creation
        // threw.
        nDurable[] durableArray = new nDurable[eventProcessor.getCountOfConnections()];
        // The type comes from the first flag set, checked in the order priority, queued, shared,
        // serial, and Named when none is set; an event that is both queued and shared gets
        // SharedQueued.
        nDurableAttributes.nDurableType durableAttribute = nDurableAttributes.nDurableType.Named;
        if (nManageNamedSub.isPriorityEnabled()) {
            durableAttribute = nDurableAttributes.nDurableType.Priority;
        } else if (nManageNamedSub.isQueued()) {
            durableAttribute = nDurableAttributes.nDurableType.SharedQueued;
        } else if (nManageNamedSub.isShared()) {
            durableAttribute = nDurableAttributes.nDurableType.Shared;
        } else if (nManageNamedSub.isSerial()) {
            durableAttribute = nDurableAttributes.nDurableType.Serial;
        }

        int countOfFailures = 0;
        nBaseClientException exception = null;
        for (int i = 0; i < eventProcessor.getCountOfConnections(); i++) {

            // The store group's hidden list is read at the same index as the connection, so slot i
            // of each array refers to connection i.
            nChannel channel = (nChannel) storeList.getHiddenStoreList()[i];

            if (channel == null) {
                countOfFailures++;
            } else {
                //attempts to create a durable on all stores
                try {
                    // The attributes are built inside the try, so any listed exception they raise
                    // is caught and counted like a failed createDurable.
                    nDurableAttributes durableAttributes = nDurableAttributes.create(durableAttribute, nManageNamedSub.getName());
                    durableArray[i] = storeManagerHelper.getBaseChannel(channel).createDurable(durableAttributes,
                                    shouldAddOrFail);
                } catch (nIllegalArgumentException | nNameAlreadyBoundException
                                | nUnexpectedResponseException | nSecurityException
                                | nRequestTimedOutException | nChannelNotFoundException
                                | nSelectorParserException | nSessionPausedException
                                | nSessionNotConnectedException e) {
                    HSLogger.println(fLogLevel.FATAL, "Exception during durable creation: " + nManageNamedSub.getName() + " on connection: " + ((ClientConnectionManager) eventProcessor.getClientConnectionsHidden().get(i)).getSessionInfo() + " " + e.getMessage(), e);
                    // Only the last caught exception is kept, and it is the one reported if every
                    // connection fails.
                    exception = e;
                    countOfFailures++;
                }
            }
        }

        // Partial success still builds a durable group from the array with nulls in it.
        // When every failure came from a missing store, that is reported as not connected.
        if (countOfFailures == eventProcessor.getCountOfConnections()) {
        	
        	if (exception == null) {
        		exception = new nSessionNotConnectedException("Durable creation for: " + eventProcessor.getHiddenConnectionsIDs());
        	}
        	// The listener is told before the exception event is returned to the caller.
        	storeManager.getExceptionListener().processException(exception);
        	
            return new com.zalvavio.nirvana.base.events.nExceptionEvent(exception.getID(), exception.getMessage(), true);

        } else {
            // The group is built from the array with its null slots; with 3 connections and one
            // failure it holds two durables and one null.
            DurableGroup durableGroup = storeList.getDurableManager().createDurable(nManageNamedSub, durableArray);
            nManageNamedSub.setList(new nBaseNamedObject[]{durableGroup.getBaseNamedObject()});
            return nManageNamedSub;

        }
    }

    
    
    /**
     * The durable group is looked up by name id, and the durable at each connection's index is
     * deleted on that connection's channel.
     */
    private nEvent deleteDurable(nManageNamedSub nManageNamedSub) {

        //looks up the store group by the channel attributes id
        StoreGroup storeList = storeManager.getStoreList(nManageNamedSub.getChannelAttributesId());


        int countOfFailures = 0;

        nBaseClientException exception = null;
        for (int i = 0; i < eventProcessor.getCountOfConnections(); i++) {
            nChannel foundChannel = (nChannel) storeList.getHiddenStoreList()[i];

            if (foundChannel == null) {
                countOfFailures++;
            } else {

                // A missing group skips the connection without counting a failure, so with every
                // channel present and no group the count stays 0 and the original event is
                // returned.
                DurableGroup durableGroup = storeList.getDurableManager().getDurableGroup(nManageNamedSub.getNameId());
                if (durableGroup == null) {
                    continue;
                }
                try {
                    //tells the store to delete
                    storeManagerHelper.getBaseChannel(foundChannel).delNamedObject(
                                                                                   durableGroup.getHiddenDurableList()[i]);
                } catch (nSecurityException | nNameDoesNotExistException |
                        nChannelNotFoundException | nSessionNotConnectedException | nRequestTimedOutException |
                        nSessionPausedException | nIllegalArgumentException | nUnexpectedResponseException e) {
                    countOfFailures++;
                    exception = e;
                    HSLogger.println(fLogLevel.FATAL, "Exception while deleting durable: " + nManageNamedSub.getName() + " on connection: " + ((ClientConnectionManager) eventProcessor.getClientConnectionsHidden().get(i)).getSessionInfo() + " " + e.getMessage(), e);
                }
            }
        }

        // As in addDurable, failures caused only by missing stores leave exception null and are
        // reported as a not-connected exception.
        if (countOfFailures == eventProcessor.getCountOfConnections()) {
            
        	if (exception == null) {
        		exception = new nSessionNotConnectedException("Durable deletion for: " + eventProcessor.getHiddenConnectionsIDs());
        	}
        	storeManager.getExceptionListener().processException(exception);
        	
            return new com.zalvavio.nirvana.base.events.nExceptionEvent(exception.getID(), exception.getMessage(), true);
        } else {
            return nManageNamedSub;
        }
    }

    

    /**
     * Looks the group up by name, unlike delete and unbind, which use the name id; an existing
     * group is reused, and otherwise the durable is fetched from each connection and a new group
     * is recorded.
     */
    private nEvent getDurable(nManageNamedSub nManageNamedSub) {

        //looks up the store group by the channel attributes id
        StoreGroup storeList = storeManager.getStoreList(nManageNamedSub.getChannelAttributesId());


        DurableGroup durableGroup = storeList.getDurableManager().getDurableGroup(nManageNamedSub.getName());

        if (durableGroup == null) {
            nDurable[] durables = new nDurable[eventProcessor.getCountOfConnections()];



            int countOfFailures = 0;
            nBaseClientException baseClientException = null;
            for (int i = 0; i < eventProcessor.getCountOfConnections(); i++) {
                nChannel foundChannel = (nChannel) storeList.getHiddenStoreList()[i];

                if (foundChannel == null) {
                    countOfFailures++;
                } else {
                    try {
                        // A connection that throws leaves its slot null and counts as a failure.
                        durables[i] = storeManagerHelper.getBaseChannel(foundChannel).getNamedObject(nManageNamedSub.getName());
                    } catch (nUnexpectedResponseException | nNameDoesNotExistException |
                            nSecurityException | nRequestTimedOutException | nChannelNotFoundException |
                            nSessionPausedException | nSessionNotConnectedException e) {
                        baseClientException = e;
                        countOfFailures++;
                    }

                }
            }
            if (countOfFailures == eventProcessor.getCountOfConnections()) {
            	
            	
            	if (baseClientException == null) {
            		baseClientException = new nSessionNotConnectedException("Durable get for: " + eventProcessor.getHiddenConnectionsIDs());
            	}
                // Unlike the other helpers, this path does not notify the store manager's
                // exception listener.
                return new nExceptionEvent(baseClientException.getID(), baseClientException.getMessage(), true);

            } else {
                // Recorded through the durable manager so a later get by the same name finds this
                // group instead of fetching again.
                durableGroup = storeList.getDurableManager().createDurable(nManageNamedSub, durables);
            }
        }

        nManageNamedSub.setList(new nBaseNamedObject[]{durableGroup.getBaseNamedObject()});
        return nManageNamedSub;

    }

    /**
     * Works like deleteDurable but unbinds the durable at each connection's index instead of
     * deleting it.
     */
    private nEvent unBindDurable(nManageNamedSub nManageNamedSub) {

        //looks up the store group by the channel attributes id
        StoreGroup storeList = storeManager.getStoreList(nManageNamedSub.getChannelAttributesId());


        int countOfFailures = 0;

        nBaseClientException exception = null;
        for (int i = 0; i < eventProcessor.getCountOfConnections(); i++) {
            nChannel foundChannel = (nChannel) storeList.getHiddenStoreList()[i];

            if (foundChannel == null) {
                countOfFailures++;
            } else {

                DurableGroup durableGroup = storeList.getDurableManager().getDurableGroup(nManageNamedSub.getNameId());
                // A missing group skips the connection without counting it as a failure.
                if (durableGroup == null) {
                    continue;
                }

                try {
                    //tells the store to unbind
                    storeManagerHelper.getBaseChannel(foundChannel).unbindNamedObject(
                                                                                      durableGroup.getHiddenDurableList()[i]);
                } catch (nNameDoesNotExistException | nChannelNotFoundException |
                        nSessionNotConnectedException | nRequestTimedOutException | nSessionPausedException |
                        nIllegalArgumentException | nUnexpectedResponseException e) {
                    countOfFailures++;
                    exception = e;
                    HSLogger.println(fLogLevel.FATAL, "Exception while unbinding durable: " + nManageNamedSub.getName() + " on connection: " + ((ClientConnectionManager) eventProcessor.getClientConnectionsHidden().get(i)).getSessionInfo() + " " + e.getMessage(), e);
                }
            }
        }

        // Missing stores alone leave exception null, so the fallback not-connected exception is
        // created before the listener is called.
        if (countOfFailures == eventProcessor.getCountOfConnections()) {
        	
        	if (exception == null) {
        		exception = new nSessionNotConnectedException("Durable unbind for: " + eventProcessor.getHiddenConnectionsIDs());
        	}
        	storeManager.getExceptionListener().processException(exception);
        	
            return new com.zalvavio.nirvana.base.events.nExceptionEvent(exception.getID(), exception.getMessage(), true);
        } else {
            return nManageNamedSub;
        }

    }



    /**
     * Does not consult the store list's channels; it rebuilds the selector on each durable held in
     * the group for the event's name id.
     */
    private nEvent rebuildSelector(nManageNamedSub nManageNamedSub) {

        //looks up the store group by the channel attributes id
        StoreGroup storeList = storeManager.getStoreList(nManageNamedSub.getChannelAttributesId());
        int countOfFailures = 0;
        nBaseClientException nBaseClientException = null;
        for (int i = 0; i < eventProcessor.getCountOfConnections(); i++) {


            // A missing group skips every index, so the failure count stays 0 and the original
            // event is returned.
            DurableGroup durableGroup = storeList.getDurableManager().getDurableGroup(nManageNamedSub.getNameId());
            if (durableGroup == null) {
                continue;
            }

            // A connection whose durable slot is null counts as a failure.
            if (durableGroup.getHiddenDurableList()[i] == null) {
                countOfFailures++;
            } else {
                // Each durable is cast to nIndexedDurable before its selector is rebuilt with the
                // event's selector.
                try {
                    //rebuild the selector
                    ((nIndexedDurable) durableGroup.getHiddenDurableList()[i]).rebuildSelector(nManageNamedSub.getSelector());
                } catch (nSessionNotConnectedException | nRequestTimedOutException |
                        nSessionPausedException | nIllegalArgumentException e) {
                    countOfFailures++;
                    nBaseClientException = e;
                    HSLogger.println(fLogLevel.FATAL, "Exception while rebuilding durable selector: " + nManageNamedSub.getName() + " on connection: " + ((ClientConnectionManager) eventProcessor.getClientConnectionsHidden().get(i)).getSessionInfo() + " " + e.getMessage(), e);
                }
            }
        }

        if (countOfFailures == eventProcessor.getCountOfConnections()) {
        	
        	// The last caught exception is the one passed to the listener and used to build the
        	// returned event.
        	storeManager.getExceptionListener().processException(nBaseClientException);
        	
            return new com.zalvavio.nirvana.base.events.nExceptionEvent(nBaseClientException.getID(), nBaseClientException.getMessage(), true);
        } else {
            return nManageNamedSub;
        }

    }




}

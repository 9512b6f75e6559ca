/*
 * Resolves a store lookup across all underlying connections and merges the answers into one store
 * entry. The outbound path wraps the find for every connection. The inbound path walks the
 * per-connection replies by index. It records a failure for each connection that gave no reply or
 * a reply whose id is not 5, and keeps the channel attributes from the rest. If any connection
 * answered, a copy of the first attributes found gets a new unique id and is registered with the
 * store manager along with every connection's attributes. That copy is then returned inside the
 * original request.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nUserFind;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.List;

/**
 * This class handles the nUserFind event for the EventProcessor.
 *
 */
class nUserFindHandler extends EventHandler{
  private final nStoreManagerImpl storeManager;
  /**
   * Taken once from the event processor at construction, and read by the same index i as the reply
   * array below.
   */
  private final List<ClientConnectionManager> ccms;


  nUserFindHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager) {
    super(5, eventProcessor);
    this.storeManager = storeManager;
    this.ccms = eventProcessor.getClientConnectionsHidden();
  }

  @Override
  OutgoingEventMultiplexWrapper processEventOutbound(nEvent eArg) {
    nUserFind uf = (nUserFind) eArg;

    HSLogger.println(fLogLevel.TRACE, "Sending userFind event for store: " + uf.getChannelAttributes().getName() + " to: " + eventProcessor.getHiddenConnectionsIDs() + " ");
    // No explicit per-connection array is built here; the wrapper is built from the event
    // processor itself.
    return new OutgoingEventMultiplexWrapper(Thread.currentThread(), uf, eventProcessor);
  }

  @Override
  nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper) {
    final nUserFind originalRequest = (nUserFind) wrapper.getOriginalEvent();
    final nSynchronousCallbackWrapper[] allResponses = (nSynchronousCallbackWrapper[]) wrapper.getOutgoingEventWrappers();

    nChannelAttributes[] attributesArray = new nChannelAttributes[eventProcessor.getCountOfConnections()];

    nChannelAttributes firstChannelAttributes = null;
    nBaseClientException exceptionFound = null;

    // Each later failure overwrites exceptionFound, so only the last one is kept, and it is
    // reported only if no connection succeeds.
    for(int i=0;i<allResponses.length;i++) {
      if (allResponses[i] == null || allResponses[i].getInboundEvent() == null) {
        exceptionFound = new nSessionNotConnectedException(" for connection: " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo());
      } else {
        nEvent response = allResponses[i].getInboundEvent();
      if (response.getId() != 5) {
        nBaseClientException ncfe = null;
        String stringToFormat = "During finding store : %s an issue was raised against : %s connection will be excluded from further processing with this store. Reason : %s";
        // Every failing reply, whatever its kind, is registered with the exception validator under
        // 38, together with the store name and that connection's session id, before the exception
        // is built.
        storeManager.getExceptionValidator().addInnerSessionException(
            38,
            originalRequest.getChannelAttributes().getName(),
            ccms.get(i).getClientAllocatedSessionID());
        // Id 40 is cast to nSecurity, while 75 and 114 are both cast to nExceptionEvent and
        // handled identically.
        if (response.getId() == 40) {
            nSecurity sd = (nSecurity) response;

          ncfe = new nSecurityException(String.format(stringToFormat,originalRequest.getChannelAttributes().getName(),ccms.get(i).getSessionInfo(),sd.getMessage()));
        } else if (response.getId() == 75) {
            nExceptionEvent nee = (nExceptionEvent) response;
            ncfe = nExceptionFactory.getException(nee.getExceptionId(),
                String.format(stringToFormat,originalRequest.getChannelAttributes().getName(),ccms.get(i).getSessionInfo(),nee.getMessage()));
        } else if (response.getId() == 114) {
            nExceptionEvent nee = (nExceptionEvent) response;
            ncfe = nExceptionFactory.getException(nee.getExceptionId(),
                String.format(stringToFormat,originalRequest.getChannelAttributes().getName(),ccms.get(i).getSessionInfo(),nee.getMessage()));
        } else {
          ncfe = new nUnexpectedResponseException("We have encountered an unexpected problem processing the find request, was not expecting a response of "
              + response.getClass().toString() +" with toString of "+ response.toString());
        }

        HSLogger.println(fLogLevel.WARN, ncfe.getMessage());

        exceptionFound = ncfe;
        continue;
      }

      // Slot i holds this connection's attributes, while failed connections leave null in their
      // slot.
      attributesArray[i] = ((nUserFind)response).getChannelAttributes();
      HSLogger.println(fLogLevel.TRACE, "Received response for userFind event found: " + attributesArray[i].getName()+ " from connection: " + ccms.get(i).getSessionInfo());
      // Example with three connections where connection 1 replies with id 40: attributesArray
      // becomes [a0, null, a2], firstChannelAttributes is a0, and the security exception is not
      // returned because a success exists.
      if (firstChannelAttributes == null) {
        firstChannelAttributes = attributesArray[i];
      }
    } }

    if (firstChannelAttributes == null) {
      return new nExceptionEvent(exceptionFound.getID(), exceptionFound.getMessage(), true);
    }

    // The new unique id is given to the copy, not to the reply's own attributes object.
    nChannelAttributes regeneratedChannelAttributes = new nChannelAttributes(firstChannelAttributes);
    regeneratedChannelAttributes.regenerateUniqueId();

    // If the found mode differs from the requested one, nothing is registered, yet the request is
    // still returned below with the regenerated attributes.
    if (regeneratedChannelAttributes.getChannelMode() == originalRequest.getChannelAttributes().getChannelMode()) {
      // channel mode 101 denotes a queue
      if (regeneratedChannelAttributes.getChannelMode() == 101) {
        storeManager.createAndPutQueue(regeneratedChannelAttributes, attributesArray);
      } else {
        storeManager.createAndPutChannel(regeneratedChannelAttributes, attributesArray);
      }
    }

    originalRequest.setChannelAttributes(regeneratedChannelAttributes);
    return originalRequest;
  }

}

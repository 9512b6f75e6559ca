/*
 * Completes a batched find-and-subscribe request when its response arrives at slot 72. Result i is
 * paired by position with subscription attributes i from the original request. A
 * channel-attributes result creates and caches the channel, subscribes the listener and records
 * the channel; any other result records exception i.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.nirvana.base.clientimpl.CommonStaticMethods;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nFindAndSubscribe;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nSubscriptionAttributes;

class nFindAndSubscribeHandler extends ClientEventHandler
{
    private final nStoreManagerImpl myStoreManager;

    nFindAndSubscribeHandler(ClientEventDispatcher clientEventDispatcher, nStoreManagerImpl sm)
    {
        super(72, clientEventDispatcher);
        this.myStoreManager = sm;
    }

    @Override
    void handleClientResponseEvent(nEvent originalRequest, nEvent response)
    {
        nFindAndSubscribe lastFindEvent = (nFindAndSubscribe) response;
        nChannelAttributes[] attributes = lastFindEvent.getAttributes();
        // Read with the same index i as the results below, so the response must keep these arrays
        // aligned.
        nBaseClientException[] nbce = CommonStaticMethods.getChannelAttributesException(lastFindEvent);
        fExternalable[] results = lastFindEvent.getResults();
        nSubscriptionAttributes[] subAttribs =
                (nSubscriptionAttributes[]) ((nFindAndSubscribe) originalRequest).getOriginalAttributes();
        nChannel[] origChans = new nChannel[attributes.length];
        for (int i = 0; i < results.length; i++)
        {
            // A null entry fails this test and takes the exception branch.
            if (results[i] instanceof nChannelAttributes)
            {
                nChannelAttributes tmpAttrib = (nChannelAttributes) results[i];
                if (tmpAttrib != null)
                {
                    try
                    {
                        origChans[i] = this.myStoreManager.createAndPutChannel(tmpAttrib);
                        // The subscription is set up on the cached entry found by the attributes'
                        // unique id, once the channel has been created and put.
                        this.myStoreManager.getBaseChannelListFromCache(tmpAttrib.getUniqueId()).setupSubscription(subAttribs[i].getListener());
                        subAttribs[i].setChannel(origChans[i]);
                    }
                    catch (Exception ex)
                    {
                        // A failure is only logged, and setChannel is skipped if an earlier step
                        // threw, so these attributes may end up with neither a channel nor an
                        // exception.
                        Constants.logger.error(ex);
                    }
                }
            }
            else
            {
                // Resets the stored exception's stack trace to this thread's current point before
                // it is handed over.
                nbce[i].fillInStackTrace();
                subAttribs[i].setException(nbce[i]);
            }
        }
    }
}

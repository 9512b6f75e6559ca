/*
 * Splits an event whose payload exceeds a fixed byte size into consecutive fragments that
 * nConsumeEventFragmentReader can rejoin, and publishes smaller events whole. Each instance is
 * built either around a channel or around another publisher. With a channel, all fragments go out
 * in one transaction that is committed at the end; with a publisher, each fragment is handed to it
 * directly. A null publisher field selects the transaction path.
 */
package com.zalvavio.nirvana.client;

public class nConsumeEventFragmentWriter implements nEventPublisher
{
    private nAbstractChannel myStore;
    private final nEventPublisher myPublisher;
    /**
     * Maximum payload bytes per published event, always greater than zero after construction.
     */
    private int mySize;

    /**
     * 
     * @param aStore the store we will be publishing to
     * @param aMaxSize the number of bytes per event to be sent to the server, must be greater than 0
     */
    public nConsumeEventFragmentWriter(nAbstractChannel aStore, int aMaxSize) throws nIllegalArgumentException
    {
        if (aMaxSize <= 0)
        {
            throw new nIllegalArgumentException("Max size is the number of bytes per event to be sent to the server, must be greater then 0");
        }

        if (aStore == null)
        {
            throw new nIllegalArgumentException("Null store");
        }
        myStore = aStore;
        mySize = aMaxSize;
        // Left null so that publish takes the transaction path for this store.
        myPublisher = null;
    }
    
    /**
     * 
     * @param aPublisher the publisher we will be publishing to
     * @param aMaxSize the number of bytes per event to be sent to the server, must be greater than 0
     */
    public nConsumeEventFragmentWriter(nEventPublisher aPublisher, int aMaxSize) throws nIllegalArgumentException
    {
        if (aMaxSize <= 0)
        {
            throw new nIllegalArgumentException("Max size is the number of bytes per event to be sent to the server, must be greater then 0");
        }

        if (aPublisher == null)
        {
            throw new nIllegalArgumentException("Null store");
        }
        // myStore is not set here, since publish uses it only when no publisher is present.
        myPublisher = aPublisher;
        mySize = aMaxSize;
    }

    public void publish(nConsumeEvent aEvent) throws nTransactionException, nSessionPausedException,
            nSessionNotConnectedException, nSecurityException, nRequestTimedOutException,
            nUnexpectedResponseException, nChannelNotFoundException, nIllegalArgumentException, nMaxBufferSizeExceededException
    {
        if (aEvent == null)
        {
            throw new nIllegalArgumentException("Null event");
        }

        if (aEvent.getEventData() == null)
        {
            throw new nIllegalArgumentException("Null event data");
        }

        byte[] data = aEvent.getEventData();

        if (data.length > mySize)
        {
            // Ceiling division: 2500 bytes with a size of 1000 gives 2, plus 1 for the 500-byte
            // remainder, so 3 fragments.
            int eventNum = data.length / mySize;
            if (data.length % mySize != 0)
            {
                eventNum++;
            }

            // Only the first fragment carries the original properties, or the tag when there were
            // none, along with the index of the last fragment. Later fragments get fresh
            // properties holding only their own index, because props is replaced after each
            // publish.
            nEventProperties props;
            if (aEvent.getProperties() != null)
            {
                props = new nEventProperties(aEvent.getProperties());
            }
            else
            {
                props = new nEventProperties();
                props.put("nrvpub.tag", aEvent.getEventTag());
            }
            props.put("nrvpub.fragments", eventNum-1);
                    
            nTransaction trans = null;
            if (myPublisher == null)
            {
                trans = nTransactionFactory.create(new nTransactionAttributes(myStore));
            }
             
            // len stays at the full size until the last fragment, which takes the remainder; in
            // the example above, the fragments cover bytes 0-999, 1000-1999 and 2000-2499.
            int len = mySize;
            for(int i=0;i<eventNum;i++)
            {
                //handle the last event and its extra data
                if ((i+1)*mySize > data.length)
                {
                    len = (data.length - (i*mySize));
                }
                
                byte[] temp = new byte[len];
                System.arraycopy(data, (mySize*i), temp, 0, temp.length);
                
                //add index to props
                props.put("nrvpub.fragementcount", i);
                
                //create event
                nConsumeEvent toPublish = new nConsumeEvent(aEvent.getEventTag(), props, temp);
                // Every fragment carries the original header.
                toPublish.setHeader(aEvent.getHeader());
                
                //add to the transaction or publish directly
                if (myPublisher == null)
                {
                    trans.publish(toPublish);
                }
                else
                {
                    myPublisher.publish(toPublish);
                }
                
                props = new nEventProperties();
            }
            
            //finally commit the transaction
            if (myPublisher == null)
            {
                trans.commit();
            }
        }
        else
        {
            // Payloads at or under the size are published unchanged, through a one-event
            // transaction when the writer was built around a channel.
            if (myPublisher == null)
            {
                nTransaction trans = nTransactionFactory.create(new nTransactionAttributes(myStore));
                trans.publish(aEvent);
                trans.commit();
                
            }
            else
            {
                myPublisher.publish(aEvent);
            }
        }
    }
}

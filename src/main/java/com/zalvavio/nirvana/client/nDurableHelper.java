/*
 * Builds the client durable subclass that matches a base named object, copying name, ids,
 * persistence, cluster scope and length. The flags are tested in a fixed order and the first one
 * set wins: shared, queued, priority, then serial, with exclusive as the fallback.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nBaseNamedObject;

class nDurableHelper implements com.zalvavio.nirvana.base.clientimpl.nDurableHelper
{

    @Override
    public nDurable convert(nChannel nChannel, nBaseNamedObject namedObject)
    {
        // For example, an object that reports both shared and queued becomes an nSharedDurable,
        // because the queued test is never reached.
        if(namedObject.isShared())
        {
            return new nSharedDurable(nChannel,namedObject.getName(), namedObject.getID(), namedObject.getEID(), 
                    namedObject.isPersistent(), namedObject.isClusterWide(), namedObject.getLength(), namedObject.getSelector());
        }
        else
        {
            if(namedObject.isQueued())
            {
                // Only the queued form receives the shared id.
                return new nSharedDurableQueued(nChannel, namedObject.getName(), namedObject.getID(), namedObject.getEID(), 
                        namedObject.isPersistent(), namedObject.isClusterWide(), namedObject.getSharedID(),
                        namedObject.getLength(), namedObject.getSelector());
            }
            else
            {
                if(namedObject.isPriorityEnabled())
                {
                    // Priority and exclusive durables are built without a selector, so any
                    // selector on the named object is not carried over for them.
                    return new nPriorityDurable(nChannel, namedObject.getName(), namedObject.getID(), 
                            namedObject.getEID(), namedObject.isPersistent(), namedObject.isClusterWide(), namedObject.getLength());
                }
                else
                {
                    if(namedObject.isSerial())
                    {
                        return new nSerialDurable(nChannel,namedObject.getName(), namedObject.getID(), namedObject.getEID(), 
                                namedObject.isPersistent(), namedObject.isClusterWide(), namedObject.getLength(),namedObject.getSelector());
                    }
                    return new nExclusiveDurable(nChannel, namedObject.getName(), namedObject.getID(), namedObject.getEID(), 
                            namedObject.isPersistent(), namedObject.isClusterWide(), namedObject.getLength());
                }
            }                    
        }
    }

}

/*
 * Connects the base client implementation to package-private members of nDataGroup and
 * nDataStream. Most methods forward to a single group or stream operation, or build groups and
 * streams through their non-public constructors. The exception is deliverEvent, which converts a
 * published event and hands it to a stream listener.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nDataGroupManagerImpl;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nRuntime;

class nDataGroupManagerHelper implements com.zalvavio.nirvana.base.clientimpl.nDataGroupManagerHelper
{

    @Override
    public void removeFromGroup(nDataGroup dataGroup, nDataGroup grpName)
    {
        dataGroup.removeFromList(grpName);
    }

    @Override
    public void removeFromGroup(nDataGroup dataGroup, nDataStream ndStream, boolean remStr)
    {
        dataGroup.removeFromList(ndStream, remStr);
    }

    @Override
    public void removeFromSnoopList(nDataGroup snoopGroup, nDataStream ndStream)
    {
        snoopGroup.removeFromSnoopList(ndStream);
    }

    @Override
    public void setListener(nDataGroup dataGroup, nDataGroupListener l) throws nDataGroupDeletedException
    {
        dataGroup.setListener(l);
    }

    @Override
    public void initialiseStreams(nDataGroup dataGroup, com.zalvavio.nirvana.base.nDataGroup publicGroup)
    {
        // The priority passed alongside is read from that same public group.
        dataGroup.initStreams(publicGroup, publicGroup.getPriority());
    }


    @Override
    public void setReadOnly(nDataGroup dataGroup)
    {
        dataGroup.setReadOnly();
    }

    @Override
    public void deliverEvent(nPublished event, String dataGroupName, nDataStreamListener listener)
    {
        if (listener != null)
        {
            // convert & deliver

            nConsumeEvent consumeEvent = nConsumeEventConverter.nPublishedTonConsumeEvent(event);
            // Events with channel attributes id 1 are delivered without a group name. Any other id
            // needs a non-empty group name, which is written onto the converted event before
            // delivery.
            if(event.getChannelAttributesId() != 1)
            {
                if(dataGroupName == null || dataGroupName.isEmpty())
                {
                    // Without a group name the event is dropped. The drop is logged only in
                    // developer builds, so in normal builds it is silent.
                    if(nRuntime.sDevelopersBuild)
                    {
                        nConstants.logger.log("FATAL>>>>>> Received a nConsumeEvent but do not have a mapping to any structure, event will be dropped "+event.getChannelAttributesId());
                    }
                    //Something wrong with the event, we need to stash these somewhere
                    return;
                }
                else
                {
                    consumeEvent.setDataGroupName(dataGroupName);
                }
            }

            listener.onMessage(consumeEvent);
        }
        else
        {
            // With no listener, the event is never converted; it is lost and only an error is
            // logged.
            com.zalvavio.nirvana.base.nConstants.logger.error("Multicast Pump> We tried processing an event however there was no Stream Listener");
        }
    }




    @Override
    public void addToGroup(nDataGroup dataGroup, nDataGroup newGroup)
    {
        dataGroup.addToGroup(newGroup);
    }

    @Override
    public nDataGroupListener getListener(nDataGroup group)
    {
        return group.getListener();
    }

    @Override
    public nDataGroup createGroup(com.zalvavio.nirvana.base.nDataGroup publicGroup, nDataGroupManagerImpl manager, boolean allowSamples, int orderCode) {
        return new nDataGroup(publicGroup, manager, allowSamples, orderCode);
    }

    @Override
    public nDataGroup createGroup(com.zalvavio.nirvana.base.nDataGroup publicGroup, nDataGroupManagerImpl manager, nConflationAttributes attribs, int orderCode) {
        // This overload passes a fixed false alongside the conflation attributes, unlike the other
        // overload, which takes allowSamples from its caller.
        return new nDataGroup(publicGroup, manager, attribs, false, orderCode);
    }

    @Override
    public void closeGroup(nDataGroup dataGroup)
    {
        dataGroup.close();
    }

    @Override
    public void addToStream(nDataGroup dataGroup, nDataStream nirvanaStream)
    {
        dataGroup.addToStream(nirvanaStream);
    }

    @Override
    public nDataStream createStream(String name, String sub)
    {
        return new nDataStream(name,sub);
    }

    @Override
    public void addToSnoop(nDataGroup dataGroup, nDataStream aStream)
    {
        dataGroup.addToSnoopStream(aStream);
    }

}

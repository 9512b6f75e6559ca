/*
 * Declares the per-group work a data group manager delegates. This covers membership of groups in
 * other groups and in streams, snoop lists, listeners, read-only marking, group creation from a
 * base-package group, and event delivery to stream listeners.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nDataGroupManagerImpl;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.client.nConflationAttributes;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupDeletedException;
import com.zalvavio.nirvana.client.nDataGroupListener;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nDataStreamListener;

public interface nDataGroupManagerHelper
{
    void removeFromGroup(nDataGroup aGroup, nDataGroup aAggregate);
    void addToGroup(nDataGroup aGroup, nDataGroup aAggregate);
    nDataGroupListener getListener(nDataGroup aGroup);
    /**
     * Both createGroup overloads build a client group from a base-package nDataGroup and the
     * single-connection nDataGroupManagerImpl. One overload takes a read-only flag and the other
     * takes conflation attributes.
     */
    nDataGroup createGroup(com.zalvavio.nirvana.base.nDataGroup aSystemGroup, nDataGroupManagerImpl groupManager, boolean aReadOnly, int aBufferSize);
    nDataGroup createGroup(com.zalvavio.nirvana.base.nDataGroup aSystemGroup, nDataGroupManagerImpl groupManager, nConflationAttributes attrs, int aBufferSize);
    void closeGroup(nDataGroup aGroup);
    void addToStream(nDataGroup aGroup, nDataStream aAggregate);
    nDataStream createStream(String selector, String filter);
    void addToSnoop(nDataGroup aGroup, nDataStream aAggregate);
    void removeFromGroup(nDataGroup aGroup, nDataStream aAggregate, boolean forcedLocal);
    void removeFromSnoopList(nDataGroup aGroup, nDataStream aAggregate);
    /**
     * This is the only member that declares an exception: setting a listener can fail with
     * nDataGroupDeletedException.
     */
    void setListener(nDataGroup aGroup, nDataGroupListener aListener) throws nDataGroupDeletedException;
    void initialiseStreams(nDataGroup aGroup, com.zalvavio.nirvana.base.nDataGroup systemGroup);
    void setReadOnly(nDataGroup aReadOnlyGroup);
    void deliverEvent(nPublished anEvent, String aName, nDataStreamListener aListener);
}

/*
 * Declares a session's data group operations: creating, finding, listing and deleting groups on
 * the server, adding listeners, writing events, and pausing or resuming the session's data stream.
 * It also offers a lookup of groups by numeric ID through getKnownDataGroup, putKnownDataGroup and
 * getKnownGroupCount. Most server-facing calls declare not-connected, paused and timed-out
 * exceptions, so callers must expect each of these outcomes.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.client.nConflationAttributes;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupDeletedException;
import com.zalvavio.nirvana.client.nDataGroupListener;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

public interface nDataGroupManager
{
    void sendServerAddDataGroupListener(nDataGroup aGroup, nDataGroupListener aListener) throws nUnexpectedResponseException, nSecurityException, nDataGroupDeletedException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException;
    /**
     * Returns an nEvent, so the caller receives an event back, not just a send status.
     */
    nEvent writeEvent(nEvent anEvent) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException;
    nDataGroup[] getGroupsContaining(nDataGroup aGroup);
    nSession getSession();
    nDataGroup getKnownDataGroup(long aGroupId);
    /**
     * Uses the same long key that getKnownDataGroup looks groups up by.
     */
    void putKnownDataGroup(long aGroupId, nDataGroup aGroup);
    nDataStream getSessionDataStream();
    void pauseStream();
    void resumeStream();
    /**
     * Takes a name, listener, conflation attributes, read-only and durable flags and a buffer
     * size. It returns a single group, whereas createDataGroups returns an array.
     */
    nDataGroup findOrCreateGroup(String name, nDataGroupListener listener, nConflationAttributes conflation, boolean aReadOnly, boolean aDurable, int aBufferSize) throws nSecurityException, nUnexpectedResponseException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException;
    nDataGroup[] createDataGroups(String[] names, nConflationAttributes _conflationAttributes, boolean isDurable) throws nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException;
    /**
     * There are four deleteDataGroup overloads, taking names, a name, a group or groups. Only the
     * two String-based forms declare nIllegalArgumentException.
     */
    void deleteDataGroup(String[] names) throws nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException;
    void deleteDataGroup(String name) throws nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException;
    void deleteDataGroup(nDataGroup group) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException;
    void deleteDataGroup(nDataGroup[] names) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException;
    nDataGroup getDefaultDataGroup(nDataGroupListener listener, boolean synchronous) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException;
    nDataGroup[] getDataGroups(String selector, nDataGroupListener listener) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException;
    int getKnownGroupCount();
    nDataGroupListener getGroupListener();
}

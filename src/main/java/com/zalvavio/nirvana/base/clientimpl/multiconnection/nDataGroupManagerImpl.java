/*
 * Implements the data group manager contract for the multi-connection client by refusing every
 * operation: each method, including the plain getters, throws UnsupportedOperationException at
 * once. Nothing is stored, so there is no state or call order to respect. Any caller path that
 * reaches this object fails immediately with an unchecked exception, whether through group
 * creation, deletion, lookup, listeners, streams or event writing.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nDataGroupManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.client.nConflationAttributes;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupListener;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

public class nDataGroupManagerImpl implements nDataGroupManager {

    @Override
    public void sendServerAddDataGroupListener(nDataGroup group, nDataGroupListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes and returns the fully qualified base event type; the event never reaches a connection.
     */
    @Override
    public com.zalvavio.nirvana.base.events.nEvent writeEvent(com.zalvavio.nirvana.base.events.nEvent e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public nDataGroup[] getGroupsContaining(nDataGroup g) {
        throw new UnsupportedOperationException();
    }

    @Override
    public nSession getSession() {
        throw new UnsupportedOperationException();
    }

    @Override
    public nDataGroup getKnownDataGroup(long eid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putKnownDataGroup(long eid, nDataGroup g) {
        throw new UnsupportedOperationException();
    }

    @Override
    public nDataStream getSessionDataStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void pauseStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void resumeStream() {
        throw new UnsupportedOperationException();
    }

    /**
     * The checked exceptions declared here and on the other group methods are never raised;
     * callers that catch only those types will not catch the UnsupportedOperationException
     * actually thrown.
     */
    @Override
    public nDataGroup findOrCreateGroup(String name, nDataGroupListener listener, nConflationAttributes conflationAtts,
            boolean isCluster, boolean isPersistent, int conflationTimeInMillis)
            throws nSecurityException, nUnexpectedResponseException, nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException {
        throw new UnsupportedOperationException();
    }

    @Override
    public nDataGroup[] createDataGroups(String[] names, nConflationAttributes conflationAtts, boolean isPersistent)
            throws nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException,
            nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException {
        throw new UnsupportedOperationException();
    }

    /**
     * All four deleteDataGroup overloads behave the same way and reject the call: by name array,
     * by single name, by group and by group array.
     */
    @Override
    public void deleteDataGroup(String[] names) throws nIllegalArgumentException, nRequestTimedOutException,
            nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteDataGroup(String name) throws nIllegalArgumentException, nRequestTimedOutException,
            nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteDataGroup(nDataGroup group) throws nRequestTimedOutException, nSessionPausedException,
            nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteDataGroup(nDataGroup[] groups) throws nRequestTimedOutException, nSessionPausedException,
            nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException {
        throw new UnsupportedOperationException();
    }


    @Override
    public nDataGroup getDefaultDataGroup(nDataGroupListener listener, boolean create)
            throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException,
            nSecurityException, nUnexpectedResponseException {
        throw new UnsupportedOperationException();
    }

    @Override
    public nDataGroup[] getDataGroups(String regex, nDataGroupListener listener)
            throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException,
            nSecurityException, nUnexpectedResponseException {
        throw new UnsupportedOperationException();
    }

    /**
     * Even the count and listener accessors throw rather than returning zero or null, so they
     * cannot be used as harmless probes.
     */
    @Override
    public int getKnownGroupCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public nDataGroupListener getGroupListener() {
        throw new UnsupportedOperationException();
    }
}

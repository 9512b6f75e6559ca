/*
 * Relays the realm's connection events to the admin connection listeners and keeps the realm's
 * connection map in step. newConnection builds a details record from the subject's principals and
 * metadata, stores it under the connection id, and passes it to every listener. delConnection
 * marks and closes the stored record, notifies every listener, and then removes it from the map.
 * addListener replays the existing connections to the listener it adds.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;

import java.util.Iterator;
import java.util.Vector;

final class nPkgListenerMapper implements com.zalvavio.nirvana.nAdmin.nConnectionListener
{
	/**
	 * These listeners are this package's nConnectionListener type, not the nAdmin interface this
	 * class implements.
	 */
	private final Vector<nConnectionListener> myListener = new Vector<nConnectionListener>();
	protected final nRealmNode myRealm;

	nPkgListenerMapper(nRealmNode aRealm)
	{
		myRealm = aRealm;
	}

	public void addListener(nConnectionListener aListener)
	{
		myListener.addElement(aListener);
		// Replays connections opened before the listener was added, so it starts with the full
		// current set.
		if ( myRealm.myConnections.size() != 0 )
		{
			nConnectionDetails cd;
			for ( Iterator<nConnectionDetails> e = myRealm.myConnections.values().iterator(); e.hasNext(); )
			{
				cd = e.next();
				aListener.add(cd);
			}
		}
	}

	public int size()
	{
		return (myListener.size());
	}

	public void delListener(nConnectionListener aListener)
	{
		myListener.removeElement(aListener);
	}

	public void delConnection(String aConnectionId, boolean forced)
	{
		nConnectionDetails cd = (nConnectionDetails) myRealm.myConnections.get(aConnectionId);
		if (cd != null)
		{
			// The forced flag is stored on the record before close and before listeners see it.
			cd.myData.wasClosedByClient = forced;
			cd.myData.close();
			for (int i = 0; i < myListener.size(); i++)
			{
				(myListener.elementAt(i)).del(cd);
			}
		}
		// An unknown id closes nothing, notifies no one and leaves the map unchanged.
		if (cd != null)
		{
			myRealm.myConnections.remove(aConnectionId);
		}
	}

	public void newConnection(String aConnectionId, fSubject aUser, String aSourceAddress, String aMetaData1, String aMetaData2, String aMetaData3, String aMetaData4, String aMetaData5, String aMetaData6, boolean b1, boolean b2, String description)
	{
		// One role string per principal, in the subject's order; a subject with no principals
		// gives an empty array.
		String[] roles = new String[aUser.getPrincipals().size()];
		for ( int i=0;i<roles.length; i++)
		{
			roles[i] = ((fPrincipal) aUser.getPrincipals().elementAt(i)).toString();
		}
		nConnectionDataContainer ncdc = new nConnectionDataContainer(aConnectionId, roles, aMetaData1, myRealm, aMetaData2, aMetaData3, aMetaData4, aMetaData5, aMetaData6, b1, b2, description);
		nConnectionDetails cd = new nConnectionDetails(ncdc);
		// A record already stored under this id is replaced without listeners being told of a
		// removal.
		myRealm.myConnections.put(aConnectionId, cd);
		for (int i = 0; i < myListener.size(); i++)
		{
			(myListener.elementAt(i)).add(cd);
		}
	}
}

package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nBaseAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdmin.nBaseZone;

/**
 * Tracks the single zone of one realm node and reports changes through the realm's update
 * triggers.
 */
public final class nZoneManager implements nPkgCloseListener
{
	private final nRealmNode myRealmNode;

	private nZone myZone = null;

	/**
	 * Constructor for this class
	 * @param rn The realm node
	 */
	protected nZoneManager(nRealmNode rn)
	{
		this.myRealmNode = rn;
		// Registered before the zone fetch, so close notifications arrive even if fetching the
		// zone fails.
		this.myRealmNode.addCloseListener(this);

		try
		{
			final nAdminSession session = this.myRealmNode.mySession;
			if (session != null)
			{
				final nBaseZone bz = session.getZone();
				nZone z = null;
				if (bz != null)
				{
					z = new  nZone(bz);
				}
				// A null zone from the server clears any current zone via removeZone.
				setZone(z);
			}
		}
		catch (nBaseClientException e)
		{
			if(nConstants.logger.isErrorEnabled())
			{
				// Initial fetch failure is only logged; the zone stays null until reconnected
				// succeeds.
				nConstants.logger.error("Failed to retrieve Zone on initialisation");
			}
		}
	}

	/**
	 * Refreshes the zone after a reconnect. Unlike the constructor, failures propagate to the
	 * caller.
	 */
	void reconnected() throws nBaseClientException
	{
		final nAdminSession as = this.myRealmNode.mySession;

		if (as != null)
		{
			final nBaseZone bz = as.getZone();
			nZone z = null;
			if (bz != null)
			{
				z = new nZone(bz);
			}
			setZone(z);
		}
	}

	/**
	 * Closes this manager
	 */
	public void close()
	{
	}

	/**
	 * Closes this manager when its realm node is closed
	 * @param rn The realm node that was closed
	 */
	@Override
	public void closed(nRealmNode rn)
	{
		if (this.myRealmNode.isMatch(rn))
		{
			close();
		}
	}

	/**
	 * Interface to create/instantiate an nZone object
	 * @param name the name of the Zone
	 * @return nZone
	 */
	public static nZone createZone(String name)
	{
		return new nZone(name);
	}

	/**
	 * returns this realmnodes zone
	 * @return the zone
	 * @throws nSessionNotConnectedException
	 */
	public synchronized nZone getZone() throws nSessionNotConnectedException
	{
		// Returns the cached zone; it is null if the realm has no zone.
		if (this.myRealmNode.isConnected())
		{
			return this.myZone;
		}
		throw new nSessionNotConnectedException("The zone manager for realm : " + this.myRealmNode.getName() + " is not currently connected to the server");
	}

	/**
	 * Join the given zone if its not already a member of it.
	 
	 * @param z the zone to join
	 * @return always true
	 * @throws nAdminIllegalArgumentException
	 * @throws nBaseClientException
	 */
	public boolean joinZone(nZone z) throws nAdminIllegalArgumentException, nBaseClientException
	{
		final nAdminSession as = this.myRealmNode.mySession;

		if (as != null)
		{
			try
			{
				as.joinZone(z);
			}
			catch (nBaseAdminIllegalArgumentException e)
			{
				//Map the exception to the admin equivalent since the admin calls throw the nBase equivalent
				throw new nAdminIllegalArgumentException(e);
			}
		}
		// Returns true even when there is no session and nothing was joined. The local zone is not
		// updated here.
		return true;
	}

	/**
	 * Leave a given zone if it is already a member of it.
	 * @param z the zone to leave
	 * @return true if the leave was carried out and false if there is no session
	 * @throws nAdminIllegalArgumentException
	 * @throws nBaseClientException
	 */
	public boolean leaveZone(nZone z) throws nAdminIllegalArgumentException, nBaseClientException
	{
		final nAdminSession as = this.myRealmNode.mySession;

		if (as != null)
		{
			try
			{
				as.leaveZone(z);
			}
			catch (nBaseAdminIllegalArgumentException e)
			{
				//Map the exception to the admin equivalent since the admin calls throw the nBase equivalent
				throw new nAdminIllegalArgumentException(e);
			}
			return true;
		}
		return false;
	}

	/**
	 * Set the zone of this realm and notify observers; a null zone removes the current one
	 * @param z the new zone, or null
	 */
	void setZone(nZone z)
	{
		if (z == null)
		{
			// removeZone only clears the zone when the argument equals the current one, so passing
			// the current zone clears it unconditionally.
			removeZone(this.myZone);
			return;
		}
		synchronized (this)
		{
			this.myZone = z;
			// Observers are notified with ZONE_ADD_NODE even when the same zone is set again.
			this.myRealmNode.triggerUpdates(new nZoneUpdate(this.myZone,nZoneUpdate.ZONE_ADD_NODE),false);
		}
	}

	/**
	 * Remove the zone if it is the current one and notify observers
	 * @param b the zone to remove
	 */
	synchronized void removeZone(nZone b)
	{
		// Removing a zone other than the current one is a no-op and triggers no update.
		if ((this.myZone != null) && (this.myZone.equals(b)))
		{
			this.myZone = null;
			this.myRealmNode.triggerUpdates(new nZoneUpdate(b,nZoneUpdate.ZONE_DELETE_NODE),false);
		}
	}

}

// Stands in for the realm server (not in this repository): the cluster membership of a realm stand-in.
package com.zalvavio.standin;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.nClusterMember;
import com.zalvavio.nirvana.nAdmin.nLatticeEntry;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a realm stand-in knows of its cluster: the cluster name, its members in the order they
 * joined and the master (the realm that created it). It does not replicate stores between the
 * members; it answers the cluster requests of an admin tool (create 1, add member 10, join 15,
 * status 20, leave 30, destroy 40) from that membership and pushes it as nClusterEvent. It also
 * keeps the members' sites: an update (50) puts a member in a site (or, with no site name, in
 * none) or, for member "*", makes a site prime or not; a site is gone once it has no member.
 */
class StandInAdminCluster
{
	/** Lattice state of the master and of the other members (the admin API's cluster status states). */
	private static final int sMaster = 1;
	private static final int sSlave = 2;

	private final StandInAdmin myAdmin;
	private final List<String> myMembers = new ArrayList<String>();
	/** The members that may not become master, as their add or join requests said. */
	private final Set<String> myNotEligible = new HashSet<String>();
	/** The cluster requests that changed the membership or sites, as the cluster's request id. */
	private long myRequests;
	private String myName;
	private String myMaster;
	/** The site of each member that has one, and the names of the prime sites. */
	private final Map<String, String> mySites = new HashMap<String, String>();
	private final Set<String> myPrimeSites = new HashSet<String>();

	StandInAdminCluster(StandInAdmin admin)
	{
		myAdmin = admin;
	}

	synchronized nEvent handle(nClusterRequest request)
	{
		String self = myAdmin.myRealm.getName();
		switch (request.getCommand())
		{
			case nClusterRequest.sCreate:
				if (myName != null)
				{
					return StandInAdmin.error(request, nExceptionFactory.nUnexpected, self + " is already in cluster " + myName);
				}
				myName = request.getClusterName();
				myMaster = self;
				myMembers.add(self);
				break;
			case nClusterRequest.sAddMember:
			case nClusterRequest.sInsertRequest:
				if (request.getCommand() == nClusterRequest.sInsertRequest)
				{
					if (myName != null && !myName.equals(request.getClusterName()))
					{
						return StandInAdmin.error(request, nExceptionFactory.nUnexpected, self + " is already in cluster " + myName);
					}
					myName = request.getClusterName();
					myMaster = request.getRemoteRealmName();
					add(self);
				}
				else if (myName == null)
				{
					return StandInAdmin.error(request, nExceptionFactory.nUnexpected, self + " is in no cluster");
				}
				add(request.getRemoteRealmName());
				// an add says whether the realm added may be master, a join whether this one may
				eligible(request.getCommand() == nClusterRequest.sAddMember ? request.getRemoteRealmName() : self, request.canBeMaster());
				break;
			case nClusterRequest.sGetMembers:
				request.setClusterName(myName);
				if (myName != null)
				{
					request.setClusterMembers(myMembers.toArray(new String[0]));
					request.setRemoteRealmName(myMaster);
					request.setStatus(status());
				}
				return null;
			case nClusterRequest.sUpdate:
				return site(request, self);
			case nClusterRequest.sDelMember:
				myMembers.remove(request.getRemoteRealmName());
				myNotEligible.remove(request.getRemoteRealmName());
				mySites.remove(request.getRemoteRealmName());
				myPrimeSites.retainAll(mySites.values());
				if (!self.equals(request.getRemoteRealmName()))
				{
					break;
				}
				// this realm leaves: as for a destroy, it is in no cluster any more
			case nClusterRequest.sDestroy:
				myName = null;
				myMaster = null;
				myMembers.clear();
				myNotEligible.clear();
				mySites.clear();
				myPrimeSites.clear();
				myRequests++;
				return null;
			default:
				return StandInAdmin.error(request, nExceptionFactory.nUnexpected, "Cluster command " + request.getCommand() + " is not served by the realm stand-in");
		}
		myRequests++;
		myAdmin.monitor().log("Cluster " + myName + ": members " + myMembers + ", master " + myMaster);
		return null;
	}

	private void eligible(String realm, boolean canBeMaster)
	{
		if (canBeMaster)
		{
			myNotEligible.remove(realm);
		}
		else
		{
			myNotEligible.add(realm);
		}
	}

	/**
	 * Applies a site update; when this realm's own site or its prime flag changes, pushes its
	 * status, from which the admin API takes the member's site.
	 */
	private nEvent site(nClusterRequest request, String self)
	{
		String realm = request.getRemoteRealmName();
		String site = request.getSiteName();
		if (myName == null || !myName.equals(request.getClusterName()))
		{
			return StandInAdmin.error(request, nExceptionFactory.nUnexpected, self + " is not in cluster " + request.getClusterName());
		}
		if (!"*".equals(realm) && !myMembers.contains(realm))
		{
			return StandInAdmin.error(request, nExceptionFactory.nUnexpected, realm + " is not a member of cluster " + myName);
		}
		if (site != null && request.isPrimeSite() && !myPrimeSites.isEmpty() && !myPrimeSites.contains(site))
		{
			return StandInAdmin.error(request, nExceptionFactory.nUnexpected, "Site " + myPrimeSites.iterator().next() + " is already prime");
		}
		String before = mySites.get(self) + myPrimeSites.contains(mySites.get(self));
		if (!"*".equals(realm))
		{
			if (site == null)
			{
				mySites.remove(realm);
			}
			else
			{
				mySites.put(realm, site);
			}
		}
		if (site != null)
		{
			myPrimeSites.remove(site);
			if (request.isPrimeSite())
			{
				myPrimeSites.add(site);
			}
		}
		myPrimeSites.retainAll(mySites.values());
		myRequests++;
		if (!before.equals(mySites.get(self) + myPrimeSites.contains(mySites.get(self))))
		{
			myAdmin.monitor().log("Cluster " + myName + ": " + self + " in site " + mySites.get(self) + ", prime sites " + myPrimeSites);
			myAdmin.push(new nClusterEvent(9, status()));
		}
		return null;
	}

	/** @return the member's details: whether it can be master, its site and if that is prime */
	private nClusterMember member(String realm)
	{
		nClusterMember member = new nClusterMember(realm, !myNotEligible.contains(realm));
		member.setSiteName(mySites.get(realm));
		member.setPrimeSite(myPrimeSites.contains(mySites.get(realm)));
		return member;
	}

	private void add(String realm)
	{
		if (realm != null && !myMembers.contains(realm))
		{
			myMembers.add(realm);
		}
	}

	/**
	 * @return this realm's view of the cluster: the members, of which only this realm is online (a
	 *         stand-in links to no other member), the master, and the requests applied
	 */
	private nLatticeMember status()
	{
		String self = myAdmin.myRealm.getName();
		long requests = myRequests;
		nLatticeMember status = new nLatticeMember(self, member(self), () -> self.equals(myMaster) ? sMaster : sSlave, () -> requests);
		status.setMaster(myMaster);
		for (String member : myMembers)
		{
			status.add(new nLatticeEntry(member, member.equals(self), member(member)));
		}
		return status;
	}

	/**
	 * @param realm a realm stand-in
	 * @return its view of its cluster (members, which are online, master), null if it is in none
	 */
	static nLatticeMember status(RealmStandIn realm)
	{
		StandInAdminCluster cluster = StandInAdmin.of(realm).cluster();
		synchronized (cluster)
		{
			return cluster.myName == null ? null : cluster.status();
		}
	}

	/** @return the pushed update of this member's status, null if the realm is in no cluster */
	synchronized nClusterEvent update()
	{
		return myName == null ? null : new nClusterEvent(9, status());
	}
}

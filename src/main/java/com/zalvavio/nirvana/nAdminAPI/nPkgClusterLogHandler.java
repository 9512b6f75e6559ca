/*
 * Passes log messages containing "Cluster>" to the realm's cluster listeners, tagged with the
 * realm name; other messages are dropped.
 */
package com.zalvavio.nirvana.nAdminAPI;

class nPkgClusterLogHandler implements nLogListener
{
	private nRealmNode myNode;
	
	nPkgClusterLogHandler(nRealmNode node)
	{
		myNode = node;
	}

	public void report(String message) {
		if (message.indexOf("Cluster>") != -1) {
			if (myNode.getCluster() != null)
			{
				myNode.getCluster().reportToListeners(myNode.getName(), message);
			}
		}
	}

}

/*
 * Keeps a realm node's config groups and status broadcast interval in step with configuration
 * changes. Batches arrive through go, single entry changes through update as an Observer, and both
 * set updateInterval from StatusBroadcast. Registering as a close listener lets closed drop the
 * realm so later updates are ignored.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.nAdmin.nConfigListener;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

final class nPkgConfigListener implements nConfigListener, Observer, nPkgCloseListener
{
	private nRealmNode myRealm;

	nPkgConfigListener(nRealmNode node) {
		myRealm = node;
		myRealm.addCloseListener(this);
	}
	
	@Override
	public void go(Vector vector) {
		configUpdate(vector);
	}
	
	public void closed(nRealmNode node)
	{ 
		if (node.equals(myRealm))
		    myRealm = null;
	}

	private void configUpdate(Vector vector) {
		// The field is read once into a local so a closed call during the loop cannot turn it null
		// midway.
		nRealmNode mNode = myRealm;
		if (mNode == null) return;
		
		for(int i=0; i<vector.size(); i++) {
			fConfigObject object = (fConfigObject)vector.elementAt(i);

			nConfigGroup group = (nConfigGroup) mNode.myConfigObjects.find(object.getGroupName());
			
			// Only the Global Values group is checked for StatusBroadcast; a read failure is
			// logged and the group update below still runs.
			if (group != null && "Global Values".equals(group.getName()))
			{
				try
				{
					fConfigObjectItem item = object.find("StatusBroadcast");
					
					if (item != null)
					{
						mNode.updateInterval = item.getValueAsLong();
					}
				} catch(Exception e) {
				    fLogger.log.report(2, e);
				}
			}
				
			// Objects whose group name is not found among the realm's config objects are skipped.
			if (group != null) group.update(object);
		}
	}
	
	/* (non-Javadoc)
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
	@Override
	public void update(Observable o, Object arg)
	{
		if (o instanceof nConfigEntry) {
			nConfigEntry entry = (nConfigEntry) o;
			if (entry.getName().equals("StatusBroadcast")) {
				try{
					nRealmNode mNode = myRealm;
					if (mNode != null) mNode.updateInterval = Long.parseLong(entry.getValue());
				} catch(Exception e) {
                    fLogger.log.report(2, e);
                }
			}
		}
	}	
}

/*
 * Maps admin event type numbers to fresh, empty event objects for deserialisation, and falls back
 * to the base nEventFactory for any number not listed. One shared instance is exposed through
 * getInstance. Some classes serve several numbers and receive the number in their constructor:
 * nSecurityEvent takes 50, 51, 62 and 63, and nConfiguration takes 52 to 54.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nRemoteClientStateEvent;

public class nAdminEventFactory extends nEventFactory {

	/**
	 * The constructor is protected, so code outside this package and its subclasses reaches the
	 * factory only through getInstance.
	 */
	protected nAdminEventFactory() {
		
	}
	
	private static final nAdminEventFactory myInstance = new nAdminEventFactory();
	
	public static nAdminEventFactory getInstance() {
		return myInstance;
	}
	/**
	 * Each call returns a new object ready to be filled by reading. For example, 53 yields new
	 * nConfiguration(53), while an unlisted number such as 76 goes to super.getObject, which
	 * decides the result.
	 */
	protected nEvent getObject(int aType) {
		switch (aType) {
			case 82: 
				return new nGetAdapters();
			case 83: 
				return new nPluginRequest();
			case 103: 
				return new nSchedulerRequest();
			case 101: 
				return new nClusterEvent();
			case 100: 
				return new nAdminContainer();
			case 102: 
				return new nClusterRequest();
			case 50: 
				return new nSecurityEvent(50);
			case 51: 
				return new nSecurityEvent(51);
			case 52: 
				return new nConfiguration(52);
			case 53: 
				return new nConfiguration(53);
			case 54: 
				return new nConfiguration(54);
			case 62: 
				return new nSecurityEvent(62);
			case 63: 
				return new nSecurityEvent(63);
			case 61: 
				return new nJoinRestart();
			case 60: 
				return new nServerJoin();
			case 59: 
				return new nStatusEvent();
			case 56: 
				return new nRealmMap();
			case 55: 
				return new nServerMap();
			case 57: 
				return new nChannelMap();
			case 49: 
				return new nACLEntryRequests();
			case 64: 
				return new nGroupEvent();
			case 78: 
				return new nAuditEvent();
			case 77: 
				return new nLogEvent();
			case 80: 
				return new nManageAdapters();
			case 81: 
				return new nControlAdapters();
			case 44: 
				return new nChannelMaintenance();
			case 28: 
				return new nGetJoin();
			case 27: 
				return new nJoinFind();
			case 43: 
				return new nDisconnectionRequestEvent();
			case 105: 
				return new nDiagEvent();
			case 106:
				return new nDelayedPublishTrigger();
			case 69:
				return new nRemoteClientStateEvent();
			case 111:
				return new nRemoteInterestEvent();
			case 112:
				return new nZoneEvent();
			default:
				return super.getObject(aType);
		}
	}
}

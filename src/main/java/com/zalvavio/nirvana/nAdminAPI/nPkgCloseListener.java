package com.zalvavio.nirvana.nAdminAPI;

/**
 * Package useage only to notify local listenser of a realm close
 * event.
 *
 */
interface nPkgCloseListener
{
	/**
	 * Called to notify interested objects that a 
	 * realm has been closed.
	 * @param node the realm node closed
	 */
	void closed(nRealmNode node);
}

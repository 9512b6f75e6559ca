/*
 * Exposes the single-connection iterator manager under the nChannelIteratorManager interface,
 * adding no behaviour beyond passing the helper upward.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorHelper;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorManager;

class nChannelIteratorManagerImpl extends
		com.zalvavio.nirvana.base.clientimpl.singleconnection.nChannelIteratorManagerImpl implements nChannelIteratorManager
{
	nChannelIteratorManagerImpl(nChannelIteratorHelper theHelper)
	{
		super(theHelper);
	}
}

package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nDurable;

/**
 * Turns the named object the realm describes into the client durable of the matching type.
 */
public interface nDurableHelper
{
	/**
	 * @param channel the channel the durable belongs to
	 * @param namedObject the durable as the realm describes it
	 * @return the client durable
	 */
	nDurable convert(nChannel channel, nBaseNamedObject namedObject);
}

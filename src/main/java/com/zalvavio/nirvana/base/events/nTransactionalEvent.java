/*
 * Lets any transaction event report the channel attribute id it belongs to.
 */
package com.zalvavio.nirvana.base.events;

public interface nTransactionalEvent
{
	public long getChannelAttributesId();
}

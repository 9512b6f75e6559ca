/*
 * Gives an existing channel a distinct type, passing it to the nChannel constructor and adding no
 * behaviour.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;

public class nTXChannel extends nChannel
{
	public nTXChannel(nChannel chan) throws nBaseClientException
	{
		super(chan);
	}
}

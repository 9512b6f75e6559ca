/*
 * Tree node that wraps one nDataStream under a data group node and takes the stream's name as its
 * own.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nDataStream;

public class nDataStreamNode extends nNode
{

	protected nDataStream myStream;

	protected nDataStreamNode(nDataStream stream,
			nDataGroupNode parent)
	{
		super(stream.getName(), parent);
		myStream = stream;
	}

	public nDataStream getDataStream()
	{
		return (myStream);
	}

}

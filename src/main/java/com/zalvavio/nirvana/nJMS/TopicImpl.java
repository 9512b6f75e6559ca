package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nChannel;

import javax.jms.Topic;

/**
 * A client uses a Topic to specify a Channel it wants to subscribe or publish to
 * @see javax.jms.Topic
 */
public class TopicImpl extends DestinationImpl implements Topic
{
	SessionImpl mySession = null;
	protected nChannel chan=null;

	public TopicImpl()
	{
	}

	/**
	 * Constructor
	 * @param rname The name of the channel
	 */
	public TopicImpl(String rname)
	{
		super(rname);
		// Dots become slashes, so "a.b.c" names the channel "a/b/c".
		myRNAME = myRNAME.replace('.','/');
	}

	public TopicImpl(byte[] b)
	{
		super(b);
	}

	public String getTopicName() throws javax.jms.JMSException 
	{
		return toString();
	}

	public long getAttributesId()
	{
		// Needs chan to be set; the field starts as null.
		return chan.getChannelAttributes().getUniqueId();
	}


}

/*
 * Represents a temporary queue whose delete removes the matching queue through the owning
 * session's connection. Nothing is deleted when no session or connection is attached, and the work
 * runs while holding the connection's lock.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

public class TemporaryQueueImpl extends QueueImpl implements TemporaryQueue {

	public TemporaryQueueImpl() 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}
	
	public TemporaryQueueImpl(String rname) 
	{
		super(rname);
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
		// Records the name in myRNAME as well as passing it to the superclass.
		this.myRNAME = rname;
	}
	
	public TemporaryQueueImpl(byte[] rname)
	{
		super(rname);
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	public void delete() throws JMSException 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".delete()");
		try
		{
			if(mySession != null && mySession.myCon != null)
			{
				synchronized(mySession.myCon)
				{
					nChannelAttributes attributes = new nChannelAttributes();
					// Dots in the queue name become slashes, so a.b.c is deleted as a/b/c.
					attributes.setName(getQueueName().replace('.', '/'));
					attributes.setType(3);
					// A paused session is resumed just for the delete and paused again in finally,
					// even when deleteQueue throws.
					if (mySession.myCon.getNSession().isPaused())
					{
						mySession.myCon.getNSession().resume();
						try
						{
							mySession.myCon.getNSession().deleteQueue(attributes);
						}
						finally
						{
							mySession.myCon.getNSession().pause(true);
						}
					}
					else
					{
						mySession.myCon.getNSession().deleteQueue(attributes);
					}
				}
			}
		}
		catch (nChannelNotFoundException e) 
		{
		}
		catch (nSessionNotConnectedException e) 
		{
		} 
		catch (nRequestTimedOutException e)
		{
		}
		catch (Exception e) 
		{
			// A missing queue, a disconnected session and a timeout are silently ignored; any
			// other failure is wrapped here with its cause linked.
			JMSException ex =new JMSException("QueueSession: can't delete queue " + toString());
			ex.setLinkedException(e);
			throw ex;
		} 
		
		

	}

}

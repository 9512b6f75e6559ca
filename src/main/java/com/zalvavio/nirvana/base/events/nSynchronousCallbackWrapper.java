package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nRequestCallback;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 *  Wrapper for a synchronous event that acts as its own request callback. 
 *  The wrapper also takes a Latch for which countDown is called on receipt
 *  of a response. Utilisation of the latch is optional; its presence can be
 *  determined through a null check on the field.
 */
public class nSynchronousCallbackWrapper extends nSynchronous implements nRequestCallback
{
	/**
	 * Couples an outbound event with the response it receives. Response delivery and latch setup
	 * share this object's lock.
	 */
	protected nSynchronous outboundEvent;
	protected CountDownLatch countDownLatch;
	protected nEvent inboundEvent;


	/**
	 * Construct the event, without a latch to perform countdown on. The wrapper
	 * is set as its own callback.
	 * 
	 * @param event The outbound event
	 */
	public nSynchronousCallbackWrapper(nSynchronous event)
	{
		this(event, null);
	}
	
	/**
	 * Construct the event, with a latch to perform countdown on. The wrapper
	 * is set as its own callback.
	 * 
	 * @param event The outbound event
	 * @param latch The CountdownLatch to perform countdown on
	 */
	public nSynchronousCallbackWrapper(nSynchronous event, CountDownLatch latch)
	{
		// This call also takes an ID from the shared request generator. That ID is never used,
		// because getRequestId and performWrite both go through the wrapped event.
		super(event.getId());
		this.outboundEvent = event;
		this.countDownLatch = latch;
		setCallback(this);
	}
	
	/**
	 * This event handles synchronous event state management and should not be treated as
	 * a synchronous event.
	 */
	public boolean isSynchronous() 
	{	
		// Always false, whatever isSync holds.
		return false;
	}

	/**
	 * @return EventId
	 */
	public int getId()
	{
		return outboundEvent.getId();
	}
	
	/**
	 * @return Request ID of the wrapped event
	 */
	public int getRequestId()
	{
		return outboundEvent.getRequestId();
	}

	/**
	 * (non-Javadoc)
	 * @see com.zalvavio.nirvana.base.nRequestCallback#response(com.zalvavio.nirvana.base.events.nEvent, com.zalvavio.nirvana.base.events.nEvent)
	 */
	public synchronized void response(nEvent request, nEvent response) 
	{
		// Runs under the same lock as checkEventAndSetCountDownLatch. A waiter therefore either
		// installs its latch before the response arrives and gets counted down, or learns that the
		// response is already stored.
		inboundEvent = response;
		if (countDownLatch != null)
		{
			countDownLatch.countDown();
		}
	}
	
	/**
	 * Writes the underlying event to the output stream
	 */
	@Override
	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		// Writes only the wrapped event, including its own request ID, so the wire form is the
		// same as sending that event directly.
		outboundEvent.performWrite(aStream);
	}

	/**
	 * This is an outbound only event in the context of a wrapper
	 */
	@Override
	protected void performRead(fEventInputStream inputStream) throws IOException
	{
		// Throws an unchecked exception rather than IOException.
		throw new UnsupportedOperationException("Not a currently supported operation as this is a wrapper");
	}

	/**
	 * @return The Event Name of the wrapped event
	 */
	@Override
	public String getEventName()
	{
		return outboundEvent.getEventName();
	}
	
	/**
	 * @return Returns the inbound Event. Returns null if no response has arrived
	 */
	public synchronized nEvent getInboundEvent()
	{
		return inboundEvent;
	}
	
	/**
	 * Set the count down latch for this event
	 */
	public synchronized void setCountDownLatch(CountDownLatch newLatch)
	{
		// A latch set after the response has arrived is never counted down.
		this.countDownLatch = newLatch;
	}
	
	/**
	 * Set the countdownlatch if the inbound event is null. 
	 * @param newLatch the latch to decrement on response
	 * @return Returns true if the inbound event has already arrived and the latch did not need
	 * to be set. Returns false if the latch was set.
	 */
	public synchronized boolean checkEventAndSetCountDownLatch(CountDownLatch newLatch)
	{
		if (inboundEvent == null)
		{
			this.countDownLatch = newLatch;
			return false;
		}
		else
		{
			return true;
		}
	}
}

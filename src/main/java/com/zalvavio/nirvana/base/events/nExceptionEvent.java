package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Reply (id 75) reporting that a request failed. It carries the request id it answers, an
 * exception id (see nExceptionFactory) and a readable message.
 */
public class nExceptionEvent extends nSynchronous
{
	private int myExceptionId;

	private String myMessage;

	/**
	 * Empty event, filled by reading
	 */
	public nExceptionEvent()
	{
		// Passes request id 0 explicitly instead of using the single argument constructor, which
		// makes a new request id.
		super(nEventFactory.EXCEPTION, 0);
	}

	/**
	 * For subclasses that use their own event id
	 *
	 * @param eventId the event id
	 * @param requestId the id of the request this answers
	 */
	protected nExceptionEvent(int eventId, int requestId)
	{
		// The exception id stays 0 and the message null until the subclass fills them.
		super(eventId, requestId);
	}

	/**
	 * For subclasses that use their own event id
	 *
	 * @param eventId the event id
	 * @param requestId the id of the request this answers
	 * @param message the readable message
	 * @param exceptionId the exception id, see nExceptionFactory
	 */
	protected nExceptionEvent(int eventId, int requestId, String message, int exceptionId)
	{
		super(eventId, requestId);
		myMessage = message;
		myExceptionId = exceptionId;
	}

	/**
	 * Exception reply for the given request
	 *
	 * @param requestId the id of the request this answers
	 * @param message the readable message
	 * @param exceptionId the exception id, see nExceptionFactory
	 */
	public nExceptionEvent(int requestId, String message, int exceptionId)
	{
		this(nEventFactory.EXCEPTION, requestId, message, exceptionId);
	}

	/**
	 * Exception event built on the client side, for example by a multi connection handler
	 *
	 * @param exceptionId the exception id, see nExceptionFactory
	 * @param message the readable message
	 * @param sync whether the event answers a synchronous request
	 */
	public nExceptionEvent(int exceptionId, String message, boolean sync)
	{
		this(nEventFactory.EXCEPTION, 0, message, exceptionId);
		// The request id stays 0; only the sync flag marks this event as answering a synchronous
		// call.
		setSynchronous(sync);
	}

	/**
	 * @return the exception id, see nExceptionFactory
	 */
	public int getExceptionId()
	{
		return myExceptionId;
	}

	/**
	 * @return the readable message
	 */
	public String getMessage()
	{
		return myMessage;
	}

	/**
	 * @param message the readable message
	 */
	public void setMessage(String message)
	{
		myMessage = message;
	}

	@Override
	public String getEventName()
	{
		return "Exception";
	}

	@Override
	public String toString()
	{
		// myMessage may be null, which string concatenation prints as "null".
		return super.toString() + " ExceptionId:" + myExceptionId + " " + myMessage;
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		// Exception id before message, the order performWrite uses after the nSynchronous fields.
		myExceptionId = in.readInt();
		myMessage = in.readString();
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		out.writeInt(myExceptionId);
		out.writeString(myMessage);
	}
}

package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nUnAckedEventManager;

/**
 * This class is used to create an Asynchronous reader for an nQueue. The class is
 * registered using an <code>com.zalvavio.nirvana.client.nEventListener</code> and 
 * will be called as events are consumed from the queue. 
 * 
 */
public class nQueueAsyncReader extends nQueueReader
{
	/**
	 * Protected constructor, this is called from the queue class when creating
	 * a new async reader, the com.zalvavio.nirvana.client.nEventListener instance
	 * must be set in the context prior to calling this constructor.
	 * 
	 * @param channel
	 *            The queue instance to create the reader for
	 * @param ctx
	 *            The reader context
	 * @exception nIllegalArgumentException
	 *                Should an illegal argument be input
	 * @exception nSecurityException
	 *                A security exception
	 */

	protected nQueueAsyncReader(nQueue channel, nQueueReaderContext ctx) throws nIllegalArgumentException, nSecurityException
	{
		this(channel,ctx,null);
	}
	
	protected nQueueAsyncReader(nQueue channel, nQueueReaderContext ctx, nUnAckedEventManager uem) throws nIllegalArgumentException, nSecurityException
	{
		this(channel,ctx,false,uem);
	}

	protected nQueueAsyncReader(nQueue channel, nQueueReaderContext ctx, boolean getLast) throws nIllegalArgumentException, nSecurityException
	{
		this(channel,ctx,getLast,null);
	}
	
	protected nQueueAsyncReader(nQueue channel, nQueueReaderContext ctx, boolean getLast, nUnAckedEventManager uem) throws nIllegalArgumentException, nSecurityException
	{
		// super runs before the listener check, so a null listener is rejected only after the base
		// reader is set up.
		super(channel,ctx,uem);

		if (ctx.getListener() == null)
			throw new nIllegalArgumentException("Must supply an Event Listener");

		try
		{
			// The wrapper is subscribed rather than the user's listener, so every event passes
			// through receivedEvent before reaching it.
			EventConsumerWrapper l = new EventConsumerWrapper (ctx.getListener());
			
			channel.getBaseChannel().addSubscriber(l, 
					ctx.getSelector(), 
					ctx.getWindow(), 
					ctx.getValidator(), 
					false, 
					ctx.canMaintainPriority(), 
					ctx.isInfiniteWindow());
		}
		catch (nChannelAlreadySubscribedException e)
		{
			// Without getLast, an existing subscriber is an error reported as
			// nIllegalArgumentException.
			if (!getLast)
			{
				nConstants.logger.warn(e);
				throw new nIllegalArgumentException(e.toString());
			}

			/**
			 * Remove the existing subscriber and subscribe again
			 */
			nConstants.logger.warn("Removing and adding subscriber for queue reader - "+e);
			try
			{
				channel.getBaseChannel().removeSubscriber();
				// A half-second pause separates removal from re-subscription. An interrupt during
				// the pause lands in the catch below and becomes nIllegalArgumentException.
				Thread.sleep(500);
				// A fresh wrapper is built for the second attempt.
				channel.getBaseChannel().addSubscriber(new EventConsumerWrapper(ctx.getListener()), 
						ctx.getSelector(), 
						ctx.getWindow(), 
						ctx.getValidator(), 
						false, 
						ctx.canMaintainPriority(),
						ctx.isInfiniteWindow());
				nConstants.logger.warn("Successfully removed and added subscriber for queue reader");
			}
			catch (Exception e1)
			{
				if (e1 instanceof nSessionNotConnectedException || e1 instanceof nRequestTimedOutException)
				{
					nConstants.logger.warn("nQueueAsyncReader failed to handle nChannelAlreadySubscribedException - "+e1);
				}
				else
				{
					nConstants.logger.warn(e1);
				}
				// Security failures keep their type; every other failure becomes
				// nIllegalArgumentException.
				if ( e1 instanceof nSecurityException )
				{
					throw (nSecurityException)e1;
				}
				throw new nIllegalArgumentException("nQueueAsyncReader failed to handle nChannelAlreadySubscribedException - "+e1);
			}
		}
		catch (Exception e)
		{
			// Disconnections and timeouts are logged as a one-line message, and other exceptions
			// are logged whole. Security failures keep their type and all else becomes
			// nIllegalArgumentException.
			if (e instanceof nSessionNotConnectedException || e instanceof nRequestTimedOutException)
			{
				nConstants.logger.warn("nQueueAsyncReader failed to initialise - "+e);
			}
			else
			{
				nConstants.logger.warn(e);
			}
			if ( e instanceof nSecurityException )
			{
				throw (nSecurityException)e;
			}
			throw new nIllegalArgumentException("nQueueAsyncReader failed to initialise - "+e);
		}
	}

	/**
	 *	Called for each event received before it is passed to the listener;
	 *  does nothing here.
	 */
	
	@Override
	protected void receivedEvent(nConsumeEvent event)
	{
	}
	
	class EventConsumerWrapper implements nSignedEventListener
	{
		private nEventListener l;
		
		EventConsumerWrapper (nEventListener l)
		{
			this.l = l;
		}
		
		@Override
		public void go(nConsumeEvent evt)
		{
			// Set before the listener runs, so it stays true even if the listener throws.
			eventsConsumed = true;
			receivedEvent(evt);
			l.go(evt);
		}
		
		nQueueReader getQueueReader()
		{
			return nQueueAsyncReader.this;
		}
		
		@Override
		public void go(nConsumeEvent event, Object signer)
		{
			nQueueAsyncReader.this.receivedEvent(event);
			// A plain nEventListener receives the event without the signer object.
			if (l instanceof nSignedEventListener)
			{
				((nSignedEventListener)this.l).go(event, signer);
			}
			else
			{
				l.go(event);	
			}
		}
		
		@Override
		public void error(nConsumeEvent evt, byte[] signature, Exception e)
		{
			nQueueAsyncReader.this.receivedEvent(evt);
			if (l instanceof nSignedEventListener)
			{
				((nSignedEventListener)l).error(evt, signature, e);
			}
			else
			{
				// A listener without signature callbacks never sees events that fail verification;
				// they are only logged and dropped.
				nConstants.logger.warn("nQueueAsyncReader discarded event that failed signature verification - "+e);
			}
		}
	}
	
	/**
	 * This method is called to close the active reader, either internally or from the queue.
	 * It removes the subscriber from the underlying channel.
	 * 
	 * @throws nUnexpectedResponseException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nRequestTimedOutException
	 */
	@Override
	protected final void close () throws nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException
	{
		// Marked closed before removeSubscriber, so the reader counts as closed even if that call
		// throws. eventsConsumed is reset only after the call succeeds.
		isClosed = true;
		myQueue.getBaseChannel().removeSubscriber();
		eventsConsumed = false;
		return;
	}
}

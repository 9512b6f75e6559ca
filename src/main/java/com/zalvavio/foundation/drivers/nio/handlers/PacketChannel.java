package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends queued buffers through a Channel in order, on the caller's thread or on the selector
 * thread when the socket is full, and tells its listener when data arrives. Read events are
 * one-shot: reading is re-armed by reactivateReading once the reader has drained the channel.
 */
public class PacketChannel implements ChannelListener
{
	private final Channel myChannel;
	private final SelectorThread mySelector;
	private final PacketChannelListener myListener;
	/**
	 * Guarded by its own lock. Buffers leave in the order they were queued.
	 */
	private final ArrayDeque<ByteBuffer> myPending = new ArrayDeque<ByteBuffer>();
	private volatile boolean isClosed;

	/**
	 * @param aSocket the connected socket channel
	 * @param aSelector the selector thread that watches it
	 * @param aBufferManager the manager of the sent buffers (the listener gets them back through packetSent)
	 * @param aListener told of arriving data and sent buffers
	 * @param aFactory makes the plain or SSL channel
	 * @throws Exception if the channel cannot be made
	 */
	public PacketChannel(SocketChannel aSocket, SelectorThread aSelector, fBufferManagement aBufferManager, PacketChannelListener aListener, ChannelFactory aFactory)
			throws Exception
	{
		mySelector = aSelector;
		myListener = aListener;
		myChannel = aFactory.createChannel(aSelector, aSocket, this);
		// Registered with no interest, so nothing is read until reactivateReading is called.
		myChannel.complete();
	}

	/** @return the channel the data goes through */
	public Channel getChannel()
	{
		return myChannel;
	}

	/**
	 * Queues one flipped buffer for sending.
	 * @param aBuffer the data
	 * @param onCallersThread true to start writing now on this thread
	 * @throws IOException if the channel is closed or the write fails
	 */
	public void sendBuffer(ByteBuffer aBuffer, boolean onCallersThread) throws IOException
	{
		synchronized (myPending)
		{
			myPending.add(aBuffer);
		}
		// Called outside the lock; writePending takes it itself.
		send(onCallersThread);
	}

	/**
	 * Queues all the flipped buffers of the queue, in order, emptying it.
	 * @param aBuffers the data
	 * @param onCallersThread true to start writing now on this thread
	 * @throws IOException if the channel is closed or the write fails
	 */
	public void sendVector(fCircularQueue aBuffers, boolean onCallersThread) throws IOException
	{
		// All buffers are added under one lock so they are not interleaved with other senders'
		// buffers. pop returning null ends the loop and leaves the queue empty.
		synchronized (myPending)
		{
			Object buffer;
			while ((buffer = aBuffers.pop()) != null)
			{
				myPending.add((ByteBuffer) buffer);
			}
		}
		send(onCallersThread);
	}

	private void send(boolean onCallersThread) throws IOException
	{
		if (isClosed)
		{
			throw new IOException("Channel closed");
		}
		// Writing starts here only when asked or on the selector thread. Otherwise the selector
		// writes on the next write event.
		if (onCallersThread || mySelector.isThread(Thread.currentThread()))
		{
			writePending();
		}
		else
		{
			myChannel.registerForWrite();
		}
	}

	/**
	 * Writes queued buffers until the socket is full; the rest is sent on the next write event.
	 * Listeners are told of sent buffers outside the lock.
	 */
	private void writePending() throws IOException
	{
		List<ByteBuffer> sent = null;
		synchronized (myPending)
		{
			ByteBuffer buffer;
			while ((buffer = myPending.peek()) != null)
			{
				if (buffer.hasRemaining())
				{
					myChannel.write(buffer);
				}
				// The socket is full: the buffer stays at the head and later buffers wait behind
				// it until the write event.
				if (buffer.hasRemaining())
				{
					myChannel.registerForWrite();
					break;
				}
				myPending.poll();
				if (sent == null) sent = new ArrayList<ByteBuffer>();
				sent.add(buffer);
			}
		}
		// Listeners are called outside the lock so they can queue more without holding up other
		// senders.
		if (sent != null)
		{
			for (ByteBuffer buffer : sent)
			{
				myListener.packetSent(this, buffer);
			}
		}
	}

	/**
	 * Asks for the next read event.
	 * @throws IOException if the channel failed
	 */
	public void reactivateReading() throws IOException
	{
		if (!isClosed) myChannel.registerForRead();
	}

	/**
	 * Stops read events.
	 * @throws IOException if the channel failed
	 */
	public void disableReading() throws IOException
	{
		myChannel.unregisterForRead();
	}

	/**
	 * Closes the channel and drops unsent data.
	 */
	public void close()
	{
		// Set first, so later sends throw and selector events are ignored. Dropped buffers are
		// never reported through packetSent.
		isClosed = true;
		synchronized (myPending)
		{
			myPending.clear();
		}
		myChannel.close();
	}

	public void handleRead()
	{
		// Null means the data is left in the channel for the reader to take.
		if (!isClosed) myListener.packetArrived(this, null);
	}

	public void handleWrite(boolean onCallersThread)
	{
		if (isClosed) return;
		try
		{
			writePending();
		}
		catch (IOException e)
		{
			myListener.socketException(this, e);
		}
	}

	public void handleClose()
	{
		// No channelClosed is reported after this side's own close.
		if (!isClosed) myListener.channelClosed();
	}
}

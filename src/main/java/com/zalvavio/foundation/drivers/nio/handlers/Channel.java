package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.drivers.nio.fModChannel;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * A socket channel watched by a selector thread: plain reads and writes, and read/write interest
 * that can be asked for from any thread. SSLChannel overrides it to encrypt.
 */
public class Channel
{
	protected final SelectorThread mySelectorThread;
	protected final SocketChannel mySocketChannel;
	protected final ChannelListener myListener;
	/** Adds OP_READ on the selector thread. */
	protected final fModChannel myReadMod;
	/** Adds OP_WRITE on the selector thread. */
	protected final fModChannel myWriteMod;
	private final fModChannel myUnReadMod;
	private final fModChannel myUnWriteMod;

	/**
	 * @param aSelector the selector thread that watches the channel
	 * @param aChannel the connected socket channel
	 * @param aListener told of the channel's events
	 * @throws IOException if the channel cannot be made non-blocking
	 */
	public Channel(SelectorThread aSelector, SocketChannel aChannel, ChannelListener aListener) throws IOException
	{
		mySelectorThread = aSelector;
		mySocketChannel = aChannel;
		myListener = aListener;
		// The channel must be non-blocking before it can be registered with a selector.
		mySocketChannel.configureBlocking(false);
		// The four changes are made once here and queued again on every interest change.
		myReadMod = new fModChannel(aSelector, aChannel, SelectionKey.OP_READ, true);
		myWriteMod = new fModChannel(aSelector, aChannel, SelectionKey.OP_WRITE, true);
		myUnReadMod = new fModChannel(aSelector, aChannel, SelectionKey.OP_READ, false);
		myUnWriteMod = new fModChannel(aSelector, aChannel, SelectionKey.OP_WRITE, false);
	}

	/**
	 * Registers the channel with the selector thread, with no interest yet.
	 * @throws IOException if the channel cannot be set up
	 */
	public void complete() throws IOException
	{
		// Ops 0 means no events arrive until registerForRead or registerForWrite.
		mySelectorThread.RegisterDelayedChannelInterest(mySocketChannel, 0, this);
	}

	/** @return the socket channel */
	public SocketChannel getSocketChannel()
	{
		return mySocketChannel;
	}

	/**
	 * Reads what is available without blocking.
	 * @return the bytes read, 0 if none, -1 at end of stream
	 */
	public int read(ByteBuffer aBuffer) throws IOException
	{
		return mySocketChannel.read(aBuffer);
	}

	/**
	 * Writes what the socket takes without blocking.
	 * @return the bytes written
	 */
	public int write(ByteBuffer aBuffer) throws IOException
	{
		return mySocketChannel.write(aBuffer);
	}

	/** Asks for a read event. */
	public void registerForRead() throws IOException
	{
		changeInterest(SelectionKey.OP_READ, myReadMod, true);
	}

	/** Stops read events. */
	public void unregisterForRead() throws IOException
	{
		changeInterest(SelectionKey.OP_READ, myUnReadMod, false);
	}

	/** Asks for a write event. */
	public void registerForWrite() throws IOException
	{
		changeInterest(SelectionKey.OP_WRITE, myWriteMod, true);
	}

	/** Stops write events. */
	public void unregisterForWrite() throws IOException
	{
		changeInterest(SelectionKey.OP_WRITE, myUnWriteMod, false);
	}

	/**
	 * A closed channel is ignored. Other threads queue the change for the selector thread. The
	 * selector thread applies it at once.
	 */
	private void changeInterest(int anOps, fModChannel aMod, boolean aRegister) throws IOException
	{
		if (!mySocketChannel.isOpen())
		{
			return;
		}
		if (!mySelectorThread.isThread(Thread.currentThread()))
		{
			if (aRegister) mySelectorThread.RegisterDelayedChannelInterest(aMod);
			else mySelectorThread.UnRegisterDelayedChannelInterest(aMod);
		}
		else if (aRegister)
		{
			mySelectorThread.RegisterImmediateChannelInterest(mySocketChannel, anOps);
		}
		else
		{
			mySelectorThread.UnRegisterImmediateChannelInterest(mySocketChannel, anOps);
		}
	}

	/** Called by the selector thread when the channel is readable. */
	public void handleRead()
	{
		// A read event on a channel already closed is reported as a close.
		if (mySocketChannel.isOpen()) myListener.handleRead();
		else myListener.handleClose();
	}

	/** Called by the selector thread when the channel is writable. */
	public void handleWrite()
	{
		// False because this runs on the selector thread.
		myListener.handleWrite(false);
	}

	/** Closes the socket channel. */
	public void close()
	{
		// A failure to close is ignored.
		try
		{
			mySocketChannel.close();
		}
		catch (IOException e)
		{
		}
	}
}

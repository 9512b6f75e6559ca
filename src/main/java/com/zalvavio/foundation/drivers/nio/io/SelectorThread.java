package com.zalvavio.foundation.drivers.nio.io;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fStatsManager;
import com.zalvavio.foundation.drivers.nio.fModChannel;
import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * <p>Description This class represents a single selector thread.<br>
 * A selector thread monitors multiple socket channels for read and write events<br>
 * and passes them on to the handlers attached to the channels<br>
 * 
 */
public class SelectorThread extends fThread
{
	/**
	 * Read once at class load and shared by every selector thread.
	 */
	private static final long SelectorMaxWait = getSelectorWait();

	/**
	 * Reads the selector wait in milliseconds from the SelectorWait property, at least 10, default 60000
	 */
	private static long getSelectorWait()
	{
		String aDelayProp = fSystemConfiguration.getProperty("SelectorWait");
		if(aDelayProp != null)
		{
			try
			{
				long aDelay = Long.parseLong(aDelayProp);
				// Values below 10 ms are raised to 10. An unparsable value falls back to 60000 ms.
				if(aDelay < 10)
					aDelay = 10;
				return(aDelay);
			}
			catch(Throwable t)
			{
				return(60*1000);
			}
		}
		else
			return(60*1000);
	}

	/**
	 * Guarded by its own monitor. Other threads add to it; the selector thread drains it.
	 */
	private final List<Runnable> myDelayedSelectList = new ArrayList<>(100);
	protected Selector mySelector;
	
	protected boolean isClosingFlag = false;

	public SelectorThread(String aName) throws IOException
	{
		this(aName, true);
	}

	/**
	 * Passing false lets a subclass finish its own setup before run starts.
	 */
	protected SelectorThread(String aName, boolean startImmediately) throws IOException
	{
		mySelector = Selector.open();
		setName(aName);
		setDaemon(true);
		setPriority(MAX_PRIORITY);
		if (startImmediately) {
			start();
		}
	}

	public void signalClose()
	{
		isClosingFlag = true;
		// Wakes a blocked select so the loop sees the flag and closes all channels.
		mySelector.wakeup();
	}

	/**
	 * Queues the channel modification to be run on the selector thread
	 * 
	 * @param channel
	 */
	public void RegisterDelayedChannelInterest(fModChannel channel)
	{
		addToDelayedList(channel);
	}
	
	/**
	 * Queues the registration of a channel with the given interest ops and handler
	 * 
	 * @param channel
	 */
	public void RegisterDelayedChannelInterest(SelectableChannel channel, int interestOps, Channel handlerInfo)
	{
			addToDelayedList(new fRegisterChannel(channel, interestOps, handlerInfo));
	}

	/**
	 * Queues the channel modification to be run on the selector thread
	 * 
	 * @param channel
	 */
	public void UnRegisterDelayedChannelInterest(fModChannel channel)
	{
		addToDelayedList(channel);
	}

	private void addToDelayedList(Runnable onTasks)
	{
		if (isClosingFlag)
		{
			// Once closing, new tasks are dropped and pending ones discarded, because the loop
			// will not run them.
			myDelayedSelectList.clear();
		}
		else
		{
			synchronized (myDelayedSelectList)
			{
				myDelayedSelectList.add(onTasks);
				// Wakes a blocked select so the task runs on the next pass rather than after up to
				// SelectorMaxWait.
				mySelector.wakeup();
			}
		}
	}

	/**
	 * Adds the given interest ops to the channel's current key
	 * 
	 * @param channel
	 * @param interestOps
	 * @throws IOException
	 */
	public void RegisterImmediateChannelInterest(SelectableChannel channel, int interestOps) throws IOException
	{
		if (channel.isOpen())
		{
			
			SelectionKey key = channel.keyFor(mySelector);
			// Only adds ops and keeps the existing ones. Nothing happens if the channel has no key
			// on this selector.
			if (key != null && (interestOps != key.interestOps()))
			{
				changeKeyInterest(key, key.interestOps() | interestOps);
			}

		}
	}

	/**
	 * Registers the channel with the given interest ops and handler, or updates an existing registration
	 * 
	 * @param channel
	 * @param interestOps
	 * @param handler
	 * @throws IOException
	 */
	private void RegisterImmediateChannelInterest(SelectableChannel channel, int interestOps, Channel handler) throws IOException
	{
		if (channel.isOpen())
		{
			try
			{
				// An existing registration is reused by replacing its ops and attachment.
				// Otherwise the channel is made non-blocking first, which register requires.
				if (channel.isRegistered())
				{
					SelectionKey key = channel.keyFor(mySelector);
					key.interestOps(interestOps);
					key.attach(handler);
				}
				else
				{
					channel.configureBlocking(false);
					channel.register(mySelector, interestOps, handler);
				}
			}
			catch (Exception exc)
			{
				throw new IOException("Error registering channel.", exc);
			}
		}
	}

	/**
	 * Removes the given interest ops from the channel's current key
	 * 
	 * @param channel
	 * @param interestOps
	 */
	public void UnRegisterImmediateChannelInterest(SelectableChannel channel, int interestOps)
	{
		SelectionKey key = channel.keyFor(mySelector);
		if (key != null)
			try
			{
				// Failures are ignored; a cancelled key has nothing left to remove.
				changeKeyInterest(key, key.interestOps() & ~interestOps);
			}
			catch (Exception e)
			{
			}
	}	
	
	/**
     * Execute the monitor loop
     */
    public void run()
    {
		try {
			int countInactive = 0;
			boolean timedOut = false;
			// Converts milliseconds to nanoseconds, e.g. 60000 ms becomes 60,000,000,000 ns.
			long maxWaitTicks = SelectorMaxWait * 1000_000L;
			while (true) {
				if (isClosingFlag) {
					closeAndCleanupChannels();
					return;
				}

				try {
					
					// first process any delayed tasks
					processDelayedSelections();

					int selectReadyCount = 0;
					// With tasks pending, selectNow is used so new work is not held up by a
					// blocking select.
					if (!hasTasks()) {
						// only select if there is nothing thats been queued in the last refresh cycle
						final long tickStart = System.nanoTime();
						selectReadyCount = mySelector.select(SelectorMaxWait);
						// A select that lasted to within 10 ms of the full wait counts as a
						// timeout, not a spurious wake-up.
						timedOut = (System.nanoTime()-tickStart) >= (maxWaitTicks-10_000_000);
					} else {
						selectReadyCount = mySelector.selectNow();
					}

					if (selectReadyCount != 0) {
						// extract the ready for i/o selection keys
						final Set<SelectionKey> selectedKeys = mySelector.selectedKeys();

						processSelectKeysIterator(selectedKeys);
					} else if (!hasTasks() && !timedOut) {
						// this indicates that is most likely some forced code somewhere to wake
						// the selector without a valid io ready key
						countInactive++;
						// More than 10 empty wake-ups with no tasks and no timeout cause the
						// selector to be rebuilt.
						if (countInactive > 10) {
							try {
								recreateSelector();
							} catch (Throwable t) {
									fConstants.logger.log(t);
							}
						}
					} else {
						countInactive = 0;
					}
					
				} catch (java.io.IOException exception) {
					// Errors in one pass are logged and the loop continues. Only throwables
					// escaping this block end the thread.
					fConstants.logger.error(exception);
				} catch (java.nio.channels.CancelledKeyException exception) {
					fConstants.logger.info(exception);
				} catch (Throwable t) {
					fConstants.logger.error(t);
				}
			}
		}catch (OutOfMemoryError e){
			fConstants.logger.error(e);
			fBaseApplication.getApplication().memoryError("NIO Selector detected out of memory condition");
		} catch (Throwable t2) {
			fConstants.logger.error(t2);
		}finally {
			if (!isClosingFlag)
			{
				fConstants.logger.log("IO : NIO Selector thread <" + Thread.currentThread().getName() + "> exiting our side of a close");
			}
        }
    }

	protected boolean hasTasks() {
		return myDelayedSelectList.size() > 0;
	}

	/**
	 * Moves all valid keys onto a newly opened selector and closes the old one
	 * @throws IOException 
	 */
	private void recreateSelector() throws IOException {
		// Runs on the selector thread, between selects. Valid keys move with their interest ops
		// and attachment. The cast assumes every registered channel is a SocketChannel. Closed
		// channels are dropped, and each old key is cancelled either way.
		final Selector newSelector = Selector.open();

		mySelector.keys().stream()
				.filter(SelectionKey::isValid)
				.forEach(oldKey -> {
					final java.nio.channels.Channel channel = oldKey.channel();
					try {
						if (channel.isOpen()) {
							Channel attachment = (Channel) oldKey.attachment();
							SocketChannel schannel = (SocketChannel) channel;
							schannel.register(newSelector, oldKey.interestOps(), attachment);
						}
					} catch (ClosedChannelException cex) {
					} finally {
						oldKey.cancel();
					}
				});

		try {
			mySelector.close();
		} catch (IOException ioEx) {
		} finally {
			// The new selector is installed even if closing the old one fails.
			mySelector = newSelector;
		}
	}

	protected void processDelayedSelections()
	{
		synchronized (myDelayedSelectList)
		{
			// Runs on the selector thread, so registrations and interest changes never overlap a
			// select.
			myDelayedSelectList.forEach(Runnable::run);
			myDelayedSelectList.clear();
		}
	}

	/**
	 * Process the currently available keys.
	 * @param selectedKeys
	 */
	private void processSelectKeysIterator(Set<SelectionKey> selectedKeys)
	{
		long start = 0;
		if (fStatsManager.useStats)
			start = System.nanoTime();

		// The selected set must be cleared, or the same keys would be reported again after the
		// next select.
		selectedKeys.forEach(this::processKey);
		selectedKeys.clear();

		if (fStatsManager.useStats)
			fStatsManager.update(0, System.nanoTime()-start);
	}

	private void processKey(SelectionKey key)
	{
		if (key.isValid())
		{
			// note : exceptions on read/write are logged and not propagated
			try
			{
				// cancel this key handling whilst we process it. All key handling code
				// will have to add keys back in on normal exit path to continue working
				key.interestOps(key.interestOps() & ~key.readyOps());

				// get the attached handler
				Channel channel = ((Channel)(key.attachment()));

				// Checked again because handleRead may close the channel and invalidate the key.
				if (key.isValid() && key.isReadable()) {
					// read
					channel.handleRead();
				}

				if (key.isValid() && key.isWritable()) {
					// write
					channel.handleWrite();
				}
			}
			catch(java.nio.channels.CancelledKeyException ckEx)
			{
				fConstants.logger.info("NIO SelectorThread: channel has been closed");
			}
			catch(Throwable t)
			{
				// A handler failure is logged and swallowed so one channel cannot stop the loop.
				fConstants.logger.info(t);
			}

		}
	}
	
	private void changeKeyInterest(final SelectionKey key, final int newOps)
			throws IOException
	{
		try {
			key.interestOps(newOps);
		} catch (CancelledKeyException canceledKeyEx) {
			// Rethrown as IOException so callers handle a cancelled key like any other I/O
			// failure.
			throw new IOException("Failed to change channel interest.", canceledKeyEx);
		}
	}

	/**
	 * Note on selector behaviour of channel.close()
	 * If a key has events at time of close then you still get these to process
	 * key.isValid() returns false for that key & whatever you may with it could throw an exception
	 * If a key has no events at time of close then key.isValid() is true
	 * selector.selectedKeys() will NOT return invalid keys (keys closed which have no events)
	 * selector.keys() WILL return ALL keys - valid or not
	 * key.cancel() purges the key from being part of the selector - ask to unregister
	 */
	private void closeAndCleanupChannels() {
		// Each channel is closed and its key cancelled. Failures are ignored per key so the
		// remaining channels still get closed.
		mySelector.keys()
				.forEach(key -> {
					try {
						SelectableChannel selectableChannel = key.channel();
						this.UnRegisterImmediateChannelInterest(selectableChannel, key.interestOps());
						key.channel().close();
					} catch (Throwable ex) {
					}
					key.cancel();
				});

		// finish purging the cancelled keys & set this selector as closed
		try {
			mySelector.selectedKeys();
			mySelector.keys();
			mySelector.close();
		} catch (IOException ignored) {
		}
		// Discards tasks queued before the close took effect.
		myDelayedSelectList.clear();
	}

	/**
	 * A deferred registration, run by processDelayedSelections on the selector thread. A failure
	 * is logged as a warning and not propagated.
	 */
	private final class fRegisterChannel implements Runnable
	{
		private final SelectableChannel channel;
		private final int selectionKeys;
		private final Channel handlerInfo;

		fRegisterChannel(SelectableChannel channel, int selks, Channel handlerInfo)
		{
			this.channel = channel;
			this.selectionKeys = selks;
			this.handlerInfo = handlerInfo;
		}
		public void run()
		{
			try
			{
				RegisterImmediateChannelInterest(channel, selectionKeys, handlerInfo);
			}
			catch(IOException ioEx)
			{
				fConstants.logger.warn(ioEx);
			}
		}
	}
}

package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.multicast.fMulticastClient;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nMulticastDetails;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nMulticastStreamTransitionManager;
import com.zalvavio.nirvana.base.nThreadManager;

import java.io.IOException;

/**
 * Reads events from one multicast stream and feeds them to the multicast manager, either on a pool
 * thread or inline.
 */
public class nMulticastReceiver implements fTask, fAsyncReadListener
{
	private final nMulticastManager myMulticastManager;
	private final short myMulticastStreamId;
	private final nThreadManager	  myThreadManager;
	private nMulticastStreamTransitionManager  myTransitionManager;
	private fMulticastClient myMulticastClient;
	private fEventInputStream myMulticastReceiver;
	private boolean queued;

	nMulticastReceiver(nMulticastManager multicastManager,nMulticastDetails details, nMulticastStreamTransitionManager transitionManager, nThreadManager threadManager, ClientConnectionManagerImpl connManager) {
		queued = false;
		myMulticastManager = multicastManager;
		myMulticastStreamId = details.getStreamId();
		myTransitionManager = transitionManager;
		myThreadManager = threadManager;
		// The binding interface is applied to the config before the receiver is created, so the
		// receiver picks it up.
		details.getConfig().setLocalBindingAdapter(fSystemConfiguration.getProperty("BindingInterface"));
		myMulticastClient = fMulticastManager.getInstance().createReceiver(details.getStreamId(),details.getConfig(), connManager.getConnection(),this);
		myMulticastClient.sendReady();
	}
	
	@Override
	public void dataReady() throws IOException
	{
		boolean inline = false;
		synchronized(this)
		{
			// The queued flag keeps one reader of the stream at a time: while it is set, the
			// queued task (or the inline reader) picks up the newer bytes through reQueue. It does
			// not apply once the receiver is closed, when the client is null.
			if(queued == false && myMulticastClient!=null)
			{
				queued = true;
				inline = !myThreadManager.addTask(this);
			}
		}
		//If the task was not handed to a thread, do the work on the current
		// thread.
		while(inline)
		{
			execute();
			inline = reQueue();
		}
	}

	@Override
	public void execute() {
		try
		{
			if(myMulticastReceiver==null)
			{
				myMulticastReceiver = new fEventInputStream(myMulticastClient.getInputStream(), nEventFactory.getDefault());
			}
			// Drains every event currently buffered before returning.
			while(myMulticastReceiver.available()!=0)
			{
				nEvent evt = (nEvent)myMulticastReceiver.readEvent();
				if(evt instanceof nPublished) {
					((nPublished)evt).setMulticastDelivered(true);
				}
				myMulticastManager.processEvent(evt);
			}	
		}catch(Exception ex)
		{
			close();
		}
		
		//We have to be insync and 10 seconds from the last offsync message being received via TCP
		if(myTransitionManager!=null && myTransitionManager.inSync() && (myTransitionManager.lastTCPEventIn() + 10000) < fTimer.currentTimeMillis()) {
			myMulticastManager.removeTransition(myTransitionManager.getResourceID());
			myTransitionManager = null;
		}
	}

	@Override
	public synchronized boolean reQueue() {
		// Requeues only while buffered data remains. A read error, or a closed receiver, stops
		// requeueing.
		queued = false;
		try
		{
			if(myMulticastClient!=null)
			queued = myMulticastReceiver.available()!=0;
		}catch(IOException ex)
		{
			//No data to continue.
			queued = false;
		}
		return queued;
	}
	
	@Override
	public void close() {
		if(myTransitionManager!=null)
		{
			myMulticastManager.removeTransition(myTransitionManager.getResourceID());
		}
		myMulticastManager.removeReceiver(myMulticastStreamId);
		
		if(myMulticastClient!=null) {
			if(myMulticastReceiver!=null) {
				myMulticastReceiver.close();
			}
			fMulticastManager.getInstance().removeReceiver(myMulticastStreamId);
			// Nulling the client marks the receiver closed: dataReady stops queueing and reQueue
			// returns false.
			myMulticastClient = null;
		}
	}
}

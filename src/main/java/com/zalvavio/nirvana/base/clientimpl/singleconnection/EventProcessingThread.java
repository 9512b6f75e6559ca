package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.nirvana.base.nConstants;

/**
 * Class to handle processing events from a single UM Server
 */
class EventProcessingThread implements Runnable
{
	private final ClientConnectionManagerImpl myConnectionManager;
	private final Thread myThread;
	/**
	 * exit is written by setExit on another thread and read on each loop pass, hence volatile.
	 */
	private volatile boolean exit = false;
	
	/**
	 * 
	 * @param manager Connection manager containing connection to UM server
	 * @param daemonThread true if a daemon Thread is required
	 */
	EventProcessingThread( ClientConnectionManagerImpl manager, boolean daemonThread ) 
	{
		myConnectionManager = manager;
		// Loop connections get no reader thread, and myThread stays null.
		if ( !myConnectionManager.isLoopConnection() )
		{
			myThread = new Thread( this );
			// The name is set before start so the "started" log in run shows the Active suffix.
			setThreadNamed( " Active" );
			myThread.setDaemon( daemonThread );
			myThread.start();
		}
		else
		{
			myThread = null;
		}
	}
	
	private void setThreadNamed( String suffix )
	{
		myThread.setName( "UM-Connection-Reader:" + myConnectionManager.getUniqueClientAllocatedID()+suffix );		
	}
	
	/**
	 * Implements Runnable method, polls connection manager processing incoming events
	 */
	@Override
	public void run()
	{
		nConstants.logger.info("Event processing thread named \"" + myThread.getName() + "\" started" );
		// Order matters: a paused connection is neither read nor reconnected. A live one is read,
		// and an initialised but dead one is reconnected. Otherwise the thread idles until exit is
		// flagged.
		while ( !mustExit() )
		{
			try
			{
				if ( myConnectionManager.isPaused() )
				{
					// Paused so wait a while
				    try { Thread.sleep( 500 ); } catch (InterruptedException e) { /* ignored */ }
				}
				else if ( myConnectionManager.isAlive() )
				{
					myConnectionManager.processEventFromConnection();
				}
				else if ( myConnectionManager.isInitialised() ) // not alive but initialised, so reconnect
				{
					myConnectionManager.doReconnect();
				}
				else // closing or closed
				{
				    try {
				        // give others time to complete their shutdown and for this connection to be set to inactive...
				        Thread.sleep( 100 );
				    }
				    catch ( java.lang.InterruptedException e )
				    {
				        // Do nothing
				    }
				}
			}
			catch ( Error e )
			{
	            // An Error closes the connection as a failed initialise and ends this thread.
	            nConstants.logger.error("Session closing due to following Error: " + e.toString() + " - "+ myConnectionManager.getLocalPort() + " => " + myConnectionManager.getAttributes().toString());
	            nConstants.logger.error(e);
	            myConnectionManager.closeFailedInitialise();
	            break;
			}
		}
        nConstants.logger.info("Event processing thread named \"" + myThread.getName() + "\" finished" );
	}
	
	private boolean mustExit()
	{
		return exit;
	}
	
	/**
	 * Flags to event processing thread it must finish and close (will complete its current action)
	 */
	void setExit()
	{
		// Repeated calls do nothing. The rename, flag and interrupt happen once.
		if ( !exit )
		{
			String prevName = myThread.getName();
			setThreadNamed( " Completed" );
			nConstants.logger.info("Event processing thread renamed from \"" + prevName + "\" to " + myThread.getName() );
			exit = true;
			myThread.interrupt(); // just in case it is in a sleep() - cannot now exit before completing current action
		}
	}
	
	boolean isCurrentThread( Thread t )
	{
		// Identity comparison against this reader's own thread.
		return myThread == t;
	}
	
}

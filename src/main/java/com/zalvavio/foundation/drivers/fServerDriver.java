package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorState;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDriverConnectionMonitor;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.threads.fThreadPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.login.LoginException;
import javax.security.sasl.SaslException;

/**
 * This class allows clients to construct server driver instances. The standard
 * implementation of this is to construct a {@link fAcceptThread} to allow the
 * accept of connections.
 */
public abstract class fServerDriver extends fBaseObject implements fVendorDriver, fMonitorable {
	
	/** The Constant sThreadPoolMinimumSize. */
	private static final int sThreadPoolMinimumSize = 2;

	/** The my inactive driver timeout. Set to 5 Min. */
	public static long myInactiveDriverTimeout = 1000 * 60 * 5L;

	/** The my active. */
	protected final List<fDriver> myActive = Collections.synchronizedList(new ArrayList<fDriver>());

	/** The my accept handler. */
	protected final fAcceptHandler myAcceptHandler;

	/** The my accept thread. */
	private final fAcceptThread myAcceptThread;

	/** The my usage. */
	protected fUsage myUsage;

	/** The my connection monitor. */
	protected final fDriverConnectionMonitor myConnectionMonitor;

	/** The my thread pool. */
	private final fThreadPool myThreadPool;

	/** The is active. */
	protected boolean isActive;

	/** The my con count. */
	private AtomicLong myConCount = new AtomicLong(0L);

	/** The my failed count. */
	private long myFailedCount = 0;

	/** The my auth time. */
	private long myAuthTime = 0;

	/** The my no of threads. */
	private int myNoOfThreads;

	/** The my name. */
	private String myName;

	/** The is closed. */
	private volatile boolean isClosed = false;

	/** The is virtual. */
	private final boolean isVirtual;

	/** The config. */
	protected fDriverConfig config;

	/**
	 * Instantiates a new f server driver.
	 * 
	 * @param aHandler
	 *            the a handler
	 * @param aConfig
	 *            the a config
	 */
	public fServerDriver(fAcceptHandler aHandler, fDriverConfig aConfig) {
		this.config = aConfig;
		myAcceptHandler = aHandler;
		isActive = true;

		myName = config.getName();
		myNoOfThreads = config.getThreadCount();

		myUsage = new fUsage(myName);

		// The connection monitor's getMaxCount() is the backlog limit the accept loop checks
		// before queueing a new connection.
		myConnectionMonitor = new fDriverConnectionMonitor("ServerDriver:"+config.getName(),config.getBacklog(), config.getAuthTimeOut(),1);
		fMonitor.getInstance().add(this);

		// fAcceptThread's constructor reads myName, so myName must be assigned before this line.
		myAcceptThread = new fAcceptThread(this);

		isVirtual = false;

		// The pool keeps at least 2 threads and grows to the configured thread count;
		// setCurrentThreadSize later changes only the upper bound.
		myThreadPool = new fThreadPool(myName, sThreadPoolMinimumSize, myNoOfThreads);
	}

	/**
	 * Instantiates a new f server driver.
	 * 
	 * @param aHandler
	 *            the a handler
	 * @param aName
	 *            the a name
	 */
	protected fServerDriver(fAcceptHandler aHandler, String aName) {
		// This form has no accept thread, worker pool or connection monitor, and config stays
		// null. Thread counts then report 0 and getConfig() returns null.
		myAcceptHandler = aHandler;
		isActive = true;
		myName = aName;
		myNoOfThreads = 0;
		myUsage = new fUsage(myName);
		fMonitor.getInstance().add(this);
		myConnectionMonitor = null;
		isVirtual = false;
		myAcceptThread = null;
		myThreadPool = null;
	}
	
	public fDriverConfig getConfig() {
		return config;
	}

	public abstract boolean validate(fDriver aDriver)throws IOException;

	/**
	 * Set the server driver name.
	 * 
	 * @param aName
	 *            the name
	 */
	public void setName(String aName) {
		myName = aName;
	}

	/**
	 * This method closes the Driver ports and frees up and shared resources.
	 * Once a driver has been called, it cannot be re-activated.
	 * 
	 * @exception IOException
	 *                If a failure occurs while closing the socket
	 */
	public void close() throws IOException {
		if (myAcceptThread != null) {
			myAcceptThread.stop();
		}
		if (myConnectionMonitor != null) {
			myConnectionMonitor.close();
		}
		stop();
		myUsage.close();
		fMonitor.getInstance().del(this);
		// isClosed is set before the active drivers are closed, so the worker tasks that fail on
		// those closing drivers do not log.
		isClosed = true;
		
		// Iterates over a copy so that drivers leaving myActive during the loop do not disturb it.
		// Each failure is ignored so one driver cannot stop the rest from closing.
		for(fDriver aDriver:new ArrayList<fDriver>(myActive)) {
			try {
				aDriver.close();
			} catch (Exception ignore) {}
		}
	}

	public boolean isClosed() {
		return isClosed;
	}
	
	/**
	 * Returns the usage object.
	 *
	 * @return the usage object
	 */
	@Override
	public fUsage getUsage() {
		return myUsage;
	}

	/**
	 * Returns the AcceptHandler for this server driver.
	 *
	 * @return the accept handler
	 */
	public fAcceptHandler getAcceptHandler() {
		return myAcceptHandler;
	}

	/**
	 * Gets the current connections.
	 * 
	 * @return the current connections
	 */
	public int getCurrentConnections() {
		return myActive.size();
	}

	/**
	 * Gets the zero thread time.
	 * 
	 * @return the zero thread time
	 */
	public long getZeroThreadTime(){
		return 0;
	}
	
	/**
	 * Gets the zero thread count.
	 * 
	 * @return the zero thread count
	 */
	public int getZeroThreadCount(){
		return 0;
	}
	
	/**
	 * Gets the thread idle count.
	 * 
	 * @return the thread idle count
	 */
	public int getThreadIdleCount() {
		if (myThreadPool != null) {
			return myThreadPool.getIdleCount();
		} else {
			return 0;
		}
	}

	/**
	 * Gets the current thread size.
	 * 
	 * @return the current thread size
	 */
	public int getCurrentThreadSize() {
		if (myThreadPool != null) {
			return myThreadPool.getSize();
		} else {
			return 0;
		}
	}

	/**
	 * Gets the auth time.
	 * 
	 * @return the auth time
	 */
	public long getAuthTime() {
		return myAuthTime;
	}
	
	/**
	 * Sets the authentication timeout.
	 *
	 * @param aTimeout the new authentication timeout
	 */
	public abstract void setAuthenticationTimeout(long aTimeout);

	/**
	 * Gets the total connections.
	 * 
	 * @return the total connections
	 */
	public long getTotalConnections() {
		return myConCount.get();
	}

	/**
	 * Gets the total failed connections.
	 * 
	 * @return the total failed connections
	 */
	public long getTotalFailedConnections() {
		return myFailedCount;
	}

	/**
	 * Sets the thread size for the incoming connection authentication threads.
	 * 
	 * @param aNoOfThreads
	 *            the no of threads
	 */
	public void setCurrentThreadSize(int aNoOfThreads) {
		myNoOfThreads = aNoOfThreads;
		if (myThreadPool != null) {
			myThreadPool.setMaxSize(aNoOfThreads);
		}
	}

	/**
	 * Simple accept method hides any inner details of the accept() process so
	 * let's the inner mechanics differ.
	 * 
	 * @return the accepted driver
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public abstract fDriver performAccept() throws IOException;

	/**
	 * The unique identifier to this driver.
	 * 
	 * @return identifier unique to this driver?
	 * @exception IOException
	 *                If some exception occurs while trying to get the id for
	 *                this driver
	 */
	public abstract String getName() throws IOException;

	/**
	 * Inform this driver that one of its drivers has closed.
	 * 
	 * @param aDriver
	 *            fDriver The driver that has been closed
	 */
	@Override
	public void remove(fDriver aDriver) {
		myActive.remove(aDriver);
	}

	/**
	 * Informs this server of any new Connections that have been created for it.
	 * 
	 * @param aDriver
	 *            a newly active connection
	 */
	public void addDriverMonitor(fDriver aDriver) {
		myActive.add(aDriver);
	}

	/**
	 * Begin the server driver accept thread.
	 */
	protected void start() {
		myAcceptThread.begin();
	}

	/**
	 * Marks the server driver inactive and closes the worker thread pool.
	 */
	protected void stop() {
		this.isActive = false;
		if (myThreadPool != null) {
			myThreadPool.close();
		}
	}

	/**
	 * The <code>fAcceptThread</code> class is the accept handler to be started
	 * per server driver. A new fAcceptThread is created to call the
	 * <code>fServerDriver.performAccept()</code> to accept incoming
	 * connections and trigger a call back to the
	 * <code>fAcceptHandler.accept(fDriver)<code>
	 * 
	 * 
	 */
	public static final class fAcceptThread extends fThread {
		
		/** The my server driver. */
		private final fServerDriver myServerDriver;
		
		/** The current outstanding connections. */
		private final AtomicInteger currentOutstandingConnections = new AtomicInteger(0);
		
		/** The running. */
		private boolean running = true;
		
		/** The thread started. */
		private final AtomicBoolean threadStarted = new AtomicBoolean(false);

		/**
		 * Instantiates a new accept thread.
		 * 
		 * @param aDriver
		 *            the a driver
		 */
		public fAcceptThread(fServerDriver aDriver) {
			myServerDriver = aDriver;
			setName(myServerDriver.myName + " Accept Thread");
			setDaemon(true);
		}

		public void decrementOutstandingConnection() {
			currentOutstandingConnections.decrementAndGet();
		}

		/**
		 * Begin.
		 */
		public void begin() {
			threadStarted.getAndSet(true);
			start();
		}

		/**
		 * Stop.
		 */
		public void stop() {
			// If run() was never started, it is started with running already false so it exits at
			// once. The wait is bounded at 100 polls of 100 ms, about 10 seconds. A running loop
			// only sees the flag after its current performAccept() call returns.
			running = false;
			if (!threadStarted.get()) {
				begin();
				int count = 0;
				while (isAlive() && count++ < 100) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		@Override
		public void run() {
			while (running) {
				try {
					fDriver aDriver = myServerDriver.performAccept();
					if (aDriver == null) {
						continue;
					}
					try {
						// Uses a strict comparison against a count taken before the increment.
						// With a limit of 10, an eleventh task can still be queued, and later
						// connections are closed until workers start.
						if (currentOutstandingConnections.get() > myServerDriver.myConnectionMonitor.getMaxCount()) {
							fConstants.logger.info("CommsServer: Backlog queue exceeded limit, unable to process incoming connection from "+aDriver.getId());
							try {
								aDriver.close();
							} catch (fException t) {
							}
							continue;
						}
						// The entry is registered with the connection monitor before its task is
						// queued. The counter rises only after addTask succeeds.
						final fDriverMonitorEntry runnable = new fDriverMonitorEntry(aDriver);
						myServerDriver.myConnectionMonitor.add(runnable);
						myServerDriver.myThreadPool.addTask(new fWorkerTask(myServerDriver, runnable));
						currentOutstandingConnections.incrementAndGet();
					} catch (IOException e) {
						fConstants.logger.info(e.getMessage());
						try {
							aDriver.close();
						} catch (fException t) {
						}
					}
				} catch (IOException e) {
					//If not running then the exception was ok.
					if (running) {
						fConstants.logger.error(e);
					}
				}
			}
		}
	}

	/**
	 * The Class fWorkerTask.
	 */
	private static class fWorkerTask implements fTask {

		/** The a driver. */
		private final fDriverMonitorEntry aDriver;
		
		/** The my server driver. */
		private final fServerDriver myServerDriver;

		/**
		 * Instantiates a new f worker task.
		 * 
		 * @param aServerDriver
		 *            the a server driver
		 * @param aDriverMonitorEntry
		 *            the a driver
		 */
		public fWorkerTask(fServerDriver aServerDriver, fDriverMonitorEntry aDriverMonitorEntry) {
			aDriver = aDriverMonitorEntry;
			myServerDriver = aServerDriver;
		}

		/* non-javadoc: Inherits from fTask */
		@Override
		public boolean reQueue() {
			return false;
		}

		@Override
		public void execute() {
			// Decremented first so the backlog slot is freed even if the rest of the task throws.
			myServerDriver.myAcceptThread.decrementOutstandingConnection();
			try {
				if (aDriver != null) {
					// The driver joins myActive before validation, so close() and the inactivity
					// scan cover it while it authenticates. The failure path below removes it
					// again.
					myServerDriver.addDriverMonitor(aDriver.getDriver());
					aDriver.getDriver().myServer = myServerDriver;
					try {
						
						final long aTime = fTimer.getTicks();
						if (myServerDriver.validate(aDriver.getDriver())) {
							aDriver.getDriver().open();
							if (myServerDriver.myAcceptHandler == null) {
								fConstants.logger.fatal("CommsServer: No accept handlers have been registered so can not process new connection");
								aDriver.getDriver().close();
							}else if (!aDriver.getDriver().isClosed) {
								myServerDriver.myAcceptHandler.accept(aDriver.getDriver(), myServerDriver);
								myServerDriver.myConCount.incrementAndGet();
								final long timeTaken = fTimer.getTicks() - aTime;
								// Only authentications over 500 getTicks() units are logged, at
								// debug level.
								if (timeTaken > 500) {
									if(fConstants.logger.isDebugEnabled()) {
										if (fConstants.logger.isDebugEnabled()) {
											fConstants.logger.debug("CommsServer: Authentication took " + timeTaken + "ms");
										}
									}
								}
								// Accumulates total authentication time, which the caller can
								// divide by getTotalConnections(). Connections taking 200, 300 and
								// 700 give 1200.
								myServerDriver.myAuthTime += timeTaken;
							}
						}
						myServerDriver.myConnectionMonitor.remove(aDriver);
					} catch (Throwable e) {
						// A policy request counts as a completed connection rather than a failure.
						// It leaves the monitor but stays in myActive.
						if ("Policy request received".equals(e.getMessage())) {
							myServerDriver.myConCount.incrementAndGet();
							myServerDriver.myConnectionMonitor.remove(aDriver);
						} else {
							try {
								myServerDriver.myFailedCount++;
								fConstants.logger.error("CommsServer: driver=" + aDriver.getDriver().getClass().getSimpleName() + "/" + aDriver.getDriver() + " - " + e);
								// Failures caused by authentication, SASL or login errors log only
								// the summary line above. Other failures also log the full
								// exception.
								if (e instanceof fException && (e.getCause() instanceof fAuthenticationException || (e.getCause() instanceof SaslException) || (e.getCause() instanceof LoginException))) {
								} else {
									fConstants.logger.error(e);
								}
								try {
									aDriver.getDriver().close();
								} catch (Exception f) {
								}
							} finally {
								myServerDriver.remove(aDriver.getDriver());
								myServerDriver.myConnectionMonitor.remove(aDriver);
							}
						}
					}
				}
			} catch (Throwable t) {
				// Errors raised after the server has closed are expected from drivers it is
				// shutting down, so they are not logged.
				if (!myServerDriver.isClosed) {
					if (t instanceof IOException) {
						fConstants.logger.info(t.toString());
					} else {
						fConstants.logger.warn(t);
					}
				}
			}
		}
	}

	/**
	 * Complete driver connection.
	 * 
	 * @param aDriver
	 *            the a driver
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void completeDriverConnection(fDriver aDriver) throws Exception {
		// A policy request opens without error from the caller's point of view but is not handed
		// to the accept handler or counted.
		boolean policy = false;
		try {
			aDriver.open();
		} catch (fException e) {
			// Note: Not the best to check a string here but this works ok at the moment
			if("Policy request received".equals(e.getMessage())) {
				policy = true;
			} else {
				throw e;
			}
		}
		if (myAcceptHandler == null) {
			fConstants.logger.fatal("CommsServer: No accept handlers have been registered so can not process new connection");
			aDriver.close();
		}else if (!policy){
			myAcceptHandler.accept(aDriver, this);
			myConCount.incrementAndGet();
		}
	}

	@Override
	public fMonitorState state() {
		// A closed server deregisters itself from the monitor on its next scan.
		if (isClosed) {
			fMonitor.getInstance().del(this);
			return fMonitorState.OK;
		}
		
		if (fConstants.logger.isDebugEnabled()) {
			fConstants.logger.debug("Scanning " + myName + " for inactive drivers");
		}
		int inactiveDrivers = 0;
		// A driver counts as inactive if it is closed, or if either its last read or its last
		// write is older than the cutoff. With a 300000 timeout at tick 1000000, a driver with
		// last read 800000 and last write 650000 is inactive.
		long cutoff = fTimer.getTicks() - myInactiveDriverTimeout;
		synchronized (myActive) {
			for (fDriver aDriver : myActive) {
				if (aDriver.isClosed() || aDriver.getLastRead() < cutoff || aDriver.getLastWrite() < cutoff) {
					inactiveDrivers++;
					fConstants.logger.log("Monitor> Detected " + inactiveDrivers + " inactive drivers bound to " + myName + ", will attempt to release them");
					// Stops at the first inactive driver found; rectify() then collects all of
					// them.
					return fMonitorState.FAIL;
				}
			}
		}
		return fMonitorState.OK;
	}

	@Override
	public void rectify() throws Exception {
		long cutoff = fTimer.getTicks() - myInactiveDriverTimeout;
		ArrayList<fDriver> myDriversToRemove = new ArrayList<fDriver>();
		// Drivers are only collected under the list lock. They are closed after it is released, so
		// closing cannot alter myActive during the iteration.
		synchronized (myActive) {
			for (fDriver aDriver : myActive) {
				if (aDriver.isClosed() || aDriver.getLastRead() < cutoff || aDriver.getLastWrite() < cutoff) {
					myDriversToRemove.add(aDriver);
				}
			}
		}
		for (fDriver aDriverToClose : myDriversToRemove) {
			// Drivers already closed are dropped at once. A close that throws also drops the
			// driver, while one that closes cleanly is left in myActive here.
			if (aDriverToClose.isClosed) {
				remove(aDriverToClose);
			} else {
				try {
					fConstants.logger.log("Driver inactive on adapter " + myName + ", will be closed and released:" + aDriverToClose.getId() + " " + aDriverToClose.getSubject() + " : Rx:" + aDriverToClose.getLastRead() + " Tx:" + aDriverToClose.getLastWrite());
					aDriverToClose.close();
				} catch (Exception e) {
					remove(aDriverToClose);
				}
			}
		}
	}

	public fThreadPool getInterfaceThreadPool() {
		return myThreadPool;
	}
	
	/**
	 * Checks if is virtual.
	 *
	 * @return the boolean
	 */
	public boolean isVirtual() {
		return isVirtual;
	}
	
	

}

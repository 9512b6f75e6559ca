/*
 * Accepts connections from an underlying socket server driver and turns each into an HTTP 1.0,
 * HTTP 1.1 or WebSocket driver, or, when the first bytes are not HTTP, hands it straight to login.
 * A pooled header object gathers the request bytes, either read in a blocking call or gathered
 * piece by piece by AsyncAcceptHelper, which is tracked by a connection monitor until the header
 * is complete. Subclasses handle request and connect packets, and other requests go to a status
 * handler or are refused. A scheduled SessionTrimmer closes unauthorised sessions older than the
 * timeout.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fHTTPDSession;
import com.zalvavio.foundation.drivers.fHTTPInstanceDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerDriverFactory;
import com.zalvavio.foundation.drivers.fStatusHandler;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions.ConnectionType;
import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions.HttpVersion;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDriverConnectionMonitor;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.security.fServerLoginContext;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fDebugConfigManager;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;

import javax.security.auth.login.LoginException;

/**
 * The fServerHTTPBaseDriver is the server driver for HTTP. Contains all of the
 * relavent information from the supplied config.
 */
public abstract class fServerHTTPBaseDriver extends fServerDriver implements fAcceptHandler {
	/**
	 * When this manager holds a config for a driver id, that driver's connection and request
	 * headers are logged at error level.
	 */
	final static fDebugConfigManager myDebugManager = fDebugConfigManager.getInstance();
	/**
	 * True whenever the EnforceStrictCORS system property is set, whatever its value.
	 */
	final boolean isStrictCORS = System.getProperty("EnforceStrictCORS") != null;

	/**
	 * Master switches, ANDed with the per-config flags in the constructor; the result is copied
	 * into final fields, so a change only affects drivers built afterwards.
	 */
	public static boolean sMasterEnable_1_1 = true;
	public static boolean sMasterWebSocketEnable = true;
	/**
	 * Interval between SessionTrimmer runs; each run re-reads it through reSchedule, so
	 * setScanRate takes effect from the next scheduling.
	 */
	private static long myCheckInterval = 5000;
	/**
	 * Age after which an unauthorised session is closed, compared against fTimer ticks in
	 * SessionTrimmer.
	 */
	private static long myTimeOutValue = 120000;
	private static int myReadTimeout = 20000;
	/**
	 * Sessions keyed by their key; entries leave through closeDriver or close.
	 */
	protected final fClientDriverMap mySessions = new fClientDriverMap();
	private final fClientDriverMap myMultiplexedSessions = new fClientDriverMap();
	/**
	 * Scanned and pruned by SessionTrimmer while holding this map's lock.
	 */
	protected final fClientDriverMap myUnauthorizedSessions = new fClientDriverMap();
	protected final fServerLoginContext myLoginCtx;
	final fDriverConnectionMonitor myConnectionMonitor;
	private final fHTTPHeaderFactory myHeaderFactory;
	/**
	 * Pool of reusable headers; a null slot means that header is lent out.
	 */
	private final fHTTPHeader[] myHeaderInfos;
	private final static byte[] sMyContentType = "binary/stream".getBytes();
	private final static byte[] sMyContentTypeJavascript = "text/html; charset=UTF-8".getBytes();
	private final static byte[] sMyContentTypeJavascriptSSE = "text/event-stream".getBytes();
	private fServerDriver myServerDriver;
	private fStatusHandler myStatusHandler;
	/**
	 * Cookie name prefix, ending in '=' so a value can be appended directly.
	 */
	protected final String myCookieId;
	protected boolean isSSL;

	private final boolean enable11;
	private final boolean enableWebSocket;
	private final boolean enableComet;

	public static void setTimeoutValue(long aTimeoutValue) {
		myTimeOutValue = aTimeoutValue;
	}

	public static long getTimeoutValue() {
		return myTimeOutValue;
	}

	public static void setScanRate(long aVal) {
		myCheckInterval = aVal;
	}

	public static long getScanRate() {
		return myCheckInterval;
	}

	public static int getReadTimeOut() {
		return myReadTimeout;
	}

	public static void setReadTimeOut(int myVal) {
		myReadTimeout = myVal;
	}

	/**
	 * This is the main constructor for the fServerHTTPBaseDriver, all information is
	 * pulled from the supplied fConfig.
	 * 
	 * @param anOwner
	 *            Who owns this driver.
	 * @param aConfig
	 *            The configuration object for this driver.
	 */
	public fServerHTTPBaseDriver(fAcceptHandler anOwner, fHTTPConfig aConfig) {
		// The config is stored before anything below reads it, because the flags and login context
		// are taken from it.
		super(anOwner, aConfig.getName());
		config = aConfig;
		// The monitor uses the configured backlog and authentication timeout for connections still
		// reading their header.
		myConnectionMonitor = new fDriverConnectionMonitor("HTTP Parser:" + aConfig.getName(), aConfig.getBacklog(), aConfig.getAuthTimeOut(), 2);
		myStatusHandler = null;
		myLoginCtx = fServerLoginContext.getInstance(aConfig.getProtocol());
		myLoginCtx.setConfig(config);

		myCookieId = "nirvana_" + fCookieGenerator.getInterfaceIdentifier() + "=";

		enableWebSocket = ((fHTTPConfig) config).isWebSocketEnabled() && sMasterWebSocketEnable;
		enableComet = ((fHTTPConfig) config).isNativeCometAllowed();

		// HTTP 1.1 also needs NIO allowed in the config, on top of the two switches.
		enable11 = ((fHTTPConfig) config).isHTTP11Enabled() && sMasterEnable_1_1 && aConfig.isAllowNIO();
		myHeaderFactory = new fHTTPHeaderFactory(((fHTTPConfig) config).getCustomHeaders());
		
		// One pooled header per configured thread; allocate creates extra unpooled headers when
		// all are lent out.
		myHeaderInfos = new fHTTPHeader[aConfig.getThreadCount()];
		for (int i = 0; i < myHeaderInfos.length; i++) {
			myHeaderInfos[i] = new fHTTPHeader();
		}
		// Each driver instance schedules its own trimmer at construction.
		fThreadScheduler.getInstance().addTask(new SessionTrimmer(), myCheckInterval);
	}

	/**
	 * Creates the underlying socket server driver matching the configured
	 * HTTP or HTTPS protocol.
	 */
	protected void commsInit() throws IOException {
		// When the protocol matches string 3, the SSL-flavoured socket driver is built and isSSL
		// is set; string 1 builds the plain one.
		if (config.getProtocol().equals(fConnectionDetails.getProtocolString(3))) {
			myServerDriver = fServerDriverFactory.getServerDriver(config, this, fConnectionDetails.getProtocolString(5));
			myServerDriver.setName("HTTP-SSLSocketAccept");
			isSSL = true;
		} else if (config.getProtocol().equals(fConnectionDetails.getProtocolString(1))) {
			myServerDriver = fServerDriverFactory.getServerDriver(config, this, fConnectionDetails.getProtocolString(4));
			myServerDriver.setName("HTTP-SocketAccept");
			isSSL = false;
		}
		// Usage statistics are shared with the underlying driver.
		myUsage = myServerDriver.getUsage();
	}

	byte[] getContentEncoding() {
		return sMyContentType;
	}

	byte[] getContentEncodingJavascript() {
		return sMyContentTypeJavascript;
	}

	byte[] getContentEncodingJavascriptSSE() {
		return sMyContentTypeJavascriptSSE;
	}

	fHTTPHeaderFactory getHeaderFactory() {
		return myHeaderFactory;
	}

	/**
	 * Called when an interface has been closed. This method will remove the
	 * interface from the collection of connections. Allowing a new client to be
	 * accepted.
	 * 
	 * @param anInterface
	 *            The interface that has been closed.
	 */
	public void closeDriver(fHTTPInstanceDriver anInterface) {
		// Only drops the map entry; the instance driver itself is not closed here.
		mySessions.remove(anInterface.getKey());
	}

	/**
	 * Called to set up a connection with a client HTTP
	 * 
	 * @param driver
	 *            The driver to accept a client on
	 */
	public void accept(fDriver driver, fServerDriver anOwner) {
		if (myDebugManager != null && myDebugManager.getConfig(driver.getId()) != null) {
			fConstants.logger.error("Protocol: HTTPD: Connection from " + driver.getId());
		}

		try {
			// The header is borrowed from the pool and must return through release, which each
			// HTTP 1.0 and raw path does.
			fHTTPHeader myHeader = allocate();
			if (driver.supportAsyncReading()) {
				asyncAccept(driver, myHeader);
			} else {
				syncAccept(driver, myHeader);
			}
		} catch (Throwable t) {
			fConstants.logger.info("Accept-" + getClass().getName() + " failed on driver=" + getClass().getName() + " - " + t);
			try {
				driver.close();
			} catch (Throwable tt) {
				fConstants.logger.info("Failed to close driver after Accept failure - " + driver + " - " + tt);
			}

		}
	}

	private void asyncAccept(fDriver driver, fHTTPHeader myHeader) {
		try {
			// The helper's constructor already runs the first read attempt, so no further call is
			// needed here.
			new AsyncAcceptHelper(driver, myHeader);
		} catch (Exception e) {
			fConstants.logger.info("asyncAccept-" + getClass().getName() + " failed on driver=" + getClass().getName() + " - " + e);
			try {
				// IO is aborted before closing so pending reads are not left waiting.
				driver.abortAllIO();
				driver.close();
			} catch (Exception e2) {
			}
		}
	}

	private void syncAccept(fDriver driver, fHTTPHeader myHeader) {
		try {
			// A false return means the bytes are not an HTTP header, so the connection is treated
			// as native and sent to login with those bytes pushed back.
			if (myHeader.readHeader(driver.getInputStream()) == false) {
				callRawAcceptHandler(myHeader, driver);
			} else {
				// Connect packets, disabled HTTP 1.1 or a 1.0 request all give an HTTP 1.0 driver;
				// for example a 1.1 GET with 1.1 enabled skips this branch.
				if (myHeader.getConnectionType() == ConnectionType.connect || (!enable11 || myHeader.getVersion() == HttpVersion.version_1_0)) {
					myHeader.setVersion(HttpVersion.version_1_0);
					driver = new fHTTP10Driver(this, myHeader, driver);
					// The header goes back to the pool right after the 1.0 driver is built; the
					// 1.1 and WebSocket paths keep it.
					release(myHeader);
				} else if (!driver.isClosed()) // else connection has already
												// been closed
				{
					if (myHeader.isWebSocket() && enableWebSocket) {
						driver = fWebSocketDriver.createInstance(this, myHeader, driver);
						// createInstance can return null, in which case nothing is passed to the
						// accept handler.
						if (driver != null) {
							myAcceptHandler.accept(driver, this);
						}
					} else {
						driver = new fHTTP11Driver(this, myHeader, driver, getInterfaceThreadPool());
					}
				}
			}
		} catch (Exception e) {
			fConstants.logger.info("syncAccept-" + getClass().getName() + " failed on driver=" + getClass().getName() + " - " + e);
			try {
				driver.close();
			} catch (Exception x) {
			}
		}
	}

	void processRequest(final fHTTPHeader aHeader, final fHTTPDriver aDriver, final InputStream in) throws Exception {
		if (myDebugManager != null && myDebugManager.getConfig(aDriver.getId()) != null) {
			fConstants.logger.error("Protocol: HTTPD: Request being processed from  " + aDriver.getId() + " Headers : " + aHeader.toString());
		}
		// Dispatch is by connection type: request packets and connect packets go to the subclass,
		// everything else is checked below.
		if (aHeader.getConnectionType() == ConnectionType.request || aHeader.getConnectionType() == ConnectionType.requestJS) {
			handleRequestPacket(aHeader, aDriver, in);
		} else if (aHeader.getConnectionType() == ConnectionType.connect || aHeader.getConnectionType() == ConnectionType.connectJS) {
			handleConnectPacket(aHeader, aDriver);
		} else {
			// A native request with a known type is refused unless it is a JavaScript request
			// while comet is disabled; such a request, or a non-native one, goes to the plug-ins
			// instead.
			if (aHeader.isNativeNirvana() && aHeader.getConnectionType() != ConnectionType.unknown && (enableComet || !aHeader.isJavascript())) {
				if (fConstants.logger.isWarningEnabled()) {
					fConstants.logger.warn("Protocol: HTTPD: Invalid protocol handshake detected. Invalid request received. Warning " + aDriver.getId());
				}
				aDriver.sendNotOKHeaders();
				aDriver.close();
			} else {
				handlePluginRequest(aHeader, aDriver);
			}
		}
	}

	private void handlePluginRequest(final fHTTPHeader aHeader, final fHTTPDriver aDriver) throws Exception {
		if (fConstants.logger.isDebugEnabled()) {
			fConstants.logger.debug("Protocol: HTTPD: Passing request to application plug-ins for " + aDriver.getId());
		}
		// A false result means no status handler is set or it threw, so the connection is closed.
		final boolean ok = sendStatus(aHeader, aDriver);
		if (ok == false) {
			aDriver.close();
		}
	}

	protected abstract void handleRequestPacket(final fHTTPHeader aHeader, final fHTTPDriver aDriver, final InputStream in) throws Exception;

	protected abstract void handleConnectPacket(final fHTTPHeader aHeader, final fHTTPDriver aDriver) throws Exception;

	public long getZeroThreadTime() {
		return myServerDriver.getZeroThreadTime();
	}
	
	public int getZeroThreadCount() {
		return myServerDriver.getZeroThreadCount();
	}

	public int getThreadIdleCount() {
		return myServerDriver.getThreadIdleCount();
	}

	public int getCurrentThreadSize() {
		return myServerDriver.getCurrentThreadSize();
	}

	public long getAuthTime() {
		return myServerDriver.getAuthTime();
	}

	public long getTotalConnections() {
		return myServerDriver.getTotalConnections();

	}

	public long getTotalFailedConnections() {
		return myServerDriver.getTotalFailedConnections();
	}

	public void setCurrentThreadSize(int threadSize) {
		myServerDriver.setCurrentThreadSize(threadSize);
	}

	public void setAuthenticationTimeout(long aVal) {
		myServerDriver.setAuthenticationTimeout(aVal);
	}

	public void setStatusHandler(fStatusHandler aHandler) {
		myStatusHandler = aHandler;
	}

	public fStatusHandler getStatusHandler() {
		return myStatusHandler;
	}

	public String getName() throws IOException {
		return myServerDriver.getName();
	}

	/**
	 * Accepts every client.
	 */
	public boolean validate(fDriver client) throws IOException {
		return true;
	}

	private boolean sendStatus(fHTTPHeader aHeader, fHTTPDriver anIF) {
		if (myStatusHandler == null) {
			return false;
		}
		try {
			// A driver that is not an fDriver skips the handler yet still counts as handled.
			if (anIF instanceof fDriver) {
				myStatusHandler.processRequest(aHeader.getHashTable(), (fDriver) anIF);
			}
			return true;
		} catch (Exception e) {
			fConstants.logger.error(e);
			return false;
		}
	}

	/**
	 * Closes this driver and all of its sessions.
	 * 
	 * @throws IOException
	 *             It a problem occurs whilst closing the driver.
	 */
	public void close() throws IOException {
		// The underlying accept driver is closed first so no new connections arrive while sessions
		// are being torn down.
		myServerDriver.close();

		super.stop();
		super.close();

		Iterator<fHTTPInstanceDriver> myIt = mySessions.getDrivers();

		// Drivers are copied into a list first so the map is not changed while its iterator is in
		// use.
		LinkedList<fHTTPInstanceDriver> myList = new LinkedList<fHTTPInstanceDriver>();
		while (myIt.hasNext()) {
			myList.add(myIt.next());
		}
		for (fHTTPInstanceDriver myDriv : myList) {
			mySessions.remove(myDriv.getKey());
			// Close failures are ignored so one bad session does not stop the others from closing.
			try {
				myDriv.close();
			} catch (Exception x) {
			}
		}

		Iterator<fDriver> myDrivers = myMultiplexedSessions.getDrivers();
		while (myDrivers.hasNext()) {
			fDriver d = myDrivers.next();
			// Removed through the iterator itself, so the iteration stays valid.
			myDrivers.remove();

			try {
				d.close();
			} catch (Exception x) {
			}
		}
		// The monitor is closed last, after every session it could be tracking is gone.
		myConnectionMonitor.close();
	}

	@Override
	public fDriver performAccept() throws IOException {
		// Always returns null; in the shown code connections come in through accept.
		return null;
	}

	public fHTTPHeader allocate() {
		fHTTPHeader rtn;
		synchronized (myHeaderInfos) {
			int index = 0;
			// Finds the first non-null slot; for example with slots 0 and 1 lent out, slot 2 is
			// taken and set to null.
			for (; index < myHeaderInfos.length && myHeaderInfos[index] == null; index++) {
			}
			if (index == myHeaderInfos.length) {
				// Pool exhausted: a fresh header is made and never recorded in the pool.
				rtn = new fHTTPHeader();
			} else {
				rtn = myHeaderInfos[index];
				myHeaderInfos[index] = null;
			}
		}
		return rtn;
	}

	public void release(fHTTPHeader anInfo) {
		// Cleared before re-entering the pool so the next borrower starts empty.
		anInfo.clear();
		synchronized (myHeaderInfos) {
			// Fills the first empty slot, then stops by nulling anInfo; if the pool is full the
			// header is simply dropped.
			for (int i = 0; i < myHeaderInfos.length && anInfo != null; i++) {
				if (myHeaderInfos[i] == null) {
					myHeaderInfos[i] = anInfo;
					anInfo = null;
				}

			}

		}
	}

	/**
	 * completed marks a fully scanned header; allDone guards the single hand-off; isQueued keeps
	 * at most one pool task pending; isRegisted keeps listener registration to once.
	 */
	class AsyncAcceptHelper extends fDriverMonitorEntry implements fAsyncReadListener, fTask {
		private fHTTPHeader myHeader;
		private InputStream myInput;
		private boolean isRaw;
		private boolean completed = false;
		private boolean allDone = false;
		private boolean isQueued;
		private boolean isRegisted;

		AsyncAcceptHelper(fDriver driver, fHTTPHeader myHeader) throws Exception {
			super(driver);
			// Registered with the monitor so a connection that never finishes its header stays
			// tracked until hand-off or close.
			myConnectionMonitor.add(this);

			this.myHeader = myHeader;
			myInput = myDriver.getInputStream();

			isQueued = false;
			isRegisted = false;

			execute();
		}

		public void dataReady() throws IOException {
			synchronized (this) {
				if (completed) {
					return;
				}
				// A task is already queued and will read everything available, so a second one is
				// not added.
				if (isQueued) {
					return;
				}
				isQueued = true;
				myServerDriver.getInterfaceThreadPool().addTask(this);
			}
		}

		public synchronized void update() {
			if (!completed) {
				// The authentication timeout is re-applied on each pass while the header is
				// incomplete.
				myDriver.setTimeout(getConfig().getAuthTimeOut());

				try {
					int available = myInput.available();

					if (available > 0) {

						// Reads at most the free buffer space; for example a 1024-byte buffer
						// ending at 1000 with 100 available reads 24 now and the rest on a later
						// pass.
						int rem = myHeader.getBuffer().length - myHeader.getEndOfBuffer();
						if (rem == 0) {
							// A full buffer is grown before reading so progress is always
							// possible.
							myHeader.growBuffer();
							rem = myHeader.getBuffer().length - myHeader.getEndOfBuffer();
						}
						int len = rem > available ? available : rem;
						int numRead = myInput.read(myHeader.getBuffer(), myHeader.getEndOfBuffer(), len);
						if (numRead > 0) {
							myHeader.setEndOfBuffer(numRead + myHeader.getEndOfBuffer());
						}
					}

					// Scanned even when nothing new was read, since earlier bytes may already form
					// a complete header.
					if (scanBuffer()) {
						completed = true;
						if (isRegisted) {
							// Once complete, the listener is removed so no further dataReady calls
							// arrive.
							myDriver.registerListener(null);
						}
					}
				} catch (Exception x) {
					// Any read or parse failure closes and aborts the connection.
					close();
				}
			}
			if (!completed) {
				try {
					// Incomplete header: the helper registers itself once to be told when more
					// data arrives.
					if (!isRegisted) {
						isRegisted = true;
						myDriver.registerListener(this, false);
					}
				} catch (Exception y) {
				}
			}
		}

		public void execute() {
			synchronized (this) {
				if (!completed) {
					update();
					isQueued = false;
					// Reading is resumed after each pass; isQueued is cleared first so new data
					// can queue another task.
					myDriver.resumeReading();
					if (!completed) {
						return;
					}
				}
				if (allDone) {
					return;
				}
				// allDone makes sure only one caller performs the hand-off, even if execute runs
				// again.
				allDone = true;
			}
			// The hand-off runs outside the lock, after the connection leaves the monitor.
			myConnectionMonitor.remove(this);

			try {
				if (isRaw) {
					callRawAcceptHandler(myHeader, myDriver);
				} else {
					processHTTPRequest();
				}
			} catch (Throwable e) {
			    // IO, authentication and login failures, directly or wrapped in fException, get a
			    // one-line info message; anything else is logged whole, and the connection is
			    // closed either way.
			    if((e instanceof IOException) || (e instanceof fAuthenticationException) || (e instanceof LoginException))
			    {
			        fConstants.logger.info(getClass().getName()+" failed to do Accept for driver=" + fServerHTTPBaseDriver.this.getClass().getSimpleName()  + " with context=" + myLoginCtx + " - " + e);
			    }
			    else if((e instanceof fException) && ((e.getCause() instanceof IOException) || (e.getCause() instanceof fAuthenticationException)))
			    {
			        fConstants.logger.info(getClass().getName()+" failed to do Accept for driver=" + fServerHTTPBaseDriver.this.getClass().getSimpleName()  + " with context=" + myLoginCtx + " - " + e);
			    }
			    else
			    {
			        fConstants.logger.info(e);
			    }
			    
				close();
			}
		}

		public boolean reQueue() {
			return false;
		}

		public void close() {
			try {
				myDriver.close();
			} catch (Exception x) {
			}
			myConnectionMonitor.remove(this);
			myDriver.abortAllIO();
		}

		private void processHTTPRequest() throws Exception {
			// Connect packets always use 1.0; JavaScript connects keep 1.1 only for comet chunking
			// or long polling.
			if (myHeader.getConnectionType() == ConnectionType.connect) {
				myHeader.setVersion(HttpVersion.version_1_0);
			} else if (myHeader.getConnectionType() == ConnectionType.connectJS) {
				if (myHeader.isCometChunking() == false && myHeader.isLongPoll() == false) {
					myHeader.setVersion(HttpVersion.version_1_0);
				}
			}

			if (!enable11) {
				myHeader.setVersion(HttpVersion.version_1_0);
			}

			// For example a JavaScript connect with long polling, 1.1 enabled and a 1.1 request
			// line reaches here and gets an fHTTP11Driver.
			if (myHeader.getVersion() == HttpVersion.version_1_1) {
				if (myHeader.isWebSocket() && enableWebSocket) {
					myDriver = fWebSocketDriver.createInstance(fServerHTTPBaseDriver.this, myHeader, myDriver);
					if (myDriver != null) {
						myAcceptHandler.accept(myDriver, fServerHTTPBaseDriver.this);
					}
				} else if (myDriver.isClosed() == false) {
					new fHTTP11Driver(fServerHTTPBaseDriver.this, myHeader, myDriver, myServerDriver.getInterfaceThreadPool());
				}
			} else {
				new fHTTP10Driver(fServerHTTPBaseDriver.this, myHeader, myDriver);
				release(myHeader);
			}
		}

		private boolean scanBuffer() throws Exception {
			// The native check comes first; isRaw then tells execute which hand-off to use.
			if (myHeader.checkIfNativeProtocol()) {
				isRaw = true;
				return true;
			}
			isRaw = false;
			return myHeader.processBufferFull();
		}
	}

	private void callRawAcceptHandler(fHTTPHeader myHeader, fDriver myDriver) throws Exception {
		// Copies exactly the bytes read so far, from 0 to end of buffer, before the header is
		// released and cleared.
		final byte[] pushedBack = fMemoryManager.getInstance().allocateBuffer(myHeader.getEndOfBuffer());
		System.arraycopy(myHeader.getBuffer(), 0, pushedBack, 0, pushedBack.length);
		release(myHeader);
		fEventInputStream in = new fEventInputStream(myDriver.getInputStream());
		// The copied bytes are pushed back so login reads them first, as if never consumed.
		in.rollback(pushedBack);
		fEventOutputStream out = new fEventOutputStream(myDriver.getOutputStream());
		if (myDriver.supportAsyncReading()) {
			// The async listener is removed so the helper no longer receives data events once
			// login owns the stream.
			myDriver.registerListener(null);
		}
		// A login exception propagates, so the accept handler is not called for a connection that
		// failed to log in.
		myLoginCtx.login(myDriver, in, out);
		myAcceptHandler.accept(myDriver, this);
	}

	class SessionTrimmer extends fScheduledTask {
		private final LinkedList<fHTTPDSession> myCloseQueue = new LinkedList<fHTTPDSession>();

		public long reSchedule() {
			// Returns the current interval, so changes made through setScanRate apply from the
			// next run.
			return myCheckInterval;
		}

		public String getName() {
			return "I/O HTTP session timeout manager";
		}

		public void execute() {
			long curTime = fTimer.getTicks();
			// Expired sessions are only collected under the lock; closing them happens outside it.
			synchronized (myUnauthorizedSessions) {
				Iterator myIt = myUnauthorizedSessions.getDrivers();
				while (myIt.hasNext()) {
					fHTTPDSession mySession = (fHTTPDSession) myIt.next();
					// For example a session created at 1000 with a 120000 timeout is closed from
					// tick 121001; at exactly 121000 it survives.
					if (mySession.getCreationTime() + myTimeOutValue < curTime) {
						myCloseQueue.add(mySession);
						myIt.remove();
					}
				}
			}
			// The queue is drained fully on each run, so nothing carries over to the next one.
			while (myCloseQueue.size() != 0) {
				fHTTPDSession mySession = myCloseQueue.removeFirst();
				try {
					if (fConstants.logger.canLog(fLogLevel.LOG)) {
						fConstants.logger.log("Closing unauthorised HTTP connection " + mySession.getId() + " Cookie: " + fStringByteConverter.convert(mySession.getCookieAsBytes()));
					}
					// Close failures are ignored so the remaining expired sessions still get
					// closed.
					mySession.close();
				} catch (Exception e) {
				}
			}
		}
	}
}

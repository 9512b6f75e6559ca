package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstracts a bi-directional communication protocol to be used between
 * a fClientRealm and a fServerRealm. Raw connections do not handle 
 * fProtocolNegotiation of control events so the fConnectionFactory should
 * be used to create a fConnection instance which will handle reconnection
 * and protocol negotiation.
 *
 */
public interface fBaseConnection extends fExternalable{
	/**
	 * Raw byte streams beneath the event streams below.
	 */
	public InputStream getSockInputStream() throws fException;
	public OutputStream getSockOutputStream() throws fException;
	public fEventInputStream getInputStream();
	public fEventOutputStream getOutputStream();
	public fSubject getSubject();
	public String getID();
	public String getLocalID();
	public void close();
	public boolean isAlive();
	/**
	 * Return value reports whether the event was accepted; the meaning of "delay" is set by the
	 * implementation.
	 */
	public boolean writeDelay(fBaseEvent event) throws IOException;
	public boolean write(fBaseEvent event, boolean flush, boolean noThrow) throws Exception;
	public boolean write(fBaseEvent event, boolean flush) throws Exception;
	public boolean write(fBaseEvent event) throws Exception;
	public fBaseEvent read() throws Exception;
	public void addReconnectionHandler(fReconnectionHandler reconnectionHandler);
	public void removeReconnectionHandler(fReconnectionHandler reconnectionHandler);
	public Object getDisconnectedList(Object reconnectEvent);
	public long getQueueSize();
	/**
	 * Tells callers whether a write would block before they issue it.
	 */
	public boolean wouldBlock();
	public String getSelector();
	public long getEventTxCount();
	public long getEventRxCount();
	public long getLastTxTime();
	public long getLastRxTime();
	public long getTxTimeOut();
	public long getRxTimeOut();
	public void setTxTimeOut( long value );
	public void setRxTimeOut( long value );
	public int getLastTxEventId();
	public int getLastRxEventId();
	public long getOutputByteCount();
	public long getInputByteCount();
	public void addConnectionQueueListener(fConnectionQueueListener listener);
	public void addConnectionQueueListener(fConnectionQueueListener listener, 
			boolean blockedEnabled, boolean unBlockedEnabled, 
			boolean txEnabled, boolean rxEnabled, boolean closeEnabled);
	public void addCloseListener(fCloseListener listener);
	/**
	 * Sets the size of the buffer to use when initializing the 
	 * input and output byte buffers.
	 * @param aSize the size to set.
	 */
	public void setBufferSize( int aSize );
	public long getLastOutputByteCount();
	public long getLastInputByteCount();
	/**
	 * Numeric identifier for the connection, separate from the string ids above.
	 */
	public void setUniqueId( long id );
	public long getUniqueId();
}

/*
 * STAND-IN: this file stands in for the RDMA device client (an InfiniBand / RoCE verbs
 * connection) that the RDMA transport was written against. No RDMA hardware or verbs library
 * exists on these machines, so this plain stand-in carries the same bytes over a loopback TCP
 * socket instead. It offers only what fRDMADriver and fRDMAServerDriver use; there is no
 * remote memory access, and it reaches this machine only.
 */
package com.zalvavio.foundation.drivers.rdma;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;

/**
 * One end of an RDMA connection (device stand-in: a loopback TCP socket).
 */
public class RDMAClient {
	private static final int sConnectTimeout = 10000;
	private final Socket mySocket;
	private volatile boolean isClosed;

	/**
	 * Connects to an RDMA server on this machine.
	 * @param aHost the server host; must name this machine
	 * @param aPort the server port
	 * @throws IOException if the host is another machine or the connection fails
	 */
	public RDMAClient(String aHost, int aPort) throws IOException {
		InetAddress addr = InetAddress.getByName(aHost);
		if (!addr.isLoopbackAddress() && !addr.isAnyLocalAddress() && NetworkInterface.getByInetAddress(addr) == null) {
			throw new IOException("RDMA stand-in reaches only this machine, not " + aHost);
		}
		mySocket = new Socket();
		mySocket.setTcpNoDelay(true);
		// Always connects to the loopback address, whatever host was given; an RDMA device client
		// reaches the server on the named host.
		mySocket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), sConnectTimeout);
	}

	/**
	 * Wraps a connection accepted by RDMAServer.
	 * @param anAccepted the accepted socket
	 */
	RDMAClient(Socket anAccepted) throws IOException {
		mySocket = anAccepted;
		mySocket.setTcpNoDelay(true);
	}

	/** @return true while the connection is up */
	public boolean isConnected() {
		return !isClosed && mySocket.isConnected() && !mySocket.isClosed();
	}

	/** @return the bytes the peer sends */
	public InputStream getInputStream() throws IOException {
		return mySocket.getInputStream();
	}

	/** @return the stream to the peer */
	public OutputStream getOutputStream() throws IOException {
		return mySocket.getOutputStream();
	}

	/** Closes the connection; the peer's reads then end. */
	public void close() {
		isClosed = true;
		try {
			mySocket.close();
		} catch (IOException e) {
			// already gone
		}
	}
}

/*
 * STAND-IN: this file stands in for the RDMA device listener (an InfiniBand / RoCE verbs
 * connection manager listening for RDMA connections). No RDMA hardware or verbs library exists
 * on these machines, so this plain stand-in listens on a loopback TCP port instead and hands
 * each connection out as an RDMAClient. It offers only what fRDMAServerDriver uses.
 */
package com.zalvavio.foundation.drivers.rdma;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Listens for RDMA connections (device stand-in: a TCP listener on the loopback address).
 */
public class RDMAServer {
	private final ServerSocket myServer;

	/**
	 * @param aPort the port to listen on
	 * @throws IOException if the port can't be bound
	 */
	public RDMAServer(int aPort) throws IOException {
		// Loopback only; a real RDMA listener also accepts other machines.
		myServer = new ServerSocket(aPort, 50, InetAddress.getLoopbackAddress());
	}

	/**
	 * Waits for the next connection.
	 * @return the connection
	 * @throws IOException if the listener is closed or the accept fails
	 */
	public RDMAClient accept() throws IOException {
		return new RDMAClient(myServer.accept());
	}

	/** Stops listening; a blocked accept then fails. */
	public void close() throws IOException {
		myServer.close();
	}
}

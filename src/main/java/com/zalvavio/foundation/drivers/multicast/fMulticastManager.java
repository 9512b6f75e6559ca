package com.zalvavio.foundation.drivers.multicast;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.multicast.server.fMulticastServer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the multicast streams of this process (receivers on a client, senders on a server) and
 * carries their control messages over the TCP session, as out-of-band request 121:
 * int 121, byte command, short stream id, then the command's fields.
 * <ul>
 * <li>READY (client to server): the receiver has joined the group.</li>
 * <li>KEY (server to client): byte[] key (empty: no encryption), byte[] salt, long first
 * sequence the receiver is to deliver.</li>
 * <li>NACK (client to server): long from, long to; the packets to send again.</li>
 * <li>ACK (client to server): long sequence delivered up to.</li>
 * <li>LEAVE (client to server): the receiver has gone.</li>
 * <li>RESET (server to client): long sequence; packets before it are lost for good.</li>
 * </ul>
 * A datagram is: byte 'm', byte type (DATA or HEARTBEAT), short stream id, long sequence,
 * int payload length, payload (encrypted when a key is set), then the signature of all that.
 */
public class fMulticastManager implements fOutOfBandEventHandler {
	/** The out-of-band request id of multicast control messages. */
	public static final int OOB_ID = 121;
	/** The control commands carried in request 121. */
	public static final byte READY = 1, KEY = 2, NACK = 3, ACK = 4, LEAVE = 5, RESET = 6;
	/** The first byte of every datagram, and the datagram types. */
	public static final byte MAGIC = 'm', DATA = 0, HEARTBEAT = 1;
	/** Bytes before a datagram's payload. */
	public static final int HEADER_SIZE = 16;

	/**
	 * The manager is created eagerly, one per class loader.
	 */
	private static final fMulticastManager sInstance = new fMulticastManager();
	private final ConcurrentHashMap<Short, fMulticastClient> myReceivers = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Short, fMulticastServer> mySenders = new ConcurrentHashMap<>();

	private fMulticastManager() {
	}

	/** @return the manager of this process */
	public static fMulticastManager getInstance() {
		return sInstance;
	}

	/**
	 * Joins a stream's group and starts receiving; the caller then calls sendReady.
	 * @param aStreamId the stream id
	 * @param aConfig the stream's settings (group address, port, signature, encryption, mode)
	 * @param aConnection the session the control messages go over
	 * @param aListener told when data is ready (may be null)
	 * @return the receiver, or null if the group can't be joined
	 */
	public fMulticastClient createReceiver(short aStreamId, fMulticastConfig aConfig, fConnection aConnection, fAsyncReadListener aListener) {
		try {
			fMulticastClient client = new fMulticastClient(aStreamId, aConfig, aConnection, aListener);
			// The new receiver is registered before the old one closes, so the old one's
			// receiverClosed, which removes only its own entry, leaves the new one in place.
			fMulticastClient old = myReceivers.put(aStreamId, client);
			if (old != null) {
				old.close();
			}
			return client;
		} catch (IOException e) {
			fConstants.logger.warn("Multicast: unable to join stream " + aStreamId + " - " + e);
			return null;
		}
	}

	/**
	 * Leaves a stream and closes its receiver.
	 * @param aStreamId the stream id
	 */
	public void removeReceiver(short aStreamId) {
		fMulticastClient client = myReceivers.remove(aStreamId);
		if (client != null) {
			client.close();
		}
	}

	void receiverClosed(short aStreamId, fMulticastClient aClient) {
		// The two-argument remove keeps a newer receiver under the same id.
		myReceivers.remove(aStreamId, aClient);
	}

	/**
	 * Registers a sender so that the control messages of its stream reach it.
	 * @param aServer the sender
	 */
	public void addServer(fMulticastServer aServer) {
		// A sender with the same id replaces the earlier one, which then gets no control messages.
		mySenders.put(aServer.getStreamId(), aServer);
	}

	/**
	 * @param aServer the sender to forget
	 */
	public void removeServer(fMulticastServer aServer) {
		// The sender is removed only if it is still the one registered for its id.
		mySenders.remove(aServer.getStreamId(), aServer);
	}

	/** Reads one control message from the session and passes it to its stream. */
	@Override
	public void handleRequest(fConnection aConnection) throws IOException {
		fEventInputStream in = aConnection.eventIn;
		// Reading starts at the command byte, since the int request id is not read here. Every
		// field is read even when no stream matches, so the session stays in step.
		byte cmd = in.readByte();
		short stream = in.readShort();
		if (cmd == KEY) {
			byte[] key = in.readByteArray();
			byte[] salt = in.readByteArray();
			long first = in.readLong();
			fMulticastClient c = myReceivers.get(stream);
			if (c != null) {
				c.keyReceived(key, salt, first);
			}
		} else if (cmd == RESET) {
			long seq = in.readLong();
			fMulticastClient c = myReceivers.get(stream);
			if (c != null) {
				c.resetReceived(seq);
			}
		} else if (cmd == READY || cmd == LEAVE || cmd == NACK || cmd == ACK) {
			// NACK carries from and to, and ACK one sequence; READY and LEAVE pass zeros.
			long a = cmd == NACK || cmd == ACK ? in.readLong() : 0;
			long b = cmd == NACK ? in.readLong() : 0;
			fMulticastServer s = mySenders.get(stream);
			if (s != null) {
				s.controlReceived(aConnection, cmd, a, b);
			}
		} else {
			// An unknown command's length is unknown, so the rest of the session cannot be read in
			// step.
			throw new IOException("Multicast: unknown control message " + cmd);
		}
	}

	/**
	 * Writes a control message on a session, between its events.
	 * @param aConnection the session
	 * @param aCmd the command
	 * @param aStream the stream id
	 * @param aKey the KEY command's key (else null)
	 * @param aSalt the KEY command's salt (else null)
	 * @param someLongs the command's long fields
	 */
	public static void sendControl(fConnection aConnection, byte aCmd, short aStream, byte[] aKey, byte[] aSalt, long... someLongs) throws IOException {
		// The lock on eventOut keeps the message whole when other threads write on the same stream
		// under the same lock.
		synchronized (aConnection.eventOut) {
			fEventOutputStream out = aConnection.eventOut;
			out.writeInt(OOB_ID);
			out.writeByte(aCmd);
			out.writeShort(aStream);
			// Field order must match handleRequest: key and salt first, then the longs.
			if (aKey != null) {
				out.writeByteArray(aKey);
				out.writeByteArray(aSalt);
			}
			for (long l : someLongs) {
				out.writeLong(l);
			}
			out.flush();
		}
	}

	/**
	 * @param anAdapter an interface name or address; empty or null for loopback
	 * @return the interface multicast goes over
	 */
	public static NetworkInterface getInterface(String anAdapter) throws IOException {
		NetworkInterface ni = null;
		if (anAdapter != null && !anAdapter.trim().isEmpty()) {
			// The adapter is tried as an interface name first, then as a host name or address; a
			// host that cannot be resolved throws.
			ni = NetworkInterface.getByName(anAdapter.trim());
			if (ni == null) {
				ni = NetworkInterface.getByInetAddress(InetAddress.getByName(anAdapter.trim()));
			}
		}
		// When nothing matches, the loopback interface is used.
		return ni != null ? ni : NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
	}

	/**
	 * @param aConfig the stream's settings
	 * @return the group address; 239.255.67.1 when none is set
	 */
	public static InetAddress getGroup(fMulticastConfig aConfig) throws IOException {
		String a = aConfig.getMulticastAddress();
		return InetAddress.getByName(a == null || a.isEmpty() ? "239.255.67.1" : a);
	}
}

package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.multicast.crypto.fBufferEncoder;
import com.zalvavio.foundation.drivers.multicast.crypto.fCryptoHelper;
import com.zalvavio.foundation.drivers.multicast.crypto.fDigest;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sending end of a multicast stream (see fMulticastManager for the wire format). Bytes
 * written to getOutputStream go out as sequenced datagrams, one per packet size or flush.
 * The last packets sent are kept so that a receiver's NACK can be answered by sending them
 * again; a NACK for packets no longer kept is answered with RESET. A heartbeat carrying the
 * last sequence goes out every keep-alive interval so receivers notice lost tail packets.
 * Receivers join by sending READY over their session, which is answered with the stream's key,
 * salt and the sequence they start at.
 */
public class fMulticastServer {
	private final short myStreamId;
	private final fMulticastConfig myConfig;
	private final String myResourceName;
	private final MulticastSocket mySocket;
	private final InetAddress myGroup;
	private final int myPort;
	private final byte[] myKey;
	private final byte[] mySalt = new byte[16];
	private final fBufferEncoder myEncoder;
	private final fDigest myDigest;
	private final int myMaxPayload;
	private final TreeMap<Long, byte[]> mySent = new TreeMap<>();
	private final Map<fConnection, Long> myClients = new ConcurrentHashMap<>();
	private final SenderStream myStream = new SenderStream();
	private final Timer myTimer = new Timer("Multicast Heartbeat", true);
	private long myNextSeq = 1;
	private long myBytesSent;
	private long myDatagrams;
	private long myRetransmitted;
	private int myResets;
	private boolean isClosed;

	/**
	 * Opens the stream. The port is the config's first port; when the config gives a range, a
	 * port is picked from it and written back as first and last port, so the config handed to
	 * receivers names it.
	 * @param aStreamId the stream id
	 * @param aConfig the stream's settings
	 * @param aResourceName the channel or data group the stream carries
	 * @throws IOException if the socket can't be opened or the crypto set up
	 */
	public fMulticastServer(short aStreamId, fMulticastConfig aConfig, String aResourceName) throws IOException {
		myStreamId = aStreamId;
		myConfig = aConfig;
		myResourceName = aResourceName;
		// When a port range is given, one port is picked in it and the range is collapsed onto
		// that port. The bottom is raised to at least 1024 unless that passes the last port.
		// Example: a range of 1000..1100 picks from 1024..1100, and 2000..2010 picks from
		// 2000..2010. The bound is always at least 1 because low never exceeds the last port.
		if (aConfig.getLastPort() > aConfig.getFirstPort()) {
			int low = Math.min(Math.max(aConfig.getFirstPort(), 1024), aConfig.getLastPort());
			aConfig.setFirstPort(low + new SecureRandom().nextInt(aConfig.getLastPort() - low + 1));
			aConfig.setLastPort(aConfig.getFirstPort());
		}
		myPort = aConfig.getFirstPort();
		myGroup = fMulticastManager.getGroup(aConfig);
		// A fresh salt for each stream. It feeds both the encoder and the digest, and goes to each
		// receiver in its KEY reply.
		new SecureRandom().nextBytes(mySalt);
		try {
			// The key is left empty when encryption is off or at level 0. An empty key leaves the
			// encoder null, so payloads go out as plain copies.
			myKey = aConfig.enableEncryption() && aConfig.getEncryptionLevel() > 0
					? fCryptoHelper.generateNewAESKey(fMulticastConfig.sEncryptionLevel[aConfig.getEncryptionLevel()]) : new byte[0];
			myEncoder = myKey.length > 0 ? fCryptoHelper.getEncoder("AES", myKey, mySalt) : null;
			myDigest = fCryptoHelper.getDigest(fMulticastConfig.sDigestNames[aConfig.getSignatureType()], mySalt);
		} catch (Exception e) {
			throw new IOException("Multicast: unable to set up stream security", e);
		}
		// room for the header, the signature and a cipher block of padding
		myMaxPayload = Math.max(64, aConfig.getPacketSize() - fMulticastManager.HEADER_SIZE - myDigest.getLength() - 16);
		// An active port of 0 or less lets the system choose the source port.
		mySocket = aConfig.getActivePort() > 0 ? new MulticastSocket(aConfig.getActivePort()) : new MulticastSocket();
		mySocket.setNetworkInterface(fMulticastManager.getInterface(aConfig.getBindingAdapter()));
		// The TTL is clamped to 0..255, the range setTimeToLive accepts.
		mySocket.setTimeToLive(Math.max(0, Math.min(255, aConfig.getTTL())));
		// Loopback on, so receivers on this host also get the datagrams.
		mySocket.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
		fMulticastManager.getInstance().addServer(this);
		// The heartbeat period is at least 100 ms, whatever the keep-alive setting.
		long beat = Math.max(100, aConfig.getKeepAliveTime());
		myTimer.schedule(new TimerTask() {
			public void run() {
				heartbeat();
			}
		}, beat, beat);
	}

	/** @return the stream id */
	public short getStreamId() {
		return myStreamId;
	}

	/** @return the stream's settings, naming the port in use */
	public fMulticastConfig getConfig() {
		return myConfig;
	}

	/** @return a stream whose bytes are multicast; flush sends what is buffered */
	public OutputStream getOutputStream() {
		return myStream;
	}

	/**
	 * Handles a receiver's control message.
	 * @param aConnection the receiver's session
	 * @param aCmd READY, LEAVE, ACK or NACK
	 * @param aFirst the ACK's sequence, or the NACK's first
	 * @param aLast the NACK's last
	 */
	public void controlReceived(fConnection aConnection, byte aCmd, long aFirst, long aLast) throws IOException {
		if (aCmd == fMulticastManager.READY) {
			long start;
			// The start is read under the stream lock so it matches the sequence the next
			// sendPacket assigns.
			synchronized (this) {
				start = myNextSeq;
			}
			// Recording start - 1 counts the receiver as having acknowledged everything sent
			// before it joined.
			myClients.put(aConnection, start - 1);
			fMulticastManager.sendControl(aConnection, fMulticastManager.KEY, myStreamId, myKey, mySalt, start);
		} else if (aCmd == fMulticastManager.LEAVE) {
			myClients.remove(aConnection);
		} else if (aCmd == fMulticastManager.ACK) {
			// An ACK only raises a receiver's mark, never lowers it. ACKs from sessions that never
			// sent READY are ignored.
			myClients.computeIfPresent(aConnection, (c, old) -> Math.max(old, aFirst));
		} else if (aCmd == fMulticastManager.NACK) {
			resend(aConnection, aFirst, aLast);
		}
	}

	/**
	 * Resends what is still kept in the NACK's range, ignoring sequences not yet sent. Example:
	 * NACK 5..9 with only 8..9 kept resends 8 and 9, then sends RESET 8. That is one past the
	 * highest missing sequence, where the receiver can resume.
	 */
	private void resend(fConnection aConnection, long aFirst, long aLast) throws IOException {
		long lost = -1;
		synchronized (this) {
			for (long s = aFirst; s <= aLast && s < myNextSeq; s++) {
				byte[] p = mySent.get(s);
				if (p == null) {
					lost = s + 1;
					continue;
				}
				send(p);
				myRetransmitted++;
			}
			if (lost > 0) {
				myResets++;
			}
		}
		// RESET goes over the receiver's session after the stream lock is released.
		if (lost > 0) {
			fMulticastManager.sendControl(aConnection, fMulticastManager.RESET, myStreamId, null, null, lost);
		}
	}

	/**
	 * Sequence assignment, keeping and sending happen under one lock, so datagrams leave in
	 * sequence order.
	 */
	private synchronized void sendPacket(byte[] b, int off, int len) throws IOException {
		if (isClosed) {
			throw new IOException("Multicast stream closed");
		}
		long seq = myNextSeq++;
		// Without encryption the payload is copied, so the kept packet does not share the caller's
		// array.
		byte[] payload = myEncoder != null ? encode(seq, b, off, len) : Arrays.copyOfRange(b, off, off + len);
		ByteBuffer bb = ByteBuffer.allocate(fMulticastManager.HEADER_SIZE + payload.length + myDigest.getLength());
		bb.put(fMulticastManager.MAGIC).put(fMulticastManager.DATA).putShort(myStreamId).putLong(seq).putInt(payload.length).put(payload);
		// The signature covers the header and payload and is appended after them.
		bb.put(myDigest.digest(bb.array(), 0, bb.position()));
		byte[] pkt = bb.array();
		mySent.put(seq, pkt);
		// At most the queue size (and at least 1) packets are kept, oldest dropped first. NACKs
		// for dropped ones get RESET.
		while (mySent.size() > Math.max(1, myConfig.getOutstandingPacketsQueueSize())) {
			mySent.pollFirstEntry();
		}
		send(pkt);
		// Counts payload bytes before encryption, without header or signature.
		myBytesSent += len;
	}

	private byte[] encode(long seq, byte[] b, int off, int len) throws IOException {
		try {
			return myEncoder.encode(seq, b, off, len);
		} catch (Exception e) {
			throw new IOException("Multicast: encryption failed", e);
		}
	}

	/**
	 * Skipped when nobody has joined. Carries the last sequence sent (0 before any data) with a
	 * zero length, signed over the header alone.
	 */
	private synchronized void heartbeat() {
		if (isClosed || myClients.isEmpty()) {
			return;
		}
		ByteBuffer bb = ByteBuffer.allocate(fMulticastManager.HEADER_SIZE + myDigest.getLength());
		bb.put(fMulticastManager.MAGIC).put(fMulticastManager.HEARTBEAT).putShort(myStreamId).putLong(myNextSeq - 1).putInt(0);
		bb.put(myDigest.digest(bb.array(), 0, fMulticastManager.HEADER_SIZE));
		try {
			send(bb.array());
		} catch (IOException e) {
			fConstants.logger.warn("Multicast: heartbeat failed on stream " + myStreamId + " - " + e);
		}
	}

	/**
	 * Every caller holds the stream lock, which guards the datagram count.
	 */
	private void send(byte[] pkt) throws IOException {
		mySocket.send(new DatagramPacket(pkt, pkt.length, myGroup, myPort));
		myDatagrams++;
	}

	/** Stops the stream and closes its socket. */
	public synchronized void close() {
		// A second close does nothing.
		if (!isClosed) {
			isClosed = true;
			myTimer.cancel();
			mySocket.close();
			fMulticastManager.getInstance().removeServer(this);
		}
	}

	/** @return the payload bytes sent */
	public synchronized long getBytesSent() {
		return myBytesSent;
	}

	/** @return the name of the stream's configuration */
	public String getName() {
		return myConfig.getName();
	}

	/** @return how many NACKs asked for packets no longer kept */
	public synchronized int getResetsSent() {
		return myResets;
	}

	/** @return the packets sent again on request */
	public synchronized long getRetransmittedPackets() {
		return myRetransmitted;
	}

	/** @return every datagram sent, heartbeats and resends included */
	public synchronized long getTotalDatagramsSent() {
		return myDatagrams;
	}

	/** @return the packets sent but not yet acknowledged by every receiver */
	public synchronized long getUnAckedEventSize() {
		// The minimum starts at the last sequence, so with no receivers the result is 0. Example:
		// last 100, receivers at 90 and 97 gives 10.
		long last = myNextSeq - 1;
		long min = last;
		for (long acked : myClients.values()) {
			min = Math.min(min, acked);
		}
		return last - min;
	}

	/** @return the receivers joined */
	public int getSize() {
		return myClients.size();
	}

	/** @return the channel or data group the stream carries */
	public String getResourceName() {
		return myResourceName;
	}

	/** Buffers bytes and sends them a packet at a time. */
	private final class SenderStream extends OutputStream {
		private final ByteArrayOutputStream myBuffer = new ByteArrayOutputStream();

		/**
		 * Flushes once the buffer reaches one payload. Holds the stream lock and then the server
		 * lock, in that order.
		 */
		@Override
		public synchronized void write(int b) throws IOException {
			myBuffer.write(b);
			if (myBuffer.size() >= myMaxPayload) {
				flush();
			}
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) throws IOException {
			myBuffer.write(b, off, len);
			if (myBuffer.size() >= myMaxPayload) {
				flush();
			}
		}

		@Override
		public synchronized void flush() throws IOException {
			byte[] all = myBuffer.toByteArray();
			myBuffer.reset();
			for (int off = 0; off < all.length; off += myMaxPayload) {
				sendPacket(all, off, Math.min(myMaxPayload, all.length - off));
			}
		}
	}
}

package com.zalvavio.foundation.drivers.multicast;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.multicast.crypto.fBufferDecoder;
import com.zalvavio.foundation.drivers.multicast.crypto.fCryptoHelper;
import com.zalvavio.foundation.drivers.multicast.crypto.fDigest;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * The receiving end of a multicast stream. A thread takes the stream's datagrams off the group,
 * puts them back in sequence order, asks the server (NACK) for the ones missing unless the mode
 * is broadcast, checks their signature, decrypts them and hands the bytes on through
 * getInputStream. Nothing is delivered before the server's KEY message, which says where the
 * stream starts for this receiver.
 */
public class fMulticastClient implements Runnable {
	/**
	 * This is the minimum number of milliseconds between NACKs; the receive timeout is four times
	 * it, 200 ms.
	 */
	private static final long sNackInterval = 50;

	private final short myStreamId;
	private final fMulticastConfig myConfig;
	private final fConnection myConnection;
	private final fAsyncReadListener myListener;
	private final MulticastSocket mySocket;
	private final InetSocketAddress myGroup;
	private final NetworkInterface myInterface;
	private final TreeMap<Long, byte[]> myPending = new TreeMap<>();
	private final ReceiverStream myStream = new ReceiverStream();
	private final boolean isBroadcast;
	private fDigest myDigest;
	private fBufferDecoder myDecoder;
	private long myExpected = -1; // next sequence to deliver; -1 until the KEY arrives
	private long myLastNack;
	private long myLastAcked;
	private volatile boolean isClosed;

	fMulticastClient(short aStreamId, fMulticastConfig aConfig, fConnection aConnection, fAsyncReadListener aListener) throws IOException {
		myStreamId = aStreamId;
		myConfig = aConfig;
		myConnection = aConnection;
		myListener = aListener;
		isBroadcast = aConfig.getMode() == fMulticastConfig.sBroadcast;
		myInterface = fMulticastManager.getInterface(aConfig.getLocalBindingAdapter());
		myGroup = new InetSocketAddress(fMulticastManager.getGroup(aConfig), aConfig.getFirstPort());
		mySocket = new MulticastSocket(aConfig.getFirstPort());
		// The timeout wakes the loop when there is no traffic, so it can repeat NACKs for a
		// standing gap and see isClosed.
		mySocket.setSoTimeout((int) sNackInterval * 4);
		mySocket.joinGroup(myGroup, myInterface);
		// Receiving starts as soon as the group is joined, and packets that come before the KEY
		// are held in myPending. A daemon thread does not keep the JVM alive.
		Thread t = new Thread(this, "Multicast Receiver " + aStreamId);
		t.setDaemon(true);
		t.start();
	}

	/** Tells the server this receiver has joined, so it sends the stream's key and start. */
	public void sendReady() {
		try {
			fMulticastManager.sendControl(myConnection, fMulticastManager.READY, myStreamId, null, null);
		} catch (IOException e) {
			fConstants.logger.warn("Multicast: unable to send ready for stream " + myStreamId + " - " + e);
		}
	}

	/** @return the stream's bytes, in order; reads block until bytes arrive */
	public InputStream getInputStream() {
		return myStream;
	}

	void keyReceived(byte[] aKey, byte[] aSalt, long aFirst) {
		// The listener is told outside the lock that setKey takes.
		notifyListener(setKey(aKey, aSalt, aFirst));
	}

	private synchronized boolean setKey(byte[] aKey, byte[] aSalt, long aFirst) {
		try {
			// The signature type indexes sDigestNames. An empty key asks for the decoder named ""
			// rather than AES.
			myDigest = fCryptoHelper.getDigest(fMulticastConfig.sDigestNames[myConfig.getSignatureType()], aSalt);
			myDecoder = fCryptoHelper.getDecoder(aKey.length > 0 ? "AES" : "", aKey, aSalt);
		} catch (Exception e) {
			fConstants.logger.warn("Multicast: bad key for stream " + myStreamId + " - " + e);
			close();
			return false;
		}
		myExpected = aFirst;
		// Nothing before the first sequence is ever acknowledged.
		myLastAcked = aFirst - 1;
		// Packets held from before the KEY that precede the start are dropped.
		myPending.headMap(aFirst).clear();
		return deliver();
	}

	void resetReceived(long aSequence) {
		notifyListener(skipTo(aSequence));
	}

	private synchronized boolean skipTo(long aSequence) {
		// The start only moves forward, and only once the KEY has set it.
		if (myExpected >= 0 && aSequence > myExpected) {
			fConstants.logger.warn("Multicast: stream " + myStreamId + " lost packets " + myExpected + " to " + (aSequence - 1));
			myExpected = aSequence;
			myPending.headMap(aSequence).clear();
			return deliver();
		}
		return false;
	}

	/** The receive loop. */
	public void run() {
		// The buffer is at least 1500 bytes plus 64, which cover the 16 byte header and a 20 byte
		// signature; a packet size of 1000 gives 1564.
		byte[] buf = new byte[Math.max(myConfig.getPacketSize(), 1500) + 64];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		while (!isClosed) {
			try {
				// receive shrinks the length to the last datagram, so it is reset each time.
				p.setLength(buf.length);
				mySocket.receive(p);
				// The datagram is copied at its own length because buf is reused.
				notifyListener(received(Arrays.copyOf(buf, p.getLength())));
			} catch (SocketTimeoutException e) {
				synchronized (this) {
					// With nothing pending, -1 is below any start, so no NACK is sent.
					askForMissing(myPending.isEmpty() ? -1 : myPending.firstKey() - 1);
				}
			} catch (IOException e) {
				// After close, the closed socket's exception is expected and is not logged.
				if (!isClosed) {
					fConstants.logger.warn("Multicast: receive failed on stream " + myStreamId + " - " + e);
					close();
				}
			}
		}
	}

	private synchronized boolean received(byte[] aPacket) {
		// Short or foreign datagrams are dropped silently. The header holds the magic at 0, the
		// type at 1, the stream id at 2, the sequence at 4 and the payload length at 12.
		if (aPacket.length < fMulticastManager.HEADER_SIZE || aPacket[0] != fMulticastManager.MAGIC) {
			return false;
		}
		ByteBuffer bb = ByteBuffer.wrap(aPacket);
		byte type = bb.get(1);
		if (bb.getShort(2) != myStreamId) {
			return false;
		}
		long seq = bb.getLong(4);
		if (type == fMulticastManager.HEARTBEAT) {
			// A heartbeat's sequence bounds the NACK, and acknowledge(1) acknowledges whatever is
			// delivered but not yet acknowledged.
			askForMissing(seq);
			acknowledge(1);
		} else if (myExpected < 0 || seq >= myExpected) {
			myPending.put(seq, aPacket);
			return deliver();
		}
		return false;
	}

	// Hands on every packet that is next in order, then asks for any gap before the rest.
	// Returns true if bytes were handed on.
	private boolean deliver() {
		if (myExpected < 0) {
			return false;
		}
		boolean any = false;
		while (!myPending.isEmpty()) {
			long first = myPending.firstKey();
			// Outside broadcast mode, delivery stops at a gap until the missing packet comes.
			if (first != myExpected) {
				if (!isBroadcast) {
					break;
				}
				myExpected = first; // broadcast: a gap is skipped
			}
			byte[] pkt = myPending.remove(first);
			// The payload length is at offset 12; the signature covers header and payload and
			// follows them.
			int len = ByteBuffer.wrap(pkt).getInt(12);
			// In broadcast mode the next pass skips past a dropped packet instead.
			if (len < 0 || fMulticastManager.HEADER_SIZE + len > pkt.length || !myDigest.verify(pkt, 0, fMulticastManager.HEADER_SIZE + len)) {
				continue; // corrupt: left missing, so it is asked for again
			}
			try {
				myStream.push(myDecoder.decode(first, Arrays.copyOfRange(pkt, fMulticastManager.HEADER_SIZE, fMulticastManager.HEADER_SIZE + len), len));
			} catch (Exception e) {
				// A payload that will not decrypt is handled like a corrupt one.
				continue;
			}
			myExpected++;
			any = true;
			// A window below 1 is treated as 1.
			acknowledge(Math.max(1, myConfig.getAckWindowSize()));
		}
		if (!myPending.isEmpty()) {
			// Whatever remains starts after a gap, so the sequences before it are asked for.
			askForMissing(myPending.firstKey() - 1);
		}
		return any;
	}

	// Called without this receiver's lock, as the listener may read the stream at once.
	private void notifyListener(boolean isReady) {
		if (isReady && myListener != null) {
			try {
				myListener.dataReady();
			} catch (IOException e) {
				// A listener that fails ends the stream.
				close();
			}
		}
	}

	// In ACK mode, acknowledges what was delivered once aWindow packets are unacknowledged.
	private void acknowledge(int aWindow) {
		// For example, with myLastAcked 9 and myExpected 15, five delivered packets (10 to 14) are
		// unacknowledged, so a window of 5 sends ACK 14.
		if (myConfig.getMode() == fMulticastConfig.sAckMode && myExpected - 1 - myLastAcked >= aWindow) {
			myLastAcked = myExpected - 1;
			control(fMulticastManager.ACK, myLastAcked);
		}
	}

	// Sends a NACK for myExpected..aLast, at most once per interval.
	private void askForMissing(long aLast) {
		// myLastNack starts at 0, so the first NACK is not delayed. The range is inclusive: with
		// myExpected 10 and the first held packet 14, the NACK asks for 10 to 13.
		long now = System.currentTimeMillis();
		if (isBroadcast || myExpected < 0 || aLast < myExpected || now - myLastNack < sNackInterval) {
			return;
		}
		myLastNack = now;
		control(fMulticastManager.NACK, myExpected, aLast);
	}

	private void control(byte aCmd, long... someLongs) {
		try {
			fMulticastManager.sendControl(myConnection, aCmd, myStreamId, null, null, someLongs);
		} catch (IOException e) {
			fConstants.logger.warn("Multicast: control message failed on stream " + myStreamId + " - " + e);
		}
	}

	/** Leaves the group, tells the server and ends the stream. */
	public void close() {
		if (isClosed) {
			return;
		}
		// The flag is set before the socket closes, so the receive loop ends without logging the
		// exception that follows.
		isClosed = true;
		try {
			mySocket.leaveGroup(myGroup, myInterface);
		} catch (IOException e) {
			// closing anyway
		}
		mySocket.close();
		// Readers get the bytes already buffered, then -1.
		myStream.close();
		try {
			fMulticastManager.sendControl(myConnection, fMulticastManager.LEAVE, myStreamId, null, null);
		} catch (Exception e) {
			// the session may already be gone
		}
		// The entry is removed only if it is still this receiver, so a replacement under the same
		// id stays.
		fMulticastManager.getInstance().receiverClosed(myStreamId, this);
	}

	/** The in-order bytes of the stream; read blocks until bytes arrive or the stream closes. */
	private static final class ReceiverStream extends InputStream {
		private final ArrayDeque<byte[]> myChunks = new ArrayDeque<>();
		private int myOffset;
		private int myAvailable;
		private boolean isEnded;

		synchronized void push(byte[] b) {
			// Empty chunks are not queued.
			if (b.length > 0) {
				myChunks.add(b);
				myAvailable += b.length;
				notifyAll();
			}
		}

		@Override
		public synchronized int available() {
			return myAvailable;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			// The mask gives 0 to 255, so -1 only ever means the end.
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			// The read blocks until at least one byte or the end, then returns what is buffered up
			// to len, which may be fewer.
			while (myAvailable == 0) {
				if (isEnded) {
					return -1;
				}
				try {
					wait();
				} catch (InterruptedException e) {
					throw new IOException("Interrupted");
				}
			}
			int n = 0;
			while (n < len && !myChunks.isEmpty()) {
				byte[] c = myChunks.peek();
				int k = Math.min(len - n, c.length - myOffset);
				System.arraycopy(c, myOffset, b, off + n, k);
				n += k;
				myOffset += k;
				if (myOffset == c.length) {
					myChunks.poll();
					myOffset = 0;
				}
			}
			myAvailable -= n;
			return n;
		}

		@Override
		public synchronized void close() {
			// Bytes still buffered stay readable.
			isEnded = true;
			notifyAll();
		}
	}
}

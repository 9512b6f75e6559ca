/*
 * Each socket test binds a server driver to a port that was free on loopback and opens a client
 * driver to it. The accept handler drops each accepted server-side driver into a queue, and
 * exchange takes it from there, so a client and its server end are paired only by order of
 * arrival. Bytes go both ways through the drivers' own streams, and both ends are closed
 * afterwards. Two more tests check fWebSocketInputStream against hand-built masked frames, and
 * check the pause of fConnectionAsyncQueuedReadHandler over a real client connection.
 */
package com.zalvavio.foundation.drivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.http.fWebSocketInputStream;
import com.zalvavio.foundation.drivers.http.fWebSocketProtocol;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fConnectionAsyncQueuedReadHandler;
import com.zalvavio.foundation.io.fConnectionHandler;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.security.fClientLoginContext;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.nirvana.base.events.nHeartBeat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Opens client drivers against the project's own server drivers on loopback (nsp over blocking
 * sockets, nsps over SSL sockets) and moves bytes both ways; the NIO server drivers, the realm
 * stand-in's default, are run by TransportLoginTest. The anonymous protocols (nrsp, nrsps) log in
 * without a login exchange.
 */
public class SocketDriverTest
{
	private static final String sHost = "127.0.0.1";
	/**
	 * The accept handler fills this queue and exchange drains it; because it is a blocking queue,
	 * the test can wait for a connection with a timeout.
	 */
	private final BlockingQueue<fDriver> myAccepted = new LinkedBlockingQueue<fDriver>();
	private final fAcceptHandler myHandler = new fAcceptHandler()
	{
		public void accept(fDriver aDriver, fServerDriver aServer)
		{
			myAccepted.add(aDriver);
		}
	};

	private static int freePort() throws Exception
	{
		// Port 0 lets the operating system pick a free port; the socket closes on return so the
		// server driver can bind that same port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(sHost)))
		{
			return s.getLocalPort();
		}
	}

	private static fSocketConfig plainConfig(int aPort, boolean allowNIO)
	{
		fSocketConfig cfg = new fSocketConfig("nsp-test", sHost, aPort);
		cfg.setAllowNIO(allowNIO);
		cfg.setAuthTimeOut(20000);
		return cfg;
	}

	/**
	 * A small message from the client, then a large one (many socket and NIO buffers) back.
	 */
	private void exchange(fDriver aClient) throws Exception
	{
		// Waits up to 20 seconds for the accept; null here means the server side never saw the
		// connection.
		fDriver server = myAccepted.poll(20, TimeUnit.SECONDS);
		assertNotNull("server driver did not accept the connection", server);
		byte[] ping = "ping from client".getBytes("UTF-8");
		OutputStream out = aClient.getOutputStream();
		out.write(ping);
		out.flush();
		byte[] got = new byte[ping.length];
		// readFully blocks until every byte has arrived, so a message split over several reads is
		// put back together.
		new DataInputStream(server.getInputStream()).readFully(got);
		assertArrayEquals(ping, got);

		// 300 KiB of seeded random bytes is far more than one read returns, so the client must
		// gather many reads; the fixed seed 7 gives the same data on every run.
		byte[] reply = new byte[300 * 1024];
		new Random(7).nextBytes(reply);
		OutputStream serverOut = server.getOutputStream();
		serverOut.write(reply);
		serverOut.flush();
		byte[] back = new byte[reply.length];
		new DataInputStream(aClient.getInputStream()).readFully(back);
		assertArrayEquals(reply, back);
		aClient.close();
		server.close();
	}

	@Test
	public void nspBlockingSocketsCarryBytesBothWays() throws Exception
	{
		int port = freePort();
		// allowNIO false selects the blocking server socket driver; the client and the server use
		// the same protocol string.
		fServerDriver server = new fServerSocketDriver(plainConfig(port, false), myHandler, fConnectionDetails.getProtocolString(4));
		try
		{
			fDriver client = new fSocketDriver(sHost, port, fClientLoginContext.getInstance(fConnectionDetails.getProtocolString(4)));
			client.open();
			exchange(client);
		}
		finally
		{
			server.close();
		}
	}

	@Test
	public void nspsWithGeneratedCertificateCarriesBytesBothWays() throws Exception
	{
		nsps(makeKeyStore());
	}

	private X509Certificate myCert;

	private File makeKeyStore() throws Exception
	{
		// A self-signed server certificate made by the project's own generator, in a key store
		// that is also the client's trust store.
		com.zalvavio.foundation.drivers.jdk.v1_5.fCertGeneratorImpl generator = new com.zalvavio.foundation.drivers.jdk.v1_5.fCertGeneratorImpl();
		// init chooses the key algorithm and the signature algorithm before generate makes the key
		// pair.
		generator.init("RSA", "SHA256withRSA");
		generator.generate(2048);
		// The certificate is self-signed, so having this one certificate in the trust store is
		// enough for the client to accept the server.
		myCert = generator.getSelfCertificate("localhost,127.0.0.1", "test", "test", "here", "there", "GB", 3600);
		char[] password = "secret".toCharArray();
		KeyStore store = KeyStore.getInstance("JKS");
		// load(null, null) initialises an empty key store, which KeyStore requires before any
		// entry is set.
		store.load(null, null);
		// The private key and its one-certificate chain go under the alias "server", protected by
		// the same password as the store.
		store.setKeyEntry("server", generator.getPrivateKey(), password, new Certificate[] { myCert });
		File file = File.createTempFile("nsps", ".jks");
		// deleteOnExit removes the temporary file when the JVM ends.
		file.deleteOnExit();
		try (FileOutputStream fos = new FileOutputStream(file))
		{
			store.store(fos, password);
		}
		return file;
	}

	/**
	 * Over blocking SSL sockets (NIO with an SSLEngine is the stand-in's default, run by its nsps tests).
	 */
	private void nsps(File file) throws Exception
	{
		int port = freePort();
		fSSLConfig cfg = new fSSLConfig("nsps-test", sHost, port);
		cfg.setAllowNIO(false);
		cfg.setAuthTimeOut(20000);
		cfg.setKeyStore(file.getAbsolutePath());
		cfg.setKeyStorePassword("secret");
		cfg.setTrustStore(file.getAbsolutePath());
		cfg.setTrustStorePassword("secret");
		// The server does not ask for a client certificate, so the client context needs only a
		// trust store.
		cfg.setCertRequired(false);
		fServerDriver server = fJDKHelper.getSSLServerDriver(cfg, myHandler, fConnectionDetails.getProtocolString(5));
		try
		{
			// The client context is cast to its SSL attributes so its trust store can point at the
			// same file, which makes it trust the generated certificate.
			fLoginContext ctx = fClientLoginContext.getInstance(fConnectionDetails.getProtocolString(5));
			((fLoginContextSSLAttributes) ctx).setTrustStore(file.getAbsolutePath(), "secret");
			fSSLSocketDriver client = new fSSLSocketDriver(sHost, port, ctx);
			client.open();
			// The negotiated protocol must be a TLS version.
			assertTrue(client.getSSLSession().getProtocol().startsWith("TLS"));
			// The first certificate the server presents must be byte for byte the generated one.
			assertArrayEquals(myCert.getEncoded(), client.getSSLSession().getPeerCertificates()[0].getEncoded());
			exchange(client);
		}
		finally
		{
			server.close();
		}
	}
	/** Appends a final masked frame, as a browser sends it, with a payload shorter than 126 bytes. */
	private static void maskedFrame(ByteArrayOutputStream out, int opCode, byte[] payload, byte[] key)
	{
		// 0x80 is the FIN bit, so each frame is complete in itself; the low bits carry the opcode.
		out.write(0x80 | opCode);
		// The mask bit plus a 7-bit length; the values 126 and 127 would signal an extended
		// length, hence the limit.
		out.write(0x80 | payload.length);
		out.write(key, 0, 4);
		for (int i = 0; i < payload.length; i++)
		{
			// Each payload byte is XORed with key byte i mod 4; for example '0' (0x30) with key
			// byte 1 gives 0x31.
			out.write(payload[i] ^ key[i % 4]);
		}
	}

	@Test
	public void webSocketFramesAfterAPingReadInSmallPiecesKeepTheirData() throws Exception
	{
		byte[] first = "0123456789abcdef".getBytes("UTF-8");
		byte[] second = "second".getBytes("UTF-8");
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// A ping, opcode 9, comes first, so the reader must consume its one-byte payload without
		// returning it as data; two binary frames, opcode 2, follow.
		maskedFrame(wire, 0x9, "p".getBytes("UTF-8"), new byte[] { 9, 8, 7, 6 });
		maskedFrame(wire, 0x2, first, new byte[] { 1, 2, 3, 4 });
		maskedFrame(wire, 0x2, second, new byte[] { 5, 6, 7, 8 });
		fWebSocketInputStream in = new fWebSocketInputStream(new ByteArrayInputStream(wire.toByteArray()), new fWebSocketProtocol()
		{
			public void closeReceived() {}
			public void pingReceived() {}
			public void pongReceived() {}
		});
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// Three-byte reads split the 16-byte first frame unevenly and cross the frame boundary; 16
		// + 6 = 22 bytes in all.
		byte[] piece = new byte[3];
		// The try count bounds the loop if reads stop making progress.
		for (int tries = 0; tries < 100 && got.size() < first.length + second.length; tries++)
		{
			int n = in.read(piece, 0, piece.length);
			got.write(piece, 0, n);
		}
		assertEquals("0123456789abcdefsecond", got.toString("UTF-8"));
	}

	@Test
	public void queuedReadHandlerHoldsEventsWhilePaused() throws Exception
	{
		int port = freePort();
		fServerDriver server = new fServerSocketDriver(plainConfig(port, false), myHandler, fConnectionDetails.getProtocolString(4));
		try
		{
			final fDriver client = new fSocketDriver(sHost, port, fClientLoginContext.getInstance(fConnectionDetails.getProtocolString(4)));
			client.open();
			final BlockingQueue<fBaseEvent> handled = new LinkedBlockingQueue<fBaseEvent>();
			fConnection conn = new fConnection()
			{
				{
					// The instance initializer sets the connection's inherited fields. myHandler
					// here is the fConnection field, which hides the test's accept handler of the
					// same name.
					isAlive = true;
					myDriver = client;
					eventIn = new fEventInputStream(client.getInputStream());
					myHandler = new fConnectionHandler()
					{
						public void closeHandler() {}
						// Collects each event the connection passes on, so the test can see
						// whether one was delivered.
						public void readEventHandler(fBaseEvent event) { handled.add(event); }
						public String getName() { return "test"; }
						public boolean requestPriorityRead() { return false; }
					};
				}
			};
			fConnectionAsyncQueuedReadHandler reader = new fConnectionAsyncQueuedReadHandler(conn);
			// The stream is paused before the event is pushed, so the event arrives into a paused
			// stream.
			reader.pauseStream();
			reader.pushEventForRead(new nHeartBeat());
			// as a read task queued before the pause would run
			reader.execute();
			// Nothing may reach the handler while the stream is paused, even though execute was
			// run directly.
			assertNull("an event was handed on while the stream was paused", handled.poll());
			reader.unPauseStream();
			// After unpausing, the held event must reach the handler; the 20-second wait allows
			// the delivery to happen after unPauseStream returns.
			assertNotNull("the event was not handed on after the pause", handled.poll(20, TimeUnit.SECONDS));
			client.close();
		}
		finally
		{
			server.close();
		}
	}
}

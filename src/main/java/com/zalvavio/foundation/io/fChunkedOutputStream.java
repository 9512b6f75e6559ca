package com.zalvavio.foundation.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encodes written data in the HTTP/1.1 chunked transfer coding. Data is collected and sent as one
 * chunk on each flush(); close() sends what is left and the last (empty) chunk.
 */
public class fChunkedOutputStream extends OutputStream
{
	private static final byte[] sCRLF = { '\r', '\n' };
	private final OutputStream myOut;
	private final ByteArrayOutputStream myBuffer = new ByteArrayOutputStream();
	private boolean isClosed = false;

	/**
	 * @param anOut the stream the chunks are written to
	 */
	public fChunkedOutputStream(OutputStream anOut)
	{
		myOut = anOut;
	}

	@Override
	public synchronized void write(int aByte) throws IOException
	{
		checkOpen();
		myBuffer.write(aByte);
	}

	@Override
	public synchronized void write(byte[] aBuffer, int anOffset, int aLength) throws IOException
	{
		checkOpen();
		myBuffer.write(aBuffer, anOffset, aLength);
	}

	private void checkOpen() throws IOException
	{
		if (isClosed)
		{
			throw new IOException("Stream closed");
		}
	}

	private void writeChunk() throws IOException
	{
		// A chunk of size 0 marks the end of the body, so a flush with nothing buffered sends no
		// chunk.
		if (myBuffer.size() == 0)
		{
			return;
		}
		// The size is lower-case hex without leading zeros: 300 buffered bytes give "12c".
		myOut.write(Integer.toHexString(myBuffer.size()).getBytes(StandardCharsets.US_ASCII));
		myOut.write(sCRLF);
		myBuffer.writeTo(myOut);
		myOut.write(sCRLF);
		myBuffer.reset();
	}

	@Override
	public synchronized void flush() throws IOException
	{
		checkOpen();
		writeChunk();
		myOut.flush();
	}

	@Override
	public synchronized void close() throws IOException
	{
		// A second close does nothing, so the last chunk is written only once.
		if (isClosed)
		{
			return;
		}
		writeChunk();
		isClosed = true;
		// "0" followed by two CRLFs is the last chunk with no trailer lines.
		myOut.write('0');
		myOut.write(sCRLF);
		myOut.write(sCRLF);
		myOut.flush();
		myOut.close();
	}
}

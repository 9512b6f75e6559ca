package com.zalvavio.foundation.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the HTTP/1.1 chunked transfer coding: each chunk is a hex size line, the data and a
 * CRLF; a chunk of size 0, followed by optional trailer lines and a blank line, ends the body.
 */
public class fChunkedInputStream extends InputStream
{
	private final InputStream myIn;
	private int myRemaining = 0;
	private boolean isEnd = false;

	/**
	 * @param anIn the chunked stream to decode
	 */
	public fChunkedInputStream(InputStream anIn)
	{
		myIn = anIn;
	}

	private String readLine() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int c;
		// A line ends at LF. Every CR is dropped, so lines ending in a bare LF are accepted too.
		while ((c = myIn.read()) != '\n')
		{
			if (c < 0)
			{
				throw new EOFException("Chunked stream ended inside a chunk header");
			}
			if (c != '\r')
			{
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	/**
	 * Makes sure data of the current chunk is left
	 * @return false at the end of the body
	 */
	private boolean nextChunk() throws IOException
	{
		if (isEnd)
		{
			return false;
		}
		if (myRemaining > 0)
		{
			return true;
		}
		String line = readLine();
		// A chunk's data is followed by CRLF, which reads here as an empty line before the next
		// size line.
		if (line.isEmpty())
		{
			// the CRLF closing the previous chunk's data
			line = readLine();
		}
		// Chunk extensions after ';' are ignored. For example, "1a;name=v" gives size 26.
		int ext = line.indexOf(';');
		String size = (ext < 0 ? line : line.substring(0, ext)).trim();
		try
		{
			myRemaining = Integer.parseInt(size, 16);
		}
		catch (NumberFormatException e)
		{
			throw new IOException("Bad chunk size: " + line);
		}
		// A negative size such as "-5" also parses and is treated as the last chunk.
		if (myRemaining <= 0)
		{
			// skip trailers up to the blank line
			while (!readLine().isEmpty())
			{
			}
			isEnd = true;
			return false;
		}
		return true;
	}

	@Override
	public int read() throws IOException
	{
		if (!nextChunk())
		{
			return -1;
		}
		int c = myIn.read();
		if (c < 0)
		{
			throw new EOFException("Chunked stream ended inside a chunk");
		}
		myRemaining--;
		return c;
	}

	@Override
	public int read(byte[] aBuffer, int anOffset, int aLength) throws IOException
	{
		if (aLength == 0)
		{
			return 0;
		}
		if (!nextChunk())
		{
			return -1;
		}
		// Never reads past the current chunk, so the next size line stays unread in myIn.
		int read = myIn.read(aBuffer, anOffset, Math.min(aLength, myRemaining));
		if (read < 0)
		{
			throw new EOFException("Chunked stream ended inside a chunk");
		}
		myRemaining -= read;
		return read;
	}

	@Override
	public int available() throws IOException
	{
		// Limited to the current chunk, because bytes beyond it are framing.
		return isEnd ? 0 : Math.min(myRemaining, myIn.available());
	}

	@Override
	public void close() throws IOException
	{
		myIn.close();
	}
}

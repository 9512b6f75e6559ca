package com.zalvavio.foundation.io.javascript;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The comet wrapper for a hidden iframe: each packet is written as a script tag that calls the
 * page's function a() with the packet's JSON array, i.e. {@code <script>a([...]);</script>}.
 */
public class fScriptTagInsertion extends fStreamWrapperInterface {
	/**
	 * These replace the array brackets, and messages are still separated by commas, so a packet
	 * becomes one call a([m1,m2]);
	 */
	private static final byte[] sStart = "<script>a([".getBytes();
	private static final byte[] sEnd = "]);</script>".getBytes();

	/**
	 * @param anOut the HTTP response stream
	 */
	public fScriptTagInsertion(OutputStream anOut) {
		super(anOut);
	}

	@Override
	protected void writeArrayStart() throws IOException {
		writeFraming(sStart);
	}

	@Override
	protected void writeArrayEnd() throws IOException {
		writeFraming(sEnd);
	}
}

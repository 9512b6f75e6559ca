package com.zalvavio.foundation.io.javascript;

import java.io.OutputStream;

/**
 * The plain Javascript wrapper: packets go to the base stream as bare JSON arrays. Used over a
 * websocket, whose output stream already makes one frame per flush.
 */
public class fStreamWrapper extends fStreamWrapperInterface {

	/**
	 * @param anOut the stream the packets go to
	 */
	public fStreamWrapper(OutputStream anOut) {
		// The base framing is kept: '[', ',' and ']' with no extra bytes.
		super(anOut);
	}
}

package com.zalvavio.foundation.drivers.http;

/**
 * Called by fWebSocketInputStream when a control frame (RFC 6455 section 5.5) arrives.
 */
public interface fWebSocketProtocol {
	/** A close frame has been received. */
	void closeReceived();

	/** A ping frame has been received. */
	void pingReceived();

	/** A pong frame has been received. */
	void pongReceived();
}

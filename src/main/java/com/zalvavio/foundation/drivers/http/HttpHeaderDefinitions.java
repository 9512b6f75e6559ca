package com.zalvavio.foundation.drivers.http;

import java.nio.charset.StandardCharsets;

/**
 * The fixed words of the HTTP transport: request methods, HTTP versions and the nirvana
 * Connection-Type values. Each word is kept upper case as bytes, which is how fHTTPHeader
 * matches it (case-insensitively) in a received header.
 */
public class HttpHeaderDefinitions {

	private HttpHeaderDefinitions() {
	}

	/**
	 * The Connection-Type values: native connect/request and their Javascript forms.
	 * No value is a prefix of another, as fHTTPHeader tests them in turn.
	 */
	public enum ConnectionType {
		/**
		 * A new value must keep the no-prefix rule. For example, "CONNECTX" would clash with
		 * CONNECT.
		 */
		connect("CONNECT"), connectJS("JSCONNECT"), request("REQUEST"), requestJS("JSREQUEST"), unknown("UNKNOWN");

		private final String myVerb;
		private final byte[] myBytes;

		ConnectionType(String aVerb) {
			myVerb = aVerb;
			// US-ASCII gives one byte per character, so the array is exactly as long as the word.
			myBytes = aVerb.getBytes(StandardCharsets.US_ASCII);
		}

		/** @return the upper case bytes that name this type in a header */
		public byte[] getVerbBytes() {
			// This returns the shared array of the constant, so callers must not modify it.
			return myBytes;
		}

		/** @return the word sent in the Connection-Type header */
		@Override
		public String toString() {
			return myVerb;
		}
	}

	/** The HTTP versions, as written after "HTTP/". */
	public enum HttpVersion {
		version_1_0("1.0"), version_1_1("1.1"), unknown("?");

		private final byte[] myBytes;

		HttpVersion(String aVersion) {
			myBytes = aVersion.getBytes(StandardCharsets.US_ASCII);
		}

		/** @return the version digits as bytes */
		public byte[] getVerbBytes() {
			return myBytes;
		}
	}

	/** The request methods the server reads. */
	public enum RequestMethods {
		get("GET "), post("POST "), unknown("\0UNKNOWN\0");

		private final byte[] myBytes;

		RequestMethods(String aVerb) {
			// The bytes keep the trailing space, so "GET " can't match the start of a longer
			// method word. The NUL bytes around unknown's word keep it from matching a method word
			// in a request line.
			myBytes = aVerb.getBytes(StandardCharsets.US_ASCII);
		}

		/** @return the method word and its following space as bytes */
		public byte[] getVerbBytes() {
			return myBytes;
		}
	}
}

package com.zalvavio.foundation.base;

/**
 * Identifiers shared by the object encodings.
 */
public final class fObjectIds {

	/** Charset name used for every string written as bytes. */
	public static final String sc_StringEncoding = "UTF-8";

	/**
	 * Holds constants only; the private constructor prevents instances.
	 */
	private fObjectIds() {
	}
}

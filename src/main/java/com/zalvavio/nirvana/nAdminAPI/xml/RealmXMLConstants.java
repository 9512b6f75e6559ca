/*
 * Holds string constants for realm XML values: storage type names, checksum and digest choices,
 * encryption strengths and event-handling modes.
 */
package com.zalvavio.nirvana.nAdminAPI.xml;

public final class RealmXMLConstants {
	
	public static final String SIMPLE_TYPE = "SIMPLE_TYPE";
	
	public static final String TRANSIENT_TYPE = "TRANSIENT_TYPE";
	public static final String RELIABLE_TYPE = "RELIABLE_TYPE";
	public static final String PERSISTENT_TYPE = "PERSISTENT_TYPE";
	public static final String OFF_HEAP_TYPE = "OFF_HEAP_TYPE";
	public static final String PAGED_TYPE = "PAGED_TYPE";
	public static final String MIXED_TYPE = "MIXED_TYPE";
	
	/**
	 * CRC_NONE and ENCRYPT_NONE share the value NONE, so comparing a string against them cannot
	 * tell which setting it came from.
	 */
	public static final String CRC_NONE = "NONE";
	public static final String CRC = "CRC";
	
	public static final String MD5 = "MD5";
	public static final String SHA = "SHA";
	public static final String ENCRYPT_NONE = "NONE";
	public static final String AES_128 = "AES-128";
	public static final String AES_192 = "AES-192";
	public static final String AES_256 = "AES-256";
	
	public static final String ACK_WINDOW = "ACK-WINDOW";
	public static final String NACK_WINDOW = "NACK-WINDOW";
	public static final String BROADCAST = "BROADCAST";
	/**
	 * The values of these two differ from their names by a _TYPE suffix, so compare against the
	 * constant, not the name.
	 */
	public static final String DROP_EVENTS = "DROP_EVENTS_TYPE";
	public static final String MERGE_EVENTS = "MERGE_EVENTS_TYPE";
	
}

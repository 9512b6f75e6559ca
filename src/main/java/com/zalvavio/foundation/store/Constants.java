package com.zalvavio.foundation.store;

/**
 * Defaults of the store attributes.
 */
public final class Constants
{
	/** Default size in bytes of a store page. */
	public static final int INITIAL_PAGE_SIZE = 4096;

	/** Default number of pages a new store file is given. */
	public static final int INITIAL_PAGE_ALLOCATION = 1024;

	/**
	 * Holds constants only; never instantiated.
	 */
	private Constants()
	{
	}
}

package com.zalvavio.nirvana.client;

/**
 * Thrown when a selector (filter) cannot be parsed.
 */
public class nSelectorParserException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nSelectorParserException(String msg)
	{
		// The id and error code are fixed here, so every selector parse error carries the same
		// pair.
		super(msg, 7, nBaseClientException.nSelectorParser);
	}
}

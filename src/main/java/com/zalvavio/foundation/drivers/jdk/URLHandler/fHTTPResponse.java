package com.zalvavio.foundation.drivers.jdk.URLHandler;

/**
 * The status of an HTTP response, read from its status line (e.g. "HTTP/1.1 200 OK").
 */
public class fHTTPResponse
{
	private final int myResponse;

	/**
	 * @param aStatusLine the status line; null or unreadable gives -1
	 */
	public fHTTPResponse(String aStatusLine)
	{
		int code = -1;
		if (aStatusLine != null)
		{
			// The line is split on runs of whitespace. "HTTP/1.1 404 Not Found" gives 404, while
			// "HTTP/1.1" alone or a non-numeric second word gives -1.
			String[] parts = aStatusLine.trim().split("\\s+");
			if (parts.length > 1 && parts[0].startsWith("HTTP/"))
			{
				try
				{
					code = Integer.parseInt(parts[1]);
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
		myResponse = code;
	}

	/**
	 * @return the status code, or -1 if unknown
	 */
	public int getResponse()
	{
		return myResponse;
	}
}

package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Pushed by the realm (id 47) to move the session elsewhere. It carries a comma separated list of
 * realm URLs (RNAMEs); an empty list asks the client to cycle to the next URL it already knows.
 */
public class nServerRedirect extends nEvent
{
	private String myRName;

	/**
	 * Empty event, filled by reading
	 */
	public nServerRedirect()
	{
		super(nEventFactory.SERVER_REDIRECT);
		// Never null, so callers of getRNAME can split the list without a null check.
		myRName = "";
	}

	/**
	 * @param rname the comma separated realm URLs to move to
	 */
	public nServerRedirect(String rname)
	{
		super(nEventFactory.SERVER_REDIRECT);
		// A null list becomes empty, which asks the client to cycle to a URL it already knows.
		myRName = (rname == null) ? "" : rname;
	}

	/**
	 * @return the comma separated realm URLs, never null
	 */
	public String getRNAME()
	{
		return myRName;
	}

	@Override
	public String getEventName()
	{
		return "Server Redirect";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		// The body is only the URL list, so the read must mirror performWrite.
		myRName = in.readString();
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		out.writeString(myRName);
	}
}

package com.zalvavio.nirvana.client;

/**
 * Reads the events held for a durable without consuming them. Each durable type makes its own
 * viewer through nDurable.createViewer.
 */
public abstract class nDurableViewer
{
	/** The durable whose events are viewed. */
	protected final nDurable myDurable;

	/**
	 * @param durable the durable whose events are viewed
	 */
	protected nDurableViewer(nDurable durable)
	{
		// Set once and never replaced. A viewer stays bound to the durable it was made for.
		myDurable = durable;
	}

	/**
	 * Returns the next event of the durable, or null when none is available now.
	 * @return the next event or null
	 * @throws nIllegalStateException if the viewer is closed
	 */
	public abstract nConsumeEvent next() throws nChannelNotFoundException, nSelectorParserException, nSecurityException,
			nSessionNotConnectedException, nRealmNotFoundException, nSessionPausedException, nUnexpectedResponseException,
			nIllegalStateException, nIllegalArgumentException, nRequestTimedOutException;

	/**
	 * Closes the viewer and frees what it holds on the realm.
	 */
	public abstract void close() throws nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
			nRequestTimedOutException;
}

package com.zalvavio.nirvana.client;

/**
 * The receiver of events on the client side, with the extra ability to
 * check the signature of each event.
 * 
 * @see com.zalvavio.nirvana.client.nChannel
 * @see nEventListener 
 */
public interface nSignedEventListener extends nEventListener {

	/**
	 * This method is called to deliver events to the client
	 * 
	 * @param evt
	 *            the event received from the server
	 * @param context
	 *            the unique identifier or context 
	 */
	public void go(nConsumeEvent evt, Object context);
	
	/**
	 * This method is called when the signature of the event is invalid.
	 * @param evt
	 *            the event received from the server
	 * @param part
	 * 			  the part of the event that failed the check 
	 * @param e
	 * 			  the exception thrown while performing the signature check
	 */
	public void error(nConsumeEvent evt, byte[] part, Exception e);
}

package com.zalvavio.nirvana.client;

/**
 * Anything events can be published to, such as a store or a writer that splits or compresses
 * events before passing them on.
 */
public interface nEventPublisher
{
	/**
	 * Publishes an event.
	 * @param event the event to publish
	 */
	void publish(nConsumeEvent event) throws nTransactionException, nSessionPausedException, nSessionNotConnectedException,
			nSecurityException, nRequestTimedOutException, nUnexpectedResponseException, nChannelNotFoundException,
			nIllegalArgumentException, nMaxBufferSizeExceededException;
}

package com.zalvavio.nirvana.client;

import java.security.Provider;

/**
 * This specifies the interface required for signature verification of messages
 * against signatures
 * that are applied at the time they were published.
 * <P>
 * If a message to be verified arrives at a time between start and stop being
 * called the update method is
 * called as successive fragments of the event arrive. If the signature included
 * with the event identifies
 * this class as the validator then the check method will be called with the
 * raw signature and the message
 * will then only be passed to the consumer if it returns a value. Otherwise
 * the errorHandler method on
 * any listeners registered for that event type will be called.
 * <P>
 *  For verification of message contents at the time they are read from the
 * store directly use startMessageValidation
 * in the conjunction with a nMessageValidator class
 * 
 */
public interface nMessageValidator
{
	/**
	 * This function returns the provider to use for creating signatures.
	 * 
	 * @return The provider to use
	 */
	public Provider getProvider();

	/**
	 * Update must be implemented to update the underlying signature with the
	 * new byte[] information
	 * 
	 * @param data
	 *            byte[] The new data to include in the signature
	 * @throws Exception
	 *             If an error occurs during the signature verification process
	 */
	public void update(byte[] data)
			throws Exception;

	/**
	 * This method is called with the signature to compare against the previous
	 * contents of the byte[]
	 * passed into update. If the signature matches then the message will be
	 * sent to the underlying listeners
	 * or the async reader for processing, if the file does not match then an
	 * exception must be thrown in this method.
	 * 
	 * By throwing an exception the remaining <code>update(
	 * byte[] data)</code> must cease processing otherwise any later messages
	 * will be subverted.
	 * 
	 * If successful this method should return an object that will be used to
	 * identify during the
	 * <code>com.zalvavio.nirvana.base.global.nSingedEventListener.go</code> or
	 * <code>com.zalvavio.nirvana.client.nSignedEventListener.go</code> calls
	 * 
	 * @param signature
	 *            byte[] The signature to compare the result of digesting the
	 *            message data and signing it with
	 * @return The object to identify this signature with in the listener calls
	 * @throws Exception
	 *             If the signatures do not match then the appropriate errors
	 *             registered against this validator will be called
	 *             (<code>com.zalvavio.nirvana.client.nSignedEventListener.error</code>)
	 */
	public Object check(byte[] signature)
			throws Exception;

	/**
	 * Start will be called at a point when signature verification should
	 * start. This occurs during the consume process when the underlying network
	 * layer recognises that a signature verification has been requested. The
	 * byte[] supplied for seeding is used later on when validating the signer
	 * locally without going to the server this maybe used if the client wishes
	 * to cache the password for performance reasons
	 * 
	 * @param seed
	 *            Any data to seed the characteristics of this verification
	 *            (often this may be the message header)
	 */
	public void start(byte[] seed);

	/**
	 * Stop will be called at the end of the process, prior to which a signature
	 * will be passed to check
	 */
	public void stop();
}

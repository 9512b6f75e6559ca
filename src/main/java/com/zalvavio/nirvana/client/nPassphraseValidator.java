package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.fStringByteConverter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * Implementation of nMessageValidator which uses a shared
 * secret to ensure that the
 * client has an identical copy of the secret to ensure that a message was
 * published by a client holding the secret.
 * <P>
 * This class should be configured using the same algorithms and passphrase as
 * the equivelent
 * nPassphraseSigner class used by publishers.
 * 
 */
public class nPassphraseValidator implements nMessageValidator
{
	private byte[] myPassphrase;
	private MessageDigest myDigest;

	private static String defaultAlgorithm = "SHA";

	/**
	 * Method to get the current system default for underlying signature
	 * algorithm to use if one is not supplied
	 * 
	 * @return A string representing the default algorithm
	 */
	public static String getDefaultAlgorithm()
	{
		return defaultAlgorithm;
	}

	/**
	 * A simple constructor takes a single String parameter that represents the
	 * shared secret between the client and publishers. This constructor uses
	 * the default system algorithm.
	 *
	 * @param aPassPhrase
	 *            The shared secret
	 * @throws NoSuchAlgorithmException
	 *             If the specified algorithm does not exist on the system
	 * @throws nIllegalArgumentException
	 *             If the passphrase is null or empty
	 */
	public nPassphraseValidator(String aPassPhrase)
			throws NoSuchAlgorithmException, nIllegalArgumentException
	{
		this(aPassPhrase, defaultAlgorithm);
	}

	/**
	 * This constructor takes both the shared secret and algorithm parameters.
	 * The algorithm provided is implicitly supplied to the underlying
	 * MessageDigest. The string representations of the algorithms are the same
	 * as supported by
	 * <code>java.security.MessageDigest.getInstance(String algorithm)</code>.
	 * 
	 * @param aPassPhrase
	 *            The shared secret
	 * @param aAlgorithm
	 *            The algorithm for the underlying MessageDigest 
	 * @throws NoSuchAlgorithmException
	 *             If the specified algorithm does not exist on the system
	 * @throws nIllegalArgumentException
	 *             If the passphrase or algorithm is null, or the passphrase is empty
	 */
	public nPassphraseValidator(String aPassPhrase, String aAlgorithm)
			throws NoSuchAlgorithmException, nIllegalArgumentException
	{
		if (aPassPhrase == null)
		{
			throw new nIllegalArgumentException("Supplied passphrase can not be null");
		}
		if (aAlgorithm == null)
		{
			throw new nIllegalArgumentException("Supplied algorithm can not be null");
		}
		if (aPassPhrase.length() == 0)
		{
			throw new nIllegalArgumentException("Passphrase must be at least one character");
		}
		myDigest = MessageDigest.getInstance(aAlgorithm);
		// Must give the same bytes as nPassphraseSigner for the same passphrase, or every check
		// fails. There is no getBytes fallback here.
		myPassphrase = fStringByteConverter.convert(aPassPhrase);
		
		// Seeds the digest so that the first message is hashed as the passphrase followed by its
		// bytes.
		myDigest.update(myPassphrase);
	}
	
	@Override
	public Provider getProvider()
	{
		return myDigest.getProvider();
	}
	
	/**
	 * Implementation of the update method which simply updates the underlying
	 * MessageDigest
	 */
	@Override
	public void update(byte[] aBytes) throws Exception
	{
		// Bytes from all update calls since the previous check are digested together as one
		// message.
		myDigest.update(aBytes);
	}
	
	/**
	 * We don't need any extra work
	 */
	@Override
	public void start(byte[] aInfo)
	{
	}
	
	/**
	 * We don't need any extra work
	 */
	@Override
	public void stop()
	{
	}
	
	/**
	 * Implementation of the check method: digests the passphrase followed by
	 * the digested result of the message, seeds the digest with the passphrase
	 * again and compares the result with the supplied signature.
	 */
	@Override
	public Object check(byte[] aSig) throws Exception
	{
		// Mirrors nPassphraseSigner.sign step for step. digest() resets, so the expected value is
		// H(passphrase || H(passphrase || message)).
		byte[] first = myDigest.digest();
		myDigest.update(myPassphrase);
		myDigest.update(first);
		byte[] updated = myDigest.digest();
		// Re-seeded before the comparison, so the digest is ready for the next message whether
		// this check returns or throws.
		myDigest.update(myPassphrase);
		// The full arrays are compared, so a signature of a different length never matches.
		if (MessageDigest.isEqual(updated, aSig))
		{
			// The signature itself becomes the object handed to the signed listener's go call.
			return aSig;
		}
		else
		{
			throw new Exception("Signatures do not match");

		}
	}
}

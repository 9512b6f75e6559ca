/*
 * Holds the key pair state that certificate generators share: init picks the key pair generator
 * and signature settings, generate makes a pair that the getters return, and isIPAddress tells
 * address literals from host names. generate must follow init, or it throws InvalidKeyException.
 */
package com.zalvavio.foundation.drivers.jdk;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

/**
 * Key pair handling shared by the certificate generators; subclasses build the certificate.
 */
public abstract class fAbstractCertGenerator implements fCertGenerator
{
	protected KeyPairGenerator myKeyPairGenerator;
	protected SecureRandom mySecureRandom;
	protected String mySignatureAlgorithm;
	protected PublicKey myPublicKey;
	protected PrivateKey myPrivateKey;
	protected boolean isSAN = true;
	protected boolean isCritical = false;

	/**
	 * The two-argument form keeps the defaults: alternative names on, extension not critical.
	 */
	public void init(String anAlgorithm, String aSignatureAlgorithm) throws NoSuchAlgorithmException
	{
		init(anAlgorithm, aSignatureAlgorithm, true, false);
	}

	public void init(String anAlgorithm, String aSignatureAlgorithm, boolean aSAN, boolean aCritical) throws NoSuchAlgorithmException
	{
		myKeyPairGenerator = KeyPairGenerator.getInstance(anAlgorithm);
		mySignatureAlgorithm = aSignatureAlgorithm;
		isSAN = aSAN;
		isCritical = aCritical;
	}

	public void setRandom(SecureRandom aRandom)
	{
		mySecureRandom = aRandom;
	}

	public void generate(int aKeyBitSize) throws InvalidKeyException
	{
		if (myKeyPairGenerator == null)
		{
			throw new InvalidKeyException("Generator not initialised");
		}
		try
		{
			// Without a random set through setRandom, each call uses a new SecureRandom; a key
			// size the generator rejects becomes InvalidKeyException.
			myKeyPairGenerator.initialize(aKeyBitSize, mySecureRandom != null ? mySecureRandom : new SecureRandom());
		}
		catch (IllegalArgumentException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
		KeyPair pair = myKeyPairGenerator.generateKeyPair();
		myPublicKey = pair.getPublic();
		myPrivateKey = pair.getPrivate();
	}

	public PublicKey getPublicKey()
	{
		return myPublicKey;
	}

	public PrivateKey getPrivateKey()
	{
		return myPrivateKey;
	}

	/**
	 * @param aName a host name or address
	 * @return true if the name is an IPv4 or IPv6 address literal
	 */
	protected boolean isIPAddress(String aName)
	{
		// A colon marks IPv6: any mix of hex digits, colons and dots passes, e.g. "::1".
		if (aName.indexOf(':') != -1)
		{
			return aName.matches("[0-9a-fA-F:.]+");
		}
		// Limit -1 keeps trailing empty parts, so "1.2.3." gives four parts with an empty last one
		// and fails.
		String[] parts = aName.split("\\.", -1);
		if (parts.length != 4)
		{
			return false;
		}
		for (String part : parts)
		{
			if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255)
			{
				return false;
			}
		}
		return true;
	}
}

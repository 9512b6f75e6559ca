package com.zalvavio.foundation.drivers.jdk;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Makes a key pair and a self-signed certificate for it.
 */
public interface fCertGenerator
{
	/**
	 * @param anAlgorithm the key algorithm, e.g. RSA
	 * @param aSignatureAlgorithm the signature algorithm, e.g. SHA256withRSA
	 * @throws NoSuchAlgorithmException if the key algorithm is unknown
	 */
	public void init(String anAlgorithm, String aSignatureAlgorithm) throws NoSuchAlgorithmException;

	/**
	 * @param anAlgorithm the key algorithm
	 * @param aSignatureAlgorithm the signature algorithm
	 * @param isSAN true to put extra names in a subject (not issuer) alternative name extension
	 * @param isCritical true to mark that extension critical
	 * @throws NoSuchAlgorithmException if the key algorithm is unknown
	 */
	public void init(String anAlgorithm, String aSignatureAlgorithm, boolean isSAN, boolean isCritical) throws NoSuchAlgorithmException;

	/** @param aRandom the random source of key generation */
	public void setRandom(SecureRandom aRandom);

	/**
	 * Makes a new key pair.
	 * @param aKeyBitSize the key size in bits
	 * @throws InvalidKeyException if the key cannot be made
	 */
	public void generate(int aKeyBitSize) throws InvalidKeyException;

	/** @return the public key of the pair */
	public PublicKey getPublicKey();

	/** @return the private key of the pair */
	public PrivateKey getPrivateKey();

	/**
	 * Makes a self-signed certificate for the key pair. A comma-separated common name gives
	 * the extra names as alternative names.
	 * @param aCommonName the CN (and alternative names)
	 * @param anOrgUnit the OU
	 * @param anOrg the O
	 * @param aLocality the L
	 * @param aState the ST
	 * @param aCountry the C
	 * @param aValidity the validity in seconds
	 * @return the certificate
	 */
	public X509Certificate getSelfCertificate(String aCommonName, String anOrgUnit, String anOrg, String aLocality, String aState, String aCountry, long aValidity)
			throws SignatureException, NoSuchProviderException, InvalidKeyException, NoSuchAlgorithmException, CertificateException, IOException;
}

package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.fAbstractCertGenerator;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.util.DerOutputStream;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.DNSName;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.GeneralNames;
import sun.security.x509.IPAddressName;
import sun.security.x509.IssuerAlternativeNameExtension;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.SubjectKeyIdentifierExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;
import sun.security.x509.X509Key;

/**
 * Builds self-signed X509 certificates with the JDK internal sun.security.x509 classes, and can
 * add alternative-name and subject key identifier extensions.
 */
public class fCertGeneratorImpl extends fAbstractCertGenerator
{
	/**
	 * Set only when the CN lists more than one name; cleared at the start of each certificate
	 * request made by common name.
	 */
	private CertificateExtensions myCertExtensions = null;

	public X509Certificate getSelfCertificate(String commonName, String orgUnit, String org, String locality, String state, String country, long validity) throws java.security.SignatureException, java.security.NoSuchProviderException, java.security.InvalidKeyException,
			java.security.NoSuchAlgorithmException, java.security.cert.CertificateException, java.io.IOException
	{
		if (commonName == null)
		{
			throw new RuntimeException("Empty CN specified");
		}

		myCertExtensions = null;
		String[] subjectAltNames = commonName.split(",");
		if (subjectAltNames.length > 1)
		{
			myCertExtensions = new CertificateExtensions();

			GeneralNames names = new GeneralNames();
			for (String subjectAltName : subjectAltNames)
			{
				// Skip entries equal to the first one - it is used as CN
				if (!subjectAltName.equals(subjectAltNames[0]))
				{
					try
					{
						names.add(createGeneralName(subjectAltName));
					} catch (Exception e)
					{
						// Any parse failure for a name is rethrown as a CertificateException
						// subtype, which keeps to the declared throws list.
						throw new CertificateExpiredException(e.getMessage());
					}
				}
			}

			// isSAN decides whether the names go into a Subject or an Issuer Alternative Name
			// extension.
			if (isSAN)
			{
				myCertExtensions.set(SubjectAlternativeNameExtension.NAME, new SubjectAlternativeNameExtension(isCritical, names));
			}
			else
			{
				DerOutputStream tmp = new DerOutputStream();
				names.encode(tmp);
				myCertExtensions.set(IssuerAlternativeNameExtension.NAME, new IssuerAlternativeNameExtension(isCritical, tmp.toByteArray()));
			}
		}
		return getSelfCertificate(new X500Name(subjectAltNames[0], orgUnit, org, locality, state, country), validity);
	}

	/**
	 * Create a new GeneralName from a string representation.
	 * @param name String representation of the GeneralName.
	 * @return GeneralName instance of the proper type.
	 * @exception Exception If name parsing fails.
	 */
	private GeneralName createGeneralName(String name) throws Exception
	{
		GeneralNameInterface nameInterface = null;
		// A string recognised as an IP address becomes an IP name; every other string is taken as
		// a DNS name.
		if (isIPAddress(name))
		{
			nameInterface = new IPAddressName(name);
		}
		else
		{
			nameInterface = new DNSName(name);
		}
		return new GeneralName(nameInterface);
	}

	/**
	 * @return Get Public Key
	 */
	public X509Key getPublicKey()
	{
		// Gives null when the key is not an X509Key, so callers must check for it.
		return (myPublicKey instanceof X509Key) ? (X509Key) myPublicKey : null;
	}

	X509Certificate getSelfCertificate(X500Name subject, Date firstDate, long validity) throws CertificateException, InvalidKeyException,
			SignatureException, NoSuchAlgorithmException, java.security.NoSuchProviderException
	{
		try
		{
			final CustomX500Signer signer = getCustomSigner(subject);

			Date lastDate = new Date();
			// validity is in seconds; a value of 86400 puts the end date one day after firstDate.
			lastDate.setTime(firstDate.getTime() + validity * 1000);

			CertificateValidity interval = new CertificateValidity(firstDate, lastDate);

			X509CertInfo info = new X509CertInfo();
			info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
			// The serial is the start time in epoch seconds cast to int, so two certificates made
			// within the same second get the same serial.
			info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber((int) (firstDate.getTime() / 1000)));
			AlgorithmId algID = signer.getAlgorithmId();
			info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(algID));

			info.set(X509CertInfo.SUBJECT, subject);

			info.set(X509CertInfo.KEY, new CertificateX509Key(myPublicKey));

			info.set(X509CertInfo.VALIDITY, interval);
			info.set(X509CertInfo.ISSUER, signer.getSigner());

			// When this property is set, a subject key identifier derived from the public key is
			// added, creating the extension set if there is none yet.
			String skid = fSystemConfiguration.getProperty("sun.security.internal.keytool.skid");
			if (skid == null)
			{
				if (myCertExtensions != null)
				{
					info.set(X509CertInfo.EXTENSIONS, myCertExtensions);
				}
			} else
			{
				if (myCertExtensions == null)
				{
					myCertExtensions = new CertificateExtensions();
				}
				SubjectKeyIdentifierExtension skidExt = new SubjectKeyIdentifierExtension(new KeyIdentifier(myPublicKey).getIdentifier());
				myCertExtensions.set(SubjectKeyIdentifierExtension.NAME, skidExt);
				info.set(X509CertInfo.EXTENSIONS, myCertExtensions);
			}

			X509CertImpl x5cert = new X509CertImpl(info);
			// Issuer and subject are the same name and the key pair's own private key signs, which
			// makes the certificate self-signed.
			x5cert.sign(myPrivateKey, mySignatureAlgorithm);
			return x5cert;
		} catch (IOException io)
		{
			// Encoding IOExceptions are wrapped to match the certificate exceptions the method
			// declares.
			throw new CertificateEncodingException("getSelfCertificate Error: " + io.getMessage());
		}
	}

	X509Certificate getSelfCertificate(X500Name subject, long validity) throws CertificateException, InvalidKeyException,
			SignatureException, NoSuchAlgorithmException, java.security.NoSuchProviderException
	{
		return getSelfCertificate(subject, new Date(), validity);
	}

	private CustomX500Signer getCustomSigner(X500Name owner) throws InvalidKeyException, NoSuchAlgorithmException
	{
		Signature signature = Signature.getInstance(mySignatureAlgorithm);
		signature.initSign(myPrivateKey);
		CustomX500Signer signer = new CustomX500Signer(signature, owner);
		return signer;
	}

	/**
	 * This class provides the signature of X500 certificate information. The X500Signer is used to sign information using the signature algorithm. The signature algorithm used is specified by the signature
	 * as well as the algorithm identifier.
	 */
	private static final class CustomX500Signer
	{
		/**
		 * The signature object to sign
		 */
		private transient Signature mySignature;

		/**
		 * The X500 signing agent
		 */
		private transient X500Name mySigningAgent;

		/**
		 * The algorithm ID to use
		 */
		private AlgorithmId myAlgorithmID;

		/**
		 * Update the signature object with the given bytes, starting at an offset and for a specific length
		 * @param b
		 *            byte array to use for the update
		 * @param offset
		 *            offset in the byte array to start at
		 * @param len
		 *            length of the update
		 * @exception SignatureException
		 *                If providing the bytes to update the signature object fails
		 */
		public void update(byte b[], int offset, int len) throws SignatureException
		{
			mySignature.update(b, offset, len);
		}

		/**
		 * Sign the current {@code Signature} object and return the result as bytes
		 * @exception SignatureException
		 *                If the signing fails
		 * @return bytes resulting from the signing operation
		 */
		public byte[] sign() throws SignatureException
		{
			return mySignature.sign();
		}

		/**
		 * Get the algorithm ID used
		 * @return the algorithm ID
		 */
		public AlgorithmId getAlgorithmId()
		{
			return myAlgorithmID;
		}

		/**
		 * The X500 signing authority
		 * @return the X500 signing authority
		 */
		public X500Name getSigner()
		{
			return mySigningAgent;
		}

		/**
		 * Construct a new {@code X500Signer} from the supplied signature object and the supplied signer name. This will use the algorithm of the {@code Signature} object to obtain an identifier to use.
		 * @param signature
		 *            The {@code Signature} object
		 * @param owner
		 *            The signer (object owner)
		 */
		CustomX500Signer(Signature signature, X500Name owner)
		{
			if ((signature == null) || (owner == null))
			{
				throw new IllegalArgumentException("NULL parameters are not allowed!");
			}

			mySignature = signature;
			mySigningAgent = owner;
			try
			{
				// The algorithm ID comes from the Signature's name, so it always matches the
				// algorithm that actually signs.
				myAlgorithmID = AlgorithmId.get(signature.getAlgorithm());
			} catch (NoSuchAlgorithmException e)
			{
				throw new RuntimeException("An internal signing error occurred: " + e.getMessage());
			}
		}
	}
}

package com.zalvavio.nirvana.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.zip.CRC32;

/**
* Signs message payload using X509Certificates. 
* If the underlying certificate is found to be invalid then subsequent sign operations will fail.
* A private key is required with this signer instance.
*/
public class nCertificateSigner implements nMessageSigner
{
  /**
   * Every constructor without an algorithm argument uses this value. The validator's default has
   * the same value, and both sides must use the same algorithm for signatures to verify.
   */
  private static final String defaultAlgorithm = "SHA1withRSA";
  /**
   * These are the four bytes, most significant first, of the CRC32 over the certificate's
   * signature and then its serial number. sign() puts them in front of every signature so the
   * validator can pick the matching certificate.
   */
  private byte[] crcKey;
  /**
   * This is initialised for signing with myPrivateKey; update() feeds it and sign() finishes it.
   * There is one instance per signer, so the update and sign calls for different messages must not
   * interleave.
   */
  private Signature mySignature;
  private PrivateKey myPrivateKey;
  
  /**
  * Returns the default signature algorithm
  * @return Signature algorithm
  */
  public static String getDefaultAlgorithm()
  {
    return defaultAlgorithm;
  }
  
  /**
   * This applies the same null checks and validity check as the three-argument form, using the
   * default algorithm.
   */
  public nCertificateSigner(X509Certificate certificate, PrivateKey key) throws nIllegalArgumentException,  CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException, InvalidKeyException
  {
    this(certificate, key, defaultAlgorithm);
  }
  
  /**
  * Signs message payload using X509Certificates. 
  * If the underlying certificate is found to be invalid then subsequent sign operations will fail.
  * A private key is required with this signer instance.
  * @param certificate X509Certificate that has an associated private key
  * @param key The private key associated with the X509Certificate
  * @param algorithm The signature algorithm to use. For example SHA1withRSA, SHA1withDSA, MD5withRSA etc etc.
  * @throws nIllegalArgumentException If any of the parameters are null
  * @throws CertificateExpiredException If certificate has expired
  * @throws CertificateNotYetValidException If certificate is not yet valid
  * @throws NoSuchAlgorithmException If underlying algorithm can't be found in security providers
  * @throws InvalidKeyException If the supplied private key is invalid
  */
  public nCertificateSigner(X509Certificate certificate, PrivateKey key, String algorithm) throws nIllegalArgumentException,  CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException, InvalidKeyException
  {
    super();
    if (certificate == null)
    {
      throw new nIllegalArgumentException("Supplied certificate can not be null");
    }
    if (key == null)
    {
      throw new nIllegalArgumentException("Supplied Private Key can not be null");
    }
    if (algorithm == null)
    {
      throw new nIllegalArgumentException("Supplied Algorithm can not be null");
    }
    initialise(certificate, key, algorithm);
  }

  public nCertificateSigner(KeyStore ks, String alias, String privKeyPassword) throws nIllegalArgumentException,  CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, UnrecoverableKeyException
  {
    this(ks, alias, privKeyPassword, defaultAlgorithm);
  }
  
  /**
  * Signs message payload using X509Certificates. 
  * If the underlying certificate is found to be invalid then subsequent sign operations will fail.
  * A private key is required with this signer instance.
  * @param ks The KeyStore to use
  * @param alias The alias of the certificate in the KeyStore
  * @param privKeyPassword The password of the certificate private key
  * @param algorithm The signature algorithm to use. For example SHA1withRSA, SHA1withDSA, MD5withRSA etc etc.
  * @throws nIllegalArgumentException If any of the parameters are null
  * @throws CertificateExpiredException If certificate has expired
  * @throws CertificateNotYetValidException If certificate is not yet valid
  * @throws NoSuchAlgorithmException If underlying algorithm can't be found in security providers
  * @throws InvalidKeyException If the supplied private key is invalid
  * @throws KeyStoreException If the required certificate/private key can not be found in KeyStore
  * @throws UnrecoverableKeyException If the supplied certificate private key password is incorrect
  */
  public nCertificateSigner(KeyStore ks, String alias, String privKeyPassword, String algorithm) throws nIllegalArgumentException,  CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, UnrecoverableKeyException
  {
    super();
    if (ks == null)
    {
      throw new nIllegalArgumentException("Supplied KeyStore can not be null");
    }
    if (alias == null)
    {
      throw new nIllegalArgumentException("Supplied alias can not be null");
    }
    if (privKeyPassword == null)
    {
      throw new nIllegalArgumentException("Supplied privKeyPassword can not be null");
    }
    if (algorithm == null)
    {
      throw new nIllegalArgumentException("Supplied algorithm can not be null");
    }
    // For an unknown alias getCertificate returns null, which is reported here as an argument
    // error rather than a KeyStoreException.
    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
    if (cert == null)
    {
      throw new nIllegalArgumentException("Supplied alias can not be found in keystore");
    }
    // getKey returns null when the alias has no key entry; a wrong key password throws
    // UnrecoverableKeyException instead.
    PrivateKey key = (PrivateKey) ks.getKey(alias, privKeyPassword.toCharArray());
    if (key == null)
    {
      throw new nIllegalArgumentException("Supplied password can not get private key");
    }
    initialise(cert, key, algorithm);
  }

  public nCertificateSigner(String keystoreName, String keyStorePasswd, String alias, String privKeyPassword) throws nIllegalArgumentException,  CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, FileNotFoundException, CertificateException, IOException, UnrecoverableKeyException
  {
    this(keystoreName, keyStorePasswd, alias, privKeyPassword, defaultAlgorithm);
  }
  
  /**
  * Signs message payload using X509Certificates. 
  * If the underlying certificate is found to be invalid then subsequent sign operations will fail.
  * A private key is required with this signer instance.
  * @param keystoreName A fully qualified path to a Java KeyStore file
  * @param keyStorePasswd Password to open KeyStore
  * @param alias The alias of the certificate in the KeyStore
  * @param privKeyPassword The password of the certificate private key
  * @param algorithm The signature algorithm to use. For example SHA1withRSA, SHA1withDSA, MD5withRSA etc etc.
  * @throws nIllegalArgumentException If any of the parameters are null
  * @throws CertificateExpiredException If certificate has expired
  * @throws CertificateNotYetValidException If certificate is not yet valid
  * @throws NoSuchAlgorithmException If underlying algorithm can't be found in security providers
  * @throws InvalidKeyException If the supplied private key is invalid
  * @throws KeyStoreException If the required certificate/private key can not be found in KeyStore
  * @throws UnrecoverableKeyException If the supplied certificate private key password is incorrect
  * @throws FileNotFoundException If supplied keystoreName file can not be found
  * @throws IOException If there is a problem reading/loading file
  * @throws CertificateException If there is a problem regarding certificates
  */
  public nCertificateSigner(String keystoreName, String keyStorePasswd, String alias, String privKeyPassword, String algorithm) throws nIllegalArgumentException,  CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, FileNotFoundException, CertificateException, IOException, UnrecoverableKeyException
  {
    super();
    if (keystoreName == null)
    {
      throw new nIllegalArgumentException("Supplied keystoreName can not be null");
    }
    if (keyStorePasswd == null)
    {
      throw new nIllegalArgumentException("Supplied keyStorePasswd can not be null");
    }
    if (alias == null)
    {
      throw new nIllegalArgumentException("Supplied alias can not be null");
    }
    if (privKeyPassword == null)
    {
      throw new nIllegalArgumentException("Supplied privKeyPassword can not be null");
    }
    if (algorithm == null)
    {
      throw new nIllegalArgumentException("Supplied algorithm can not be null");
    }
    // A missing file is reported here as nIllegalArgumentException, whereas the validator's file
    // constructor throws FileNotFoundException.
    File f = new File(keystoreName);
    if (!f.exists())
    {
      throw new nIllegalArgumentException("Supplied keystoreName does not exist:"+keystoreName);
    }
    // The store type is fixed to JKS.
    KeyStore ks = KeyStore.getInstance("JKS");
    FileInputStream fis = new FileInputStream(f);
    // The stream is closed even when load fails, for example on a wrong store password.
    try
    {
      ks.load(fis, keyStorePasswd.toCharArray());
    }
    finally
    {
      fis.close();
    }
    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
    if (cert == null)
    {
      throw new nIllegalArgumentException("Supplied alias can not be found in keystore");
    }
    PrivateKey key = (PrivateKey) ks.getKey(alias, privKeyPassword.toCharArray());
    if (key == null)
    {
      throw new nIllegalArgumentException("Supplied password can not get private key");
    }
    initialise(cert, key, algorithm);
  }
  
  
  /**
   * This is the provider that Signature.getInstance chose for the algorithm.
   */
  public Provider getProvider()
  {
    return mySignature.getProvider();
  }

  /**
   * This may be called several times per message; the bytes are signed in call order as one
   * stream.
   */
  public void update(byte[] payload) throws Exception
  {
    mySignature.update(payload);
  }

  /**
   * The output layout is the 4-byte crcKey followed by the raw signature. A 2048-bit RSA key gives
   * 256 signature bytes, so 260 bytes in all. The validator strips exactly these 4 bytes.
   */
  public byte[] sign() throws Exception
  {
    byte[] signature = mySignature.sign();
    byte[] message = new byte[signature.length+4];
    System.arraycopy(crcKey, 0, message, 0, 4);
    System.arraycopy(signature, 0, message, 4, signature.length);
    // This re-arms the Signature with the same key so the next update() starts a new message.
    mySignature.initSign(myPrivateKey);
    return message;
  }

  /**
   * Validity is checked once, here at construction. sign() does not check it again.
   */
  private void initialise(X509Certificate certificate, PrivateKey pk, String algorithm) throws CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException, InvalidKeyException, nIllegalArgumentException
  {
    certificate.checkValidity();
    CRC32 crc = new CRC32();
    // The CRC covers the signature bytes first and then the serial number.
    // nCertificateValidator.loadCertificate uses the same order, and any change must be made on
    // both sides or the keys will not match.
    crc.update(certificate.getSignature());
    // toByteArray gives the two's-complement form, so a serial with its top bit set gains a
    // leading zero byte. Both sides use the same call.
    byte[] sn = certificate.getSerialNumber().toByteArray();
    crc.update(sn);
    // CRC32.getValue never exceeds 0xFFFFFFFF, so keeping the low 32 bits loses nothing. Values
    // from 0x80000000 upwards become negative ints.
    int key = (int)crc.getValue();
    
    crcKey = new byte[4];
    // The bytes are written most significant first: a key of 0x12345678 gives the bytes 0x12,
    // 0x34, 0x56, 0x78.
    int s=24;
    for (int j=0; j<4; j++)
    {
      crcKey[j] = (byte)((key>>s)&0xff);
      s-=8;
    }
    mySignature  = Signature.getInstance(algorithm);
    if (mySignature == null)
    {
      throw new nIllegalArgumentException("Signature class for "+algorithm+" not found");
    }
    myPrivateKey = pk;
    mySignature.initSign(myPrivateKey);
  }  
}

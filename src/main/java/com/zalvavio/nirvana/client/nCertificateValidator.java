package com.zalvavio.nirvana.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
* Validates message payload using X509Certificates. 
* Supply a number of X509Certificates to enable the validator to validate against them.
* When validating a message the certificate's public key is used. The validator looks in
* the supplied certificates until it finds one that matches the signing certificate's CRC.
*/
public class nCertificateValidator implements nMessageValidator
{
  private static final String defaultAlgorithm = "SHA1withRSA";
  /**
   * There is one entry per loaded certificate, holding its verifying Signature, its CRC key and
   * the certificate itself.
   */
  private static class nSignatureStore
  {
    Signature mySignature;
    /**
     * This holds the int CRC sign-extended to long, which is the same form getCRCKey produces.
     */
    long myKey;
    Certificate myCert;
    
    nSignatureStore(Certificate cert, Signature sig, long key)
    {
      mySignature = sig;
      myKey = key;
      myCert = cert;
    }
  }
  
  /**
   * Entries are keyed by CRC key. LinkedHashMap keeps load order for getLoadedCertificates and
   * getProvider. A later certificate with the same key replaces the earlier value but keeps the
   * earlier position.
   */
  private LinkedHashMap<Long, nSignatureStore> mySignatures = new LinkedHashMap<Long, nSignatureStore>();
  /**
   * This is the entry chosen by start() for the message in progress. It is null when no
   * certificate matched or after stop().
   */
  private nSignatureStore active = null;
  
  /**
  * Returns the default signature algorithm
  * @return Signature algorithm
  */
  public static String getDefaultAlgorithm()
  {
    return defaultAlgorithm;
  }
  
  public nCertificateValidator(X509Certificate[] certificates) throws nIllegalArgumentException, NoSuchAlgorithmException, InvalidKeyException
  {
    this(certificates, defaultAlgorithm);
  }
  
  /**
  * Validates message payload using X509Certificates. 
  * Supply a number of X509Certificates to enable the validator to validate against them.
  * When validating a message the certificate's public key is used. The validator looks in
  * the supplied certificates until it finds one that matches the signing certificate's CRC.
  * @param certificates Array of X509Certificates. If any of them are found to be expired then any 
  * subsequent validation attempt against them will fail.
  * @param algorithm The signature algorithm to use. For example SHA1withRSA, SHA1withDSA, MD5withRSA etc etc.
  * @throws nIllegalArgumentException If either of the parameters are null
  * @throws NoSuchAlgorithmException If underlying algorithm can't be found in security providers
  * @throws InvalidKeyException If the public key of any of the X509Certificates prove to be invalid
  */
  public nCertificateValidator(X509Certificate[] certificates, String algorithm) throws nIllegalArgumentException, NoSuchAlgorithmException, InvalidKeyException
  {
    super();
    if (certificates == null)
    {
      throw new nIllegalArgumentException("Supplied certificates can not be null");
    }
    // Rejecting an empty array means this path always leaves getProvider an entry to read.
    if (certificates.length == 0)
    {
      throw new nIllegalArgumentException("Must supply at least one certificate");
    }
    if (algorithm == null)
    {
      throw new nIllegalArgumentException("Signature algorithm can not be null");
    }
    for (X509Certificate cert : certificates)
    {
      if (cert == null)
      {
        throw new nIllegalArgumentException("Can not have NULL X509Certificate");
      }
      loadCertificate(cert, algorithm);
    }
  }
  
  public nCertificateValidator(KeyStore ks) throws nIllegalArgumentException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException
  {
    this(ks, defaultAlgorithm);
  }
  
  /**
  * Validates message payload using X509Certificates. 
  * Supply a KeyStore to enable the validator to validate against all X509Certificates in it.
  * When validating a message the certificate's public key is used. The validator looks in
  * the supplied certificates until it finds one that matches the signing certificate's CRC.
  * @param ks The KeyStore to load
  * @param algorithm The signature algorithm to use. For example SHA1withRSA, SHA1withDSA, MD5withRSA etc etc.
  * @throws nIllegalArgumentException If either of the parameters are null
  * @throws NoSuchAlgorithmException If underlying algorithm can't be found in security providers
  * @throws InvalidKeyException If the public key of any of the X509Certificates prove to be invalid
  * @throws KeyStoreException If the supplied KeyStore is invalid
  */
  public nCertificateValidator(KeyStore ks, String algorithm) throws nIllegalArgumentException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException
  {
    super();
    if (ks == null)
    {
      throw new nIllegalArgumentException("Supplied keystore can not be null");
    }
    if (algorithm == null)
    {
      throw new nIllegalArgumentException("Signature algorithm can not be null");
    }
    loadKeystore(ks, algorithm);
  }
  
  public nCertificateValidator(String keystoreName, String keyStorePasswd) throws nIllegalArgumentException,  KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchAlgorithmException, InvalidKeyException
  {
    this(keystoreName, keyStorePasswd, defaultAlgorithm);
  }

    
  /**
  * Validates message payload using X509Certificates. 
  * Supply a KeyStore to enable the validator to validate against all X509Certificates in it.
  * When validating a message the certificate's public key is used. The validator looks in
  * the supplied certificates until it finds one that matches the signing certificate's CRC.
  * @param keystoreName a fully qualified path and filename of a Java JKS KeyStore file
  * @param keyStorePasswd password to open KeyStore
  * @param algorithm The signature algorithm to use. For example SHA1withRSA, SHA1withDSA, MD5withRSA etc etc.
  * @throws nIllegalArgumentException If either of the parameters are null
  * @throws NoSuchAlgorithmException If underlying algorithm can't be found in security providers
  * @throws InvalidKeyException If the public key of any of the X509Certificates prove to be invalid
  * @throws KeyStoreException If the supplied KeyStore is invalid
  * @throws CertificateException If there is a problem loading the certificate in the KeyStore(s)
  * @throws IOException If there is a problem reading the KeyStore file
  * @throws NoSuchAlgorithmException If underlying algorithm can't be found in security providers
  * @throws InvalidKeyException If the public key of any of the X509Certificates prove to be invalid
  */
  public nCertificateValidator(String keystoreName, String keyStorePasswd, String algorithm) throws nIllegalArgumentException,  KeyStoreException, FileNotFoundException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchAlgorithmException, InvalidKeyException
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
    if (algorithm == null)
    {
      throw new nIllegalArgumentException("Signature algorithm can not be null");
    }
    File f = new File(keystoreName);
    if (!f.exists())
    {
      // Unlike the signer, a missing file throws FileNotFoundException here.
      throw new FileNotFoundException("Suppplied KeyStore filename does not exist:"+keystoreName);
    }
    KeyStore ks = KeyStore.getInstance("JKS");
    FileInputStream fis = new FileInputStream(f);
    try
    {
      ks.load(fis, keyStorePasswd.toCharArray());
    }
    finally
    {
      fis.close();
    }
    loadKeystore(ks, algorithm);
  }
  
  /**
  * Returns an array of all loaded X509Certificates
  * @return an array of all loaded X509Certificates
  */
  public Certificate[] getLoadedCertificates()
  {
    Certificate[] certs = new Certificate[mySignatures.size()];
    int cnt = 0;
    Iterator<nSignatureStore> itr = mySignatures.values().iterator();
    while(itr.hasNext())
    {
      nSignatureStore store = itr.next();
      certs[cnt] = store.myCert;
      cnt++;
    }
    return certs;
  }
  

  public Provider getProvider()
  {
    Provider p = null;
    // This uses the first loaded certificate's Signature. With nothing loaded, next() throws
    // NoSuchElementException.
    Map.Entry<Long, nSignatureStore> e = mySignatures.entrySet().iterator().next();
    p = e.getValue().mySignature.getProvider();
    return p;
  }

  /**
   * This reads the 4-byte prefix written by nCertificateSigner.sign(), so message must hold at
   * least 4 bytes. An unknown key leaves active null, so update() drops the data and check()
   * throws.
   */
  public void start(byte[] message)
  {
    long crc = getCRCKey(message);
    active = mySignatures.get(crc);
  }

  public void stop()
  {
    active = null;
  }

  /**
   * With no matched certificate the payload is dropped silently, and the failure only shows up in
   * check().
   */
  public void update(byte[] payload) throws Exception
  {
    if (active != null)
    {
      active.mySignature.update(payload);
    }
  }

  /**
   * This expects the full signed bytes including the 4-byte prefix, which is skipped before
   * verify.
   */
  public Object check(byte[] bytes) throws Exception
  {
    if (active == null)
    {
      throw new Exception("Unable to locate signing certificate to validate");
    }
    byte[] message = new byte[bytes.length-4];
    System.arraycopy(bytes, 4, message, 0, message.length);
    if (!active.mySignature.verify(message))
    {
      throw new Exception("Signatures do not match");
    }
    // The Signature is re-armed for the next message before the validity check runs. Because the
    // check comes after verify, a correct signature from an expired certificate still ends in an
    // exception instead of a return.
    active.mySignature.initVerify(active.myCert.getPublicKey());
    ((X509Certificate) active.myCert).checkValidity();
    return active.myCert;
  }

  
  /**
   * This computes the same key as nCertificateSigner.initialise, in the same order.
   */
  private void loadCertificate(X509Certificate cert, String algorithm) throws NoSuchAlgorithmException, InvalidKeyException
  {
    CRC32 crc = new CRC32();
    crc.update(cert.getSignature());
    byte[] sn = cert.getSerialNumber().toByteArray();
    crc.update(sn);
    // The int widens to long when stored, so a CRC of 0x80000001 becomes the key -2147483647.
    int key = (int)crc.getValue();
    
    Signature sig = Signature.getInstance(algorithm);
    sig.initVerify(cert.getPublicKey());
    nSignatureStore store = new nSignatureStore(cert, sig, key);
    try
    {
      mySignatures.put(store.myKey, store);
    }
    catch(Exception ex)
    {
    }
  }  
  
  /**
   * This rebuilds the 32-bit value most significant byte first. The first byte is shifted as an
   * int, so a set top bit makes it negative, and the OR with a long sign-extends it. For example,
   * the bytes 0x80 0x00 0x00 0x01 give -2147483647, which matches the key stored by
   * loadCertificate.
   */
  private long getCRCKey(byte[] message)
  {
    int s=24;
    long key=0;
    for (int j=0; j<4; j++)
    {
      key = ((((int)message[j])&0xff)<<s)|key;
      s-=8;
    }
    return key;
  }
  
  /**
   * Every alias is loaded in the order aliases() returns them, and a later alias with the same CRC
   * key replaces an earlier one.
   */
  private void loadKeystore(KeyStore ks, String algorithm) throws KeyStoreException, NoSuchAlgorithmException, InvalidKeyException
  {
    Enumeration<?> e = ks.aliases();
    while(e.hasMoreElements())
    {
      String alias = e.nextElement().toString();
      // For a key entry, getCertificate returns the first certificate of its chain.
      X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
      loadCertificate(cert, algorithm);
    }
  }
}

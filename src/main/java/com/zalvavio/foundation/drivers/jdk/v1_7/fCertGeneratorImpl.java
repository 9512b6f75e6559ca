/*
 * Generates a key pair and builds self-signed X.509 v3 certificates with the JDK's internal
 * sun.security.x509 classes. The calls must come in order: one of the init methods picks the key
 * and signature algorithms and how alternative names are stored, then generate creates the key
 * pair, then getSelfCertificate builds the certificate. The string overload splits a
 * comma-separated name list into a common name and alternative names. It stores those names as an
 * extension in the shared myCertExtensions field and hands off to the X500Name overloads. Those
 * overloads fill in the certificate fields and sign with the generated private key, using the same
 * name as subject and issuer.
 */
package com.zalvavio.foundation.drivers.jdk.v1_7;

import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.Signer;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.util.DerOutputStream;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateIssuerName;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateSubjectName;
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

public class fCertGeneratorImpl extends com.zalvavio.foundation.drivers.jdk.v1_5.fCertGeneratorImpl
{
    /**
     * Attribute names under which X509CertInfo.set stores each certificate field.
     */
    private static final String VERSION = "version";
    private static final String SERIAL_NUMBER = "serialNumber";
    private static final String ALGORITHM_ID = "algorithmID";
    private static final String SUBJECT = "subject";
    private static final String KEY = "key";
    private static final String VALIDITY = "validity";
    private static final String ISSUER = "issuer";
    /**
     * If fSystemConfiguration returns any value for this property, getSelfCertificate adds a
     * Subject Key Identifier extension.
     */
    private static final String SUN_SECURITY_INTERNAL_KEYTOOL_SKID_PROPERTY= "sun.security.internal.keytool.skid";
    private static final String SUBJECT_KEY_IDENTIFIER = "SubjectKeyIdentifier";
    private static final String EXTENSIONS = "extensions";
    
    /**
     * Set by setRandom or created lazily by generate, then reused for later key pairs.
     */
    private SecureRandom mySecureRandom;
    private String mySignatureAlgorithm;
    private KeyPairGenerator myKeyPairGenerator;
    private PublicKey myPublicKey;
    private PrivateKey myPrivateKey;
    
    /**
     * Written by the string getSelfCertificate and read by the X500Name overload. Calling the
     * X500Name overloads directly reuses whatever the last string call left here.
     */
    private CertificateExtensions myCertExtensions=null;
    /**
     * isCritical marks the alternative-name extension critical; isSAN picks the Subject (true) or
     * Issuer (false) alternative name extension.
     */
    private boolean isCritical = false;
    private boolean isSAN = true;

    /**
     * The two-argument form resets isSAN to true and isCritical to false, so settings from an
     * earlier four-argument call do not carry over.
     */
    @Override
    public void init(String algorithm, String signatureAlgorithm) throws NoSuchAlgorithmException
    {
        // An unknown algorithm throws NoSuchAlgorithmException here, before any field is changed.
        myKeyPairGenerator = KeyPairGenerator.getInstance(algorithm);
        this.mySignatureAlgorithm = signatureAlgorithm;
        isSAN = true;
        isCritical = false;
    }
    
    @Override
    public void init(String algorithm, String signatureAlgorithm, boolean isSAN, boolean critical) throws NoSuchAlgorithmException
    {
        myKeyPairGenerator = KeyPairGenerator.getInstance(algorithm);
        this.mySignatureAlgorithm = signatureAlgorithm;
        this.isSAN = isSAN;
        this.isCritical = critical;
    }

    /**
     * Must follow init because it uses myKeyPairGenerator. Any failure, including a generator that
     * was never set, is rethrown as IllegalArgumentException carrying only the original message.
     */
    @Override
    public void generate(int keyBitSize) throws InvalidKeyException
    {
        KeyPair keyPair = null;
        try
        {
            if (this.mySecureRandom == null)
            {
                this.mySecureRandom = new SecureRandom();
            }
            this.myKeyPairGenerator.initialize(keyBitSize, this.mySecureRandom);
            keyPair = this.myKeyPairGenerator.generateKeyPair();
            
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException(ex.getMessage());
        }

        // Both keys are replaced together, so certificates built afterwards use the new pair.
        this.myPublicKey = keyPair.getPublic();
        this.myPrivateKey = keyPair.getPrivate();

    }
    
    @Override
    protected boolean isIPAddress(String ip)
    {
        String[] parts = ip.split("\\.");

        if (parts.length != 4)
        {
            return false;
        }

        for (String s : parts)
        {
            if ((s == null) || (s.trim().length() <= 0))
            {
                return false;
            }
            try
            {
                // parseInt sees the untrimmed text, so a part with surrounding spaces throws and
                // yields false.
                int i = Integer.parseInt(s);
                if ((i < 0) || (i > 255))
                {
                    return false;
                }

            }
            catch (NumberFormatException nfe)
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Dotted IPv4 text becomes an IPAddressName and anything else a DNSName. Either constructor
     * may reject the text, and its exception propagates.
     */
    private GeneralName createGeneralName(String name) throws Exception
    {
        GeneralNameInterface gni;
        if(isIPAddress(name))
        {
            gni = new IPAddressName(name);
        }
        else
        {
            gni = new DNSName(name);
        }
              
        GeneralName gn = new GeneralName(gni);
        
        return gn;
    }

    @Override
    public X509Certificate getSelfCertificate(String firstAndLastName, String orgUnit, String org, String city, String state, String twoLetterCountryCode, long validity) throws SignatureException, NoSuchProviderException, InvalidKeyException,
    NoSuchAlgorithmException, CertificateException, IOException
    {
        if (firstAndLastName == null)
            throw new RuntimeException("Empty CN specified");
        
        String[] name = firstAndLastName.split(",");
        // Cleared so extensions from a previous certificate are not carried into this one; a
        // single name leaves it null.
        myCertExtensions = null;
        
        if(name.length > 1)
        {
            myCertExtensions = new CertificateExtensions();
            GeneralNames gns = new GeneralNames();
            
            for(String alt:name)
            {
                // Entries equal to the CN text are skipped, so repeating the CN in the list adds
                // no alternative name.
                if(!alt.equals(name[0]))
                {
                    GeneralName gn;
                    try
                    {
                        gn = createGeneralName(alt);
                    }
                    catch (Exception e)
                    {
                      throw new CertificateExpiredException(e.getMessage());
                    }
                    
                    gns.add(gn);
                }
            }
            

            if(isSAN)
            {
                myCertExtensions.set("SubjectAlternativeName", new SubjectAlternativeNameExtension(isCritical, gns));
            }
            else
            {
                // This extension is built from DER-encoded bytes, so the names are encoded first.
                DerOutputStream tmp = new DerOutputStream();
                gns.encode(tmp);
                myCertExtensions.set("IssuerAlternativeName", new IssuerAlternativeNameExtension(isCritical, tmp.toByteArray()));
            } 
        }
      
        // Only the first comma entry goes into the subject; the alternative names appear only in
        // the extension.
        X500Name x500Name = new X500Name(name[0], orgUnit, org, city, state, twoLetterCountryCode);
        return getSelfCertificate(x500Name, validity);
    }

    
    @Override
    public void setRandom(SecureRandom random)
    {
        this.mySecureRandom = random;
    }
    
    @Override
    public X509Key getPublicKey()
    {
        if (this.myPublicKey instanceof X509Key)
        {
            return (X509Key) this.myPublicKey;
        }
        return null;
    }

    @Override
    public java.security.PrivateKey getPrivateKey()
    {
        return this.myPrivateKey;
    }
    
    /**
     * firstDate is the start of validity and also the source of the serial number.
     */
    X509Certificate getSelfCertificate(X500Name myOwner, Date firstDate, long validity) throws CertificateException, InvalidKeyException, SignatureException, NoSuchAlgorithmException, NoSuchProviderException
    {
        try
        {
            // The helper signer supplies only the algorithm ID and the issuer name; the actual
            // signing is done later by cert.sign.
            CustomX500Signer tmpSigner = getCustomSigner(myOwner);

            Date lastDate = new Date();
            // validity is in seconds; e.g. 86400 puts lastDate one day after firstDate.
            lastDate.setTime(firstDate.getTime() + (validity * 1000));
            CertificateValidity interval = new CertificateValidity(firstDate,lastDate);
            X509CertInfo info = new X509CertInfo();
            // Add all mandatory attributes
            info.set(VERSION, new CertificateVersion(CertificateVersion.V3));
            
            // The serial number is firstDate in whole seconds since the epoch, narrowed to int.
            info.set(SERIAL_NUMBER, new CertificateSerialNumber((int)(firstDate.getTime() / 1000)));
            AlgorithmId algID = tmpSigner.getAlgorithmId();
            info.set(ALGORITHM_ID, new CertificateAlgorithmId(algID));
            info.set(SUBJECT, new CertificateSubjectName(myOwner));
            info.set(KEY, new CertificateX509Key(this.myPublicKey));
            info.set(VALIDITY, interval);
            // The issuer is the subject name, which makes the certificate self-signed.
            info.set(ISSUER, new CertificateIssuerName(tmpSigner.getSigner()));
                        
            // Without the property, extensions are set only when the string overload produced
            // alternative names.
            if(fSystemConfiguration.getProperty(SUN_SECURITY_INTERNAL_KEYTOOL_SKID_PROPERTY) == null)
            {
                //Add extensions
                if(myCertExtensions!=null)
                    info.set(EXTENSIONS, myCertExtensions);
            }
            else
            {
                // With the property set, a Subject Key Identifier derived from the public key is
                // added to any alternative-name extensions. The container is created if none
                // exists.
                if(myCertExtensions == null)
                    myCertExtensions = new CertificateExtensions();
                
                KeyIdentifier kid = new KeyIdentifier(this.myPublicKey);
                
                SubjectKeyIdentifierExtension ext = new SubjectKeyIdentifierExtension(kid.getIdentifier());     
                
                myCertExtensions.set(SUBJECT_KEY_IDENTIFIER, ext);
                info.set(EXTENSIONS, myCertExtensions);            
            }

            // Sign the cert
            X509CertImpl cert = new X509CertImpl(info);
            // Signs with the stored private key and the signature algorithm name from init. An
            // IOException from building the certificate becomes a CertificateEncodingException
            // below.
            cert.sign(this.myPrivateKey, this.mySignatureAlgorithm);
            return cert;
        }
        catch (IOException ex)
        {
            throw new CertificateEncodingException("getSelfCertificate Error: " + ex.getMessage());
        }
    }

    /**
     * Uses the current time as the start of validity.
     */
    X509Certificate getSelfCertificate(X500Name myOwner, long validity) throws CertificateException, InvalidKeyException, SignatureException, NoSuchAlgorithmException, NoSuchProviderException
    {
        return getSelfCertificate(myOwner, new Date(), validity);
    }

    /**
     * Initialises a Signature for the configured algorithm with the stored private key, then pairs
     * it with the owner name.
     */
    private CustomX500Signer getCustomSigner(X500Name signerName) throws InvalidKeyException, NoSuchAlgorithmException 
    {
        Signature tmp = Signature.getInstance(this.mySignatureAlgorithm);
        tmp.initSign(this.myPrivateKey);
        return new CustomX500Signer(tmp, signerName);
    }

    /**
     * A minimal java.security.Signer that carries a ready Signature, the signer name and its
     * AlgorithmId. update and sign forward to the wrapped Signature.
     */
    private static final class CustomX500Signer extends Signer
    {
        private static final long serialVersionUID = 123456789L;
        /**
         * The Signature and name are transient, so they are left out if the object is serialized.
         */
        private transient Signature mySignature;
        private transient X500Name mySigningAgent;
        private AlgorithmId myAlgorithmID;

        public void update (byte[] data, int offset, int len) throws SignatureException
        {
            this.mySignature.update(data, offset, len);
        }

        public byte[] sign () throws SignatureException
        {
            return this.mySignature.sign();
        }

        public AlgorithmId getAlgorithmId()
        {
            return this.myAlgorithmID;
        }

        public X500Name getSigner ()
        {
            return this.mySigningAgent;
        }

        CustomX500Signer(Signature sig, X500Name signerName)
        {
            // Both arguments are required; null is rejected before any field is set.
            if ((sig == null) || (signerName == null))
            {
                throw new IllegalArgumentException("NULL parameters are not allowed!");
            }

            this.mySignature = sig;
            this.mySigningAgent = signerName;
            try
            {
                // Maps the Signature's algorithm name to its AlgorithmId. An unknown name becomes
                // an unchecked RuntimeException.
                this.myAlgorithmID = AlgorithmId.getAlgorithmId(sig.getAlgorithm());
            }
            catch (NoSuchAlgorithmException ex)
            {
                throw new RuntimeException("An internal signing error occured: " + ex.getMessage());
            }
        }
    }
}

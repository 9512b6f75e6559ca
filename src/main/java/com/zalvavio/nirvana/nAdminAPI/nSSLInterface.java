package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;

public class nSSLInterface extends nSocketInterface implements nSSLInterfaceAPI
{
	protected boolean 	myClientCertRequired	= true;
	protected String  	myKeyStore;
	protected String  	myKeyStoreType	= "JKS";
	protected String  	myKeyStorePassword;
	protected String  	myAlias;
	protected String 	myTruststore;
	protected String 	myTruststorePassword;
	protected String  	myPrivatePassword;
	protected String[]  	myCiphers;
	protected String[]  	mySupportedCiphers;
	protected String 	myRndAlg;
	protected String 	myRndProv;
	protected String 	myCRL;
	protected String 	myCRLClassName;
	protected String 	myProvider;
	protected String 	myPKCS11Location = "";
	protected String 	myPKCS11NSSName = "";
	
    public nSSLInterface(String aAdapter, int aPort)throws nAdminIllegalArgumentException
    {
        this(aAdapter, aPort, true);
    }
    
    public nSSLInterface(String aAdapter, int aPort, boolean auth)throws nAdminIllegalArgumentException
    {
    	super("unassigned", "nsps", aAdapter, aPort, auth);
    }
    
    /**
     * Gets an array of enabled ciphers
     * @link nSSLInterfaceAPI#getEnabledCiphers
     */
    public String[] getEnabledCiphers()
    {
    	return myCiphers;
    }
    
    /**
     * Sets an array of enabled ciphers (Limits connection to one of the specified ciphers)
     * Each cipher must be in the supported cipher list
     * @link nSSLInterfaceAPI#setEnabledCiphers
     */
    public void setEnabledCiphers(String[] ciphers)throws nAdminIllegalArgumentException
    {
    	for(int c=0;c<ciphers.length;c++)
    	{
    		int i=0;
    		boolean bFound=false;
    		if(this.mySupportedCiphers==null) throw new nAdminIllegalArgumentException("Cipher not found in supported cipher list :"+ciphers[c]);
    		while((i<mySupportedCiphers.length)&(!bFound))
    		{
    			if (ciphers[c].equalsIgnoreCase(mySupportedCiphers[i]))
    			{
    				bFound=true;
    			}
    			i++;
    		}
    		if (bFound==false) throw new nAdminIllegalArgumentException("Cipher not found in supported cipher list :"+ciphers[c]);
    }
    	myCiphers = ciphers;
    }
    
    /**
     * Sets an array of enabled ciphers (Limits connection to one of the specified ciphers)
     * @link nSSLInterfaceAPI#setEnabledCiphers
     * @param ciphers Ciphers to allow
     * @param validateCiphers Whether or not to validate supplied ciphers are available or not
     * @throws nAdminIllegalArgumentException
     */
    public void setEnabledCiphers(String[] ciphers, boolean validateCiphers)throws nAdminIllegalArgumentException
    {
    	if (validateCiphers)
    	{
    		setEnabledCiphers(ciphers);
    	}
    	myCiphers = ciphers;
    }
    
    /**
     * Get the interfaces alias under which the certificate is stored in the keystore
     * nSSLInterfaceAPI#getAlias
     * @return The certificate Alias
     */
    public String getAlias()
    {
    	return myAlias;
    }
    
    /**
     * Get the interfaces security provider
     * nSSLInterfaceAPI#getProvider
     * @return The security provider
     */
    public String getProvider()
    {
    	return myProvider;
    }
    
    /**
     * Sets the interfaces security provider
     * nSSLInterfaceAPI#setProvider
     * @param provider The security provider
     */
    public void setProvider(String provider)
    {
    	myProvider = provider;
    }
    
    /**
     * Set the private key password
     * nSSLInterfaceAPI#setPrivateKeyPassword
     * @param password The password
     */
    public void setPrivateKeyPassword(String password)throws nAdminIllegalArgumentException
    {
    	validatePassword(password);
    	myPrivatePassword = password;
    }
   
    /**
     * Set the interfaces alias under which the certificate is stored in the keystore
     * nSSLInterfaceAPI#setAlias
     * @param alias The certificate Alias
     */
    public void setAlias(String alias) throws nAdminIllegalArgumentException
    {
    	String[] invals={"\u00000"," ",""};
    	for (int f=0; f<invals.length; f++)
    	{
		    	if (alias!=null)
		    	{
		    		if (alias.equals(invals[f]))
		    		{
		    			throw new nAdminIllegalArgumentException("Certificate alias can not be "+alias);
		    		}
		    	}
    	}
    	myAlias = alias;
    }
    
    /**
     * Gets whether or not clients are required to supply a certificate for authentication
     * nSSLInterfaceAPI#getCertRequired
     * @return Whether a certificate is required or not
     */
    public boolean getCertRequired()
    {
    	return myClientCertRequired;
    }
    
    /**
     * Sets whether or not clients are required to supply a certificate for authentication
     * nSSLInterfaceAPI#setCertRequired
     * @param required
     */
    public void setCertRequired(boolean required)
    {
    	myClientCertRequired = required;
    }
    
    /**
     * Gets the physical location of the keystore 
     * nSSLInterfaceAPI#getKeyStore
     * @return The location of the keystore
     */
    public String getKeyStore()
    {
    	return myKeyStore;
    }
    
    /**
     *  Sets the physical location of the keystore 
     * nSSLInterfaceAPI#setKeyStore
     * @param file the keystore file
     */
    public void setKeyStore(String file) throws nAdminIllegalArgumentException
    {
    	validateKeystore(file);
    	myKeyStore = file;
    }
    
    /**
     * Validates the KeyStore supplied is somewhat valid
     * @param KeyStore The KeyStore
     */
    private void validateKeystore(String KeyStore) throws nAdminIllegalArgumentException
    {
    	String[] invals={"\u00000"," ",""};
    	for (int f=0; f<invals.length; f++)
    	{
		    	if (KeyStore!=null)
		    	{
		    		if (KeyStore.equals(invals[f]))
		    		{
		    			throw new nAdminIllegalArgumentException("Keystore supplied is invalid");
		    		}
		    	}
    	}
    }
    
    /**
     * Gets the keystores type - PKCS11 or JKS - returns JKS by default
     * nSSLInterfaceAPI#getKeyStoreType
     * @return The keystores type - either PKCS11 or JKS
     */
    public String getKeyStoreType()
    {
    	return myKeyStoreType;
    }
    
    /**
     * Sets the keystore type - must be JKS or PKCS11
     * @param type The type of the keystore JKS or PKCS11
     * @throws nAdminIllegalArgumentException
     */
    public void setKeyStoreType(String type) throws nAdminIllegalArgumentException
	{
		if (type.equalsIgnoreCase("JKS") || type.equalsIgnoreCase("PKCS11"))
		{
			myKeyStoreType = type;
		}
		else
		{
			throw new nAdminIllegalArgumentException("Keystore type must be JKS or PKCS11");
		}
	}
    
    /**
     * Set the keystore password
     * nSSLInterfaceAPI#setKeyStorePassword
     * @param password The password
     */
    public void setKeyStorePassword(String password) throws nAdminIllegalArgumentException
    {
    	validatePassword(password);
    	myKeyStorePassword = password;
    }
    
    /**
     * Validate the password - currently every password is accepted
     * @param password The password
     * @throws nAdminIllegalArgumentException
     */
    @SuppressWarnings("unused")
	private void validatePassword(String password) throws nAdminIllegalArgumentException
    {
    		return;
    }

    /**
     * Sets the physical location of the CRL file
     * nSSLInterfaceAPI#setCRLFile
     * @param file the CRL file
     */
    public void setCRLFile(String file)
    {
    	myCRL= file;
    }
    
    /**
     * Gets the physical location of the CRL file 
     * nSSLInterfaceAPI#getCRLFile
     * @return The location of the CRL file
     */
    public String getCRLFile()
    {
    	return myCRL;
    }
    
    /**
     * Gets the class name of the CRL validation class 
     * nSSLInterfaceAPI#getCRLValidationClassName
     * @return The class name used to load the custom CRL validation class
     */
    public String getCRLValidationClassName()
    {
    	return myCRLClassName;
    }
    
    /**
     * Sets the class name of the CRL validation class 
     * nSSLInterfaceAPI#setCRLValidationClassName
     * @param className The class name used to load the custom CRL validation class
     */
    public void setCRLValidationClassName(String className)
    {
    	myCRLClassName = className;
    }
    
    /**
     * Gets the physical location of the truststore 
     * nSSLInterfaceAPI#getTrustStore
     * @return The location of the truststore
     */
    public String getTrustStore()
    {
    	return myTruststore;
    }
    
    /**
     *  Sets the physical location of the truststore 
     * nSSLInterfaceAPI#setTrustStore
     * @param file The truststore
     */
    public void setTrustStore(String file) throws nAdminIllegalArgumentException
    {
    	validateKeystore(file);
    	myTruststore = file;
    }
    
    
    /**
     * Gets a list of the available supported ciphers for the interface
     * @return list of available ciphers
     */
    public String[] getSupportedCiphers()
    {
    	return mySupportedCiphers;
    }

    /**
     *  Sets the truststore password
     * nSSLInterfaceAPI#setTrustStorePassword
     * @param password The password
     */
    public void setTrustStorePassword(String password) throws nAdminIllegalArgumentException
    {
    	validatePassword(password);
    	myTruststorePassword = password;
    }

    
    /**
     * Gets the random algoritm for the SSL secure random seed 
     * nSSLInterfaceAPI#getRandomAlgorithm
     * @return The algorithm
     */
    public String getRandomAlgorithm()
    {
    	return myRndAlg;
    }

    /**
     * Gets the random Provider for the SSL secure random seed 
     * nSSLInterfaceAPI#getRandomProvider
     * @return The Provider
     */
    public String getRandomProvider()
    {
    	return myRndProv;
    }

    /**
     * Sets the random Algorithm for the SSL secure random seed 
     * nSSLInterfaceAPI#setRandomAlgorithm
     * @param alg The algorithm
     */
    public void setRandomAlgorithm(String alg)
    {
    	myRndAlg = alg;
    }

    /**
     * Sets the random Provider for the SSL secure random seed 
     * nSSLInterfaceAPI#setRandomProvider
     * @param prov The provider
     */
    public void setRandomProvider(String prov)
    {
    	myRndProv = prov;
    }
    
    /**
    *  Gets the location of the PKCS11 Configuration file
    * nSSLInterfaceAPI#getPKCS11ConfigFile
    * @return The location of the PKCS11 config file
    */
    public String getPKCS11ConfigFile()
    {
    	return myPKCS11Location;
    }
    
    /**
     *  Sets the location of the PKCS11 Configuration file
     * nSSLInterfaceAPI#setPKCS11ConfigFile
     * @param file The location of the PKCS11 config file
     */
     public void setPKCS11ConfigFile(String file)
     {
     	myPKCS11Location = file;
     }
     
    /**
     *  Gets the NSS provider name 
     * nSSLInterfaceAPI#getPKCS11NSSName
     * @return The name
     */
    public String getPKCS11NSSName()
    {
    	return myPKCS11NSSName;
    }
    
    /**
     *  Sets the NSS provider name
     * nSSLInterfaceAPI#setPKCS11NSSName
     * @param name The name of the NSS provider
     */
     public void setPKCS11NSSName(String name)
     {
     	myPKCS11NSSName = name;
     }
     
	/**
	 * Class constructor
	 */
	protected nSSLInterface()
	{
		super();
	}


	protected nSSLInterface(fSSLConfig cf, nInterfaceManager m)
		throws nAdminIllegalArgumentException
	{
		super(cf, m);
		myClientCertRequired = cf.getCertRequired();
		myKeyStore				= cf.getKeyStore();
		myKeyStorePassword		= cf.getKeyStorePassword();
		myAlias					= cf.getAlias();
		myTruststore			= cf.getTrustStore();
		myTruststorePassword	= cf.getTrustStorePassword();
		myPrivatePassword		= cf.getPrivateKeyPassword();
		myCiphers				= cf.getEnabledCiphers();
		mySupportedCiphers		= cf.getConfiguredCiphers();
		myRndProv				= cf.getRandomProvider();
		myRndAlg				= cf.getRandomAlgorithm();
		myCRL					= cf.getCRL();
		myCRLClassName			= cf.getCRLClassName();
		myProvider				= cf.getProvider();
		myPKCS11Location		= cf.getPKCS11NSSConfigFile();
		myPKCS11NSSName			= cf.getPKCS11NSSName();
	}

	protected fDriverConfig convert()
	{
		fSSLConfig cf = new fSSLConfig(getName(), getAdapter(), getPort());
		convert(cf);
		return cf;
	}

	protected void convert(fSSLConfig cf)
	{
		super.convert(cf);
		cf.setCertRequired(myClientCertRequired);
		cf.setAlias(myAlias);
		cf.setKeyStore(myKeyStore);
		cf.setKeyStorePassword(myKeyStorePassword);
		cf.setPrivateKeyPassword(myPrivatePassword);
		cf.setTrustStore(myTruststore);
		cf.setTrustStorePassword(myTruststorePassword);
		cf.setEnabledCiphers(myCiphers);
		cf.setRandomAlgorithm(myRndAlg);
		cf.setRandomProvider(myRndProv);
		cf.setCRL(myCRL);
		cf.setCRLClassName(myCRLClassName);
		cf.setProvider(myProvider);
		cf.setPKCS11NSSConfigFile(myPKCS11Location);
		cf.setPKCS11NSSName(myPKCS11NSSName);
	}
}

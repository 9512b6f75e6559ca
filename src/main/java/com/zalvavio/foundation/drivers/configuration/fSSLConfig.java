/*
 * Holds the SSL settings of a socket driver configuration (key store, trust store, alias,
 * passwords, cipher lists, random source, revocation list, provider and PKCS#11 names) on top of
 * the socket fields inherited from fSocketConfig. Key and trust store locations and passwords
 * start from the javax.net.ssl properties, and the rest are filled through plain setters.
 * writeExternal appends the SSL fields after the parent's output. readExternal, readOldExternal
 * and readOrigExternal each read one of three layouts, each after the matching parent read so the
 * stream position lines up. deepEquals compares every field here after the parent's own
 * comparison.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

public class fSSLConfig extends fSocketConfig implements fBaseSSLConfig
{
	/**
	 * Client certificate is required by default; it is serialized as bit 0x01 of the flags byte,
	 * or as a boolean in the earliest layout.
	 */
	protected boolean myClientCertRequired = true;
	/**
	 * Key and trust store paths and passwords are taken from the javax.net.ssl.* properties as
	 * returned by fSystemConfiguration when the object is constructed.
	 */
	protected String myKeyStore = fSystemConfiguration.getProperty("javax.net.ssl.keyStore");
	protected String myKeyStorePassword = fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword");
	protected String myAlias = "";
	protected String myTruststore = fSystemConfiguration.getProperty("javax.net.ssl.trustStore");
	protected String myTruststorePassword = fSystemConfiguration.getProperty("javax.net.ssl.trustStorePassword");
	protected String myPrivatePassword = null;
	/**
	 * The enabled and configured cipher lists are stored by reference as passed, without copying,
	 * and each is written as a count followed by its entries.
	 */
	protected String[] myCiphers = null;
	protected String[] myConfiguredCiphers = null;
	protected String myRandomAlgoritm = null;
	protected String myRandomProvider = null;
	/**
	 * This field and the ones below it are optional on the wire: writeExternal writes each only
	 * when it is set and marks it with its own flag bit.
	 */
	protected String myCRL = null;
	protected String myCRLClassName = null;
	protected String myProvider = null;
	/**
	 * The PKCS#11 fields default to empty rather than null, and the writer treats empty like null
	 * and omits them.
	 */
	protected String myPKCS11Location ="";
	protected String myPKCS11NSSName="";
	
	public fSSLConfig()
	{
		
	}
	
	public fSSLConfig(String aName, String aHost, int aPort)
	{
		this(aName, aHost, aPort, true);
	}

	public fSSLConfig(String aName, String aHost, int aPort, boolean anEnabled)
	{
		// Protocol string index 2 of fConnectionDetails marks this as the SSL variant;
		// fSocketConfig's own constructor uses index 0.
		super(aName, fConnectionDetails.getProtocolString(2), aHost, aPort, anEnabled);
	}

	@Override
	public String getAlias()
	{
		return myAlias;
	}
	
	@Override
	public String getPrivateKeyPassword()
	{
		return myPrivatePassword;
	}
	
	@Override
	public void setPrivateKeyPassword(String aPassword)
	{
		myPrivatePassword = aPassword;
	}
	
	@Override
	public void setAlias(String alias)
	{
		myAlias = alias;
	}

	@Override
	public boolean getCertRequired()
	{
		return myClientCertRequired;
	}

	@Override
	public void setCertRequired(boolean aClientCertRequired)
	{
		myClientCertRequired = aClientCertRequired;
	}

	@Override
	public String getProvider()
	{
		return myProvider;
	}

	@Override
	public void setProvider(String provider)
	{
		myProvider = provider;
	}
	
	@Override
	public String getKeyStore()
	{
		return myKeyStore;
	}

	@Override
	public void setKeyStore(String aKeyStore)
	{
		myKeyStore = aKeyStore;
	}

	@Override
	public String getKeyStorePassword()
	{
		return myKeyStorePassword;
	}

	@Override
	public void setKeyStorePassword(String aKeyStorePassword)
	{
		myKeyStorePassword = aKeyStorePassword;
	}
	
	@Override
	public String getTrustStore()
	{
		return myTruststore;
	}

	@Override
	public void setTrustStore(String aTruststore)
	{
		myTruststore = aTruststore;
	}

	@Override
	public String getTrustStorePassword()
	{
		return myTruststorePassword;
	}

	@Override
	public void setTrustStorePassword(String aTruststorePassword)
	{
		myTruststorePassword = aTruststorePassword;
	}

	@Override
	public void setEnabledCiphers(String[] aCipherList)
	{
		myCiphers = aCipherList;
	}
	
	@Override
	public String[] getEnabledCiphers()
	{
		return myCiphers;
	}
	
	@Override
	public void setConfigredCiphers(String[] myCiphers)
	{
		// The parameter has the same name as the enabled-cipher field, but the value goes to
		// myConfiguredCiphers and the enabled list is left untouched.
		myConfiguredCiphers = myCiphers;
	}

	@Override
	public String[] getConfiguredCiphers()
	{
		return myConfiguredCiphers;
	}
	
	@Override
	public String getRandomAlgorithm()
	{
		return myRandomAlgoritm;
	}
	
	@Override
	public String getRandomProvider()
	{
		return myRandomProvider;
	}
	
	@Override
	public void setRandomAlgorithm(String randomAlgorithm)
	{
		myRandomAlgoritm = randomAlgorithm;
	}
	
	@Override
	public void setRandomProvider(String randomProvider)
	{
		myRandomProvider = randomProvider;
	}
	
	@Override
	public String getCRL()
	{
		return myCRL;
	}
	
	@Override
	public void setCRL(String aCRL)
	{
		myCRL = aCRL;
	}
	
	@Override
	public String getCRLClassName()
	{
		return myCRLClassName;
	}
	
	@Override
	public void setCRLClassName(String aCRLClassName)
	{
		myCRLClassName = aCRLClassName;
	}
	
		
	@Override
	public String getPKCS11NSSConfigFile()
	{
		return myPKCS11Location;
	}

	@Override
	public void setPKCS11NSSConfigFile(String pkcs11Location)
	{
		myPKCS11Location = pkcs11Location;
	}

	@Override
	public String getPKCS11NSSName()
	{
		return myPKCS11NSSName;
	}

	@Override
	public void setPKCS11NSSName(String pkcs11NSSName)
	{
		myPKCS11NSSName = pkcs11NSSName;
	}
	
	@Override
	public boolean deepEquals(Object theirObject)
	{
		// A null or non-fSSLConfig argument yields false; subclass instances pass this test and
		// are compared on these fields after super.deepEquals.
		if(theirObject instanceof fSSLConfig)
		{
			fSSLConfig util = (fSSLConfig)theirObject;
			
			// Cipher arrays are compared element by element, and two null arrays count as equal,
			// as do two null strings under Objects.equals.
			return super.deepEquals(theirObject) && 
				myClientCertRequired == util.myClientCertRequired &&	
				Arrays.equals(myCiphers, util.myCiphers) &&
				Arrays.equals(myConfiguredCiphers, util.myConfiguredCiphers) &&
				Objects.equals(myKeyStore, util.myKeyStore) &&
				Objects.equals(myKeyStorePassword, util.myKeyStorePassword) &&
				Objects.equals(myAlias, util.myAlias) &&
				Objects.equals(myTruststore, util.myTruststore) &&
				Objects.equals(myTruststorePassword, util.myTruststorePassword) &&
				Objects.equals(myPrivatePassword, util.myPrivatePassword) &&
				Objects.equals(myRandomAlgoritm, util.myRandomAlgoritm) &&
				Objects.equals(myRandomProvider, util.myRandomProvider) &&
				Objects.equals(myCRL, util.myCRL) &&
				Objects.equals(myCRLClassName, util.myCRLClassName) &&
				Objects.equals(myProvider, util.myProvider)&&
				Objects.equals(myPKCS11Location, util.myPKCS11Location)&&
				Objects.equals(myPKCS11NSSName, util.myPKCS11NSSName);
		}
		return false;
	}
	
	@Override
	public void writeExternal(fEventOutputStream aDos) throws IOException
	{
		super.writeExternal(aDos);
		// Flag layout: 0x01 client cert required, 0x02 CRL, 0x04 CRL class name, 0x08 provider,
		// 0x10 PKCS#11 config file, 0x20 NSS name. Each bit is added at most once, so += acts as
		// OR; for example, cert required plus a provider plus an NSS name gives 0x01+0x08+0x20 =
		// 0x29.
		byte flags = 0;
		
		if(myClientCertRequired)
		{
			flags = 0x01;
		}
		
		if(myCRL != null)
		{
			flags += 0x02;
		}
		
		if(myCRLClassName != null)
		{
			flags += 0x04;
		}
		
		if(myProvider != null)
		{
			flags += 0x08;
		}
		if(myPKCS11Location != null && !myPKCS11Location.isEmpty())
		{
			flags += 0x10;
		}
		if(myPKCS11NSSName != null && !myPKCS11NSSName.isEmpty())
		{
			flags += 0x20;
		}
		
		aDos.writeByte(flags);
		// These eight strings are written without condition in this order, which all three readers
		// consume in the same order.
		aDos.writeString(myKeyStore);
		aDos.writeString(myKeyStorePassword);
		aDos.writeString(myAlias);
		aDos.writeString(myTruststore);
		aDos.writeString(myTruststorePassword);
		aDos.writeString(myPrivatePassword);
		aDos.writeString(myRandomAlgoritm);
		aDos.writeString(myRandomProvider);

		// A null list is written as count 0, so null and an empty array look the same on the wire.
		if(myCiphers!= null)
		{
			aDos.writeInt(myCiphers.length);
			for(int i=0;i<myCiphers.length;i++)
			{
				aDos.writeString(myCiphers[i]);
			}
		}
		else
		{
			aDos.writeInt(0);
		}
		if(myConfiguredCiphers!= null)
		{
			aDos.writeInt(myConfiguredCiphers.length);
			for(int i=0;i<myConfiguredCiphers.length;i++)
			{
				aDos.writeString(myConfiguredCiphers[i]);
			}
		}
		else
		{
			aDos.writeInt(0);
		}
		// Optional strings follow in the order of their flag bits, and readExternal consumes them
		// in that same order.
		if(myCRL != null)
		{
			aDos.writeString(myCRL);
		}

		if(myCRLClassName != null)
		{
			aDos.writeString(myCRLClassName);
		}
		if(myProvider != null)
		{
			aDos.writeString(myProvider);
		}
		// Empty PKCS#11 values are skipped like null ones, matching the flag tests above.
		if(myPKCS11Location != null && !myPKCS11Location.isEmpty())
		{
			aDos.writeString(myPKCS11Location);
		}
		if(myPKCS11NSSName != null && !myPKCS11NSSName.isEmpty())
		{
			aDos.writeString(myPKCS11NSSName);
		}
	}

	@Override
	public void readExternal(fEventInputStream aDis) throws IOException
	{
		super.readExternal(aDis);
		
		// The flags byte controls both the cert-required setting and which of the trailing
		// optional strings are present.
		byte flags = aDis.readByte();
		if((flags & 0x01 )!= 0)
		{
			myClientCertRequired = true;
		}
		else
		{
			myClientCertRequired = false;
		}
		
		myKeyStore = aDis.readString();
		myKeyStorePassword = aDis.readString();
		myAlias = aDis.readString();
		myTruststore = aDis.readString();
		myTruststorePassword = aDis.readString();
		myPrivatePassword = aDis.readString();
		myRandomAlgoritm = aDis.readString();
		myRandomProvider = aDis.readString();
		
		// Empty key store, trust store and private key passwords are stored as null after reading.
		if(myKeyStorePassword.length() == 0)
		{
			myKeyStorePassword = null;
		}
		if(myTruststorePassword.length() == 0)
		{
			myTruststorePassword = null;
		}
		if(myPrivatePassword.length() == 0)
		{
			myPrivatePassword = null;
		}
		
		// A count of 0 allocates nothing and the loop reads no entries, so the field keeps
		// whatever value it held before.
		int tmp = aDis.readInt();
		if(tmp != 0)
		{
			myCiphers = new String[tmp];
		}
		for(int i=0;i<tmp;i++)
		{
			myCiphers[i] = aDis.readString(); 
		}
		tmp = aDis.readInt();
		if(tmp != 0)
		{
			myConfiguredCiphers = new String[tmp];
		}
		for(int i=0;i<tmp;i++)
		{
			myConfiguredCiphers[i] = aDis.readString(); 
		}
		// A clear bit skips the read and leaves the field at its current value: null for CRL and
		// provider, and empty for the PKCS#11 names, on a freshly constructed object.
		if((flags & 0x02) != 0 )
		{
			myCRL = aDis.readString();
		}
		if((flags & 0x04) != 0 )
		{
			myCRLClassName = aDis.readString();
		}
		if((flags & 0x08) != 0 )
		{
			myProvider = aDis.readString();
		}
		if((flags & 0x10) != 0 )
		{
			myPKCS11Location = aDis.readString();
		}
		if((flags & 0x20) != 0 )
		{
			myPKCS11NSSName = aDis.readString();
		}
	}
	
	/**
	 * Reads the older layout, with the same flags byte, strings and cipher lists as readExternal,
	 * but only bits 0x01, 0x02 and 0x04 are honored and no provider or PKCS#11 strings follow.
	 */
	@Override
	public void readOldExternal(fEventInputStream aDis) throws IOException
	{
		super.readOldExternal(aDis);
		
		byte flags = aDis.readByte();
		if((flags & 0x01 )!= 0)
		{
			myClientCertRequired = true;
		}
		else
		{
			myClientCertRequired = false;
		}
		
		myKeyStore = aDis.readString();
		myKeyStorePassword = aDis.readString();
		myAlias = aDis.readString();
		myTruststore = aDis.readString();
		myTruststorePassword = aDis.readString();
		myPrivatePassword = aDis.readString();
		myRandomAlgoritm = aDis.readString();
		myRandomProvider = aDis.readString();
		
		if(myKeyStorePassword.length() == 0)
		{
			myKeyStorePassword = null;
		}
		if(myTruststorePassword.length() == 0)
		{
			myTruststorePassword = null;
		}
		if(myPrivatePassword.length() == 0)
		{
			myPrivatePassword = null;
		}
		
		int tmp = aDis.readInt();
		if(tmp != 0)
		{
			myCiphers = new String[tmp];
		}
		for(int i=0;i<tmp;i++)
		{
			myCiphers[i] = aDis.readString(); 
		}
		tmp = aDis.readInt();
		if(tmp != 0)
		{
			myConfiguredCiphers = new String[tmp];
		}
		for(int i=0;i<tmp;i++)
		{
			myConfiguredCiphers[i] = aDis.readString(); 
		}
		if((flags & 0x02) != 0 )
		{
			myCRL = aDis.readString();
		}
		if((flags & 0x04) != 0 )
		{
			myCRLClassName = aDis.readString();
		}
	}

	/**
	 * Reads the earliest layout: a boolean in place of the flags byte, then the same eight strings
	 * and two cipher lists, with no CRL, provider or PKCS#11 fields.
	 */
	@Override
	public void readOrigExternal(fEventInputStream aDis) throws IOException
	{
		super.readOrigExternal(aDis);
		myClientCertRequired = aDis.readBoolean();
		myKeyStore = aDis.readString();
		myKeyStorePassword = aDis.readString();
		myAlias = aDis.readString();
		myTruststore = aDis.readString();
		myTruststorePassword = aDis.readString();
		myPrivatePassword = aDis.readString();
		myRandomAlgoritm = aDis.readString();
		myRandomProvider = aDis.readString();
	
		if(myKeyStorePassword.length() == 0)
		{
			myKeyStorePassword = null;
		}
		if(myTruststorePassword.length() == 0)
		{
			myTruststorePassword = null;
		}
		if(myPrivatePassword.length() == 0)
		{
			myPrivatePassword = null;
		}
		
		int tmp = aDis.readInt();
		if(tmp != 0)
		{
			myCiphers = new String[tmp];
		}
		for(int i=0;i<tmp;i++)
		{
			myCiphers[i] = aDis.readString(); 
		}
		tmp = aDis.readInt();
		if(tmp != 0)
		{
			myConfiguredCiphers = new String[tmp];
		}
		for(int i=0;i<tmp;i++)
		{
			myConfiguredCiphers[i] = aDis.readString(); 
		}
	}

}

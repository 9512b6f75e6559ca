/*
 * Holds the TLS settings of an HTTPS driver configuration on top of the inherited HTTP settings,
 * and writes them to and reads them from an event stream. Key store, trust store and their
 * passwords start from the matching javax.net.ssl system properties read through
 * fSystemConfiguration. The other fields keep their defaults until a setter or a read method fills
 * them. writeExternal writes the parent's data, then a flag byte, the store and password strings,
 * two counted cipher lists and the optional strings the flag byte marks, and readExternal consumes
 * them in that same order. readOldExternal and readOrigExternal parse two other layouts that carry
 * fewer fields.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class fHTTPSConfig extends fHTTPConfig implements fBaseSSLConfig
{
	/**
	 * Defaults to true; on the stream it travels as bit 0x01 of the flag byte.
	 */
	protected boolean myClientCertRequired = true;
	protected String myKeyStore = fSystemConfiguration.getProperty("javax.net.ssl.keyStore");
	protected String myKeyStorePassword = fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword");
	/**
	 * Starts as an empty string, not null, unlike the other unset strings.
	 */
	protected String myAlias = "";
	protected String myTruststore = fSystemConfiguration.getProperty("javax.net.ssl.trustStore");
	protected String myTruststorePassword = fSystemConfiguration.getProperty("javax.net.ssl.trustStorePassword");
	protected String myPrivatePassword = null;
	/**
	 * Null means no list; on write, a null array and an empty array both produce a count of 0.
	 */
	protected String myEnabledCiphers[] = null;
	protected String myConfiguredCiphers[] = null;
	protected String myRandomAlgoritm = null;
	protected String myRandomProvider = null;
	protected String myCRL = null;
	protected String myCRLClassName = null;
	protected String myProvider = null;
	/**
	 * Both PKCS11 fields start empty, and an empty or null value counts as absent when writing, so
	 * it is neither flagged nor written.
	 */
	protected String myPKCS11Location = "";
	protected String myPKCS11NSSName = "";

	/**
	 * Leaves every field at its initializer and relies on the parent's no-argument constructor.
	 */
	public fHTTPSConfig()
	{
		
	}

	public fHTTPSConfig(String abearerName, String anIPAddress, int aPort)
	{
		// Delegates with isConnectable set to true.
		this(abearerName, anIPAddress, aPort, true);
	}

	public fHTTPSConfig(String abearerName, String anIPAddress, int aPort, boolean isConnectable)
	{
		// The second argument to the parent is always the fixed string "nhps" for instances built
		// this way.
		super(abearerName, "nhps", anIPAddress, aPort, isConnectable);

	}

	public String getPrivateKeyPassword() {
		return myPrivatePassword;
	}

	public void setPrivateKeyPassword(final String privatePassword) {
		this.myPrivatePassword = privatePassword;
	}
	
	public String getAlias() {
		return myAlias;
	}
	
	public void setAlias(final String alias) {
		this.myAlias = alias;
	}

	public String getProvider() {
		return myProvider;
	}
  
	public void setProvider(final String provider) {
		this.myProvider = provider;
	}
	
	public boolean getCertRequired() {
		return myClientCertRequired;
	}
	
	public void setCertRequired(final boolean certRequired) {
		this.myClientCertRequired = certRequired;
	}
	
	public String getKeyStore() {
		return myKeyStore;
	}
	
	public void setKeyStore(final String keyStore) {
		this.myKeyStore = keyStore;
	}
	
	public String getKeyStorePassword() {
		return myKeyStorePassword;
	}
	
	public void setKeyStorePassword(final String keyStorePassword) {
		this.myKeyStorePassword = keyStorePassword;
	}
	
	public String getTrustStore() {
		return myTruststore;
	}
	
	public void setTrustStore(final String trustStore) {
		this.myTruststore = trustStore;
	}
	
	public String getTrustStorePassword() {
		return myTruststorePassword;
	}
	
	public void setTrustStorePassword(final String trustStorePassword) {
		this.myTruststorePassword = trustStorePassword;
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig#setEnabledCiphers(java.lang.String[])
	 */
	@Override
	public void setEnabledCiphers(String[] anArrayOfCiphers) {
		// Keeps a reference to the caller's array, so later changes to that array are visible
		// through this configuration.
		this.myEnabledCiphers = anArrayOfCiphers;		
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig#getEnabledCiphers()
	 */
	@Override
	public String[] getEnabledCiphers()
	{
	 return this.myEnabledCiphers;	
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig#setConfigredCiphers(java.lang.String[])
	 */
	@Override
	public void setConfigredCiphers(String[] anArrayOfCiphers) {
		this.myConfiguredCiphers  = anArrayOfCiphers;	
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig#getConfiguredCiphers()
	 */
	@Override
	public String[] getConfiguredCiphers()
	{
	 return this.myConfiguredCiphers;	
	}

	@Override
	public String getRandomAlgorithm() {
		return this.myRandomAlgoritm;
	}

	@Override
	public String getRandomProvider() {
		return this.myRandomProvider;
	}

	@Override
	public void setRandomAlgorithm(String algorithm) {
		this.myRandomAlgoritm = algorithm;
		
	}

	@Override
	public void setRandomProvider(String provider) {
	 this.myRandomProvider = provider;
		
	}

	@Override
	public String getCRL() {
		return this.myCRL;
	}

	@Override
	public void setCRL(String crlLocation) {
		myCRL = crlLocation;
		
	}

	@Override
	public String getCRLClassName() {
		return this.myCRLClassName;
	}

	@Override
	public void setCRLClassName(String className) {
		this.myCRLClassName = className;
		
	}

	@Override
	public String getPKCS11NSSConfigFile() {
		return myPKCS11Location;
	}

	@Override
	public void setPKCS11NSSConfigFile(String confighome) {
		myPKCS11Location = confighome;		
	}

	@Override
	public String getPKCS11NSSName() {
		return myPKCS11NSSName;
	}

	@Override
	public void setPKCS11NSSName(String nssname) {
		myPKCS11NSSName = nssname;
		
	}

	/**
	 * Checks the parent's fields first, then compares the cipher arrays element by element with
	 * Arrays.equals, where two nulls count as equal, and the strings null-safely; any object that
	 * is not an fHTTPSConfig gives false.
	 */
	@Override
	public boolean deepEquals(Object obj) {
		if (obj instanceof fHTTPSConfig) {
			final fHTTPSConfig comp = ((fHTTPSConfig) obj);
			return super.deepEquals(obj) &&
					Arrays.equals(myEnabledCiphers, comp.myEnabledCiphers) &&
					Arrays.equals(myConfiguredCiphers, comp.myConfiguredCiphers) &&
					Objects.equals(myCRL, comp.myCRL) &&
					Objects.equals(myKeyStore, comp.myKeyStore) &&
					Objects.equals(myKeyStorePassword, comp.myKeyStorePassword) &&
					Objects.equals(myAlias, comp.myAlias) &&
					Objects.equals(myTruststore, comp.myTruststore) &&
					Objects.equals(myTruststorePassword, comp.myTruststorePassword) &&
					Objects.equals(myPrivatePassword, comp.myPrivatePassword) &&
					Objects.equals(myRandomAlgoritm, comp.myRandomAlgoritm) &&
					Objects.equals(myRandomProvider, comp.myRandomProvider) &&
					Objects.equals(myCRLClassName, comp.myCRLClassName) &&
					Objects.equals(myProvider, comp.myProvider) &&
					Objects.equals(myPKCS11Location, comp.myPKCS11Location) &&
					Objects.equals(myPKCS11NSSName, comp.myPKCS11NSSName) &&
					myClientCertRequired == comp.myClientCertRequired;
		}
		else {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig#writeExternal(com.zalvavio.foundation.io.fEventOutputStream)
	 */
	public void writeExternal(fEventOutputStream stream) throws IOException
	{
		super.writeExternal(stream);
		
		// Each optional part sets its own bit, and every bit is added at most once, so += acts
		// like OR; for example, cert required with a CRL and a provider gives 0x01 + 0x02 + 0x08 =
		// 0x0B.
		byte b = 0;
		if (myClientCertRequired)
			b = (byte) 0x01;
		

		if (myCRL != null)
			b += (byte) 0x02;
		
		
		if (myCRLClassName != null)
			b += (byte) 0x04;
		
		if (myProvider != null)
			b += (byte) 0x08;
		
		// An empty PKCS11 string is treated like null, which keeps this bit in step with the write
		// near the end of the method.
		if ((myPKCS11Location != null) && (!myPKCS11Location.isEmpty()))
			b += (byte) 0x10;
		
		if ((myPKCS11NSSName != null) && (!myPKCS11NSSName.isEmpty()))
			b += (byte) 0x20;
		
		// The flag byte must come before the strings, because readers use it to decide which
		// trailing strings exist.
		stream.writeByte(b);
		stream.writeString(myKeyStore);
		stream.writeString(myKeyStorePassword);
		stream.writeString(myAlias);
		stream.writeString(myTruststore);
		stream.writeString(myTruststorePassword);
		stream.writeString(myPrivatePassword);
		stream.writeString(myRandomAlgoritm);
		stream.writeString(myRandomProvider);
		// Each cipher list is a count followed by that many strings, the enabled list first and
		// then the configured one.
		if (myEnabledCiphers != null) {
			stream.writeInt(myEnabledCiphers.length);
			for (int i = 0; i < myEnabledCiphers.length; i++)
				stream.writeString(myEnabledCiphers[i]);
		} else
			stream.writeInt(0);
		
		if (myConfiguredCiphers != null) {
			stream.writeInt(myConfiguredCiphers.length);
			for (int i = 0; i < myConfiguredCiphers.length; i++)
				stream.writeString(myConfiguredCiphers[i]);
		} else
			stream.writeInt(0);
		
		// The optional strings follow in bit order 0x02, 0x04, 0x08, 0x10, 0x20, and readExternal
		// reads them in that same order, so reordering either side shifts every later field.
		if (myCRL != null)
			stream.writeString(myCRL);
		
		if (myCRLClassName != null)
			stream.writeString(myCRLClassName);
		
		if (myProvider != null)
			stream.writeString(myProvider);
		
		if ((myPKCS11Location != null) && (! myPKCS11Location.isEmpty()))
			stream.writeString(myPKCS11Location);
		
		if ((myPKCS11NSSName != null) && (! myPKCS11NSSName.isEmpty()))
				stream.writeString(myPKCS11NSSName);
	}

	/**
	 * A negative count throws IOException. A count of 0 returns the caller's current array
	 * unchanged, so a list written as null or empty does not clear one the target already holds. A
	 * count of 2 reads two strings into a new array.
	 */
	private static String[] readCipherArray(fEventInputStream stream, String[] current) throws IOException
	{
		int l = stream.readInt();
		if (l < 0)
			throw new IOException("Invalid cipher count: " + l);
		if (l == 0)
			return current;
		List<String> ciphers = new ArrayList<>();
		for (int i = 0; i < l; i++)
			ciphers.add(stream.readString());
		return ciphers.toArray(new String[0]);
	}

	public void readExternal(fEventInputStream stream) throws IOException
	{
		// The parent's data comes first on the stream, so it must be read before the flag byte.
		super.readExternal(stream);
		
		// Only bit 0x01 sets the cert flag here; the other bits decide which optional strings are
		// read after the cipher lists.
		byte b = stream.readByte();
		if ((b & 0x01) != 0)
			myClientCertRequired = true;
		else
			myClientCertRequired = false;
		
		myKeyStore = stream.readString();
		myKeyStorePassword = stream.readString();
		myAlias = stream.readString();
		myTruststore = stream.readString();
		myTruststorePassword = stream.readString();
		myPrivatePassword = stream.readString();
		
		myRandomAlgoritm = stream.readString();
		myRandomProvider = stream.readString();

		// An empty password string read from the stream is stored as null, so an empty password
		// and an unset one end up the same.
		if (myKeyStorePassword.length() == 0)
			myKeyStorePassword = null;
		if (myTruststorePassword.length() == 0)
			myTruststorePassword = null;
		if (myPrivatePassword.length() == 0)
			myPrivatePassword = null;

		// Both cipher lists follow the two random-generator strings, in the same order
		// writeExternal wrote them.
		myEnabledCiphers = readCipherArray(stream, myEnabledCiphers);

		myConfiguredCiphers = readCipherArray(stream, myConfiguredCiphers);
		
		
		// When a bit is clear, the field keeps whatever value the object already held; it is not
		// reset to null.
		if ((b & 0x02) != 0)
			myCRL = stream.readString();
		
		if ((b & 0x04) != 0)
			myCRLClassName = stream.readString(); 
		
		if ((b & 0x08) != 0)
			myProvider = stream.readString();
		
		if ((b & 0x10) != 0)
			myPKCS11Location = stream.readString();
		
		if ((b & 0x20) != 0)
			myPKCS11NSSName = stream.readString(); 
	}
	
	/**
	 * Reads the same sequence as readExternal up to the cipher lists, but only bits 0x01, 0x02 and
	 * 0x04 are consulted; no provider or PKCS11 strings are read, so those fields keep their
	 * current values.
	 */
	public void readOldExternal(fEventInputStream stream) throws IOException
	{
		// Delegates to the parent's matching reader so both levels parse the same layout.
		super.readOldExternal(stream);

		byte b = stream.readByte();
		if ((b & 0x01) != 0)
			myClientCertRequired = true;
		else
			myClientCertRequired = false;

		myKeyStore = stream.readString();
		myKeyStorePassword = stream.readString();
		myAlias = stream.readString();
		myTruststore = stream.readString();
		myTruststorePassword = stream.readString();
		myPrivatePassword = stream.readString();
		
		myRandomAlgoritm = stream.readString();
		myRandomProvider = stream.readString();

		if (myKeyStorePassword.length() == 0)
			myKeyStorePassword = null;
		if (myTruststorePassword.length() == 0)
			myTruststorePassword = null;
		if (myPrivatePassword.length() == 0)
			myPrivatePassword = null;

		myEnabledCiphers = readCipherArray(stream, myEnabledCiphers);

		myConfiguredCiphers = readCipherArray(stream, myConfiguredCiphers);
		
		if ((b & 0x02) != 0)
			myCRL = stream.readString();
		
		if ((b & 0x04) != 0)
			myCRLClassName = stream.readString();
	}

	/**
	 * Reads a layout with no flag byte: the cert flag is a plain boolean, and no CRL, CRL class,
	 * provider or PKCS11 strings follow, so those fields stay as they were.
	 */
	public void readOrigExternal(fEventInputStream stream) throws IOException
	{
		super.readOrigExternal(stream);
		myClientCertRequired = stream.readBoolean();
		myKeyStore = stream.readString();
		myKeyStorePassword = stream.readString();
		myAlias = stream.readString();
		myTruststore = stream.readString();
		myTruststorePassword = stream.readString();
		myPrivatePassword = stream.readString();
		
		myRandomAlgoritm = stream.readString();
		myRandomProvider = stream.readString();
		
		// Empty passwords become null here as well, as in the other two readers.
		if (myKeyStorePassword.length() == 0)
			myKeyStorePassword = null;
		if (myTruststorePassword.length() == 0)
			myTruststorePassword = null;
		if (myPrivatePassword.length() == 0)
			myPrivatePassword = null;

		myEnabledCiphers = readCipherArray(stream, myEnabledCiphers);

		myConfiguredCiphers = readCipherArray(stream, myConfiguredCiphers);
	}	
}

package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.io.fConnectionSettings;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Key manager that always presents the certificate of one alias: the given one, or else the
 * process-wide fConnectionSettings.sCertificateAlias. Without either it lets the wrapped manager choose.
 */
public class fCustomKeyManager implements X509KeyManager
{
	private final X509KeyManager myManager;
	private final String myAlias;

	/**
	 * @param aManager the key manager over the key store
	 */
	public fCustomKeyManager(X509KeyManager aManager)
	{
		this(aManager, null);
	}

	/**
	 * @param aManager the key manager over the key store
	 * @param anAlias the alias to present
	 */
	public fCustomKeyManager(X509KeyManager aManager, String anAlias)
	{
		myManager = aManager;
		myAlias = anAlias;
	}

	private String getAlias()
	{
		// The own alias wins, and the static one is read on every call, so changing it affects
		// later handshakes. An empty own alias is not replaced by the static one: it yields null
		// and the wrapped manager chooses.
		String alias = myAlias != null ? myAlias : fConnectionSettings.sCertificateAlias;
		return (alias == null || alias.length() == 0) ? null : alias;
	}

	public String chooseClientAlias(String[] aKeyTypes, Principal[] anIssuers, Socket aSocket)
	{
		String alias = getAlias();
		// With an alias set, the key types, issuers and socket are ignored.
		return alias != null ? alias : myManager.chooseClientAlias(aKeyTypes, anIssuers, aSocket);
	}

	public String chooseServerAlias(String aKeyType, Principal[] anIssuers, Socket aSocket)
	{
		String alias = getAlias();
		return alias != null ? alias : myManager.chooseServerAlias(aKeyType, anIssuers, aSocket);
	}

	public X509Certificate[] getCertificateChain(String anAlias)
	{
		// Certificates and keys come from the wrapped manager under whichever alias was chosen.
		return myManager.getCertificateChain(anAlias);
	}

	public String[] getClientAliases(String aKeyType, Principal[] anIssuers)
	{
		return myManager.getClientAliases(aKeyType, anIssuers);
	}

	public String[] getServerAliases(String aKeyType, Principal[] anIssuers)
	{
		return myManager.getServerAliases(aKeyType, anIssuers);
	}

	public PrivateKey getPrivateKey(String anAlias)
	{
		return myManager.getPrivateKey(anAlias);
	}
}

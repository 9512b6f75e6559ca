/*
 * Stand-in for com.softwareag.security.jaas.login.SagAbstractLoginModule, a class of an outside
 * JAAS login library that no package registry serves. Written from its subclass
 * fSaslClientLoginModule: the JAAS LoginModule frame that fetches the SagCredentials, hands them
 * to authenticate() and, on commit, puts a SagUserPrincipal and the credentials in the Subject.
 */
package com.softwareag.security.jaas.login;

import com.softwareag.security.jaas.principals.SagUserPrincipal;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Base of login modules that check SagCredentials. Subclasses implement
 * {@link #authenticate(SagCredentials)} and {@link #initConfiguration()}.
 */
public abstract class SagAbstractLoginModule implements LoginModule
{
	/** "true" makes commit() add a SagUserPrincipal for the user; from option createUserPrincipal */
	protected String createUserPrincipal;
	/** The subject being logged in */
	protected Subject subject;
	/** The handler giving the credentials */
	protected CallbackHandler callbackHandler;

	private SagCredentials credentials;
	private SagUserPrincipal principal;
	private boolean succeeded;

	/**
	 * Resets the subclass's own state at initialisation.
	 */
	protected abstract void initConfiguration();

	/**
	 * @param credentials the credentials to check
	 * @return true if they are accepted by this module
	 */
	protected abstract boolean authenticate(SagCredentials credentials) throws LoginException;

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options)
	{
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		Object opt = options == null ? null : options.get("createUserPrincipal");
		this.createUserPrincipal = opt == null ? null : opt.toString();
		this.credentials = null;
		this.principal = null;
		this.succeeded = false;
		initConfiguration();
	}

	@Override
	public boolean login() throws LoginException
	{
		if (callbackHandler == null)
		{
			throw new LoginException("No CallbackHandler to obtain the credentials");
		}
		SagCallbackHandler.CredentialsCallback cb = new SagCallbackHandler.CredentialsCallback();
		try
		{
			callbackHandler.handle(new Callback[] { cb });
		}
		catch (Exception e)
		{
			throw new LoginException("Failed to obtain the credentials - " + e);
		}
		credentials = cb.getCredentials();
		if (credentials == null)
		{
			throw new LoginException("No credentials supplied");
		}
		succeeded = authenticate(credentials);
		if (!succeeded)
		{
			throw new FailedLoginException("Authentication failed for user=" + credentials.getUserName());
		}
		return true;
	}

	@Override
	public boolean commit() throws LoginException
	{
		if (!succeeded)
		{
			return false;
		}
		if ("true".equalsIgnoreCase(createUserPrincipal) && credentials.getUserName() != null)
		{
			principal = new SagUserPrincipal(credentials.getUserName());
			subject.getPrincipals().add(principal);
		}
		subject.getPrivateCredentials().add(credentials);
		return true;
	}

	@Override
	public boolean abort() throws LoginException
	{
		boolean had = succeeded;
		logout();
		return had;
	}

	@Override
	public boolean logout() throws LoginException
	{
		if (principal != null)
		{
			subject.getPrincipals().remove(principal);
		}
		if (credentials != null && subject != null)
		{
			subject.getPrivateCredentials().remove(credentials);
		}
		principal = null;
		credentials = null;
		succeeded = false;
		return true;
	}
}

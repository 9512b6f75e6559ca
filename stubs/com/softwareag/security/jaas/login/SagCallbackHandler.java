/*
 * Stand-in for com.softwareag.security.jaas.login.SagCallbackHandler, a class of an outside
 * JAAS login library that no package registry serves. Written from its callers
 * (fAuthentication, JaasHelper) and from SagAbstractLoginModule: a CallbackHandler that answers
 * from one SagCredentials.
 */
package com.softwareag.security.jaas.login;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers JAAS callbacks from the credentials it was built with: the whole credentials for a
 * {@link CredentialsCallback}, the user name for a NameCallback and the password for a
 * PasswordCallback.
 */
public class SagCallbackHandler implements CallbackHandler
{
	private final SagCredentials credentials;

	/**
	 * @param credentials the credentials to answer with
	 */
	public SagCallbackHandler(SagCredentials credentials)
	{
		this.credentials = credentials;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
	{
		for (Callback cb : callbacks)
		{
			if (cb instanceof CredentialsCallback)
			{
				((CredentialsCallback) cb).credentials = credentials;
			}
			else if (cb instanceof NameCallback)
			{
				((NameCallback) cb).setName(credentials.getUserName());
			}
			else if (cb instanceof PasswordCallback)
			{
				((PasswordCallback) cb).setPassword(credentials.getPassword());
			}
			else
			{
				throw new UnsupportedCallbackException(cb);
			}
		}
	}

	/**
	 * Asks the handler for the whole SagCredentials.
	 */
	public static class CredentialsCallback implements Callback
	{
		private SagCredentials credentials;

		/**
		 * @return the credentials the handler gave, or null
		 */
		public SagCredentials getCredentials()
		{
			return credentials;
		}
	}
}

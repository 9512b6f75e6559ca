package com.zalvavio.nirvana.client;

import java.net.Authenticator;

/**
 * Supplies the user name and password an HTTP proxy asks for when a session connects through it.
 * Subclasses override getPasswordAuthentication; register one with
 * nConstants.setProxyAuthenticatorHelper.
 */
public abstract class nProxyAuthenticatorHelper extends Authenticator
{
}

package com.zalvavio.foundation.security;

/**
 * Marks a factory of socket connections that the client login contexts can be given
 * (fDefaultLoginContext.myFactory, fSSLLoginContext.myFactory).
 */
public interface fSocketConnectionFactory
{
}

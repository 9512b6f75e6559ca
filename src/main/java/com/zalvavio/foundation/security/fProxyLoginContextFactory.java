/*
 * Subclass of fServerLoginContextFactory that adds nothing; its protected constructor allows
 * creation only within the package and by subclasses.
 */
package com.zalvavio.foundation.security;

/**
 * A specialized <code>fServerLoginContextFactory</code> class.
 */
public class fProxyLoginContextFactory extends fServerLoginContextFactory
{
    protected fProxyLoginContextFactory()
    {
        super();
    }
}

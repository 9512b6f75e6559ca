package com.zalvavio.foundation.drivers.jdk.v1_7;

/**
 * SSL context factory of the 1.7 (and later) JVMs: the JSSE one of 1.5.
 */
public class fSSLContext extends com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext
{
}

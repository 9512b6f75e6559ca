package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext;

/**
 * The SSL context factory used when no JVM-specific one loads: the standard JSSE one.
 */
public class fDefaultSSLContextFactory extends fSSLContext
{
}

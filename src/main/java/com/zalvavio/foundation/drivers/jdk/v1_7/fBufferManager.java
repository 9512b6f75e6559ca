package com.zalvavio.foundation.drivers.jdk.v1_7;

/**
 * Buffer pool of the 1.7 (and later) JVMs: the pool of 1.5.
 */
public class fBufferManager extends com.zalvavio.foundation.drivers.jdk.v1_5.fBufferManager
{
}

/*
 * Decides whether a connection of a given type, peer address and certificate chain is accepted.
 */
package com.zalvavio.foundation.security;

import java.net.SocketAddress;
import java.security.cert.Certificate;

public  interface fConnectionValidator
{
    public  boolean isValid(String connectionType, SocketAddress address, Certificate[] chain);
}

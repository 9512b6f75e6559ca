package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Answers a web policy-file request ("&lt;policy-file-request/&gt;") that arrives on a server
 * connection instead of a login.
 */
public interface fPolicyServerHandler
{
	/**
	 * @param driver the connection the request came on
	 * @param dis its input, positioned at the request
	 * @param dos its output
	 */
	void handlePolicyRequest(fDriver driver, fEventInputStream dis, fEventOutputStream dos) throws IOException, fException;
}

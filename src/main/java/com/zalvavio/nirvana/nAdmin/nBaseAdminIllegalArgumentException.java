/*
 * Checked exception whose message puts a fixed label before the supplied argument text.
 */
package com.zalvavio.nirvana.nAdmin;

public class nBaseAdminIllegalArgumentException extends Exception {

	public nBaseAdminIllegalArgumentException(String arg) {
		super("Illegal argument passed: " + arg);
	}
}

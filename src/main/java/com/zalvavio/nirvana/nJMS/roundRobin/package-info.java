/**
 * Marks the whole round-robin package as deprecated.
 */
@Deprecated
package com.zalvavio.nirvana.nJMS.roundRobin;

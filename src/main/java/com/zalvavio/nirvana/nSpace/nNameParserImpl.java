/*
 * Parses strings into nNameImpl using the configured separator; the constructor argument is
 * ignored.
 */
package com.zalvavio.nirvana.nSpace;

import javax.naming.Name;
import javax.naming.NameParser;

public class nNameParserImpl implements NameParser
{
	protected nNameParserImpl(Name n)
	{
	}

	@Override
	public nNameImpl parse(String s)
	{
		return new nNameImpl(s);
	}

}

package com.zalvavio.foundation.security.auth;

/**
 * A named value held by a directory for one user, such as PASSWORD or USERNAME.
 */
public class fAttribute
{
	private final String myName;
	private final Object myValue;

	/**
	 * @param name the attribute name
	 * @param value the value (String, char[] or byte[] for passwords)
	 */
	public fAttribute(String name, Object value)
	{
		// The name is kept as given; fMemoryDirectory upper-cases it before calling.
		myName = name;
		myValue = value;
	}

	/**
	 * @return the attribute name
	 */
	public String getName()
	{
		return myName;
	}

	/**
	 * @return the attribute value
	 */
	public Object getValue()
	{
		return myValue;
	}

	@Override
	public String toString()
	{
		// Never prints the value: it may be a password.
		return myName;
	}
}

/*
 * Implements a JNDI Name as an ordered list of string components, using system settings read once
 * when the class loads: flat mode, separator, case-insensitive comparison, native toString and an
 * alternative class. The static create method returns either a standard CompoundName or
 * CompositeName, or this class, which splits the string on the separator. Comparison, equality and
 * hashing all lower-case components when ignore-case is on, so they agree with each other.
 */
package com.zalvavio.nirvana.nSpace;

import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.CompoundName;
import javax.naming.InvalidNameException;
import javax.naming.Name;

public class nNameImpl implements Name {

	private static final long serialVersionUID = 1L;

	private static final boolean FLATNAMES =
			"Y".equalsIgnoreCase(fSystemConfiguration.getProperty(
			"Nirvana.jndi.name.flat"));

	/**
	 * In flat mode the separator is empty, so makeString joins components with nothing between
	 * them.
	 */
	static final String SEPARATOR =
	 FLATNAMES ? "" : fSystemConfiguration.getProperty(
			"Nirvana.jndi.name.separator", "/");

	private static final boolean IGNORECASE =
			"Y".equalsIgnoreCase(fSystemConfiguration.getProperty(
			"Nirvana.jndi.name.ignorecase"));
	
	private static final boolean NATIVE_TOSTRING =
			"Y".equalsIgnoreCase(fSystemConfiguration.getProperty(
			"Nirvana.jndi.name.nativetostring", "Y"));
	
	private static final String ALTCLASS =
			fSystemConfiguration.getProperty(
			"Nirvana.jndi.name.altclass");
	
	/**
	 * A null argument is treated as an empty string. An unset or "-" alternative class selects
	 * nNameImpl. Other values are matched against the simple class names without regard to case,
	 * and anything unmatched throws IllegalArgumentException.
	 */
	public static Name create(String parts) throws InvalidNameException
	{
      if (parts==null) parts = "";
		if (ALTCLASS != null && !"-".equals(ALTCLASS))
		{
			if (ALTCLASS.equalsIgnoreCase(
					CompoundName.class.getSimpleName()))
				return new CompoundName(parts, System.getProperties());
			else if (ALTCLASS.equalsIgnoreCase(
					CompositeName.class.getSimpleName()))
				return new CompositeName(parts);
			else
				throw new IllegalArgumentException("NameImpl: Invalid alternative-class setting - Nirvana.jndi.name.altclass="+ALTCLASS);
		}
		else
			return new nNameImpl(parts);
	}
	
	private final Vector<String> nameparts;

	public nNameImpl()
	{
		nameparts = new Vector<String>();
	}

	/**
	 * The parts argument must be non-null. With "/" as separator, "a/b" gives [a,b], "a//b" gives
	 * [a,"",b] and "/b" gives ["",b]. For "a/" the loop adds a and ends at offset 2, and because
	 * separatorAt is still 1 a trailing "" is appended, giving [a,""]. An empty string gives an
	 * empty name, except in flat mode, where it gives one empty component.
	 */
	public nNameImpl( String parts )
	{
		nameparts = new Vector<String>( );
		if (FLATNAMES)
			nameparts.add(parts);
		else
		{
			int offset =0, separatorAt=-1, end;
			while ( offset < parts.length() )
			{
				separatorAt =  parts.indexOf( SEPARATOR, offset );
				end = separatorAt == -1 ? parts.length() : separatorAt;
				nameparts.add( parts.substring( offset, end ) );
				offset = end + SEPARATOR.length() ;
			}
			if ( separatorAt != -1 )
			{
				// TrailingSeperator => trailing empty area.
				add( "" );
			}
		}
	}

	/**
	 * Copies components from p1 up to but not including p2; p1 must not exceed p2.
	 */
	private nNameImpl( Vector<String> parts, int p1, int p2 )
	{
		nameparts = new Vector<String>();
		int n=p1;
		while (n!=p2)
			nameparts.add(parts.get(n++));
	}

	@Override
	public Object clone()
	{
		return (new nNameImpl()).addAll(this);
	}

	/**
	 * Compares component by component. When all shared components are equal, the longer name sorts
	 * later, so [a,b] against [a] returns 1. Any non-Name argument returns -1.
	 */
	@Override
	public int compareTo(Object o)
	{
		if (((Object)this)==o)
			return 0;
		else if (!(o instanceof Name))
			return -1;
		Name rhs = (Name) o;
		int i=0;
		while (i!=nameparts.size())
		{
			if (rhs.size()==i)
				return 1;
			String a = (String) nameparts.get(i);
			String b = (String) rhs.get(i);
			if (IGNORECASE)
			{
				a = a.toLowerCase();
				b = b.toLowerCase();
			}
			int cmp = a.compareTo(b);
			if (cmp!=0)
				return cmp;
			i++;
		}
		if (rhs.size()>nameparts.size())
			return -1;
		else
			return 0;
	}

	@Override
	public boolean equals(Object o)
	{
		if (((Object)this)==o)
			return true;
		else if (!(o instanceof Name))
			return false;
		Name rhs = (Name) o;
		if (rhs.size()!=nameparts.size())
			return false;
		for (int i=0; i!=nameparts.size(); i++)
		{
			if (IGNORECASE)
			{
				if (!rhs.get(i).equalsIgnoreCase(
						nameparts.get(i)))
					return false;
			} else if (!rhs.get(i).equals(nameparts.get(i)))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		int sum=0;
		for (int i=0; i!=nameparts.size(); i++)
		{
			String s = (String) nameparts.get(i);
			if (IGNORECASE) s = s.toLowerCase();
			sum += s.hashCode();
		}
		return sum;
	}

	@Override
	public int size()
	{
		return nameparts.size();
	}

	@Override
	public boolean isEmpty()
	{
		return nameparts.isEmpty();
	}

	@Override
	public String get(int posn)
	{
		return (String) nameparts.elementAt(posn);
	}

	@Override
	public Enumeration<String> getAll()
	{
		return nameparts.elements();
	}

	@Override
	public nNameImpl getPrefix(int posn)
	{
		return new nNameImpl(nameparts, 0, posn);
	}

	@Override
	public nNameImpl getSuffix(int posn)
	{
		return new nNameImpl(nameparts, posn, nameparts.size());
	}

	@Override
	public boolean startsWith(Name n)
	{
		// The size check comes first so that getPrefix never reads past the end of the list.
		return n.size() <= nameparts.size() && getPrefix(n.size()).equals(n);
	}

	@Override
	public boolean endsWith(Name n)
	{
		// For example, [a,b,c] ends with [b,c] because the suffix is taken from position 3-2=1.
		return n.size() <= this.size() && getSuffix(this.size()-n.size()).equals(n);
	}

	@Override
	public nNameImpl addAll(Name n)
	{
		for (int i=0; i!=n.size(); i++)
			nameparts.add(n.get(i));
		return this;
	}

	@Override
	public nNameImpl addAll(int posn, Name n)
	{
		// Advancing posn after each insert keeps the added components in their original order.
		for (int i=0; i!=n.size(); i++)
			nameparts.insertElementAt(n.get(i), posn++);
		return this;
	}

	@Override
	public nNameImpl add(String s)
	{
		nameparts.add(s);
		return this;
	}

	@Override
	public nNameImpl add(int posn, String s)
	{
		nameparts.insertElementAt(s, posn);
		return this;
	}

	@Override
	public Object remove(int posn)
	{
		return nameparts.remove(posn);
	}

	@Override
	public String toString()
	{
		return makeString(this);
	}

	/**
	 * The same as calling toString except if NativeToString
	 * (Nirvana.jndi.name.nativetostring=Y) is enabled or the 
	 * name is one of our names then it returns the name's own
	 * toString; otherwise the parts are joined with the separator.
	 * 
	 * @param name name to convert to string.	
	 * @return string version
	 */
	public static String toString( Name name )
	{
		return ( NATIVE_TOSTRING || name instanceof nNameImpl )
				? name.toString() : makeString(name);
	}
	
	/**
	 * A single component is returned unchanged. Otherwise components are joined, so [a,""] becomes
	 * "a/", which parses back to [a,""].
	 */
	private static String makeString(Name name)
	{
		if (name.size()==0)
			return "";
		else if (name.size()==1)
			return name.get(0);
		StringBuilder buffer = new StringBuilder();
		for (int i=0; i!=name.size(); i++)
		{
			if (i!=0)
				buffer.append(SEPARATOR);
			buffer.append(name.get(i));
		}
		return buffer.toString();
	}

}

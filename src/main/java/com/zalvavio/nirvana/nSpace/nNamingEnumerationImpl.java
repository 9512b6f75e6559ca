/*
 * Holds elements added through add and returns them once in insertion order. The backing store is
 * cleared when the end is reached and on close.
 */
package com.zalvavio.nirvana.nSpace;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.naming.NamingEnumeration;

public class nNamingEnumerationImpl<T> implements NamingEnumeration<T>
{
private final Vector<T> elements = new Vector<T>();
private int enum_pos;

public void add(T object)
{
elements.add(object);
}

@Override
public boolean hasMoreElements()
{
// Reaching the end empties the store, so the elements cannot be read a second time.
if (enum_pos >= elements.size()) {
elements.clear();
return false;
} else
return true;
}

@Override
public T nextElement()
{
// Reading past the end throws, with the current position and size in the message.
if (!hasMoreElements())
throw new NoSuchElementException(getClass().getName() + "@" +
enum_pos + "/" + elements.size());
else
return elements.elementAt(enum_pos++);
}

@Override
public boolean hasMore()
{
return hasMoreElements();
}

@Override
public T next()
{
return nextElement();
}

@Override
public void close()
{
elements.clear();
}
}

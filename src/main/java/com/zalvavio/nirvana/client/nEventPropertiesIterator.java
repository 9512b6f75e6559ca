package com.zalvavio.nirvana.client;

/**
 * The iterator class for Nirvana Properties class
 * <P>
 * Equivalent of java.util.Iterator but hides fStringEntry and byte[] useage
 */
public class nEventPropertiesIterator<T>
    implements
    java.util.Iterator<T>
{
    protected java.util.Iterator it;
    protected int type;
    protected static final int KEY = 0;
    static final int VAL = 1;
    static final int SET = 2;

    /**
     * Properties iterator is an encapsulation of a java.util.Iterator.
     * It is set to perform a translation on return parameters
     * based on the request from the user.
     * @param i the iterator reference to encapsulate for event properties.
     * @param type the subtype of iterator
     */
    protected nEventPropertiesIterator( java.util.Iterator i, int type )
    {
        it = i;
        this.type = type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public T next()
    {
        Object next = it.next();
        // Entry set iterators return the raw Map.Entry, whose values still need
        // nEventPropertiesHelper.getValue to convert.
        if( type != SET )
        {
            return (T)nEventProperties.convertToClientClasses( next );
        }
        else
        {
            return (T)next;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove()
    {
        // Removal goes straight to the wrapped iterator, so it removes from the underlying
        // dictionary without notifying any listener.
        it.remove();
    }

    /**
     * Additional method over standard java.util.Iterator, takes an addtional
     * parameter to state whether a String is requested from the iterator.
     * If the caller does not request a pure String then the object will be
     * an generic binary wrapper
     * @param requestString if the caller requires only text content then this should be true.
     * @return the next object to be returned in the sequence.
     * @deprecated Replaced by normal next()
     */
    @Deprecated
    public Object next( boolean requestString )
    {
        // The unconverted object is returned in this case, even for key and value iterators.
        if( !requestString )
        {
            // requested binary object wrappers...
            return it.next();
        }
        else
        {
            return next();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext()
    {
        return it.hasNext();
    }
}

/*
 * Keeps a set of connections in an array that is never changed in place. Each add or remove builds
 * a new array and swaps it in with compareAndSet, retrying if another thread swapped first, so
 * readers and iterators work on a stable snapshot. isReversed makes new connections go at the
 * front instead of the end. The subject-list methods either do nothing or return null.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.io.fBaseConnection;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public class nConnectionArray implements nConnectionCollection
{    
    /**
     * Holds the current snapshot; arrays stored here are never changed after publication.
     */
    protected final AtomicReference<fBaseConnection[]> myArrayRef;
    protected final boolean isReversed;
    protected final String myFilter;

    public nConnectionArray(String filter, boolean isReversed)
    {
        myArrayRef = new AtomicReference<fBaseConnection[]>(new fBaseConnection[0]);
        this.isReversed = isReversed;
        this.myFilter = filter;
    }

    /**
     * Starts from the other collection's current array; later changes on either side swap in new
     * arrays, so the two then diverge.
     */
    public nConnectionArray(nConnectionArray other)
    {
        myArrayRef = new AtomicReference<fBaseConnection[]>();
        myArrayRef.lazySet(other.myArrayRef.get());
        isReversed = other.isReversed;
        myFilter = other.myFilter;
    }
    
    public final nConnectionCollection getInstance()
    {
        return this;
    }

    public String getFilter()
    {
        return myFilter;
    }

    /**
     * Iterates over the snapshot taken now; later adds and removes are not seen.
     */
    public final Iterator<fBaseConnection> iterator()
    {
        return new fConnectionIterator(getArray());
    }

    public final fBaseConnection[] getIterator(ByteArrayWrapper contentBytes)
    {
        return null;
    }

    public final void removeSubjectConnection(String subject, ByteArrayWrapper contentBytes, fBaseConnection connection)
    {
        // do nothing
    }

    public final void addToSubjectList(fBaseConnection connection)
    {
        // do nothing
    }

    public final int size()
    {
        return myArrayRef.get().length;
    }

    public boolean put(fBaseConnection obj)
    {
        if (isReversed)
            return addAtStart(obj);
        else
            return addAtEnd(obj);
    }

    public void put(fBaseConnection[] others)
    {
        for (int i = 0; i < others.length; i++)
            put(others[i]);
    }
    
    /**
     * Removes only the first element that is the same object, matched by identity and not equals.
     * For example, removing a from [a, b, a] gives [b, a]. Returns false on an empty array or no
     * match, and retries the whole copy if the swap fails.
     */
    public boolean remove(fBaseConnection obj)
    {
        while (true)
        {
            fBaseConnection[] current = myArrayRef.get();
            if (current.length == 0)
                return false;
            fBaseConnection newArray[] = new fBaseConnection[current.length-1];
            
            fBaseConnection match = null;
            int count = 0;
            for (int i = 0; i < current.length; i++)
            {
                if (obj == current[i] && match == null)
                    match = current[i];
                else if (count < newArray.length)
                    newArray[count++] = current[i];
            }
            if (match == null)
                return false;
            else if (myArrayRef.compareAndSet(current, newArray))
                return true;
            // else another thread has modified the array's pointer
        }
    }

    /**
     * Looks for an exact id match first and falls back to the first id starting with the given id.
     * For example, "12" removes "12" if present, otherwise "123". Returns the removed connection,
     * or null if neither pass matches.
     */
    public fBaseConnection removeConnection(String id, ByteArrayWrapper contentBytes, fBaseConnection obj)
    {
        while (true)
        {
            fBaseConnection match = null;
                    
            fBaseConnection[] current = myArrayRef.get();
            if (current.length == 0)
                return null;
            fBaseConnection[] newArray = new fBaseConnection[current.length-1];
            
            int count = 0;
            for (int i = 0; i < current.length; i++)
            {
                fBaseConnection con = current[i];
                if (con.getID().equals(id) && match == null)
                    match = current[i];
                else if (count < newArray.length)
                    newArray[count++] = current[i];
            }
            if (match == null)
            {
                // Resets the write position so the second pass rebuilds newArray from the start.
                count = 0;
                for (int i = 0; i < current.length; i++)
                {
                    fBaseConnection con = current[i];
                    if (con.getID().startsWith(id) && match == null)
                        match = current[i];
                    else if (count < newArray.length)
                        newArray[count++] = current[i];
                }
                if (match == null)
                    return null;
            }
            if (myArrayRef.compareAndSet(current, newArray))
                return match;
            // else another thread has modified the array's pointer
        }
    }

    /**
     * Accepts either a connection, compared by its id, or an id object compared with equals.
     * Returns the first match in the snapshot or null.
     */
    public fBaseConnection get(Object id)
    {
        fBaseConnection[] current = myArrayRef.get();
        for (int i = 0; i < current.length; i++)
        {
            if (id instanceof fBaseConnection)
            {
                fBaseConnection con = (fBaseConnection)id;
                if (con.getID().equals(current[i].getID()))
                    return current[i];
            }
            else if (id.equals(current[i].getID()))
                return current[i];
        }
        return null;
    }

    public fBaseConnection getConnection(Object obj)
    {
        return get(obj);
    }

    public final boolean containsConnection(Object obj)
    {
        return getConnection(obj) != null;
    }

    public boolean contains(Object obj)
    {
        return get(obj) != null;
    }

    public fBaseConnection[] getArray()
    {
        return myArrayRef.get();
    }

    public nConnectionArray[] getConnectionArrays()
    {
        return null;
    }

    public void clear()
    {
        // lazySet means other threads may see the old array for a short time after this returns.
        myArrayRef.lazySet(new fBaseConnection[0]);        
    }
    
    /**
     * Duplicates are not checked, so the same connection can be added twice; the result is always
     * true.
     */
    private final boolean addAtEnd(fBaseConnection obj)
    {
        while (true)
        {
            fBaseConnection[] current = myArrayRef.get();
            int len = current.length;
            fBaseConnection[] newArray = new fBaseConnection[len+1];
            System.arraycopy(current,0,newArray,0,current.length);
            newArray[len] = obj;
            
            if (myArrayRef.compareAndSet(current, newArray))
                return true;
            // else another thread has modified the array's pointer
        }
    }
    
    /**
     * Same retry scheme as addAtEnd, but shifts the existing entries up one slot so the new
     * connection is first.
     */
    private final boolean addAtStart(fBaseConnection obj)
    {
        while (true)
        {
            fBaseConnection[] istArray = myArrayRef.get();
            fBaseConnection[] newArray = new fBaseConnection[istArray.length+1];
            System.arraycopy(istArray,0,newArray,1,istArray.length);
            newArray[0] = obj;
            
            if (myArrayRef.compareAndSet(istArray, newArray))
                return true;
            // else another thread has modified the array's pointer
        }
    }

    /**
     * Plain cursor over a fixed array; remove does nothing, and next past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final class fConnectionIterator implements Iterator<fBaseConnection>
    {
        private fBaseConnection[] array;
        private int idx;
            
        public fConnectionIterator(fBaseConnection[] ar)
        {
            this.array = ar;
            this.idx = 0;
        }
    
        public boolean hasNext()
        {
            return idx < array.length;
        }
    
        public fBaseConnection next()
        {
            return array[idx++];
        }
    
        public void remove() {}
    }
}

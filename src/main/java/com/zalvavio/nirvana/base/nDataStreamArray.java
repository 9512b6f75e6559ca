/*
 * Keeps a copy-on-write array of mapped stream entries behind an AtomicReference. Each change
 * builds a new array and installs it with compareAndSet, retrying from a fresh read when another
 * thread swapped it first. Readers such as find, iterator, getArray and writeExternal therefore
 * work on one snapshot without locking. Each entry carries a map count. Adding the same stream
 * instance again raises that count, and deleting by name lowers it. An entry leaves the array only
 * when its count reaches zero.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Dynamic Array Container for maintaining Data Stream collections.
 * 
 */
public class nDataStreamArray
{
    private final AtomicReference<nMappedStream[]> myArrayRef;


	private String myName;


    public nDataStreamArray() 
	{
		myArrayRef = new AtomicReference<nMappedStream[]>( new nMappedStream[0] );
	}

	public void clear()
	{
		myArrayRef.lazySet( new nMappedStream[0] );
	}

	public void setName(String name) 
	{
		myName = name;
	}

	public boolean add( nDataStream dg )
	{
		return addAtEnd( dg );
	}

	public void add(nDataStream[] dsA)
	{
		for(nDataStream ds : dsA)
		{
			add(ds);
		}
	}

	public void del(nDataStream[] dsA)
	{
		for(nDataStream ds : dsA)
		{
			del(ds);
		}
	}

	/**
	 * Matches by name, not identity. For example, with an entry whose count is 2, one call lowers
	 * it to 1 and returns false while the entry stays. A second call lowers it to 0 and removes
	 * the entry.
	 */
	public boolean del( nDataStream ds )
	{
		// Unwraps a mapped entry so the name comparison uses the underlying stream.
		if(ds instanceof nMappedStream){
			ds =  ((nMappedStream)ds).getStream();
		}
	    
        while( true )
        {
            nMappedStream[] oldArray = myArrayRef.get();
            if ( oldArray.length == 0 )
            {
                // nothing here so we certainly didn't find it!
                return false;
            }
            // The new array is one slot shorter. The k guard stops overflow when no name matches:
            // with 3 entries, 2 are copied, and since found stays null the array is discarded.
            nMappedStream[] newArray = new nMappedStream[oldArray.length - 1];
            
            // we will remove the first match. there shouldn't be more than one
            nMappedStream found = null;
            for ( int j = 0, k = 0; j < oldArray.length; j++ )
            {
            	nMappedStream mDs = oldArray[j];
            	nDataStream dsMatch = mDs.getStream();
                if ( !ds.getName().equals( dsMatch.getName() ) )
                {
                    if ( k < newArray.length )
                        newArray[k++] = mDs;
                }
                else
                {
                    if ( mDs.decrementMapCount() == 0 )
                    {
                        found = mDs;
                        // skip to end by jumping out of the loop
                        System.arraycopy( oldArray, j + 1, newArray, k, newArray.length - k );
                        break;
                    }
                    
                    return false;
                }
            }
            if ( found != null )
            {
                // compareAndSet fails if another thread swapped the array; the map count is then
                // restored and the loop rebuilds from the fresh array.
                if ( myArrayRef.compareAndSet( oldArray, newArray ) )
                    return true;
                found.incrementMapCount();
            }
            else
                return false;
        }
	}

	/**
	 * Works like del(nDataStream) but takes a name and returns the removed underlying stream. It
	 * returns null when nothing matches or other mappings remain.
	 */
	public nDataStream remove( String finder )
	{
	    nMappedStream ret = null;
	    while (true)
	    {
            nMappedStream[] currentArray = myArrayRef.get();
            if (currentArray.length == 0)
                return null;
            
            nMappedStream[] newArray = new nMappedStream[currentArray.length - 1];
            ret = null;
            for (int i = 0, j = 0; i < currentArray.length; i++)
            {
            	nMappedStream ds = currentArray[i];
            	nDataStream dsDS = ds.getStream();
                if (!dsDS.getName().equals(finder))
                {
                    if (j < newArray.length)
                        newArray[j++] = ds;
                }
                else
                {
                    // The count has already been lowered when this returns null, so the entry
                    // stays with one mapping fewer.
                    if (ds.decrementMapCount() > 0)
                    {
                        return null;
                    }
                    
                    ret = ds;
                    // we're done; skip the rest
                    System.arraycopy( currentArray, i + 1, newArray, j, newArray.length - j );
                    break;
        
                }
            }
            
            if ( ret == null ) return null;
            if (myArrayRef.compareAndSet( currentArray, newArray ))
                break;
	    }
		return ret.getStream();
	}

	/**
	 * Installs the supplied array itself without copying it, retrying until compareAndSet
	 * succeeds. It always returns true.
	 */
	public boolean replace(nMappedStream[] cloneArray)
	{
		while (true)
		{
		    nMappedStream oldArray[] = myArrayRef.get();
		    if (myArrayRef.compareAndSet( oldArray, cloneArray ))
		        break;
		}
		return true;
	}


	/**
	 * Linear scan of the current snapshot. sName must not be null, because equals is called on it.
	 */
	public nDataStream find( String sName )
	{
	    for ( nMappedStream ds : myArrayRef.get() )
		{
			if ( sName.equals( ds.getName() ) )
				return ds.getStream();
		}
		return null;
	}

	public boolean contains( String name )
	{
		return find( name ) != null;
	}

	/**
	 * Returns the installed array itself, not a copy.
	 */
	public nMappedStream[] getArray()
	{
		return myArrayRef.get();
	}
	
	/**
	 * The iterator walks the snapshot taken now, so later adds and deletes are not seen.
	 */
	public Iterator<nDataStream> iterator()
	{
		return new nDataStreamIterator(getArray());
	}
	
	public int size()
	{
	    int intRet = 0;
	    nMappedStream myArray[] = getArray();
	    if (myArray != null)
	        intRet = myArray.length;
	    
	    return(intRet);
	}
	
	/**
	 * No entry count is written. Each entry is preceded only by a boolean that tells whether it
	 * wraps a data group.
	 */
	public void writeExternal(fEventOutputStream os) throws IOException {
		for (nMappedStream m : getArray())
		{
			// flag whether the entry wraps a data group
			os.writeBoolean(m.getStream() instanceof nDataGroup);
			m.writeExternal(os);
		}
	}
	/**
	 * Uses identity (==), unlike del, which matches by name. It returns true when a new entry is
	 * appended and false when an existing count is raised. For example, two entries plus a new
	 * stream give a length-3 array with the new entry at index 2.
	 */
	private boolean addAtEnd( nDataStream ds )
	{
	    while( true )
	    {
	        nMappedStream[] oldArray = myArrayRef.get();
	        int len = oldArray.length;
	        nMappedStream[] newArray = new nMappedStream[len + 1];
	        for ( int j = 0; j < oldArray.length; j++ )
            {
                // already present: just bump its map count
                if ( oldArray[j].getStream() == ds )
                {
                    oldArray[j].incrementMapCount();
                    return false;
                }
                newArray[j] = oldArray[j];
            }
            newArray[len] = new nMappedStream(ds);
            if ( myArrayRef.compareAndSet( oldArray, newArray ) )
                return true;
		}  
	}
	
	public static final class nDataStreamIterator implements Iterator<nDataStream>
	{
		private nMappedStream[] array;
		private int idx;

		public nDataStreamIterator(nMappedStream[] array) 
		{
			super();
			this.array = array;
			this.idx=0;
		
		}

		@Override
		public boolean hasNext() 
		{
			return idx<array.length;
		}

		@Override
		public nDataStream next() 
		{
			return array[idx++].getStream();
		}


		@Override
		public void remove() 
		{
			
		}

	}
}

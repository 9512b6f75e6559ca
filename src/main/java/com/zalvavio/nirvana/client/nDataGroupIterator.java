/*
 * Collects every stream reachable from a data group into a snapshot and then returns those streams
 * in list order. It recurses into child groups that are not closed. All collection happens in the
 * constructor, so streams added to the groups later are not seen. Streams pass through a HashSet,
 * so a stream reached through several groups appears once (by identity, since nDataStream does not
 * override equals), and the order follows the set's iteration.
 */
package com.zalvavio.nirvana.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class nDataGroupIterator implements Iterator<nDataStream>
{
    private final ArrayList<nDataStream> streams = new ArrayList<nDataStream>();

    private int iteratorIndex = 0;

    public nDataGroupIterator(nDataGroup myGroup)
    {
        HashSet<nDataStream> streamsFound = new HashSet<nDataStream>();
        this.addStreams(myGroup, streamsFound);
        this.streams.addAll(streamsFound);
    }

    private void addStreams(nDataGroup myGroup, HashSet<nDataStream> streamsFound)
    {
        ArrayList<nDataGroup> aGroups = new ArrayList<nDataGroup>();
        // Streams go straight into the set, child groups are walked recursively
        myGroup.populate(streamsFound, aGroups);
        for (int j = 0; j != aGroups.size(); ++j)
        {
            nDataGroup aGroup = aGroups.get(j);
            // A closed child is skipped together with all of its descendants; the root group is
            // read whether or not it is closed.
            if (aGroup.isClosed() == false)
            {
                addStreams(aGroup, streamsFound);
            }
        }
    }

    public boolean hasNext()
    {
        return (iteratorIndex != streams.size());
    }

    public nDataStream next()
    {
        // Calling this past the end throws IndexOutOfBoundsException from the list, so callers
        // check hasNext first.
        return streams.get(iteratorIndex++);
    }

    public void remove()
    {
        throw new UnsupportedOperationException("This iterator does not support the remove method");
    }

}

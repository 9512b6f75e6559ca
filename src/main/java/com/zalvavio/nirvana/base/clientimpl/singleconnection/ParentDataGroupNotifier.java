/*
 * Tells every data group in a given iterator that contains the source group, directly or through
 * nested groups, that a stream was added to it or removed from it. Each public entry point picks
 * one of two Notifier strategies and hands it to a single shared traversal. For each candidate
 * parent, the traversal checks containment recursively, fetches the parent's listener through the
 * helper and invokes the chosen notifier. A deleted-group exception is logged and the loop
 * continues with the next parent.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.nirvana.base.clientimpl.nDataGroupManagerHelper;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupDeletedException;
import com.zalvavio.nirvana.client.nDataGroupListener;
import com.zalvavio.nirvana.client.nDataStream;

import java.util.Iterator;

class ParentDataGroupNotifier
{
    private static void notifyParents(Iterator<nDataGroup> iterator, nDataGroup dataGroup, Notifier notifier, nDataStream dataStream, boolean hasChannel, nDataGroupManagerHelper helper)
    {
        while (iterator.hasNext())
        {
            nDataGroup parent = iterator.next();
            
            // Groups are compared by name, not identity, so an entry named like the source group
            // is never notified as its own parent.
            if (parent.getName().equals(dataGroup.getName()) == false)
            {
                try
                {
                    // The try covers both the containment test and the listener call, so either
                    // one throwing nDataGroupDeletedException only skips this parent.
                    if (shouldNotify(parent, dataGroup))
                    {
                        nDataGroupListener listener = helper.getListener(parent);
                        
                        // Parents with no registered listener are passed over silently.
                        if (listener != null)
                        {                            
                            notifier.notifyParent(listener, parent, dataStream, hasChannel);
                        }
                    }
                }
                catch (nDataGroupDeletedException e)
                {
                    Constants.logger.warn(e);
                }
            }
        }
    }
    
    static void notifyStreamAdded(Iterator<nDataGroup> iterator, nDataGroup dataGroup, nDataStream dataStream, boolean hasChannel, nDataGroupManagerHelper helper)
    {
        notifyParents(iterator, dataGroup, DATA_STREAM_ADDED_NOTIFIER, dataStream, hasChannel, helper);
    }

    static void notifyStreamDeleted(Iterator<nDataGroup> iterator, nDataGroup dataGroup, nDataStream dataStream, boolean hasChannel, nDataGroupManagerHelper helper)
    {
        notifyParents(iterator, dataGroup, DATA_STREAM_DELETED_NOTIFIER, dataStream, hasChannel, helper);
    }
    
    /**
     * Returns true if lhs holds rhs directly, or else if any group nested in lhs holds it at any
     * depth. For example, with A containing B and B containing C, shouldNotify(A, C) finds that A
     * lacks C, recurses into B, finds C there and returns true.
     */
    private static boolean shouldNotify(nDataGroup lhs, nDataGroup rhs) throws nDataGroupDeletedException
    {
        if (lhs.contains(rhs))
        {
            return true;
        }
        else
        {
            // recurse...
            Iterator<nDataGroup> iterator = lhs.getGroups();
            
            boolean shouldNotify = false;
            
            while (iterator.hasNext())
            {
                nDataGroup dataGroup = iterator.next();

                // The || short-circuits, so after the first match no further recursion happens,
                // though the iterator is still advanced to its end.
                shouldNotify = shouldNotify || shouldNotify(dataGroup, rhs);
            }
            
            return shouldNotify;
        }
    }
    
    /**
     * Lets one traversal serve both the add and the delete event; each subclass only chooses which
     * listener callback to call.
     */
    private static abstract class Notifier
    {
        abstract void notifyParent(nDataGroupListener listener, nDataGroup dataGroup, nDataStream dataStream, boolean hasChannel) throws nDataGroupDeletedException;
    }
    
    private static final Notifier DATA_STREAM_DELETED_NOTIFIER = new Notifier()
    {
        @Override
        void notifyParent(nDataGroupListener listener, nDataGroup dataGroup, nDataStream dataStream, boolean hasChannel) throws nDataGroupDeletedException
        {
            // The parent's size at notification time is passed along, and only the delete callback
            // also receives hasChannel.
            listener.deletedStream(dataGroup, dataStream, dataGroup.size(), hasChannel);
        }        
    };
    
    private static final Notifier DATA_STREAM_ADDED_NOTIFIER = new Notifier()
    {
        @Override
        void notifyParent(nDataGroupListener listener, nDataGroup dataGroup, nDataStream dataStream, boolean hasChannel) throws nDataGroupDeletedException
        {
            // The add callback takes no hasChannel argument, so that flag is dropped for
            // additions.
            listener.addedStream(dataGroup, dataStream, dataGroup.size());
        }        
    };
}

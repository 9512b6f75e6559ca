package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.nAdmin.nRemoteInterestEntry;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This event defines events needed for the administration of Remote Server Interest Plugin
 */
public class nRemoteInterestEvent extends nSynchronousAdmin implements Iterable<nRemoteInterestEntry>
{
    /** Add a set of remote interest entries to the plugin */
    public static final int ADD = 0;
    /** Remove a set of remote interest entries from the plugin */
    public static final int DELETE = 1;
    /** Retrieve a set of remote interest entries from the plugin */
    public static final int GET = 2;
    /** Replace an existing remote interest entry with an updated interest */
    public static final int REPLACE = 3;
    /** The list of remote interest entries being sent */
    private Collection<nRemoteInterestEntry> remoteInterestEntries = new LinkedList<nRemoteInterestEntry>();
    /** The command to execute on the plugin */
    private int myCommand;
    /**
     * Constructor
     */
    public nRemoteInterestEvent()
    {
        // Event id 111. The no-argument form leaves myCommand at 0, which equals ADD.
        super(111);
    }

    /**
     * Constructor
     * @param command the command to execute
     */
    public nRemoteInterestEvent(int command)
    {
        // Every constructor chains back to this() so the event id is always set.
        this();
        myCommand = command;
    }

    /**
     * Constructor
     * @param command the command to execute
     * @param entry a remote interest entry
     */
    public nRemoteInterestEvent(int command, nRemoteInterestEntry entry)
    {
        this(command);
        // The entry is added as given, and a null entry is not rejected here.
        remoteInterestEntries.add(entry);
    }

    /**
     * Constructor
     * @param command the command to execute
     * @param c a collection of remote interest entries
     */
    public nRemoteInterestEvent(int command, Collection<nRemoteInterestEntry> c)
    {
        this(command);
        // The entries are copied into this event's own list, so later changes to c are not seen.
        this.remoteInterestEntries.addAll(c);
    }

    /**
     * Constructor
     * @param command the command to execute
     * @param realmName the realm name 
     * @param notifyRemoteServerOfSubject whether the remote server is notified of the subject
     * @param notifyLocalServerOfSubject whether the local server is notified of the subject
     */
    public nRemoteInterestEvent(int command, String realmName, boolean notifyRemoteServerOfSubject, boolean notifyLocalServerOfSubject)
    {
        this(command);
        remoteInterestEntries.add(new nRemoteInterestEntry(realmName, notifyRemoteServerOfSubject, notifyLocalServerOfSubject));
    }

    /**
     * Returns the command to execute
     * @return the command to execute
     */
    public int getCommand()
    {
        return myCommand;
    }

    /**
     * @see java.lang.Iterable#iterator()
     */
    public Iterator<nRemoteInterestEntry> iterator()
    {
        // The iterator runs over the live list, so calling clearEntries or addEntries during
        // iteration can break it.
        return remoteInterestEntries.iterator();
    }
    
    /**
     * Returns the number of remote subject interest entries
     * @return the number of remote subject interest entries
     */
    public int iteratorSize()
    {
        return remoteInterestEntries.size();
    }
    
    /**
     * Clear the remote subject interest entries
     */
    public void clearEntries()
    {
        remoteInterestEntries.clear();
    }
    
    /**
     * Add a set of remote subject interest entries
     * @param c a set of remote subject interest entries
     */
    public void addEntries(Collection<nRemoteInterestEntry> c)
    {
        remoteInterestEntries.addAll(c);   
    }
    
    /**
     * Get the set of remote subject interest entries
     * @return the set of remote subject interest entries
     * @exclude
     */
    public Collection<nRemoteInterestEntry> getEntries()
    {
        // Returns the internal list itself. Changes made through it alter what writeExternal
        // sends.
        return remoteInterestEntries;
    }

    /**
     * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin#readExternal(fEventInputStream)
     */
    public void readExternal(fEventInputStream stream) throws IOException
    {
        super.readExternal(stream);
        // Command, then count, then entries. Entries are appended to any already held, so reading
        // into a used event keeps the old ones.
        myCommand = stream.readInt();
        int size = stream.readInt();
        for (int i = 0; i < size; i++)
        {
            // Each entry is rebuilt by readEntry, which must accept what
            // nRemoteInterestEntry.writeExternal wrote.
            nRemoteInterestEntry c = nRemoteInterestEntry.readEntry(stream);
            remoteInterestEntries.add(c);
        }
    }

    /**
     * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin#writeExternal(fEventOutputStream)
     * @exclude
     */
    public void writeExternal(fEventOutputStream stream) throws IOException
    {
        super.writeExternal(stream);
        stream.writeInt(myCommand);
        // The count is taken from the same list that is iterated next, so both always agree.
        stream.writeInt(remoteInterestEntries.size());
        for (nRemoteInterestEntry c : remoteInterestEntries)
        {
            c.writeExternal(stream);
        }
    }

    /**
     * Get event name.
     * @return the event name
     * @exclude
     */
    public String getEventName()
    {
        return "Remote Interest Management Event";
    }
}

/*
 * Observable view of one durable connection's status, held in an fStoreIndexConnectionStatus. The
 * getters read straight from that status. update merges in a newer status and notifies observers
 * only when it differs.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.store.index.fStoreIndexConnectionStatus;

import java.util.Observable;

public class nDurableConnectionNode extends Observable
{

    private fStoreIndexConnectionStatus myStatus;
    
    public long getTransactionDepth()
    {
        return myStatus.getTransactionDepth();
    }
    public long getLastReadTime()
    {
        return myStatus.getLastRead();
    }
    public long getLastAck()
    {
        return myStatus.getLastAck();
    }
    public long getEventsAcked()
    {
        return myStatus.getEventsAcked();
    }
    public long getEventsRolled()
    {
        return myStatus.getEventsRolled();
    }
    public int getWindowSize()
    {
        return myStatus.getWindowSize();
    }
    public boolean isAsync()
    {
        return myStatus.isAsync();
    }
    public String getId()
    {
        return myStatus.getUniqueID();
    }
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ID:").append(getId());
        sb.append(" Outstanding TX:").append(getTransactionDepth());
        // Shows the time since the last read rather than the raw timestamp, so a current time of
        // 10000 and a last read at 9400 prints 600.
        sb.append(" Last Read:").append(System.currentTimeMillis()-getLastReadTime());
        sb.append(" Acked:").append(getEventsAcked());
        sb.append(" RolledBack:").append(getEventsRolled());
        sb.append(" WindowSize:").append(getWindowSize());
        sb.append(" isAsync:").append(isAsync());
        return sb.toString();
    }
    protected nDurableConnectionNode(fStoreIndexConnectionStatus status)
    {
        myStatus = status;
    }
    /**
     * An unchanged status leaves observers untouched. On a change, the held status is updated in
     * place and observers receive this node as the argument.
     */
    protected void update(fStoreIndexConnectionStatus status)
    {
        if(myStatus.changes(status))
        {
            myStatus.update(status);
            setChanged();
            notifyObservers(this);
        }
    }
}

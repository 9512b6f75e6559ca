/*
 * Tree leaf for a queue: it reports itself as a queue and not a channel, keeps the client nQueue
 * as its base, and removes itself by delegating to the enclosing realm node.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

public class nQueueNode extends nLeafNode
{
    private nQueue myClientQueue;
    
    @Override
    public void remove(final boolean encrypt) throws nUnsupportedRemoveException, nNodeException {
        nNode parent;
        // Climbs parent links to the enclosing realm node, which performs the deletion.
        for (parent = this.getParent(); !(parent instanceof nRealmNode); parent = parent.getParent()) {}
        final nRealmNode realm = (nRealmNode)parent;
        try {
            realm.delLeafNode(this);
        }
        catch (nBaseClientException ex) {
            // The client exception is rewrapped as nNodeException, keeping only its message.
            throw new nNodeException(ex.getMessage());
        }
    }
    
    @Override
    public boolean isChannel() {
        return false;
    }
    
    @Override
    public boolean isQueue() {
        return true;
    }
    
    @Override
    protected nAbstractChannel getBase() {
        return this.myClientQueue;
    }
    
    @Override
    protected void setBase(final nAbstractChannel base) {
        this.myClientQueue = (nQueue)base;
    }
    
    protected nQueueNode(final String name, final nSecureChannel channel, final nNode parent) {
        super(name, channel, parent);
        try {
            // A failed fetch is ignored, leaving myClientQueue null until setBase assigns one.
            this.myClientQueue = this.myRealm.mySession.getQueue(this.myChannel.getAttributes());
        }
        catch (Exception ex) {}
    }
    
    @Override
    protected void getJoinDetailsFromServer() throws nBaseAdminException {
    }
}

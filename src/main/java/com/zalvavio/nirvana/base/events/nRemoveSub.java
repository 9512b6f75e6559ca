/*
 * Unsubscribe request, event type 17, that adds a name id and a connection id to the channel
 * attribute data handled by its superclass. On the wire come the superclass fields, then the name
 * id as a long, then the connection id as a string. performRead must read them in the same order
 * that performWrite writes them.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nRemoveSub extends nCachedChannelAttributes {
    private long myNameId;
    private String myConnectionId;
    
    public nRemoveSub() {
        super(17);
    }

    public nRemoveSub(long myChannelAttributeId, long myNameId) {
        super(17, myChannelAttributeId);
        this.myNameId = myNameId;
    }

    /**
     * Copies the channel attribute id, name id and request id from the given request. The
     * connection id and synchronous flag are not copied, so the copy starts with a null connection
     * id and the default synchronous setting.
     */
    public nRemoveSub(nRemoveSub removeSubscriptionRequest) {
        super(17, removeSubscriptionRequest.myChannelAttributeId);
        this.myNameId = removeSubscriptionRequest.myNameId;
        this.myUniqueRequestId = removeSubscriptionRequest.myUniqueRequestId;
    }
    
    public String getConnectionId() {
        return myConnectionId;
    }

    public void setConnectionId(String connectionId) {
        this.myConnectionId = connectionId;
    }

    @Override
	public boolean isSynchronous()
	{
		return this.isSync;
	}

	public void setSynchronous(boolean to)
	{
	    this.isSync = to;
	}
	
    public void setNameId(long nameId) {
        this.myNameId = nameId;
    }
    
    public long getNameId() {
        return this.myNameId;
    }

    public String toString() {
        return "nRemoveSub : " + myConnectionId;
    }
    
    public String getEventName() {
        return "Unsubscribe";
    }

    protected void performRead(fEventInputStream _inputStream) throws IOException {
        super.performRead(_inputStream);
        this.myNameId = _inputStream.readLong();
        this.myConnectionId = _inputStream.readString();
    }

    protected void performWrite(fEventOutputStream _outputStream) throws IOException {
        super.performWrite(_outputStream);
        _outputStream.writeLong(this.myNameId);
        _outputStream.writeString(this.myConnectionId);
    }
}

package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fSSLDriver;
import com.zalvavio.foundation.drivers.fSubjectHelper;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.drivers.nio.ssl.SSLChannel;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;

import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;

/**
 * Runs the same channel driver over a TLS channel. It reports itself as protocol string 2 and as
 * secure. It reads the peer's identity and session from the SSLChannel inside its PacketChannel.
 * Every SSL-specific call casts the PacketChannel's Channel to SSLChannel, so the ChannelFactory
 * passed in has to produce one, or a ClassCastException follows.
 */
public class fSSLChannelDriver extends fChannelDriver implements fSSLDriver
{
    /**
     * Starts as true in the constructor and is passed to fSubjectHelper when the subject is
     * extracted.
     */
    private boolean requireClientAuth;

    public fSSLChannelDriver(SocketChannel channel, fLoginContext aContext, SelectorThread aMonitor, fBufferManagement aBufferManager,  ChannelFactory aFact) throws Exception
    {
        super(channel, aContext, aMonitor, aBufferManager, aFact);
        myType = fConnectionDetails.getProtocolString(2);
        requireClientAuth = true;
    }
    
    public void setRequireClientAuth(boolean b)
    {
        requireClientAuth = b;
    }

    public fSubject getSubject()
    {
        // The subject is extracted from the SSL session only when the superclass has none. It is
        // stored in mySubject so that later calls can reuse it.
        fSubject retSub = super.getSubject();
        
        if(retSub==null)
        {
            mySubject = fSubjectHelper.extractSubject("",myChannel.socket(),((SSLChannel)myPacketChannel.getChannel()).getSession(),requireClientAuth,myAuthHandler);
            retSub=mySubject;
        }
        
        return retSub;
    }
    
    /* (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fSSLDriver#getSSLSession()
     */
    public SSLSession getSSLSession()
    {
        return ((SSLChannel)getChannel()).getSession();
    }
    
    public boolean isSecure()
    {
        return true;
    }

	/**
	 * Handshake listeners register directly on the underlying SSLChannel.
	 */
	public void addHandshakeCompletedListener(HandshakeCompletedListener aListener) 
	{
		((SSLChannel)myPacketChannel.getChannel()).addHandshakeCompletedListener(aListener);
		
	}

	public void removeHandshakeCompletedListener(HandshakeCompletedListener aListener) 
	{
		((SSLChannel)myPacketChannel.getChannel()).removeHandshakeCompletedListener(aListener);
	}
}

package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.client.nEventProperties;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

public class ObjectMessageImpl extends MessageImpl implements ObjectMessage
{
    /**
     * Read once when the class loads, from JMSObjectMessageDebug, defaulting to false. When true,
     * a ClassNotFoundException in getObject prints the class loader chain.
     */
    static final boolean sClassLoaderDebug = Boolean.parseBoolean(fSystemConfiguration.getProperty("JMSObjectMessageDebug", "false"));
    private ObjectOutputStream oos = null;
    private ObjectInputStream ois = null;
    /**
     * True only after a non-null object has been written or a non-empty buffer received. While
     * false, getObject returns null.
     */
    private boolean isSet = false;
    
    public ObjectMessageImpl()
    {
        // ObjectOutputStream writes its stream header on construction, so baos already holds bytes
        // before any object is set.
        super((byte) 3);
        if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
        try
        {
            baos = allocateOutputStream();
            oos = new ObjectOutputStream(baos);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    protected ObjectMessageImpl(nEventProperties props)
    {
        super((byte) 3,props);
        if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
        try
        {
            baos = allocateOutputStream();
            oos = new ObjectOutputStream(baos);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Set the serializable object containing this message's data.  It is important to note that an <CODE>ObjectMessage</CODE> contains a
     * snapshot of the object at the time <CODE>setObject()</CODE> is called; subsequent modifications of the object will have no effect on the
     * <CODE>ObjectMessage</CODE> body.
     *
     * @param object The object to set in this ObjectMessage.
     *
     * @throws javax.jms.JMSException        If JMS fails to set an object due to some internal error.
     * @throws MessageNotWriteableException  If the message is in read-only mode.
     */
    public void setObject(Serializable object) throws MessageNotWriteableException, javax.jms.JMSException, MessageFormatException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setObject()");
        if ((isConsumed == true) && (readOnly == true)) throw new MessageNotWriteableException("Can't write to a consumed message");
        try
        {
            // Each call starts a fresh stream, so the body holds only the latest object. It is
            // serialised now, which gives the snapshot behaviour described above.
            baos = allocateOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);      
            oos.flush();
            // Clearing buffer makes prepareRead rebuild its input from the newly written bytes.
            buffer = null;
            // A null object is still written to the stream but does not set isSet.
            if(object != null) {
              isSet = true;
            }
        }
        catch (Exception e)
        {
            JMSException jmse = new JMSException("can't create objectmessage ");
            jmse.setLinkedException(e);
            throw jmse;
        }
    }

    /**
     * Get the serializable object containing this message's data.  The default value is null.
     *
     * @return The serializable object containing this message's data.
     *
     * @throws javax.jms.JMSException If JMS fails to get an object due to some internal error.
     */
    public Serializable getObject() throws javax.jms.JMSException, MessageFormatException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "  +this.getClass().getSimpleName()+".getObject()");
        try
        {   
            // Rebuilds the input stream from the start of the buffer. Each call therefore
            // deserialises a new copy of the object.
            prepareRead();
            if( !isSet ) {
              return null;
            } else {
              return (Serializable) ois.readObject();
            }
        }
        catch (ClassNotFoundException e)
        {
        	if ( sClassLoaderDebug )
        	{
	        	e.printStackTrace( System.err );
	        	System.err.println( "Using ClassLoader : " + getClass().getClassLoader().toString() );
	        	ClassLoader cl = getClass().getClassLoader().getParent();
	        	// Walks up the parent chain, stopping at a null parent or a loader that is its own
	        	// parent.
	        	while ( cl != null )
	        	{
	        		System.err.println( "Parent ClassLoader : " + cl.getClass().toString() );
	        		if ( cl.getClass() == null || cl.getParent() == cl )
	        		{
	        			cl = null;
	        		}
	        		else
	        		{
	        			cl = cl.getParent();
	        		}
	        	}
        		cl = Thread.currentThread().getContextClassLoader();
        		if ( cl != null )
        		{
        			System.err.println( "Thread Context Class Loader : " + cl.getClass().toString() );
        		}
        	}
            javax.jms.JMSException jmse = new javax.jms.JMSException("ObjectMessage: Class Not Found:" + e.getMessage());
            jmse.setLinkedException(e);
            throw jmse;
        }
        catch (EOFException e)
        {
            // Running out of bytes is reported as MessageEOFException rather than a generic
            // JMSException.
            MessageEOFException jmse = new MessageEOFException("Message not readable");
            jmse.setLinkedException(e);
            throw jmse;

        }
        catch (Exception e)
        {
            javax.jms.JMSException jmse = new javax.jms.JMSException("ObjectMessage: can't get object");
            jmse.setLinkedException(e);
            throw jmse;
        }
    }

    /**
      This method clears out the body of the message. This does not clear the headers or properties.
      @throws JMSException
    */
    public void clearBody() throws JMSException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".clearBody()");
        try 
        {
            // Streams are closed and released only for a consumed message that has an output
            // stream. In every case a new stream is set up below.
            if ((isConsumed == true) && (baos != null))
            {
                try
                {
                    baos.close();
                    releaseStreams();
                }
                catch (Exception e)
                {
                } 
            }
            baos = allocateOutputStream();
            oos = allocateObjectOutStream(baos);
            buffer = null;
            readOnly = false;
            // After a clear, getObject returns null until a new object is set.
            isSet = false;
        } catch (Exception e) {}
    }
    
    private void prepareRead() throws MessageNotReadableException
    {
        try
        {
            // Prefers received bytes. If there are none, it uses whatever has been written to baos
            // so far, and if there is no stream at all, an empty array.
            if (buffer==null)
            {
                if(baos!=null) {
                    buffer= baos.toByteArray();
                } else {
                    buffer=new byte[0];
                }
            }
            // Always start reading from the beginning of the buffer
            bais = MessageImpl.allocateInputStream(buffer);
            ois = allocateObjectInStream(bais);
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Sets up the message body on this message by wrapping a provided byte array.  
     * @param buffer The byte array for this message.
     */
    protected void setBuffer(byte[] buffer)
    {
        try
        {
            this.buffer = buffer;
            bais = MessageImpl.allocateInputStream(this.buffer);
            ois = allocateObjectInStream(bais);
            // An empty buffer leaves isSet unchanged.
            if(this.buffer.length>0) {
              isSet=true;
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
    /**
     * This method gets a copy of the message body.
     * @return A new byte array containing a copy of this message's body.
     */
    protected byte[] getBuffer()
    {
        try
        {
            // The flush pushes any buffered serialised data into baos before the bytes are copied
            // out.
            oos.flush();
            isSent=true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }
}

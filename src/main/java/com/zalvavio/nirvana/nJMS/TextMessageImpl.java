/*
 * Holds a JMS text body in two forms: the String in myString and its encoded bytes in the
 * inherited output stream baos. setText encodes the text into baos with the shared string
 * encoding, and init decodes the inherited buffer back into myString. getBuffer picks which bytes
 * to hand out: the received buffer for a consumed message, otherwise what setText wrote.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fObjectIds;
import com.zalvavio.nirvana.client.nEventProperties;

import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

public class TextMessageImpl extends MessageImpl implements TextMessage
{

	/**
	 * Cached text body; null means no text has been set or decoded.
	 */
	String myString = null;

	public TextMessageImpl()
	{
		super((byte) 5);
		baos = allocateOutputStream();
	}

	protected TextMessageImpl(nEventProperties p)
	{
		super((byte) 5, p);

		baos = allocateOutputStream();;
	}

	protected void init()
	{
		try
		{
			// Uses the same encoding as setText, so text written and read back matches; if
			// decoding throws, myString keeps its earlier value.
			myString = new String(buffer, fObjectIds.sc_StringEncoding);
		}
		catch(Exception e)
		{ 
		}
	}

	/* (non-Javadoc)
	 * @see javax.jms.TextMessage#getText()
	 */
	public String getText()  throws javax.jms.JMSException
	{
		return myString;
	}

	public void clearBody() throws javax.jms.JMSException,MessageNotWriteableException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".clearBody()");

		super.clearBody();
		myString = null;
		if(baos!=null)baos.reset();
	}
	/* (non-Javadoc)
	 * @see javax.jms.TextMessage#setText(java.lang.String)
	 */
	public void setText(String s) throws javax.jms.JMSException, MessageNotWriteableException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".setText()");
		// Writing is refused only when the message is both consumed and read-only.
		if (isConsumed && readOnly)
		{

			throw new MessageNotWriteableException(
					"TextMessageImpl: Can't write to consumed event");
		}
		// baos.write appends, so the old bytes must be cleared first or a second setText would
		// leave both texts in the stream.
		if(myString!=null)clearBody();
		if(s!=null)
		{
			if(baos==null)baos = allocateOutputStream();

			myString = s;
			try 
			{
				baos.write(myString.getBytes(fObjectIds.sc_StringEncoding));
			}
			catch (Exception e) 
			{
				throw new javax.jms.JMSException(e.getMessage());
			}
		}
		else
		{
			myString = null;
		}


	}	

	protected byte[] getBuffer() 
	{
		// Fetching the bytes also marks the message as sent.
		isSent = true;
		if(baos!=null)
		{
			if(isConsumed)return buffer;
			else
				return baos.toByteArray();
		}
		else
			return buffer;
	}
}

package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.client.nEventProperties;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;

import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

/**
 * MapMessageImpl is the implementation of the JMS MapMessage interface.
 */
public class MapMessageImpl extends MessageImpl implements MapMessage
{
    private static int pos = 0;
    /**
     * Holds the body entries. clearBody and setBuffer replace it with a new object instead of
     * emptying it.
     */
    protected nJmsEventProperties map = null;
    
    /**
     * Builds an empty writable body. If stream setup throws, the error is ignored, and getBuffer
     * allocates a stream later whenever baos is still null.
     */
    public MapMessageImpl()
    {
        super((byte) 1);
        if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
        map = new nJmsEventProperties();
        try 
        {
            baos = allocateOutputStream();
            eos = new fEventOutputStream(baos, nEventFactory.getDefault(),true);
        } 
        catch (Exception e)
        {
        }
    }
    
    /**
     * This constructor creates no map, so map stays null until setBuffer fills it. setBuffer must
     * run before any getter or setter is used.
     */
    protected MapMessageImpl(nEventProperties props)
    {
        super((byte) 1,props);
    }

    /**
     * Opens an event input stream over the current buffer. A failure is ignored and leaves eis as
     * it was.
     */
    protected void init()
    {
        try
        {
            eis = MessageImpl.allocateEventInStream(buffer);
        }
        catch (Exception e)
        {
        }

    }
    
    /**
     * Return the boolean value with the given name.
     *
     * @param name Name of the boolean.
     * @return     The boolean value with the given name.
     *
     * @throws javax.jms.JMSException       If JMS fails to getBoolean due to
     *                                      some internal error.
     * @throws MessageFormatException       If this type conversion is invalid.
     */
    public boolean getBoolean(String name) throws javax.jms.JMSException, MessageFormatException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getBoolean()");
        // A missing name yields null here. Unlike getByte, getShort, getInt and getLong, null is
        // not rejected up front; it goes straight to convert and convertToBoolean.
        Object val = map.get(name);
        convert(val,4);
        return convertToBoolean(val);
    }

    /**
     * Return the byte value with the given name.
     *
     * @param name Name of the byte.
     * @return     The byte value with the given name.
     *
     * @throws javax.jms.JMSException       If JMS fails to getByte due to
     *                                      some internal error.
     * @throws MessageFormatException       If this type conversion is invalid.
     */
    public byte getByte(String name) throws javax.jms.JMSException, MessageFormatException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getByte()");
        Object val = map.get(name);
        // A missing or null entry fails with the unchecked NumberFormatException, not a
        // JMSException, before convert ever sees the value.
        if(val==null) 
        {
            throw new NumberFormatException("Cannot convert null to primitive type");
        }
        convert(val,0);
        return convertToByte(val);
    }

    /**
     * Return the short value with the given name.
     *
     * @param name Name of the short.
     * @return     The short value with the given name.
     *
     * @throws javax.jms.JMSException       If JMS fails to getShort due to
     *                                      some internal error.
     * @throws MessageFormatException       If this type conversion is invalid.
     */
    public short getShort(String name) throws javax.jms.JMSException, MessageFormatException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getShort()");
        Object val = map.get(name);
        // Same null rule as getByte.
        if(val==null) 
        {
            throw new NumberFormatException("Cannot convert null to primitive type");
        }
        convert(val,2);
        return convertToShort(val);
    }

    /**
     * Return the char value with the given name.
     *
     * @param name Name of the char.
     * @return     The char value with the given name.
     *
     * @throws javax.jms.JMSException       If JMS fails to getChar due to
     *                                      some internal error.
     * @throws MessageFormatException       If this type conversion is invalid.
     */
    public char getChar(String name) throws javax.jms.JMSException, MessageFormatException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getChar()");
        // Null is not rejected here; it is passed on to the conversion, as in getBoolean.
        Object val = map.get(name);
        convert(val,5);
        return convertToChar(val);
    }

    /**
     * Return the int value with the given name.
     *
     * @param name Name of the int.
     * @return     The int value with the given name.
     *
     * @throws javax.jms.JMSException       If JMS fails to getInt due to
     *                                      some internal error.
     * @throws MessageFormatException       If this type conversion is invalid.
     */
    public int getInt(String name) throws javax.jms.JMSException, MessageFormatException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getInt()");
        Object val = map.get(name);
        // Same null rule as getByte.
        if(val==null) 
        {
            throw new NumberFormatException("Cannot convert null to primitive type");
        }
        convert(val,1);
        return convertToInt(val);
    }

    /**
     * Return the long value with the given name.
     *
     * @param name Name of the long.
     * @return     The long value with the given name.
     *
     * @throws javax.jms.JMSException       If JMS fails to getLong due to
     *                                      some internal error.
     * @throws MessageFormatException       If this type conversion is invalid.
     */
    public long getLong(String name) throws javax.jms.JMSException, MessageFormatException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getLong()");
        Object val = map.get(name);
        // Same null rule as getByte.
        if(val==null) 
        {
            throw new NumberFormatException("Cannot convert null to primitive type");
        }
        convert(val,3);
        return convertToLong(val);
    }

    /**
     * Return the float value with the given name.
     *
     * @param name Name of the float.
     * @return     The float value with the given name.
     *
     * @throws javax.jms.JMSException       If JMS fails to getFloat due to
     *                                      some internal error.
     * @throws MessageFormatException       If this type conversion is invalid.
     */
    public float getFloat(String name) throws javax.jms.JMSException, MessageFormatException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getFloat()");
        // Null is not rejected here; it is passed on to the conversion, as in getBoolean.
        Object val = map.get(name);
        convert(val,8);
        return convertToFloat(val);
    }

    /**
     * Return the double value with the given name.
     *
     * @param name Name of the double.
     * @return     The double value with the given name.
     *
     * @throws javax.jms.JMSException       If JMS fails to getDouble due to
     *                                      some internal error.
     * @throws MessageFormatException       If this type conversion is invalid.
     */
    public double getDouble(String name) throws javax.jms.JMSException, MessageFormatException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getDouble()");
        // Null is not rejected here; it is passed on to the conversion, as in getBoolean.
        Object val = map.get(name);
        convert(val,9);
        return convertToDouble(val);
    }

    /**
     * Return the String value with the given name.
     *
     * @param name Name of the String.
     * @return     The String value with the given name.
     *
     * @throws javax.jms.JMSException       If JMS fails to getString due to
     *                                      some internal error.
     * @throws MessageFormatException       If this type conversion is invalid.
     */
    public String getString(String name) throws javax.jms.JMSException, MessageFormatException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getString()");
        Object val = map.get(name);
        // A missing name returns null without running any conversion.
        if(val==null) return null;
        convert(val,6);
        return convertToString(val);
    }

    /**
     * Return the byte[] value with the given name.
     *
     * @param name Name of the byte[].
     * @return     The byte[] value with the given name.
     *
     * @throws javax.jms.JMSException       If JMS fails to getBytes due to
     *                                      some internal error.
     * @throws MessageFormatException       If this type conversion is invalid.
     */
    public byte[] getBytes(String name) throws javax.jms.JMSException, MessageFormatException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getBytes()");
        Object val = map.get(name);
        // A missing name returns null without running any conversion.
        if(val==null) return null;
        convert(val,7);
        // Returns a copy, so the caller cannot change the stored bytes. setBytes also copies on
        // the way in.
        return ((byte[]) convertToByteArray(val)).clone();
    }

    /**
     * Returns the primitive object with the given name.
     *
     * @param name The name of the Java primitive property whose value is to
     *             be returned.
     * @return     The primitive object with the given name.
     *
     * @throws javax.jms.JMSException If JMS fails to getObject due to
     *                      an internal error.
     */
    public Object getObject(String name) throws javax.jms.JMSException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getObject()");
        Object val = map.get(name);
        // Only byte arrays are copied. The other allowed values are immutable wrappers or Strings
        // and are returned as stored.
        if(val instanceof byte[])	
        {
        	return ((byte[])val).clone();
        }
        else
        	return val;
    }

    /**
     * Return an Enumeration of all the names in the MapMessage.
     *
     * @return An Enumeration of all the names in this MapMessage.
     *
     * @throws javax.jms.JMSException If JMS fails to retrieve the key names due to
     *                      some internal error.
     */
    public Enumeration getMapNames() throws javax.jms.JMSException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getMapNames()");
        return map.getKeysAsStrings();
    }

    /**
     * Set a boolean value with the given name, into the Map.
     *
     * @param name  The name of the boolean.
     * @param value The boolean value to set in the Map.
     *
     * @throws javax.jms.JMSException        If JMS fails to set a boolean due to
     *                                       an internal error.
     * @throws MessageNotWriteableException  If the message is in read-only mode.
     */
    public void setBoolean(String name, boolean value) throws javax.jms.JMSException, MessageNotWriteableException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setBoolean()");
        // The name is validated before the write check. The write check fails only when the
        // message is both consumed and read-only; a read-only message that is not consumed can
        // still be written. Every setter below repeats these two checks in the same order.
        checkProperty(name, true);
        if ((isConsumed == true) && (readOnly == true)) throw new MessageNotWriteableException("Can't write to a consumed message");
        map.put(name,value);
    }

    /**
     * Set a byte value with the given name, into the Map.
     *
     * @param name  The name of the byte.
     * @param value The byte value to set in the Map.
     *
     * @throws javax.jms.JMSException        If JMS fails to set a byte due to
     *                                       an internal error.
     * @throws MessageNotWriteableException  If the message is in read-only mode.
     */
    public void setByte(String name, byte value) throws javax.jms.JMSException, MessageNotWriteableException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setByte()");
        checkProperty(name, true);
        if ((isConsumed == true) && (readOnly == true)) throw new MessageNotWriteableException("Can't write to a consumed message");
        map.put(name,value);
    }

    /**
     * Set a short value with the given name, into the Map.
     *
     * @param name  The name of the short.
     * @param value The short value to set in the Map.
     *
     * @throws javax.jms.JMSException        If JMS fails to set a short due to
     *                                       an internal error.
     * @throws MessageNotWriteableException  If the message is in read-only mode.
     */
    public void setShort(String name, short value) throws javax.jms.JMSException, MessageNotWriteableException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setShort()");
        checkProperty(name, true);
        if ((isConsumed == true) && (readOnly == true)) throw new MessageNotWriteableException("Can't write to a consumed message");
        map.put(name,value);
    }

    /**
     * Set a char value with the given name, into the Map.
     *
     * @param name  The name of the char.
     * @param value The char value to set in the Map.
     *
     * @throws javax.jms.JMSException        If JMS fails to set a char due to
     *                                       an internal error.
     * @throws MessageNotWriteableException  If the message is in read-only mode.
     */
    public void setChar(String name, char value) throws javax.jms.JMSException, MessageNotWriteableException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setChar()");
        checkProperty(name, true);
        if ((isConsumed == true) && (readOnly == true)) throw new MessageNotWriteableException("Can't write to a consumed message");
        map.put(name,value);
    }

    /**
     * Set a int value with the given name, into the Map.
     *
     * @param name  The name of the int.
     * @param value The int value to set in the Map.
     *
     * @throws javax.jms.JMSException        If JMS fails to set a int due to
     *                                       an internal error.
     * @throws MessageNotWriteableException  If the message is in read-only mode.
     */
    public void setInt(String name, int value) throws javax.jms.JMSException, MessageNotWriteableException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setInt()");
        checkProperty(name, true);
        if ((isConsumed == true) && (readOnly == true)) throw new MessageNotWriteableException("Can't write to a consumed message");
        map.put(name,value);
    }

    /**
     * Set a long value with the given name, into the Map.
     *
     * @param name  The name of the long.
     * @param value The long value to set in the Map.
     *
     * @throws javax.jms.JMSException        If JMS fails to set a long due to
     *                                       an internal error.
     * @throws MessageNotWriteableException  If the message is in read-only mode.
     */
    public void setLong(String name, long value) throws javax.jms.JMSException, MessageNotWriteableException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setLong()");
        checkProperty(name, true);
        if ((isConsumed == true) && (readOnly == true)) throw new MessageNotWriteableException("Can't write to a consumed message");
        map.put(name,value);
    }

    /**
     * Set a float value with the given name, into the Map.
     *
     * @param name  The name of the float.
     * @param value The float value to set in the Map.
     *
     * @throws javax.jms.JMSException        If JMS fails to set a float due to
     *                                       an internal error.
     * @throws MessageNotWriteableException  If the message is in read-only mode.
     */
    public void setFloat(String name, float value) throws javax.jms.JMSException, MessageNotWriteableException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setFloat()");
        checkProperty(name, true);
        if ((isConsumed == true) && (readOnly == true)) throw new MessageNotWriteableException("Can't write to a consumed message");
        map.put(name,value);
    }

    /**
     * Set a double value with the given name, into the Map.
     *
     * @param name  The name of the double.
     * @param value The double value to set in the Map.
     *
     * @throws javax.jms.JMSException        If JMS fails to set a double due to
     *                                       an internal error.
     * @throws MessageNotWriteableException  If the message is in read-only mode.
     */
    public void setDouble(String name, double value) throws javax.jms.JMSException, MessageNotWriteableException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setDouble()");
        checkProperty(name, true);
        if ((isConsumed == true) && (readOnly == true)) throw new MessageNotWriteableException("Can't write to a consumed message");
        map.put(name,value);
    }

    /**
     * Set a String value with the given name, into the Map.
     *
     * @param name  The name of the String.
     * @param value The String value to set in the Map.
     *
     * @throws javax.jms.JMSException        If JMS fails to set a String due to
     *                                       an internal error.
     * @throws MessageNotWriteableException  If the message is in read-only mode.
     */
    public void setString(String name, String value) throws javax.jms.JMSException, MessageNotWriteableException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setString()");
        checkProperty(name, true);
        if ((isConsumed == true) && (readOnly == true)) throw new MessageNotWriteableException("Can't write to a consumed message");
        map.put(name,value);
    }

    /**
     * Set a byte[] value with the given name, into the Map.
     *
     * @param name  The name of the byte[].
     * @param value The byte[] value to set in the Map.
     *
     * @throws javax.jms.JMSException        If JMS fails to set a byte[] due to
     *                                       an internal error.
     * @throws MessageNotWriteableException  If the message is in read-only mode.
     */
    public void setBytes(String name, byte[] value) throws javax.jms.JMSException, MessageNotWriteableException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setBytes()");
        checkProperty(name, true);
        if ((isConsumed == true) && (readOnly == true)) throw new MessageNotWriteableException("Can't write to a consumed message");
        // Stores a copy so later changes to the caller's array do not alter the body. A null array
        // fails here with NullPointerException.
        map.put(name,value.clone());
    }

    /**
     * Set a portion of the byte array with the given name, into the Map.
     *
     * @param name   The name of the byte array.
     * @param value  The byte array value to set in the Map.
     * @param offset The initial offset within the byte array.
     * @param length The number of bytes to use.
     *
     * @throws javax.jms.JMSException        If JMS fails to set a byte[] due to
     *                                       an internal error.
     * @throws MessageNotWriteableException  If the message is in read-only mode.
     */
    public void setBytes(String name, byte[] value, int offset, int length)
                throws javax.jms.JMSException, MessageNotWriteableException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setBytes()");
        checkProperty(name, true);
        if ((isConsumed == true) && (readOnly == true)) throw new MessageNotWriteableException("Can't write to a consumed message");
        // Copies length bytes starting at offset. For example, offset 2 and length 3 copies
        // value[2], value[3] and value[4]. A negative length or a range past the end of value
        // throws from the array code.
        byte[] b = new byte[length];
        for (int i = 0, j = offset; j < offset + length; i++,j++)
            b[i] = value[j];
        // The delegate call runs the name and write checks again and copies the slice a second
        // time.
        setBytes(name,b);
    }

    /**
     * Set the primitive object with the given name, into the Map.
     *
     * @param name  The name of the primitive object.
     * @param value The Java primitive object.
     *
     * @throws javax.jms.JMSException        If JMS fails to setObject due to
     *                                       an internal error.
     * @throws MessageFormatException        If the object is of an invalid type.
     * @throws MessageNotWriteableException  If the message is in read-only mode.
     */
    public void setObject(String name, Object value) throws javax.jms.JMSException, MessageNotWriteableException,
        MessageFormatException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setObject()");
        // The write check runs before dispatch, so a consumed read-only message is rejected even
        // for a null or illegal value.
        if ((isConsumed == true) && (readOnly == true)) throw new MessageNotWriteableException("Can't write to a consumed message");
        // Only the JMS map types are accepted: the eight primitive wrappers, String and byte[].
        // Each one goes through its typed setter, and any other non-null type is rejected.
        if (value instanceof Boolean)
            setBoolean(name,((Boolean) value).booleanValue());
        else if (value instanceof Byte)
            setByte(name,((Byte) value).byteValue());
        else if (value instanceof Short)
            setShort(name,((Short) value).shortValue());
        else if (value instanceof Float)
            setFloat(name,((Float) value).floatValue());
        else if (value instanceof Long)
            setLong(name,((Long) value).longValue());
        else if (value instanceof Integer)
            setInt(name,((Integer) value).intValue());
        else if (value instanceof Double)
            setDouble(name,((Double) value).doubleValue());
        else if (value instanceof Character)
            setChar(name,((Character) value).charValue());
        else if (value instanceof String)
            setString(name,(String) value);
        else if (value instanceof byte[])
            setBytes(name,(byte[])value);
        else if (value != null) // prog. err.
            throw new MessageFormatException("Illegal Object type");
        else //The value is null. Set it null in the map.
            map.put(name,(String) null);
    }

    /**
     * Indicate if an item exists in this MapMessage.
     *
     * @param name the name of the item to test.
     * @return true if the item does exist.
     *
     * @throws javax.jms.JMSException If JMS fails to check if an item exists due to
     *                      an internal error.
     *
     */
    public boolean itemExists(String name) throws javax.jms.JMSException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".itemExists()");
        return map.containsKey(name);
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
            // Only the body is reset here; headers and properties stay untouched. Any exception is
            // ignored.
            map = new nJmsEventProperties();
            // Sets the same type byte that the constructor passes to super.
            setMtype((byte) 1);
            MessageImpl.releaseOutputStream(baos);
            // Nulled after release so the next getBuffer allocates a fresh stream rather than
            // reusing the released one.
            baos = null;
            readOnly = false;
        }
        catch (Exception e)
        {
            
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
            
            // After the first send, each call takes a new event stream and resets its byte stream.
            // This way the whole dictionary is rewritten from empty rather than appended to the
            // earlier output.
            if (isSent==true)
            {
                eos = allocateEventOutStream();
                // The cast assumes the event stream writes into a ByteArrayOutputStream.
                baos = (ByteArrayOutputStream) eos.getPrimitiveOutputStream();
                baos.reset();
            }
            else
            {
                // The stream is null after clearBody or after a failed constructor setup, so it is
                // rebuilt here.
                if (baos==null)
                {
                    baos = allocateOutputStream();
                    eos = new fEventOutputStream(baos, nEventFactory.getDefault(),true);
                }
            }
            // Always serialises the full current map, so the returned bytes reflect every set made
            // up to this call.
            map.getLowerDictionary().writeExternal(eos);            
            eos.flush();
            // Marks the body as sent so the next call takes the reset path above.
            isSent = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return baos.toByteArray();
    }
    /**
     * Sets up the message body on this message by wrapping a provided byte array.  
     * @param buffer The byte array for this message.
     */
    protected void setBuffer(byte[] buffer)
    {
        try
        {
            // Keeps the raw bytes and parses them into a dictionary.
            this.buffer = buffer;
            bais = MessageImpl.allocateInputStream(this.buffer);
            eis = new fEventInputStream(bais, 1000000,true);
            fEventDictionary dic = new fEventDictionary();
            dic.readExternal(eis);
            // map is replaced only after the dictionary has been read in full. If reading fails,
            // the previous map is kept.
            map = new nJmsEventProperties(dic);
        }
        catch (Exception e)
        {

        }
    }
    
    
    
}

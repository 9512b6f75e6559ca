/*
 * Extends the base consume event with client-facing accessors: channel names, publish header
 * fields, a lazily built attribute view, and signing and validation of the payload. The attribute
 * view and the event share one header. getAttributes creates a header when none exists, and
 * setAttributes installs the given attributes' header. sign and validate feed the tag, the data
 * and then each property key and value to a signer or validator in iterator order. validate skips
 * properties whose keys begin with nrvpub. or nrvjoin., and it requires a signature to be present.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.xmlHelper;

import java.util.Map;

import org.w3c.dom.Document;

public class nConsumeEvent extends com.zalvavio.nirvana.base.nConsumeEvent
{
  /**
   * Cached attribute view; null until getAttributes or setAttributes sets it.
   */
  private nEventAttributes myAttributes;
  /**
   * Null until the package-private setDataGroupName is called.
   */
  private String myDataGroupName;

  public nConsumeEvent(byte[] data, byte[] tag)
  {
    super(data, tag);
  }

  public nConsumeEvent(String tag, byte[] data)
  {
    super(tag, data, false);
  }

  @Deprecated
  public nConsumeEvent(String tag, byte[] data, boolean skipDomForData)
  {
    super(tag, data, skipDomForData);
  }

  public nConsumeEvent(nEventProperties props, byte[] data)
  {
    super(null, props, data);
  }

  public nConsumeEvent(String tag, nEventProperties props, byte[] data)
  {
    super(tag, props, data);
  }

  @Deprecated
  public nConsumeEvent(String tag, Document dom)
  {
    super(tag, dom);
  }
  
  @Deprecated
  public nConsumeEvent(nEventProperties props, Document dom)
  {
    super(props, dom);
  }

  public void ack() throws Exception
  {
    ack(true, true);
  }

  public void rollback() throws Exception
  {
    rollback(true, false);
  }

  public String getDataGroupName()
  {
    return myDataGroupName;
  }

  void setDataGroupName(String name)
  {
    myDataGroupName = name;
  }
  
  /**
   * The bytes must reach the signer in the same order that validate feeds them: tag, data, then
   * each property key followed by its value.
   */
  public byte[] sign(nMessageSigner signer) throws Exception
  {
    if (this.getEventTag() != null)
    {
      signer.update(fStringByteConverter.convert(getEventTag()));
    }
    if (this.getEventData() != null)
    {
      signer.update(getEventData());
    }
    if (getProperties() != null)
    {
      nEventPropertiesIterator it = getProperties().getEntrySet();
      while(it.hasNext())
      {
        // Keys and values are turned to strings with toString, so a null value throws
        // NullPointerException.
        Map.Entry entry = (Map.Entry)it.next();
        signer.update(fStringByteConverter.convert(entry.getKey().toString()));
        signer.update(fStringByteConverter.convert(entry.getValue().toString()));
      }
    }
    return signer.sign();
  }
  
  public String getChannelName()
  {
    nChannelImpl ch = getChannel();
    if (ch != null)
    {
      return ch.getName();
    }
    return null;
  }
  
  public String getFullChannelName() throws nBaseClientException
  {
    nChannelImpl ch = getChannel();
    if (ch != null)
    {
      return ch.getBaseChannelAttributes().getFullName();
    }
    return null;
  }
  
  /**
   * Returns 0 when there is no header, which a caller cannot tell apart from a stored timestamp of
   * 0.
   */
  public long getTimestamp()
  {
    if (getHeader() != null)
    {
      return getHeader().getTimestamp();
    }
    return 0;
  }
  
  public String getPublishUser()
  {
    if (getHeader() != null)
    {
      return fStringByteConverter.convert(getHeader().getPubName());
    }
    return null;
  }

  public String getPublishHost()
  {
    if (getHeader() != null)
    {
      return fStringByteConverter.convert(getHeader().getPubHost());
    }
    return null;
  }

  /**
   * Throws before validator.start when no signature is attached. Otherwise start, the updates,
   * check and stop run in that order, and the result of check is returned.
   */
  public synchronized Object validate(nMessageValidator validator) throws Exception
  {
    byte[] sig = getSignature();
    if (sig == null)
    {
      throw new nIllegalArgumentException("No signature found");
    }
    validator.start(sig);
    if (this.getEventTag() != null)
    {
      validator.update(fStringByteConverter.convert(getEventTag()));
    }
    if (this.getEventData() != null)
    {
      validator.update(getEventData());
    }
    if (getProperties() != null)
    {
      nEventPropertiesIterator it = getProperties().getEntrySet();
      while(it.hasNext())
      {
        Map.Entry entry = (Map.Entry)it.next();
        String key = entry.getKey().toString();
        // For example, keys such as nrvpub.compressed and nrvpub.tag, which
        // nConsumeEventCompressWriter adds, are left out of the check, while a key such as price
        // is included.
        if (!key.startsWith("nrvpub.") && !key.startsWith("nrvjoin."))
        {
          validator.update(fStringByteConverter.convert(key));
          validator.update(fStringByteConverter.convert(entry.getValue().toString()));
        }
      }
    }
    Object retVal = validator.check(sig);
    validator.stop();
    return retVal;
  }
  
  void encodeDomToBytes(xmlHelper helper)
  {
    // Non-DOM events are left as they are.
    if (!isDom())
    {
      return;
    }
    super.encodeDOM(helper);
  }

  /**
   * Unlike getAttributes, this never creates a header, so it stays false until attributes are set
   * or requested.
   */
  public boolean hasAttributes()
  {
    return getHeader() != null;
  }

  public nEventAttributes getAttributes()
  {
    if (myAttributes == null)
    {
      // With no header, a fresh attribute set supplies one and installs it on the event, so
      // hasAttributes becomes true. Otherwise the existing header is wrapped.
      if (getHeader() == null)
      {
        myAttributes = new nEventAttributes();
        setHeader(myAttributes.getHeader());
      }
      else
      {
        myAttributes = new nEventAttributes(getHeader());
      }
    }
    return myAttributes;
  }

  public void setAttributes(nEventAttributes attrs)
  {
    myAttributes = attrs;
    // Passing null clears only the cached view and keeps the current header, which the next
    // getAttributes call wraps again.
    if (myAttributes != null)
    {
      setHeader(myAttributes.getHeader());
    }
  }

  public void setSubscriberName(byte[] names)
  {
    getAttributes().setSubscriberName(names);
  }
  
  public void setSubscriberName(String names) throws Exception
  {
    // Lower-cases the name and then encodes it as UTF-8; a null name throws NullPointerException.
    getAttributes().setSubscriberName(names.toLowerCase().getBytes("UTF-8"));
  }

  public void setSubscriberNames(String[] names) throws nIllegalArgumentException
  {
    getAttributes().setSubscriberNames(names);
  }

  public void setSubscriberHost(byte[] host)
  {
    getAttributes().setSubscriberHost(host);
  }
  
  protected void setChannel(nChannelImpl channel)
  {
    super.setChannel(channel);
  }
  
  protected void setDurable(nNamedObject durable)
  {
    super.setDurable(durable);
  }
  
  protected void setEndOfChannel(boolean end)
  {
    super.setEndOfChannel(end);
  }

  /**
   * Builds a copy with new data that keeps the tag, properties and channel; the event id and
   * header are not carried over.
   */
  static nConsumeEvent create(nConsumeEvent p_evt, byte[] p_newData)
  {
    nConsumeEvent res = new nConsumeEvent(p_evt.getEventTag(), p_evt.getProperties(), p_newData);
    nChannelImpl c = p_evt.getChannel();
    // instanceof is false for null, so a source event with no channel yields a copy with no
    // channel set.
    if (c instanceof nChannelImpl)
    {
      res.setChannel(c);
    }
    return res;
  }


}

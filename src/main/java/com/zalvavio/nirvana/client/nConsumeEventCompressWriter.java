package com.zalvavio.nirvana.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * The nConsumeEventCompressWriter is a class that is used to write compressed
 * events to an nAbstractChannel or an nEventPublisher.  It will compress the
 * data if the compression makes it smaller.
 */
public class nConsumeEventCompressWriter implements nEventPublisher
{
  private nAbstractChannel myStore;
  private nEventPublisher myPublisher;

  /**
   * Constructs a nConsumeEventCompressWriter
   * 
   * @param store nAbstractChannel
   * 
   * @throws nIllegalArgumentException if the store is <code>null</code>
   */
  public nConsumeEventCompressWriter(nAbstractChannel store) throws nIllegalArgumentException
  {
    if (store == null)
    {
      throw new nIllegalArgumentException("Null store");
    }
    myStore = store;
  }
  
  /**
   * Constructs a nConsumeEventCompressWriter
   * 
   * @param publisher nEventPublisher
   * 
   * @throws nIllegalArgumentException if the publisher is <code>null</code>
   */
  public nConsumeEventCompressWriter(nEventPublisher publisher) throws nIllegalArgumentException
  {
    if (publisher == null)
    {
      throw new nIllegalArgumentException("Null publisher");
    }
    myPublisher = publisher;
  }
  
  public void publish(nConsumeEvent event) throws nTransactionException, nSessionPausedException, 
                                                  nSessionNotConnectedException, nSecurityException, 
                                                  nRequestTimedOutException, nUnexpectedResponseException, 
                                                  nChannelNotFoundException, nIllegalArgumentException,
                                                  nMaxBufferSizeExceededException
  {
    if (event == null)
    {
      throw new nIllegalArgumentException("Null event");
    }
    if (event.getEventData() == null)
    {
      throw new nIllegalArgumentException("Null event data");
    }
    // The gzip header adds bytes, so small or random payloads often come out larger and are sent
    // as they are.
    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    nConsumeEvent evt = event;    
    try
    {
      byte[] data = event.getEventData();
      GZIPOutputStream zip = new GZIPOutputStream(compressed);
      zip.write(data);
      zip.flush();
      zip.finish();
      byte[] z = compressed.toByteArray();
      // Example: 10000 bytes that compress to 900 are sent as 900 bytes with nrvpub.compressed set
      // to 10000.
      if (z.length < data.length)
      {
        // Compressed is smaller, send the compressed data
        nEventProperties eProps;
        boolean addCompressProp = event.getProperties() != null;
        if (addCompressProp)
        {
          //User has put in some properties so we need to add one
          eProps = new nEventProperties(event.getProperties());
        }
        else
        {
          // With no properties, the tag is moved into nrvpub.tag because the new event is built
          // from properties only, and the reader uses it to rebuild the event.
          eProps = new nEventProperties();
          String tag = event.getEventTag();
          eProps.put("nrvpub.tag", tag);
        }
        eProps.put("nrvpub.compressed", data.length);
        evt = new nConsumeEvent(addCompressProp ? event.getEventTag() : null, eProps, z);
      }      
    }
    catch (IOException ioe)
    {
      // Problem compressing the payload
      throw new nUnexpectedResponseException(ioe.getMessage());      
    }
    // Which constructor ran decides the target: a store when no publisher was given, otherwise the
    // publisher.
    if (myPublisher == null)
    {
      myStore.getBaseChannel().publish(evt, null);
    }
    else
    {
      myPublisher.publish(evt);
    }
  }


}

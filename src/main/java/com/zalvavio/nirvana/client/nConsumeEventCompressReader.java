package com.zalvavio.nirvana.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * The nConsumeEventCompressReader is a class that wraps an
 * nEventListener.  When an event is received it is checked to see if the
 * <code>nrvpub.compressed</code> property is present.  If it is the payload is
 * decompressed.
 */
public class nConsumeEventCompressReader implements nEventListener
{
  private nEventListener myListener;

  /**
   * Constructs a nConsumeEventCompressReader
   * 
   * @param listener nEventListener
   * 
   * @throws nIllegalArgumentException if the listener is <code>null</code>
   */
  public nConsumeEventCompressReader(nEventListener listener)
      throws nIllegalArgumentException
  {
    if (listener == null)
    {
      throw new nIllegalArgumentException("Null listener");
    }
    myListener = listener;
  }

  public void go(nConsumeEvent event)
  {
    nConsumeEvent evt = event;
    if (event.getProperties() != null)
    {
      nEventProperties props = event.getProperties();
      if (props.containsKey("nrvpub.compressed"))
      {
        try
        {
          // The declared length caps how many bytes are read, so a larger stream is cut off at
          // unlen bytes.
          int unlen = event.getProperties().getInt("nrvpub.compressed");
          if (unlen < 0)
          {
            throw new IOException("Invalid uncompressed length " + unlen);
          }
          ByteArrayInputStream bais = new ByteArrayInputStream(event.getEventData());
          GZIPInputStream gz = new GZIPInputStream(bais);
          // Grow the output only as data is actually decompressed, up to the declared length
          ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(unlen, 8192));
          byte[] buf = new byte[8192];
          int off = 0;
          // A stream shorter than declared ends at n < 0, giving fewer than unlen bytes with no
          // error.
          while (off < unlen)
          {
            int n = gz.read(buf, 0, Math.min(buf.length, unlen - off));
            if (n < 0)
            {
              break;
            }
            out.write(buf, 0, n);
            off += n;
          }
          byte[] data = out.toByteArray();
          // nrvpub.tag marks an event the writer compressed when it had no properties, so the
          // original tag is restored and no properties are kept.
          if (props.containsKey("nrvpub.tag"))
          {
            evt = new nConsumeEvent(props.getString("nrvpub.tag"),data);
          }
          else
          {
            // Removing the marker stops a listener further down from decompressing the data a
            // second time.
            props.remove("nrvpub.compressed");
            evt = new nConsumeEvent(event.getEventTag(), props, data);
          }
          evt.setEventID(event.getEventID());
        }
        catch (IOException e)
        {
          // Do nothing, pass on the compressed event
        }
      }
    }
    myListener.go(evt);
  }
}

package com.zalvavio.foundation.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * Event input stream that reads its data from a {@link DataInput}.
 */
public class fEventDataInput extends fEventInputStream
{
   private DataInput myInput;
   
   /**
    * Wrap the underlying input into us
    * 
    * @param input the input to wrap
    * @throws IOException thrown if there are connection issues
    */
   public fEventDataInput(DataInput input) throws IOException
   {
       super();
       myInput = input;
       // -1 is kept as the buffer size since the data comes from a DataInput rather than a sized
       // socket buffer.
       myMaxBufferSize = -1;
   }

   /**
    * Close the input
    */
   @Override
   public void close()
   {
       super.close();
   }
   
   @Override
   public byte readByte()throws IOException
   {
   	return myInput.readByte();
   }
   
   @Override
   public int available()throws IOException
   {
      // Always reports no buffered bytes, so callers must read instead of polling for data.
      return 0;
   }

   @Override
   protected void readComplete(byte[]buffer, int needed)throws IOException
   {
      // readFully blocks until all needed bytes arrive or throws EOFException when the input ends
      // first.
      myInput.readFully(buffer,0,needed);
   }
}

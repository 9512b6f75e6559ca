/*
 * Carries many numbered virtual streams over one underlying driver. Every write is framed with a
 * one-byte command, a four-byte stream id, an optional four-byte length and a four-byte
 * transaction id, all big-endian. create, send and close build frames with packHeader and write
 * them under the output stream's lock. handleRead parses incoming frames: it routes data to the
 * matching sub-driver, creates sub-drivers for remote opens and hands them to the accept handler,
 * and removes them on close. Reading runs either on a daemon fStreamReader thread looping run(),
 * or, when the driver supports async reads, as a read-pool task that dataReady queues and reQueue
 * keeps alive; failures end in handleDriverFailure, which closes every sub-driver and the base
 * driver.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fConnectionAsyncReadHandler;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as both the async read listener of the base driver and the pool task that drains it:
 * dataReady is the listener side, execute and reQueue the task side.
 */
public class fMultiplexManager implements fAsyncReadListener, fTask
{
   /***************************************************************************************************************
    *
    *  This class allows for multiple virtual connections over a single physical connection
    *
    ***************************************************************************************************************/

   private static final byte sData = 0x10;   // 00010000
   /**
    * Open and close frames carry only the stream id and transaction id. A user-open frame adds a
    * two-byte length and subject bytes, and a data frame adds a four-byte payload length. Any
    * other leading byte is handled as a protocol failure.
    */
   private static final byte sOpen = 0x20;   // 00100000
   private static final byte sUserOpen = 0x25;   // 00100101
   private static final byte sClose = 0x30;  // 00110000
   /**
    * Largest buffer pushed to a sub-driver in one piece; longer data frames are split, e.g. 25,000
    * bytes become 10240 + 10240 + 4520.
    */
   private static final int  sBufferSize = 10 * 1024;
   private static final boolean sDebug = fEnvironment.isDebugEnabled("multiplex");
   
   /**
    * Per-manager task that performs the full teardown on the close pool; created once in the
    * constructor.
    */
   private final Closer closer; 
   
   /**
    * Live sub-drivers keyed by stream id, accessed under this manager's lock in create, find,
    * remove and the failure snapshot. When close(int) empties it, the base driver is closed too.
    */
   private final Long2ObjectOpenAddressingHashMap<fMultiplexDriver> myInstances;

   /**
    * Guards the hand-off between dataReady and reQueue so isQueued, isStarted and isDataReady are
    * read and set together.
    */
   private final Object dataReadyLock = new Object();

   public final Object myReconnectMutex = new Object();

   // Reader thread, only used when the underlying driver does not support async reading
   private fStreamReader myReader;

   /**
    * Reassigned by reconnectDriver together with myOS and myIS.
    */
   private fDriver myDriver;
   private final fAcceptHandler myServer;
   private OutputStream myOS;
   private InputStream myIS;
   /**
    * Cleared by close(int) once the last stream goes, by the read loop on any throwable and by
    * handleDriverFailure. While false, create(int) refuses to vend and run() stops looping.
    */
   private boolean isOpen;

   // Is this manager currently queued on the read pool
   private boolean isQueued;
   
   //next multiplex id to vend
   private int myCount;
   
   /**
    * Transaction id stamped on each outgoing frame and incremented once per frame; reconnectDriver
    * resets it to 0.
    */
   private int myTXId;
   /**
    * One past the last transaction id received. A mismatch with an incoming id is only logged in
    * debug mode, and the value is then set to the received id plus one.
    */
   private int myRXId;

   // Has start() completed the async registration
   private boolean isStarted;

   // Data arrived before start() completed
   private boolean isDataReady;

   /*********************************************************************************************************
    *
    *  Constructor
    *
    *********************************************************************************************************/

   public fMultiplexManager(fDriver driver, fAcceptHandler server) throws IOException
   {
      // Take ownership and configure streams
      if (driver instanceof fMultiplexDriver)
         throw new IOException("Can not create multiplex driver on top of another");
         
      myReader = null;
      myDriver = driver;
        
      // An fServerHTTPDriver is unwrapped to its own accept handler, so myServer always holds the
      // handler that receives newly opened remote streams. A null server means remote open frames
      // are read and then ignored.
      if (server != null)
      {
         // Server is either fAcceptHandler or a fServerHTTPDriver
         if (server instanceof fServerHTTPDriver)
            server = ((fServerHTTPDriver)server).myAcceptHandler;
            
         myServer = server;
      }
      else
      {
         myServer = null;
      }
        
      myInstances = new Long2ObjectOpenAddressingHashMap<fMultiplexDriver>();
      // Streams are captured once here; reconnectDriver replaces them.
      myOS = myDriver.getOutputStream();
      myIS = myDriver.getInputStream();
      // Locally vended ids start at 1; id 0 is the stream that start() creates in async mode.
      myCount = 1;
      isOpen = true;
      isQueued = false;
      isStarted = false;

      closer = new Closer(this);
   }
   
   //////////////////////////////////////////////////////////////////////
   
   public void start() throws IOException
   {
      // Chooses between pool-driven async reading and a dedicated reader thread. Only the async
      // branch sets isStarted, so dataReady queues no work before the listeners below are in
      // place.
      boolean isAsyncMode = myDriver.supportAsyncReading();
      
      // Create a fStreamReader thread
      if (isAsyncMode)
      {
         try
         {
            // Stream 0 comes from create(int), which returns it if it already exists, and is given
            // the base driver's original listener. The manager then becomes the base driver's
            // listener, so base-driver notifications arrive here to be demultiplexed.
            fDriver driver = create(0);
            
            // Register listener	
            driver.registerListener(myDriver.getListener());
            
            // Register multiplex manager as multiplex async driver's listener
            myDriver.registerListener(this);
         }
         catch(Exception e)
         {
            // Only the message is kept; the original exception's type and cause are dropped.
            throw new IOException(e.getMessage());
         }
         // Set only after both registrations. A dataReady that arrived earlier was parked in
         // isDataReady and is replayed right after this.
         isStarted = true;

         // Process any data that arrived before we were started
         if (isDataReady)
            dataReady();

         // When the output stream wraps an fNIOOutputStream, null is passed to its
         // registerCallback; this happens only in async mode.
         if (myOS instanceof MonitoredOutputStream)
         {
            OutputStream baseOutputStream = ((MonitoredOutputStream)myOS).getBaseOutputStream();
            if (baseOutputStream instanceof fNIOOutputStream)
               ((fNIOOutputStream)baseOutputStream).registerCallback(null);
         }
      }
      else
      {
         synchronized(this)
         {
            // fStreamReader starts itself in its constructor, so reading begins at once. The lock
            // matches the one run() takes when it clears myReader after a failure.
            myReader = new fStreamReader();
         }
      }
   }
   
   /*********************************************************************************************************
    *
    *  Create a new driver and tell the other side about it
    *
    *********************************************************************************************************/

   public synchronized fMultiplexDriver create(String subject) throws IOException
   {
      // The thread is renamed to "multiplex" for the duration of the call, and the finally block
      // restores the old name even if the write fails.
      String name = Thread.currentThread().getName();
      fMultiplexDriver ret = null;  
      Thread.currentThread().setName("multiplex");      
      try
      {
         // The new stream takes the next local id; myCount only advances after the open frame has
         // been flushed.
         ret = new fMultiplexDriver(myCount, this, myDriver.myAuthHandler);
         try
         {
            // Any exception from put is reported as a duplicate id.
            myInstances.put(myCount, ret);
         }
         catch (Exception e)
         {
            throw new IOException("Duplicate multiplex Ids");
         }
            
         // A null subject sends a plain 9-byte open frame. Otherwise a user-open frame carries the
         // subject bytes after a two-byte length, and the receiver lower-cases them into the new
         // stream's subject.
         if (subject == null)
         {
            byte[] header = new byte[9];
            // Packing and writing happen under the output stream's lock so no other frame's bytes
            // interleave, and transaction ids follow write order.
            synchronized(myOS)
            {
               packHeader(header, sOpen, myCount, -1, myTXId++);
               myOS.write(header);
            }
         }
         else
         {
            byte[] header = new byte[9 + subject.length() + 2];
            synchronized(myOS)
            {
               packHeader(header, sUserOpen, myCount, -1, myTXId++, fStringByteConverter.convert(subject));
               myOS.write(header);
            }
         }
         myOS.flush();
         myCount++;
      }
      finally
      {
         Thread.currentThread().setName(name);
      }
      return ret;
   }

   public synchronized fMultiplexDriver create(int multiplexID) throws IOException
   {
      // Also called for remote opens from handleRead, so a remote open after shutdown surfaces as
      // an IOException on the read path.
      if (!isOpen)
      {
         if (sDebug)
            log("Multiplexed manager has been closed, no new drivers can be created");
         
         throw new IOException("Multiplexed manager has been closed, no new drivers can be created");
      }
      // Only stream 0 is reused. Any other id goes straight to put, and an exception from put is
      // reported as duplicate ids.
      if (multiplexID == 0)
      {
         fMultiplexDriver temp = find(multiplexID);
         
         if (temp!=null)
            return temp;
      }
      fMultiplexDriver ret = new fMultiplexDriver(multiplexID, this, myDriver.myAuthHandler);
      try
      {
         myInstances.put(multiplexID, ret);
      }
      catch (Exception e)
      {
         throw new IOException("Duplicate multiplex ids");
      }
      return ret;
   }

   /*********************************************************************************************************
    *
    * This method is intended to reinitialize this multiplexer with a new underlying driver.  It is intended
    * to be used to allow sessions to reconnect in a transparent fashion without the caller requiring to know.
    *
    *********************************************************************************************************/

   public synchronized void reconnectDriver(fConnection connection) throws IOException
   {
      // Clear any existing driver related instances
      myInstances.clear();
   
      // Everything tied to the old connection is reset. The map is emptied without calling close
      // on its drivers, local ids restart at 1, and both transaction counters restart at 0.
      myDriver = connection.getDriver();
      myCount = 1;
      myTXId = 0;
      myRXId = 0;
      myOS = myDriver.getOutputStream();
      myIS = myDriver.getInputStream();

      
      isOpen = true;
      isQueued = false;
      
      // Mirrors start(): async drivers get stream 0 and the listener swap. Otherwise a reader
      // thread is created only when none exists; run() clears myReader when its loop ends on
      // failure.
      boolean isAsyncMode = myDriver.supportAsyncReading();      
      // Create a fStreamReader thread
      if (isAsyncMode)
      {
         try
         {
            fDriver driver = create(0);
            
            // Register listener 
            driver.registerListener(myDriver.getListener());
            
            // Register multiplex manager as multiplex async driver's listener
            myDriver.registerListener(this);
         }
         catch(Exception e)
         {
            throw new IOException(e.getMessage());
         }
      }
      else if (myReader == null)
         myReader=new fStreamReader();
      else if (sDebug)
         log("reconnectDriver - already have a reader");
      
      
      // The connection is handed this manager only after the new streams and reading are in place.
      connection.initialiseMultipexedDriver(this);
   }
   
   
   
   /*********************************************************************************************************
    *
    *  Check if secure connection
    *
    *********************************************************************************************************/

   public boolean isSecure()
   {
      return(myDriver.isSecure());
   }

   /*********************************************************************************************************
    *
    *  Get this driver ID
    *
    *********************************************************************************************************/

   public String getID()
   {
      return(myDriver.getId());
   }

   /*********************************************************************************************************
    *
    *  Close this drivers and remove from list of stored drivers
    *
    *********************************************************************************************************/
   public synchronized void close(int multiplexID) throws IOException
   {
      // Tell other side connection is closing
      byte[] header = new byte[9];

      // The close frame goes to the peer even when the id is not in the map, e.g. when handleRead
      // has just drained data for an unknown stream.
      synchronized(myOS)
      {
         packHeader(header,sClose, multiplexID, -1, myTXId++);
         myOS.write(header);
      }
      myOS.flush();
      fMultiplexDriver ret = remove(multiplexID);
      if (ret != null)
      {
         if (sDebug) log("closed requested for (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() +")-" + multiplexID + " Vended:" + myInstances.size());
      }
      else
      {
         if (sDebug) log("No known vended driver (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() +")-" + multiplexID + " Vended:" + myInstances.size());
      }

      // Closing the last stream closes the shared base driver. isOpen is cleared first so
      // create(int) refuses new streams, and the thread sleeps 100 ms, still holding the manager
      // lock, before the base close; an fException from that close is ignored.
      if (myInstances.size() == 0)
      {
         if (sDebug) log("Closing base driver (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() +")");
         try
         {
            isOpen = false;
         
            try{Thread.sleep(100);}catch (InterruptedException ex){}
            myDriver.close();
         }
         catch (fException e)
         {}
      }
   }

   /*********************************************************************************************************
    *
    *  Get the local ID
    *
    *********************************************************************************************************/

   public String getLocalId()
   {
      return(myDriver.getLocalId());
   }

   /*********************************************************************************************************
    *
    *  Get connection details
    *
    *********************************************************************************************************/

   public fConnectionDetails getConnectionDetails()
   {
      return(myDriver.getConnectionDetails());
   }

   /*********************************************************************************************************
    *
    *  Get subject
    *
    *********************************************************************************************************/

   public fSubject getSubject()
   {
      return myDriver.getSubject();
   }

   /*********************************************************************************************************
    *
    *  Get this driver type
    *
    *********************************************************************************************************/

   public String getType()
   {
      return(myDriver.getType());
   }

   /*********************************************************************************************************
    *
    *  Are we connected
    *
    *********************************************************************************************************/

   public boolean isConnected()
   {
      // Reflects only the base driver's closed flag, not whether this manager is still open.
      return(!myDriver.isClosed);
   }
   
   /**
    * 
    * Reads a packet from the stream
    * 
    * @throws IOException 
    *
    */
   
   private void handleRead() throws IOException
   {
         // Read Header
         // 1 Byte : Data, Open or Closed
      // 12 Bytes : multiplex ID, length and RX id for Data
      // 8 Bytes: multiplex ID and RX id for Open/Close
         
         int c = 0;
         synchronized(myIS)
         {
            c = myIS.read();
         }
         
         switch(c)
      {
         // End of stream becomes an IOException, which run() or execute() turn into a full
         // teardown.
         case -1:
            throw new IOException("Stream closed");
         case sData:
            {
            // After the command byte, a data frame holds the id, payload length and transaction
            // id, four big-endian bytes each.
            byte[] header = new byte[12];
                 
            boolean timeOut = false;
                 
            readComplete(header);
            int multiplexId = unpackHeader(header, 0);
            int length = unpackHeader(header, 4);
               
            int rxId = unpackHeader(header, 8);

            if (sDebug)
            {
               log("Receiving " + length + " bytes");
               if (rxId != myRXId)
                  log("Data RX id out of sync <" + rxId + " - " +  myRXId + "> Len:" + length + " (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() +")-" + multiplexId);
            }
               
            // The receive counter always follows the peer's id; a gap is only logged.
            myRXId = rxId + 1;
            fMultiplexDriver mPlexD = find(multiplexId);
               
            if (mPlexD != null)
            {
               readFromStream(mPlexD,length);
            }
            else
            {
               // We don't have a driver with that id
               if (sDebug) log("clearing stream for unknown driver " + multiplexId + " len:" + length);
               // For an unknown stream, the payload is still read byte by byte so the next command
               // byte lines up. close(int) then sends a close frame for that id.
               timeOut = true;
                    
               // Need to clear from Stream
               synchronized(myIS)
               {
                  for(int b =0;b!=length;b++)
                  {
                     c = myIS.read();
                     if (c == -1)
                        throw new IOException("Socket closed");
                  }
               }
            }

            if (timeOut)
            {
               close(multiplexId);
            }
            }break;
         case sOpen:
            {
            // New driver 
            byte[] header = new byte[8];
            
            readComplete(header);
            
            // Without an accept handler, the open frame is consumed and ignored, and myRXId is not
            // advanced.
            if (myServer != null)
            {
               int multiplexId = unpackHeader(header, 0);
               int rxId = unpackHeader(header, 4);
               
               if (rxId != myRXId && sDebug)
                  log("Open RX id out of sync <" + rxId + " - " +  myRXId + "> (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() +")-" + multiplexId);
               
               myRXId = rxId + 1;
               // The peer chose the id, so the local driver is registered under the same number.
               // accept then receives it together with the base driver's vending server driver.
               fMultiplexDriver mPlexD = create(multiplexId);
               if (sDebug)
                  log("New driver : " + multiplexId + " Size:" + myInstances.size() + " (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() +")-" + multiplexId);
               myServer.accept(mPlexD, (fServerDriver)myDriver.getVendingDriver());
            }
            }break;
         case sUserOpen:
            {
            // New driver from user open
            byte[] header = new byte[8+2];
            
            readComplete(header);
            
            if (myServer != null)
            {
               int multiplexId = unpackHeader(header, 0);
               int rxId = unpackHeader(header, 4);
               if (rxId != myRXId && sDebug)
                  log("Open RX id out of sync <" + rxId + " - " +  myRXId + "> (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() +")-" + multiplexId);
               
               myRXId = rxId + 1;
               
               // The length is high byte then low byte; e.g. 0x00 0x05 gives a 5-byte subject,
               // read next.
               int subjSize = (header[8]<<8) + (header[9] & 0xFF);
               byte[] sub = new byte[subjSize];
               
               readComplete(sub);
               
               fMultiplexDriver mPlexD = create(multiplexId);
               // The subject bytes are lower-cased and paired with the host taken from the new
               // driver's current subject.
               fSubject subject = new fSubject(fStringByteConverter.convert(sub).toLowerCase(), mPlexD.getSubject().getHost());
               mPlexD.setSubject(subject);
               
               if (sDebug)
                  log("New driver : " + multiplexId + " Size:" + myInstances.size() + " (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() +")-" + multiplexId + " username " + mPlexD.getSubject().getUser());
                  
               myServer.accept(mPlexD, (fServerDriver)myDriver.getVendingDriver());
            }
            }break;
         case sClose:
            {
            // Close driver
            byte[] header = new byte[8];
            readComplete(header);
            int multiplexId = unpackHeader(header, 0);
            int rxId = unpackHeader(header, 4);
            if (rxId != myRXId && sDebug)
               log("Close RX id out of sync <" + rxId + " - " +  myRXId + ">");
               
            myRXId = rxId + 1;

            // The stream is removed from the map before it is closed; an unknown id is only
            // logged.
            fMultiplexDriver driver = remove(multiplexId);
            if (driver != null)
            {
               if (sDebug)
                  log("close driver : " + multiplexId + " Left:" + myInstances.size() + " TXID:" + myTXId + " (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() +")-" + multiplexId);
                     
                  try
                  {
                     driver.close();
                  }
                  catch (fException e)
                  {
                  	// A failed sub-driver close aborts the read with an IOException, which the
                  	// caller turns into a full teardown.
                  	throw new IOException(e.getMessage());
                  }
               }
               else
               {
                  if (sDebug) log("close unknown driver : " + multiplexId);
               }
            }break;
         default:
            {
            // An unknown command byte means frame boundaries are lost, so every stream and the
            // base driver are closed.
            handleDriverFailure(new Exception("Unknown command received : " + c));
            }
         }
      }

   /*********************************************************************************************************
    *
    *  fDriver management thread
    *
    *********************************************************************************************************/

   public void run()
   {
      // Loop used by fStreamReader; each pass reads one whole frame and blocks until it arrives.
      while (isOpen)
      {
         try
         {
            handleRead();
         }
         catch (Throwable c)
         {
            // Any throwable stops the loop and clears myReader. This lets reconnectDriver start a
            // new reader and lets dataReady and reQueue use the pool again.
            synchronized (this)
            {
               isOpen = false;
               myReader = null;
            }
            
            // Teardown is skipped when the base driver is already closed or no streams remain,
            // e.g. after close(int) removed the last one.
            if (!myDriver.isClosed && myInstances.size() != 0)
            {	
               handleDriverFailure(c);
            }
         }
      }
     
   }

   /*********************************************************************************************************
    *
    *  Find a sub driver
    *
    *********************************************************************************************************/

   private synchronized fMultiplexDriver find(long id)
   {
      // Looks up under the manager lock and returns null for an unknown id.
      fMultiplexDriver drv = myInstances.get(id);
      if (drv == null)
         return(null);

      return(drv);
   }

   /*********************************************************************************************************
    *
    *  Remove a sub driver
    *
    *********************************************************************************************************/

   private synchronized fMultiplexDriver remove(long id)
   {
      // Removes under the manager lock and returns null when the id was not registered.
      fMultiplexDriver drv = myInstances.remove(id);
      if (drv == null)
         return(null);

      return(drv);
   }

   /*********************************************************************************************************
    *
    *  Handle a driver failure
    *
    *********************************************************************************************************/

   private void handleDriverFailure(Throwable e)
   {
      // A null cause comes from the Closer and is logged at info level; an EOF is logged as a
      // short warning.
      if (e == null)
         fConstants.logger.info("Unknown Exception"); //$NON-NLS-1$
      else if (e instanceof EOFException)
         fConstants.logger.warn("Driver error - " + e); //$NON-NLS-1$
      else
         fConstants.logger.warn(e);
      
      // Find IDs of open drivers
      ArrayList<fMultiplexDriver> ids = new ArrayList<fMultiplexDriver>();

      // Streams are copied under the lock and closed after it is released, so the map is not
      // iterated while the closes run and the manager lock is not held during them.
      synchronized(this)
      {
         Iterator<fMultiplexDriver> x = myInstances.iterator();
         while(x.hasNext())
         {
            Object hCon = x.next();
            ids.add((fMultiplexDriver)hCon);
         }
      }
   
      // Close all open drivers
      Iterator<fMultiplexDriver> i = ids.iterator();
   
      while(i.hasNext())
      {
         fMultiplexDriver rs = (fMultiplexDriver)i.next();
         
         // A failing stream close is ignored so the remaining streams still get closed.
         try
         {
            rs.close();
         }
         catch(Exception e1)
         {}
      }
   
      try
      {
         myDriver.close();
      }
      catch(Exception e1)
      {
         fConstants.logger.warn(e1);
      }
      // Set last, after the base driver close; the map itself is not cleared here.
      isOpen = false;
   }

   /*********************************************************************************************************
    *
    *  Send data
    *
    *********************************************************************************************************/

   protected synchronized void send(int drv, byte[] data)
   {
      try
      {
         // Null or empty data writes no frame and only flushes the output stream.
         if (data == null || data.length == 0)
         {
            myOS.flush();
            return;
         }
   
         // Send header
         synchronized(myOS)
         {
            // The 13-byte data header holds the command, stream id, length and transaction id.
            // Header and payload are written in one hold of the output lock, so no other frame
            // lands between them.
            byte[] header = new byte[13];
            packHeader(header, sData, drv, data.length, myTXId++);
            myOS.write(header);
            myOS.write(data);
            // The logged TX id has already been incremented, so it is one more than the id in the
            // frame.
            if (sDebug)
               log("Sending TX  <" + myTXId + "> Len:" + data.length + " (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() +")-" + drv);
         }
         myOS.flush();
      }
      catch (Throwable e)
      {
         // A write failure is not thrown to the caller; instead it closes every stream and the
         // base driver.
         handleDriverFailure(e);
      }
   }
      
   /*********************************************************************************************************
    *
    *  read stream packet from Stream and add to queue
    *
    *********************************************************************************************************/

   private void readFromStream(fMultiplexDriver drv, int numbytes) throws IOException
   {
      int inLen = numbytes;
   
      boolean notified = false;
      // Full 10 KB chunks are read first, and the listener is notified after the first one. The
      // remainder follows, then a final notification; e.g. 20480 bytes give two chunks, no
      // remainder and two notifications, while 0 bytes push nothing but still notify.
      while(inLen >= sBufferSize)
      {
         // Each buffer comes from the shared memory manager and is handed to the driver with push.
         byte[] b = fMemoryManager.getInstance().allocateBuffer(sBufferSize);
         readComplete(b);
         drv.push(b);
         inLen = inLen - sBufferSize;
                  
         if (!notified)
         {
            notified = true;
            if (drv.myListener!=null)
            {                     
               drv.myListener.dataReady();
            }
         }
      }
   
      if (inLen > 0)
      {
         byte[] b = fMemoryManager.getInstance().allocateBuffer(inLen);
         readComplete(b);
         drv.push(b);
      }
      if (drv.myListener!=null)
      {                     
         drv.myListener.dataReady();
      }      
   }

   /**
    * Reads from the stream until the byte array is filled or an EOFException occurs
    * 
    * @param data - the byte array to read into
    * @throws IOException
    */
   private void readComplete(byte[] data) throws IOException
   {
      int offset = 0;
      int read = 0;
      synchronized(myIS)
      {
         // Loops because a single read may return fewer bytes than asked; the input lock is held
         // until the array is full.
         while(offset < data.length)
         {
            read = myIS.read(data, offset, (data.length - offset));
            offset += read;
            
            if (read == -1)
            {
               throw new EOFException("Socket Stream reach EOF");
            }
         }
      }
   }

   /**
    * Decodes four big-endian bytes at offset; e.g. 00 00 01 2C gives 300, and a first byte of 0x80
    * or more gives a negative int.
    */
   private int unpackHeader(byte[] header, int offset)
   {
		    int shift = 24;
		    long res = 0;

		    for (int b = 0; b < 4; b++)
		    {
		        res |= (header[offset + b] & 0xFF) << shift;
		        shift -= 8;
		    }

		    return (int) res;
		}

   /**
    * Writes the command byte and then big-endian fields; the last parameter receives the
    * transaction id. The array must be 9 bytes when len is -1 and 13 otherwise: sOpen with id 3
    * and tx 7 gives 20 00000003 00000007, and sData with id 2, len 300 and tx 5 gives 10 00000002
    * 0000012C 00000005.
    */
   private static void packHeader(byte[] to, byte cmd, int id, int len, int rxId)
   {
      // 1 Byte : Data, Open or Closed
      // 4 Bytes : id
      // 4 Bytes: Length (only when len != -1)
      // 4 Bytes : Transaction ID
      int p = 0;
      to[p++] = cmd;

      int shift = 24;
      
      for (int b = 0; b < 4; b++)
         {
			to[p++] = (byte) ((id >> shift) & 0xFF);
			shift -= 8;
		    }

      if (len != -1)
      {
         shift = 24;

         for (int b = 0; b < 4; b++)
         {
			   to[p++] = (byte) ((len >> shift) & 0xFF);
			   shift -= 8;
		       }
      }

      shift = 24;

      for (int b = 0; b < 4; b++)
      {
         to[p++] = (byte) ((rxId >> shift) & 0xFF);
         shift -= 8;
        }
   }

   /**
    * Uses the same layout followed by a two-byte big-endian payload length and the payload itself.
    * The caller passes len -1, so the array must hold 9 + 2 + payload length bytes.
    */
   private static void packHeader(byte[] to, byte cmd, int id, int len, int rxId, byte[] payload)
   {
      // 1 Byte : Data, Open or Closed
      // 4 Bytes : id
      // 4 Bytes: Length (only when len != -1)
      // 4 Bytes : Transaction ID
      // 2 Bytes : Payload length.
      // X Bytes:  Payload
      int p = 0;
      to[p++] = cmd;

      int shift = 24;

      for (int b = 0; b < 4; b++)
   {
			to[p++] = (byte) ((id >> shift) & 0xFF);
			shift -= 8;
		    }

      if (len != -1)
      {
         shift = 24;

         for (int b = 0; b < 4; b++)
      {
			   to[p++] = (byte) ((len >> shift) & 0xFF);
			   shift -= 8;
		       }
      }

      shift = 24;

      for (int b = 0; b < 4; b++)
      {
         to[p++] = (byte) ((rxId >> shift) & 0xFF);
         shift -= 8;
        }

      // Only the low 16 bits of the length are sent, matching the two-byte read in handleRead.
      to[p++] = (byte) (payload.length >> 8);
      to[p++] = (byte) (payload.length & 0xFF);
      
      System.arraycopy(payload, 0, to, p, payload.length);
     }
     
   /**
    * Writes to both stderr and the logger at error level, but only when the "multiplex" debug flag
    * is set. Callers also test sDebug first so the message string is not built otherwise.
    */
   private static void log(String msg)
   {
      if (sDebug)
      {
         System.err.println(msg);
         fConstants.logger.error("MultiplexManager: " + msg); 
      }
   }
 
   /**
    * Daemon thread that runs the manager's blocking read loop without keeping the JVM alive; its
    * own constructor starts it.
    */
   public final class fStreamReader extends fThread
   {
      public fStreamReader()
      {
         setDaemon(true);
         start();
      }

      public void run()
   {
         fMultiplexManager.this.run();
      }
   }

   

   
   /**
    * Listener callback from the base driver in async mode. Before start() finishes, it only
    * records that data is waiting. Afterwards it queues the manager on the read pool once, and
    * never while a reader thread owns the stream.
    */
   public void dataReady() throws IOException
   {
      synchronized(dataReadyLock)
      {
      	//remember the data until start() has completed
      	if (!isStarted)
      	{
      		isDataReady = true;
      		return;
      	}
      	//only reschedule when not currently scheduled
      	if (!isQueued && myReader == null)
      	{
      		isQueued = true;
      		fThreadPool.getReadPool().addTask(this);
      	}
      }

   }
   
   /**
    * Repeated close() calls queue at most one task on the close pool; the flag is cleared after
    * the teardown so a later close can run again.
    */
   static private class Closer implements fTask
   {
   	private final fMultiplexManager myManager;
   	
   	boolean isQueued = false;
		
   	Closer(fMultiplexManager myManager)
		{
   		this.myManager = myManager;
		}
		
   	synchronized void scheduleCloser()
   	{
   		if (!isQueued)
   		{
   			isQueued = true;
   			fConnectionAsyncReadHandler.getClosePool().addTask(this);
   		}
   	}
   	
		/**
		 * Runs the full failure teardown with a null cause, which is logged at info level.
		 */
		public void execute()
		{
			myManager.handleDriverFailure(null);
			
			synchronized (this)
			{
				isQueued = false;
			}
		}

		/**
		 * One-shot: the pool does not run it again.
		 */
		public boolean reQueue()
		{
			return false;
		}
   }
   
   /**
    * Tears down on the close pool instead of on the caller's thread.
    */
   public void close()
	{
   	closer.scheduleCloser();
	}
   
	/**
	 * Pool-side read that handles frames while the input reports available bytes. Each handleRead
	 * consumes a whole frame, so it may wait for the rest of a frame that has only partly arrived.
	 */
	public void execute()
	{
		try
		{
			while (myIS.available() != 0)
			{
				handleRead();
			}
		} 
		catch (Exception e)
		{
			handleDriverFailure(e);
		}
	}

	
	/**
	 * Called by the pool after execute; with a reader thread or a closed manager the task ends.
	 * Otherwise, under the same lock as dataReady, it asks to run again if bytes remain. If none
	 * remain it clears isQueued and resumes reading on the base driver, so the next dataReady
	 * queues it again.
	 */
	public boolean reQueue()
	{
		if (!isOpen || myReader != null)
      {
			return false;
      }
      
      synchronized(dataReadyLock)
      {
			try
			{
            isQueued = (myIS.available() != 0);
            if (!isQueued) myDriver.resumeReading();

				return isQueued; 
			} 
			catch (IOException e)
			{
				handleDriverFailure(e);
				return false;
			}
      }
	}
}

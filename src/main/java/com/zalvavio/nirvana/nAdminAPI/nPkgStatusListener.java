/*
 * Routes status events from a data stream to one of eight handlers, chosen by each event's "Name"
 * property, and each handler writes the decoded figures into the realm node. The listener and all
 * its handlers share one AtomicBoolean. Handlers discard events until start() sets it, and
 * closed() clears it when the attached realm closes, after which onMessage rejects events. The
 * list-style handlers first pass the "Data" bytes through processData, which gunzips them when
 * "Compressed" is set. They then read an int count and that many records from a reused event
 * stream, and hand each record to the node whose id it carries. onMessage holds the listener's
 * lock for the whole dispatch, so one listener runs its handlers one at a time.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fByteArrayInputStream;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.base.nDataGroupStatus;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.nAdmin.nConnectionStatus;
import com.zalvavio.nirvana.nAdmin.nDurableStatus;
import com.zalvavio.nirvana.nAdmin.nInterfaceStatus;
import com.zalvavio.nirvana.nAdmin.nServerStatus;
import com.zalvavio.nirvana.nAdmin.nStatusListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

final class nPkgStatusListener implements nStatusListener,nPkgCloseListener, nDataStreamListener
{
	/**
	 * Shared by reference with every handler, so start() and closed() switch all of them at once;
	 * it stays false until start() is called.
	 */
	private AtomicBoolean process = new AtomicBoolean(false);
	
    //The realm its attatched to (AKA The parent)
    private nRealmNode myRealm;
    
    /**
     * Keyed by the string each handler gives its super constructor, which is looked up against the
     * event's "Name" property.
     */
    private final String2ObjectOpenAddressingHashMap<StatusHandler> myHandlers;
    /**
     * Will be called just after the node created to start processing the status
     */
    public void start()
    {
		// Until this runs, every handler logs a warning and drops its event, so the realm fields
		// are not written before the node is ready.
		process.set(true);
	}
    
    @Override
    public synchronized void closed(nRealmNode theRealm)
    {
		// Close notices for other realms are ignored; only the attached realm detaches this
		// listener.
		if (theRealm.equals(myRealm))
		{
			process.set(false);
			myRealm.delCloseListener(this);
			// A null realm is what onMessage checks to reject later events; because this method
			// and onMessage share the lock, a dispatch already running finishes first.
			myRealm = null;
		}
	}
    
	/**
     * Constructor to create a new status listener attatched to the provided realm
     * @param theRealm the realm to attach to
     */
    nPkgStatusListener(nRealmNode theRealm)
    {
        myRealm = theRealm;
		myRealm.addCloseListener(this);

        myHandlers=new String2ObjectOpenAddressingHashMap<StatusHandler>();
        // Registration stops at the first constructor that throws (the stream-based ones declare
        // IOException). Handlers after it are never added, and events carrying their names find no
        // handler and are dropped.
        try
        {
            StatusHandler statusHandler=new RealmStatusHandler(myRealm, process);
            myHandlers.put(statusHandler.getKey(), statusHandler);

            statusHandler=new ThreadPoolStatusHandler(myRealm, process);
            myHandlers.put(statusHandler.getKey(), statusHandler);

            statusHandler=new StoreStatusHandler(myRealm, process);
            myHandlers.put(statusHandler.getKey(), statusHandler);
            
            statusHandler=new DataGroupStatusHandler(myRealm, process);
            myHandlers.put(statusHandler.getKey(), statusHandler);

            statusHandler=new ConnectionStatusHandler(myRealm, process);
            myHandlers.put(statusHandler.getKey(), statusHandler);

            statusHandler=new InterfaceStatusHandler(myRealm, process);
            myHandlers.put(statusHandler.getKey(), statusHandler);
            
            statusHandler=new DurableStatusHandler(myRealm, process);
            myHandlers.put(statusHandler.getKey(), statusHandler);
            
            statusHandler=new ClusterStatusHandler(myRealm, process);
            myHandlers.put(statusHandler.getKey(), statusHandler);
        }
        catch(Throwable t)
        {
        	nConstants.logger.warn(t);
        }
    }

    public void go(nServerStatus status) {}

    @Override
    public void onMessage(nConsumeEvent event)
    {
    	synchronized(this)
    	{
    		if ( myRealm == null)
    		{
				nConstants.logger.warn("[nPkgStatusListener] Received event: "+event.getClass().getCanonicalName()+" after the listener is being closed!");
				return;
			}
    		if ( event.getProperties() != null )
          	{
    			String key=(String) event.getProperties().getString("Name");
    			if ( key != null )
    			{
    		        // A name with no registered handler yields null, and the event is skipped
    		        // without a log entry.
    		        StatusHandler statusHandler=myHandlers.get(key);
    		        
    		        try
    		        {
    		             if ( statusHandler != null) statusHandler.processEvent(event);
    		        }
    		        catch(Exception e)
    		        {
    		        	// Handler failures are logged here, so they do not propagate out of
    		        	// onMessage.
    		        	nConstants.logger.warn(e);
    		        }
    			}
          	}
    	}
    }

    /**
     * Holds a handler's key, the shared realm and flag, and decompression buffers that are reused
     * from one event to the next; the reuse relies on onMessage calling handlers one at a time.
     */
    private static abstract class StatusHandler
    {
		private final String myKey;
		protected final nRealmNode myRealm;
		protected final AtomicBoolean process;

		public String getKey()
        {
	        return myKey;
        }
		
    	/**
    	 *  Stream over the compressed data to be decompressed
    	 */
    	private final fByteArrayInputStream sbais;

    	/**
    	 *  Buffer collecting the decompressed data
    	 */
    	private final ByteArrayOutputStream sbaos;
        
    	/**
    	 * Chunk buffer for reading the gzip stream; each read fills at most 10 KB of it.
    	 */
    	private byte[] tmp;
    	{
	        tmp = new byte[10*1024];
        }
        
    	StatusHandler(String key,nRealmNode theRealm, AtomicBoolean process)
    	{
			this.myKey=key;
    		this.myRealm=theRealm;
    		this.process = process;
    		// A one-byte placeholder, since processData swaps in each event's bytes through
    		// reset().
    		this.sbais = new fByteArrayInputStream(new byte[1]);
    		this.sbaos = new ByteArrayOutputStream(1024);
    	}
    	
        /**
         * Returns the "Data" bytes unchanged unless "Compressed" is true. Otherwise it inflates
         * them into sbaos in chunks of up to 10 KB, copies the result out and returns it. If an
         * IOException occurs before that copy, it is logged and the still-compressed bytes are
         * returned.
         */
        byte[] processData(nEventProperties properties)
        {
	        byte[] data=properties.getByteArray("Data");

            if ( properties.getBoolean("Compressed") )
            {
            	try
            	{
                    sbais.reset(data);
                    int finished=0;
                    GZIPInputStream ii=null;
                    try 
                    {
                            finished=1;
                            ii = new GZIPInputStream(sbais);
                            // The loop ends when read returns -1 at end of stream, or 0.
                            while(finished != 0)
                            {
                                int w=ii.read(tmp);
                                if ( w <= 0) { finished=0; }
                                else
                                {
                                    sbaos.write(tmp,0,w);
                                }
                            }
                            sbaos.flush();
                            data=sbaos.toByteArray();
                            // Emptied after copying so the next event's output does not follow
                            // this one's.
                            sbaos.reset();
                    } 
                    finally 
                    {
                        if ( ii != null) 
                        {
                            ii.close();
                        }
                    }
            	}
                catch(IOException ex)
                {
                	nConstants.logger.warn(ex);
                }
            }
	        
            return data;
        }
        
		public abstract void processEvent(nConsumeEvent theEvent) throws Exception;
    }
    
    private static final class RealmStatusHandler extends StatusHandler
    {
		RealmStatusHandler(nRealmNode theRealm, AtomicBoolean process)
		{
			super("RealmStatus",theRealm,process);
		}

		@Override
		public void processEvent(nConsumeEvent theEvent) throws Exception
		{
			if (!process.get()) 
			{
				nConstants.logger.warn("[nPkgStatusListener.RealmStatusHandler] Received event: "+theEvent.getClass().getCanonicalName()+" before the realm node is being initialized!");
				return;
			}
			nEventProperties props=theEvent.getProperties();
            if ( props != null)
            {
            	myRealm.myTotalSubscribed=props.getLong("Consumed");
            	myRealm.myTotalPublished=props.getLong("Published");
            	myRealm.myTotalMemory=props.getLong("Total");
            	myRealm.myTotalConnection=props.getLong("Connections");
            	myRealm.myCurrentConnections=props.getLong("Current");
            	myRealm.myFreeMemory=props.getLong("Free");
            	myRealm.myNoThreads=props.getInt("Threads");
            	myRealm.isPausedPublishing=props.getBoolean("PausedPublishing");
            	myRealm.myTotalDirectMemory=props.getLong("MaxDirect");
            	// Free direct memory is derived as the maximum minus the used amount; for example,
            	// MaxDirect 1024 and UsedDirect 256 give 768.
            	myRealm.myFreeDirectMemory=myRealm.myTotalDirectMemory-props.getLong("UsedDirect");
            	myRealm.myStartTime=new Date(props.getLong("Start"));
            	myRealm.myServerTime=new Date(props.getLong("Now"));
            	
            	// A changed realm count triggers updateRealms on its own daemon thread, so the
            	// refresh does not run on the delivery thread while onMessage's lock is held.
            	// Being a daemon, it does not keep the JVM alive.
            	if ( myRealm.myNoOfRealms != props.getInt("Realms") )
            	{
                    Thread realmUpdate=new Thread(new Runnable()
                    {
                        public void run()
                        {
                            myRealm.updateRealms();
                        }
                    });
            		
                    realmUpdate.setDaemon(true);
                    realmUpdate.start();
            	}
            	
            	myRealm.gc_count = props.getLong("GCCount");
            	myRealm.gc_time = props.getLong("GCTime");
            	
            	if ( props.containsKey("CpuLoad"))
            	{
            		myRealm.cpuUsage = props.getDouble("CpuLoad");
            	}
            	else
            	{
            		// A status event without "CpuLoad" is recorded as zero usage rather than
            		// keeping the previous value.
            		myRealm.cpuUsage = 0;
            	}
                // triggerUpdates runs before UsageValue and UsageMaxValue are stored, so anything
                // it notifies still sees the previous event's event-memory figures.
                myRealm.triggerUpdates(null, false);
                
                myRealm.myUsedEventMemory = props.getLong("UsageValue");
                myRealm.myMaxCacheMemory = props.getLong("UsageMaxValue");
            }
		}
    }
    
    private static final class ThreadPoolStatusHandler extends StatusHandler
    {
		ThreadPoolStatusHandler(nRealmNode theRealm, AtomicBoolean process) 
		{
			super("ThreadPool",theRealm,process);
		}

		@Override
		public void processEvent(nConsumeEvent theEvent) throws Exception
		{
			if (!process.get()) 
			{
				nConstants.logger.warn("[nPkgStatusListener.ThreadPoolStatusHandler] Received event: "+theEvent.getClass().getCanonicalName()+" before the realm node is being initialized!");
				return;
			}
			nEventProperties props=theEvent.getProperties();
            if (props != null)
            {
            	// The whole property set is kept as the thread details, not copied field by field.
            	myRealm.myThreadDetails=props;
            }
		}
    }
    
    private static final class DataGroupStatusHandler extends StatusHandler
    {
        private final fByteArrayInputStream bais;
        private final fEventInputStream myInputStream;
        
    	DataGroupStatusHandler(nRealmNode theRealm, AtomicBoolean process) throws IOException
    	{
			super("DataGroupStatus",theRealm,process);
            bais=new fByteArrayInputStream(new byte[1]);
            myInputStream=new fEventInputStream(bais, 1048576, true);
		}

		@Override
		public void processEvent(nConsumeEvent theEvent) throws Exception
		{
			if (!process.get()) 
			{
				nConstants.logger.warn("[nPkgStatusListener.DataGroupStatusHandler] Received event: "+theEvent.getClass().getCanonicalName()+" before the realm node is being initialized!");
				return;
			}
			nEventProperties props=theEvent.getProperties();
            if (props != null)
            {
            	byte[] data=processData(props);
                // The decoded payload is an int count followed by that many serialized
                // nDataGroupStatus records, read in order from the reused stream.
                bais.reset(data);
                int count=myInputStream.readInt();
                for (int i=0;i<count;i++)
                {
                    nDataGroupStatus pkgSub=new nDataGroupStatus();
                    pkgSub.readExternal(myInputStream);
                    // Records whose id has no matching data group are read and skipped.
                    nDataGroupNode leafS=(nDataGroupNode) myRealm.myDataGroupListener.getDataGroup(pkgSub.getUniqueId());
                    if ( leafS != null )
                    {
                        leafS.statusUpdate(pkgSub);
                    }
                }
            }
		}
    }
    
    private static final class DurableStatusHandler extends StatusHandler
    {
        private final fByteArrayInputStream bais;
        private final fEventInputStream myInputStream;
        
    	DurableStatusHandler(nRealmNode theRealm, AtomicBoolean process) throws IOException 
    	{
			super("DurableStatus",theRealm,process);
            bais=new fByteArrayInputStream(new byte[1]);
            myInputStream=new fEventInputStream(bais, 1048576, true);
		}

		@Override
		public void processEvent(nConsumeEvent theEvent) throws Exception
		{
			if (!process.get()) 
			{
				nConstants.logger.warn("[nPkgStatusListener.DurableStatusHandler] Received event: "+theEvent.getClass().getCanonicalName()+" before the realm node is being initialized!");
				return;
			}
			nEventProperties props=theEvent.getProperties();
            if (props != null)
            {
            	byte[] data=processData(props);
            	// Decoding also takes this handler's own lock, on top of the listener lock that
            	// onMessage already holds.
            	synchronized(this)
            	{
                    bais.reset(data);
                    int count=myInputStream.readInt();
                    for (int i=0;i<count;i++)
                    {
                        nDurableStatus pkgSub=new nDurableStatus();
                        pkgSub.readExternal(myInputStream);
                        nPkgLeafNodeIndex lni=(nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.get(pkgSub.getChannelId());
                        if ( lni != null )
                        {
                            nLeafNode l=lni.myNode;
                            if ( l != null )
                            {
                                // Durable status is applied only to topic nodes; any other kind of
                                // leaf found under the channel id is left unchanged.
                                if ( l instanceof nTopicNode )
                                {
                                    ((nTopicNode)l).statusUpdate(pkgSub);
                                }
                            }
                        }
                    }
            	}
            }
		}
    }
    private static final class ConnectionStatusHandler extends StatusHandler
    {
        private final fByteArrayInputStream bais;
        private final fEventInputStream myInputStream;
        
    	ConnectionStatusHandler(nRealmNode theRealm, AtomicBoolean process) throws IOException
    	{
			super("ConnectionStatus",theRealm,process);
            bais=new fByteArrayInputStream(new byte[1]);
            myInputStream=new fEventInputStream(bais, 1048576, true);
		}

		@Override
		public void processEvent(nConsumeEvent theEvent) throws Exception
		{
			if (!process.get()) 
			{
				nConstants.logger.warn("[nPkgStatusListener.ConnectionStatusHandler] Received event: "+theEvent.getClass().getCanonicalName()+" before the realm node is being initialized!");
				return;
			}
			nEventProperties props=theEvent.getProperties();
            if (props != null)
            {
            	byte[] data=processData(props);
                bais.reset(data);
                int count=myInputStream.readInt();
                for (int i=0;i<count;i++)
                {
                    nConnectionStatus pkgSub=new nConnectionStatus();
                    pkgSub.readExternal(myInputStream);
                    // Connections are matched by id; a record for a connection no longer listed is
                    // skipped.
                    nConnectionDetails lnf=myRealm.myConnections.get(pkgSub.getId());
                    if ( lnf != null )
                    {
                        lnf.myData.update(pkgSub);
                    }
                }
            }
		}
    }
    
    private static final class InterfaceStatusHandler extends StatusHandler
    {
        private final fByteArrayInputStream bais;
        private final fEventInputStream myInputStream;
        
    	InterfaceStatusHandler(nRealmNode theRealm, AtomicBoolean process) throws IOException {
			super("InterfaceStatus",theRealm,process);
            bais=new fByteArrayInputStream(new byte[1]);
            myInputStream=new fEventInputStream(bais, 1048576, true);
		}

		@Override
		public void processEvent(nConsumeEvent theEvent) throws Exception
		{
			if (!process.get()) 
			{
				nConstants.logger.warn("[nPkgStatusListener.InterfaceStatusHandler] Received event: "+theEvent.getClass().getCanonicalName()+" before the realm node is being initialized!");
				return;
			}
			nEventProperties props=theEvent.getProperties();
            if (props != null)
            {
            	byte[] data=processData(props);
                bais.reset(data);
                // All records are decoded first and then applied in one update. When there is no
                // interface manager, or the async update flag is off, they are decoded and
                // discarded.
                Vector<nInterfaceStatus> packets = new Vector<nInterfaceStatus>();
                int count=myInputStream.readInt();
                for (int i=0;i<count;i++)
                {
                	nInterfaceStatus pkgSub=new nInterfaceStatus();
                    pkgSub.readExternal(myInputStream);
                    packets.add(pkgSub);
                }
                if ( myRealm.myInterfaceManager != null )
                {
                    if ( nRealmNode.getAsyncUpdateFlag())
                    {
                        myRealm.myInterfaceManager.update(packets );
                    }
                }
            }
		}
    }
    
    private static final class ClusterStatusHandler extends StatusHandler{

		ClusterStatusHandler(nRealmNode theRealm, AtomicBoolean process)
		{
			super("ClusterStatus",theRealm,process);
		}

		@Override
		public void processEvent(nConsumeEvent theEvent) throws Exception
		{
			if (!process.get()) 
			{
				nConstants.logger.warn("[nPkgStatusListener.ClusterStatusHandler] Received event: "+theEvent.getClass().getCanonicalName()+" before the realm node is being initialized!");
				return;
			}
			nEventProperties props=theEvent.getProperties();
            if (props != null)
            {
            	// The raw properties go to the cluster keyed by this realm's name; on a realm that
            	// is not clustered the event has no effect.
            	if(myRealm.isClustered())
            	{
            		myRealm.getCluster().updateStatus(myRealm.getName(), props);
            	}
            }
		}
    }
    
    private static final class StoreStatusHandler extends StatusHandler
    {
        private final fByteArrayInputStream bais;
        private final fEventInputStream myInputStream;

    	StoreStatusHandler(nRealmNode theRealm, AtomicBoolean process) throws IOException
    	{
			// Registered under "ChannelStatus", so channel status events reach this handler.
			super("ChannelStatus",theRealm,process);
            bais=new fByteArrayInputStream(new byte[1]);
            myInputStream=new fEventInputStream(bais, 1048576, true);
		}

		@Override
		public void processEvent(nConsumeEvent theEvent) throws Exception
		{
			if (!process.get()) 
			{
				nConstants.logger.warn("[nPkgStatusListener.StoreStatusHandler] Received event: "+theEvent.getClass().getCanonicalName()+" before the realm node is being initialized!");
				return;
			}
			nEventProperties props=theEvent.getProperties();
				if (props != null)
				{
					byte[] data=processData(props);
					bais.reset(data);
					int count=myInputStream.readInt();
					for (int i=0;i<count;i++)
					{
						nChannelStatus pkgSub=new nChannelStatus();
						pkgSub.readExternal(myInputStream);
						// Unlike the durable handler, this one passes the update to whatever leaf
						// type sits at the unique id.
						nPkgLeafNodeIndex lni=(nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.get(pkgSub.getUniqueId());
						if ( lni != null )
						{
							nLeafNode l=lni.myNode;
							if ( l != null )
							{
								l.statusUpdate(pkgSub);
							}
						}
					}
				}
		}
    }
}

/*
 * Base class for a client-side channel or queue reader that sends flow-control and resubscribe
 * requests through the writeEvent methods a subclass supplies. It keeps the subscription position
 * (last EID, last ack, window size, durable, selector), and the Reconnect task reads that position
 * to build its resubscribe request. stopFlow and startFlow flip one flag under the instance lock,
 * so a flow-control event goes out only when the state changes, and each event object is built
 * once and reused. reconnectSub schedules the single Reconnect task with a delay of 0, and a
 * failed attempt reschedules it every 1000 ms until it succeeds or runs out of attempts.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.events.nConnectionSubscribe;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nFlowControl;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nNamedObject;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

public abstract class nChannelQueue
{

    protected final nChannelAttributes nca;
    /**
     * One shared Reconnect instance, so its attempt counter carries over from one scheduled retry
     * to the next.
     */
    private final Reconnect reconTask=new Reconnect();
    protected int myWindowSize=-1;
    /**
     * -1 means no event has been received yet; Reconnect treats that case differently when it
     * picks the resubscribe start point.
     */
    protected long myLastEID=-1L;
    protected long myLastAck=-1L;
    protected boolean myMaintainPriority=false;
    protected boolean myIsInfiniteWindow=false;
    protected boolean myAutoAck = false;
    protected boolean isSharedNamedObject=false;
    protected boolean requestPurge = false;
    protected String mySelector;
    protected nNamedObject myDurable;
    private boolean hasFlowOff=false;	
    private nEvent flowOn=null;
    private nEvent flowOff=null;
    /**
     * A null attributes object is rejected with nIllegalArgumentException, so every method can use
     * nca without a null check.
     */
    protected nChannelQueue(nChannelAttributes nca) throws nIllegalArgumentException
    {
        if (nca==null){
            throw new nIllegalArgumentException("Invalid Channel Attributes : null");
        }
        this.nca=nca;
        
    }
    
    protected abstract nEvent writeEvent(nEvent anEvent, long aTimeout) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException;
    protected abstract nEvent writeEvent(nEvent anEvent) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException;
    protected abstract nChannelAttributes getBaseChannelAttributes();
    /**
     * Repeated calls send only one flow-off event until startFlow runs. The flag is set before the
     * write, so a write that fails is only logged, and the reader still counts as flowed off.
     */
    protected void stopFlow()
    {
        try
        {
            synchronized(this){
                if (!hasFlowOff){
                    hasFlowOff=true;
                    if (flowOff==null){
                        // 0 stops the flow
                        flowOff=new nFlowControl(nca.getUniqueId(),(byte) 0);
                    }
                    writeEvent(flowOff);
                }
            }
        }
        catch (Exception e)
        {
            nConstants.logger.error( "nChannelQueue error :" + e.toString());
        }
    }
    
    public long lastReceivedEID(){
    	return this.myLastEID;
    }
    
    /**
     * Sends flow-on only if stopFlow set the flag. Any exception is logged and not passed to the
     * caller.
     */
    protected void startFlow()
    {
        try
        {
            synchronized(this){
                if (hasFlowOff){
                    hasFlowOff=false;
                    if (flowOn==null){
                        // 1 restarts the flow
                        flowOn=new nFlowControl(nca.getUniqueId(),(byte) 1);
                    }
                    writeEvent(flowOn);
                }
            }
        }
        catch (Exception e)
        {
            nConstants.logger.error( "nChannelQueue error :" + e.toString());
        }
    }
    
    /**
     * Adds the shared task to the scheduler with no delay, so the resubscribe runs on a scheduler
     * thread.
     */
    protected void reconnectSub(){
        nConstants.logger.info( "Resubscribing to "+ nca.getName());
        fThreadScheduler.getInstance().addTask(reconTask,0L);
    }
    
    public boolean isAutoAck()
    {
        return myAutoAck;
    }
    
    /**
     * Resubscribes after a lost connection. It does not repeat on its own: every retry is an
     * explicit addTask with a 1000 ms delay, and after 120 attempts it gives up and resets its
     * count.
     */
    protected class Reconnect extends fScheduledTask{
        
        private int maxAttempts = 120;
        private int attempts=0;
        
        @Override
        public long reSchedule()
        {
            return -1;
        }
        public void reset(){
            attempts=0;
        }
        @Override
        public void execute() {
            try
            {
                // Locks on the task object, not on the outer queue, so two runs of the task cannot
                // overlap.
                synchronized(this){
                    nUserSubscribe aReq;
                    // 101 is the queue channel mode
                    if (nca.getChannelMode()==101){
                        // Queues resubscribe from myLastEID unchanged and keep their
                        // priority-ordering setting.
                        aReq= new nUserSubscribe(nca, myLastEID, mySelector, getDurableId(), 0, false,myIsInfiniteWindow);
                        aReq.setMaintainPriority(myMaintainPriority);
                    }else{
                        // The start point for channels depends on the kind of subscription. A
                        // shared named object passes the window size, a durable passes the last
                        // ack, and anything else resumes after the last EID. For example,
                        // myLastEID 41 gives 42, while -1 stays -1.
                        long lastID=myLastEID;
                        if (isSharedNamedObject){
                            lastID=myWindowSize;
                        }else if (myDurable!=null){
                            lastID=myLastAck;
                        }else if (myLastEID >=0){
                            lastID++;
                        } 
                        // Unlike the queue request, this one passes requestPurge and is marked as
                        // a reconnect.
                        aReq= new nUserSubscribe(nca, lastID, mySelector, getDurableId(), 0, requestPurge,myIsInfiniteWindow);
                        aReq.setReconnect(true);
                    }
                    nEvent aResponse=writeEvent(aReq);
                    // exception id 6 is also treated as a successful resubscribe
                    if (aResponse instanceof nUserSubscribe || (aResponse instanceof nExceptionEvent && ((nExceptionEvent)aResponse).getExceptionId() == 6 ))
                    {
                        nConstants.logger.debug("Resubscribed to "+ nca.getName());
                        reconTask.reset();
                    }
                    else{
                        if (reconTask.attempts<reconTask.maxAttempts){
                            nConstants.logger.warn( "Unable to resubscribe to "+ nca.getName()+" retrying.");
                            fThreadScheduler.getInstance().addTask(reconTask,1000L);
                        }
                        else {
                            nConstants.logger.warn( "Unable to resubscribe to "+ nca.getName()+ " giving up as max retries reached");
                            reconTask.reset();
                        }
                    }
                }
                // Incremented after the retry check, and also after a success has reset it to 0,
                // so that success leaves the count at 1. If an exception is thrown, the catch
                // block applies the same retry check.
                attempts++;
            }
            catch (Exception e) 
            {
                if (attempts<maxAttempts){
                    nConstants.logger.warn( "Unable to resubscribe to "+ nca.getName()+" retrying : "+ e.toString());
                    fThreadScheduler.getInstance().addTask(reconTask,1000L);
                }
                else {
                    nConstants.logger.warn( "Unable to resubscribe to "+ nca.getName()+ " giving up as max retries reached : "+ e.toString());
                    reset();
                }
                attempts++;
            }

        }

    }

    /**
     * Returns -1 when there is no durable; Reconnect passes this value in every resubscribe
     * request.
     */
    public long getDurableId(){
        return myDurable==null ? -1:myDurable.getID();
    }
    
    /**
     * Unlike the flow-control methods, this lets exceptions from writeEvent reach the caller.
     */
    protected void reconnectListeners() throws Exception{
        writeEvent(new nConnectionSubscribe(nca, true));
    }

}

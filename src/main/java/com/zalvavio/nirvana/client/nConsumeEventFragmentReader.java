/*
 * Wraps a listener and rejoins events split by nConsumeEventFragmentWriter into one event before
 * passing it on, while events without fragment keys pass straight through. The first fragment
 * starts a new list and stores the expected last index, later fragments are appended in arrival
 * order, and the fragment whose index equals that number triggers the join. The list, expected
 * index and running byte total are instance state shared across calls, so the fragments of one
 * message must arrive consecutively.
 */
package com.zalvavio.nirvana.client;

import java.util.ArrayList;

public class nConsumeEventFragmentReader implements nEventListener
{
    private nEventListener myListener;
    private ArrayList<nConsumeEvent> myEvents;
    /**
     * Index of the final fragment as sent by the writer, which is one less than the fragment
     * count.
     */
    private int count = 0;
    private int buffSize = 0;
    
    /**
     * @param aListener the event listener to decorate, all received events will be passed to this one
     */
    public nConsumeEventFragmentReader(nEventListener aListener)
    {
        myListener = aListener;
    }
    
    public void go(nConsumeEvent aEvent)
    {
        nConsumeEvent toPass = aEvent;
        
        if (aEvent.getProperties() != null)
        {
            // Seeing the fragment total discards any earlier partial list and starts over, with
            // this event as fragment 0.
            if (aEvent.getProperties().containsKey("nrvpub.fragments"))
            {
                myEvents = new ArrayList<nConsumeEvent>();
                count = aEvent.getProperties().getInt("nrvpub.fragments");
                myEvents.add(aEvent);
                buffSize = aEvent.getEventData().length;
                return;
            }
            
            if (aEvent.getProperties().containsKey("nrvpub.fragementcount"))
            {
                if ( aEvent.getProperties().getInt("nrvpub.fragementcount") != count)
                {
                    buffSize += aEvent.getEventData().length;
                    myEvents.add(aEvent); 
                    return;
                }
                
                // final event
                myEvents.add(aEvent);
                buffSize += aEvent.getEventData().length;
                
                // For example, fragments of 1000, 1000 and 500 bytes give a 2500-byte array filled
                // at offsets 0, 1000 and 2000.
                byte[] data = new byte[buffSize];
                int offset = 0;    
                for(nConsumeEvent temp : myEvents)
                {
                    System.arraycopy(temp.getEventData(), 0, data, offset, temp.getEventData().length);
                    offset += temp.getEventData().length;
                }
                
                nConsumeEvent firstEvent = myEvents.get(0);
                String tag = null;
                if (firstEvent.getProperties().containsKey("nrvpub.tag"))
                {
                    tag = firstEvent.getProperties().getString("nrvpub.tag");
                }
                
                // Without a stored tag, the first fragment's own properties are reused after the
                // two fragment keys are removed; otherwise a new event is built from the tag and
                // data alone.
                if(tag == null)
                {
                    nEventProperties props = firstEvent.getProperties();
                    props.remove("nrvpub.fragments");
                    props.remove("nrvpub.fragementcount");
                    
                    toPass = nConsumeEvent.create(firstEvent, data);
                }
                else
                {
                    toPass = new nConsumeEvent(tag, data);
                }
                // The event ID and header are taken from the last fragment.
                toPass.setEventID(aEvent.getEventID());
                toPass.setHeader(aEvent.getHeader());
            }
        }
        myListener.go(toPass);
        
    }

}

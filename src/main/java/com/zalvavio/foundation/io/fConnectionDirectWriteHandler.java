package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;

/** This write handler implementation performs a direct and synchronized write to the
 *  socket, blocking the caller until the write is complete
 */
public class fConnectionDirectWriteHandler extends fConnectionWriteHandler {
    /**
     * Create an instance of the write handler
     * @param aConnection the fConnection associated with this handler
     */
    public fConnectionDirectWriteHandler( fConnection aConnection ) {
        super(aConnection);
    }

    /** We send this object directly and synchronously to the other end
     *  This will block the caller until the data has been written to
     *  the other end.
     *
     *  @param anObject the Object destined for the other end
     * @param a_queueBytesPayload
     */
    public void processObject( Object anObject, long a_queueBytesPayload, boolean a_ignoreCloses ) throws IOException {
        fBaseEvent event;

        try {
            // Any write through here ends a blocked state, so listeners are told before the write.
            if( myConnection.listener != null && myConnection.isBlocked){
                myConnection.listener.queueUnBlocked(myConnection.blockedFor,myConnection.queue.length(), myConnection.myEventTxCount,myConnection.myEventRxCount);
                myConnection.isBlocked = false;
            }
            //
            //  If we synchonize around the eventOut stream we allow the calling
            //  thread to continue once this one copies the data into its
            //  local buffer
            //
            synchronized( myConnection.eventOut ){
                myConnection.inWrite = true;
                if( anObject != null ){
                    // An array is written as a batch, with a single flush at the end.
                    if( anObject instanceof Object[] ){
                        Object[] arr = (Object[]) anObject;
                        for( int idx_ =0; idx_ < arr.length;idx_++) {
                            event = (fBaseEvent) arr[idx_];
                            myConnection.actualWrite(event);
                        }
                    } else {
                        event = (fBaseEvent) anObject;
                        myConnection.actualWrite(event);
                    }
                }
                myConnection.eventOut.flush();
            }

        } catch (Throwable a) {
            // When closes are ignored, the failure closes the connection instead of propagating to
            // the caller.
            if( a_ignoreCloses ){
                myConnection.close();  // Force a close
                fConstants.logger.debug( "IO exception : "+a.getMessage());
                fConstants.logger.debug(a);
            } else {
                // Reset before the throw because the reset after the try is skipped on this path.
                myConnection.inWrite = false;
                throw new IOException( a.getMessage() );
            }
        }
        myConnection.inWrite = false;
    }

    public boolean directWriteEnabled() {
        return true;
    }

}

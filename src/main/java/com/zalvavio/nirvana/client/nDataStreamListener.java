/*
 * Receives each consume event delivered for a data stream.
 */
package com.zalvavio.nirvana.client;

public interface nDataStreamListener
{
 
    void onMessage(nConsumeEvent message);
  
}

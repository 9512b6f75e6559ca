package com.zalvavio.nirvana.client;

import java.security.Provider;

/**
 * Interface for signing event data.
 */
public interface nMessageSigner
{
   /**
    * Called to update the digest with additional bytes
    * @param data the data to update the digest with
    * @throws Exception if the data cannot be update with the digest
    */
   public void update(byte[] data) throws Exception;

   /**
    * Creates the signature on the data passed in 
    * via previous {@link #update(byte[])} method calls
    * @return the signature bytes
    * @throws Exception if a problem occurred creating the signature
    */
   public byte[] sign() throws Exception;
   
   /**
   * Returns this nMessageSigner's signature provider.
   * 
   * @return a security provider from the java security library 
   */
   public Provider getProvider();
}

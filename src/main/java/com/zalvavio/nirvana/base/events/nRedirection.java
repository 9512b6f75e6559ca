/*
 * Carries a realm and a name string as event 42, written after the synchronous base fields.
 * performRead and performWrite handle the realm first, then the name, so the two orders must
 * match.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nRealm;

import java.io.IOException;

public class nRedirection extends nSynchronous
{
  private nRealm myRealm;
  private String myNormalizedName;
  
  /**
   * Leaves both fields null until performRead fills them from a stream.
   */
  public nRedirection()
  {
    super(42);
  }
  
  public nRedirection(nRealm aRealm, int id, String aName)
    throws fException
  {
    super(42, id);
    myRealm = aRealm;
    myNormalizedName = aName;
  }
  
  public nRealm getRealm()
  {
    return myRealm;
  }
  
  public String getNormalizedName()
  {
    return myNormalizedName;
  }

  public String getEventName() {
    return "Redirection";
  }
  
  protected void performRead(fEventInputStream in)
    throws IOException
  {
    super.performRead(in);
    
    // A fresh realm is built for each read, then filled from the stream.
    myRealm = new nRealm();
    myRealm.readExternal(in);
    
    myNormalizedName = in.readString();
  }
  
  protected void performWrite(fEventOutputStream out)
    throws IOException
  {
    super.performWrite(out);
    // The realm must be set here, because writeExternal is called on it directly.
    myRealm.writeExternal(out);
    out.writeString(myNormalizedName);
  }
}

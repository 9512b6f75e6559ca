package com.zalvavio.nirvana.nAdminAPI;

/**
 * <p>nACLEntryNotFoundException is thrown when no ACL entry matching a specified
 * subject can be found in the target ACL.</p>
 */
public class nACLEntryNotFoundException extends nBaseAdminException
{
  /**
   * Creates an nACLEntryNotFoundException.
   */
  public nACLEntryNotFoundException()
  {
    // A fixed message, used when no subject is known.
    super("ACL Entry not found for the specified object");
  }

  /**
   * Creates an nACLEntryNotFoundException.
   *
   * @param aSubject - The subject for which no entry was found.
   */
  public nACLEntryNotFoundException(String aSubject)
  {
    // The subject is added to the message so the failed lookup can be identified.
    super("ACL Entry not found for the specified object: " + aSubject);
  }
}

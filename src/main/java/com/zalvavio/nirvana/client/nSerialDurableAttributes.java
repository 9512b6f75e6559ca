package com.zalvavio.nirvana.client;

/**
 * A kind of durable subscription that delivers events to consumers in a serial or ordered fashion
 * Must be persistent.
 *
 */
public class nSerialDurableAttributes extends nDurableAttributes
{
  /**
   * This defaults to 0 until setWindowSize is called, and the setter accepts any value without
   * checking it.
   */
  private int myWindowSize;

  /**
   * Construct and attribute with just the type and the name.
   *
   * @param type The type of durable
   * @param name The name of the durable
   */
  protected nSerialDurableAttributes(nDurableType type, String name)
  {
    super(type, name);
  }

  /**
   * Return the configured window size for this durable
   *
   * @return The configured window size
   */
  public int getWindowSize()
  {
    return this.myWindowSize;
  }

  /**
   * Set the window size for this durable.
   *
   * @param windowSize The new window size
   */
  public void setWindowSize(int windowSize)
  {
    this.myWindowSize = windowSize;
  }

  /**
   * Change the persistent property of the durable
   *
   * @param isPersistent Is the durable persistent
   * @throws nIllegalArgumentException Serial Durable must be persistent and this cannot be overridden, this is by design
   */
  public void setPersistent(boolean isPersistent)
    throws nIllegalArgumentException
  {
    // This method never stores anything. Passing true does nothing and passing false throws, so a
    // serial durable is always persistent.
    if (!isPersistent)
      throw new nIllegalArgumentException("Serial Durable must be persistent and this cannot be overridden, this is by design");
  }
}

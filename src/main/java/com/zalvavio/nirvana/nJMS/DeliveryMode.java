package com.zalvavio.nirvana.nJMS;

/**
 * Delivery modes a message can be sent with.
 */
public interface DeliveryMode 
{
	/**
	 * Values 1 and 2 match javax.jms.DeliveryMode, so the two sets can be used interchangeably.
	 */
	public static final int NON_PERSISTENT = 1;
  	public static final int PERSISTENT = 2;
}

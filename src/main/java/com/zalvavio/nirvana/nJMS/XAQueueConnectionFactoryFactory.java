/*
 * Adds nothing to XAConnectionFactoryFactory, so it behaves exactly as that class.
 */
package com.zalvavio.nirvana.nJMS;

public class XAQueueConnectionFactoryFactory extends XAConnectionFactoryFactory {
}

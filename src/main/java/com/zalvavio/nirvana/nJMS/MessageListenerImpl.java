/*
 * Extends the JMS listener with an overload that takes this package's MessageImpl directly.
 */
package com.zalvavio.nirvana.nJMS;

import javax.jms.MessageListener;

public interface  MessageListenerImpl  extends MessageListener {
    public void onMessage(MessageImpl m);
}

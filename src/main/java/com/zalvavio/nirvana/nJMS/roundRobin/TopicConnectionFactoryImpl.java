/*
 * Wraps several underlying topic connection factories, one per connection group in the URL, as one
 * round-robin factory. createConnectionFactories fills factoryList, and createConnection walks
 * that list with the same credentials. Connections that succeed are bundled into one
 * TopicConnectionImpl, and factories that fail are collected in an offline list. A
 * TopicReconnectTask is then scheduled; it retries each offline factory and passes any new
 * connection to the wrapper through activateInternalConnection, removing that factory from the
 * list.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.nSpace.ExtendedStringRefAddr;

import java.util.ArrayList;
import java.util.Iterator;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.RefAddr;

/**
 * @deprecated Round-Robining within a JMS driver is no longer supported.
 */
@Deprecated
public class TopicConnectionFactoryImpl extends ConnectionFactoryImpl implements TopicConnectionFactory {

	public TopicConnectionFactoryImpl(String url) throws JMSException {
		// Delegates with a null reference address, which fails the ExtendedStringRefAddr check in
		// createConnectionFactories.
		this(url, null);
	}

	public TopicConnectionFactoryImpl(String url, RefAddr refAddr) throws JMSException {
		super(url, refAddr);
	}

	/**
	 * Retry job for the factories that could not connect when the wrapper connection was created;
	 * it shares that offline list with the creating call.
	 */
	private class TopicReconnectTask extends ReconnectTask {
		TopicReconnectTask (ConnectionImpl connectionImpl, String user, String pass, ArrayList<ConnectionFactory> offlineFactories) {
			super(connectionImpl, user, pass, offlineFactories);
		}
		
		public void execute() {
			ConnectionFactory cf;
			TopicConnection con;
			// An explicit iterator lets a factory that connects be removed during the pass, while
			// factories that still fail stay in the list.
			Iterator<ConnectionFactory> connectionFactoryIter = offlineFactories.iterator();
			while (connectionFactoryIter.hasNext()) {
				cf = connectionFactoryIter.next();
				con = null;
				try {
					// A JMSException is swallowed, so con stays null and the factory remains
					// offline.
					con = ((TopicConnectionFactory)cf).createTopicConnection(user,pass);
				} catch (JMSException e) {
				}
				if (con!=null) {
					connectionFactoryIter.remove();   // remove the successfully initialised factory from the offline list	
					// The wrapper adds the connection to its active set and opens sessions for its
					// listeners; null is passed as the exception.
					connectionImpl.activateInternalConnection(con, null);
					if(Constants.canTrace()){
						Constants.trace("[RR] Successfully established connection to:"+ ((com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl)cf).getRNAME());
					}
				}
			}
		}
	}
	/**
	 * Replaces factoryList with one driver topic factory per connection group, in the order the
	 * groups come back from the URL; for example, a URL with two groups gives two factories.
	 */
	@Override
	protected void createConnectionFactories(RefAddr refAddr) throws JMSException {
		if(Constants.canTrace()){Constants.trace("[RR] "+getClass().getSimpleName()+".createConnectionFactories()");}
		
		ArrayList<String> toks = Constants.getConnectionGroupsFromUrl(getUrl());

		factoryList = new ArrayList<>();
		com.zalvavio.nirvana.nJMS.TopicConnectionFactoryImpl fac;
		for (String tok:toks) {
			fac = new com.zalvavio.nirvana.nJMS.TopicConnectionFactoryImpl(tok);
			// Every underlying factory gets the same follow-master flag from the shared Constants
			// setting.
			fac.setFollowMaster(Constants.followTheMaster);
			// Extended properties are applied only for an ExtendedStringRefAddr; a null or plain
			// RefAddr skips this step.
			if ( refAddr instanceof ExtendedStringRefAddr) {
				extendedProperties((ExtendedStringRefAddr) refAddr, fac);
			}
			factoryList.add (fac);
		}
	}
	
	/**
	 * Passes null user and password through the two-argument path.
	 */
	public TopicConnection createTopicConnection() throws JMSException {
		if(Constants.canTrace()){Constants.trace("[TRACE] Calling "+getClass().getSimpleName()+".createTopicConnection()");}
		return createTopicConnection(null, null);
	}

	public TopicConnection createTopicConnection(String user, String password) throws JMSException {
		if(Constants.canTrace()){Constants.trace("[TRACE] Calling "+getClass().getSimpleName()+".createTopicConnection("+user+",PasswordString)");}
		return (TopicConnection) createConnection(user,password);
	}

	/**
	 * For example, with three factories where the second fails, cons holds two connections and
	 * offlineFactories holds the second; the caller gets one wrapper over the two, and the
	 * scheduled task keeps retrying the second.
	 */
	public Connection createConnection(String user, String password) throws JMSException {
		if(Constants.canTrace()){Constants.trace("[TRACE] Calling "+getClass().getSimpleName()+".createConnection()");}
		TopicConnection con;
		checkRealmUniqueness(user, password);
		
		ArrayList<Connection> cons = new ArrayList<>();
		ArrayList<ConnectionFactory> offlineFactories = new ArrayList<>();
		for (com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl fac:factoryList) {
			try {
				con = ((TopicConnectionFactory) fac).createTopicConnection(user,password);
				cons.add(con);
			} catch (JMSException e) {
				// A failed factory is kept for the reconnect task instead of failing the whole
				// call.
				offlineFactories.add(fac);
				if(Constants.canTrace()){
					Constants.trace("[TRACE] error connecting to: "+ fac.getRNAME());
				}
			}
		}
		// The call throws only when every factory failed.
		if (cons.isEmpty()) {
			if(Constants.canTrace()){Constants.trace("[RR] Unable to connect to:"+getUrl());}
			throw new JMSException("Unable to connect to:"+getUrl());
		} else {
			TopicConnectionImpl connection = new TopicConnectionImpl(cons, this, user, password);
			// The task is scheduled even when offlineFactories is empty, and then each run
			// iterates nothing.
			TopicReconnectTask contask = new TopicReconnectTask(connection, user, password, offlineFactories);
			fThreadScheduler.getInstance().addTask(contask,Constants.reconnectionAttemptInterval);
			return connection;
		}
	}
}

// Stands in for the realm server (not in this repository): the configuration groups, schedulers and interfaces of a realm stand-in.
package com.zalvavio.standin;

import java.util.Vector;
import com.zalvavio.foundation.configuration.fConfigException;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.configuration.fPluginConfig;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerDriverFactory;
import com.zalvavio.foundation.scheduler.parser.fMetaNamespace;
import com.zalvavio.foundation.scheduler.parser.grammer.ParseException;
import com.zalvavio.foundation.scheduler.parser.grammer.fScheduler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.nAdmin.events.nConfiguration;
import com.zalvavio.nirvana.nAdmin.events.nControlAdapters;
import com.zalvavio.nirvana.nAdmin.events.nGetAdapters;
import com.zalvavio.nirvana.nAdmin.events.nManageAdapters;
import com.zalvavio.nirvana.nAdmin.events.nPluginRequest;
import com.zalvavio.nirvana.nAdmin.events.nSchedulerRequest;
import com.zalvavio.nirvana.nAdmin.events.nSecurityEvent;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.nAdmin.nPluginDetails;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The realm stand-in's configuration groups ({@link StandInStoreConfig}, held in memory with no
 * file), its schedulers (parsed with the project's scheduler grammar against the task and trigger
 * names below) and its interfaces (the realm's server drivers, started and stopped on request).
 */
class StandInAdminConfig
{
	/** Task names a scheduler may use on the stand-in, with their functions. */
	static final String[][] sTasks = {{"Log", "info", "Logs a line at info level", "warn", "Logs a line at warning level"},
			{"Publish", "message", "Publishes a string event to a channel: (channel, text)"}};
	/** Trigger names a scheduler condition may use on the stand-in, with their attributes. */
	static final String[][] sTriggers = {{"Memory", "free", "Free memory in kB"}, {"Channel", "size", "Events held by the channel named in the argument"}};
	/** Default groups: group, description, read only, then key, value, type, min, max ... */
	private static final Object[][] sGroups = {
			{"Global Values", "Realm wide settings", false, "StatusBroadcast", "5000", fConfigObject.fConfig_LONG, 100L, 3600000L},
			{"ClientTimeoutValues", "Client time-outs", false, "EventTimeout", "60000", fConfigObject.fConfig_LONG, 1000L, fConfigObject.fConfig_NO_MAX},
			{"Audit Settings", "What the realm audits", false, "ChannelACL", "true", fConfigObject.fConfig_BOOLEAN, 0L, 1L, "RealmACL", "true",
					fConfigObject.fConfig_BOOLEAN, 0L, 1L},
			{"EnvironmentConfig", "The realm's environment", true, "Embedded", "false", fConfigObject.fConfig_BOOLEAN, 0L, 1L}};

	private final StandInAdmin myAdmin;
	private final Map<String, StandInStoreConfig> myGroups = new LinkedHashMap<String, StandInStoreConfig>();
	private final Map<String, String[]> mySchedulers = new LinkedHashMap<String, String[]>();
	private final Map<String, fDriverConfig> myStopped = new LinkedHashMap<String, fDriverConfig>();
	private final Map<String, fDriverConfig> myMulticast = new LinkedHashMap<String, fDriverConfig>();

	StandInAdminConfig(StandInAdmin admin)
	{
		myAdmin = admin;
		for (Object[] g : sGroups)
		{
			try
			{
				StandInStoreConfig group = new StandInStoreConfig((String) g[0], (String) g[1], (Boolean) g[2], null);
				for (int i = 3; i < g.length; i += 5)
				{
					group.item((String) g[i], g[i + 1], null, (Integer) g[i + 2], (Long) g[i + 3], (Long) g[i + 4]);
				}
				myGroups.put(group.getGroupName(), group);
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Realm stand-in: bad config group " + g[0], e);
			}
		}
	}

	/** @return the configuration groups, with the store area's logging group */
	synchronized Vector<fConfigObject> groups()
	{
		Vector<fConfigObject> all = new Vector<fConfigObject>(myGroups.values());
		all.addAll(StandInStore.getConfigGroups(myAdmin.myRealm));
		return all;
	}

	/** @return the status broadcast interval in milliseconds */
	synchronized long statusInterval()
	{
		return myGroups.get("Global Values").find("StatusBroadcast").getValueAsLong();
	}

	/** @return a boolean setting of a group */
	synchronized boolean flag(String group, String key)
	{
		return myGroups.get(group).find(key).getValueAsBoolean();
	}

	/**
	 * Commits changed groups: every key must exist, typed values must parse and lie in range, and
	 * read-only groups are refused.
	 *
	 * @return the error, null once committed
	 */
	synchronized nEvent commit(nConfiguration request)
	{
		Vector<fConfigObject> committed = new Vector<fConfigObject>();
		for (Object o : request.getConfigObjects())
		{
			fConfigObject wanted = (fConfigObject) o;
			StandInStoreConfig group = myGroups.get(wanted.getGroupName());
			try
			{
				if (group == null)
				{
					// not one of these: the store area's logging group, or none
					committed.add(StandInStore.commitConfig(myAdmin.myRealm, wanted));
					continue;
				}
				group.commit(wanted);
			}
			catch (fConfigException e)
			{
				return StandInAdmin.error(request, nExceptionFactory.nUnexpected, e.getMessage());
			}
			committed.add(group);
			myAdmin.monitor().log("Configuration group " + group.getGroupName() + " changed");
		}
		request.setConfigObjects(committed);
		return null;
	}

	boolean handle(StandInSession session, nEvent event) throws Exception
	{
		switch (event.getId())
		{
			case 103:
				nEvent error = scheduler((nSchedulerRequest) event);
				if (((nSchedulerRequest) event).getCommand() == nSchedulerRequest.sGet)
				{
					session.send(event);
				}
				else
				{
					reply(session, event, error);
				}
				return true;
			case 82:
				((nGetAdapters) event).setAdapters(interfaces());
				session.send(event);
				return true;
			case 83:
				((nPluginRequest) event).setConfiguration(plugins());
				session.send(event);
				return true;
			case 80:
				reply(session, event, manage((nManageAdapters) event));
				return true;
			case 81:
				reply(session, event, control((nControlAdapters) event));
				return true;
			case 62:
				reply(session, event, interfaceAcl((nSecurityEvent) event));
				return true;
			default:
				return false;
		}
	}

	private void reply(StandInSession session, nEvent request, nEvent error)
	{
		if (error != null)
		{
			session.send(error);
			return;
		}
		session.send(request);
		((com.zalvavio.nirvana.base.events.nSynchronous) request).setRequestId(-1);
		myAdmin.push(request);
	}

	private static Vector<String> names(String[][] table)
	{
		Vector<String> names = new Vector<String>();
		Arrays.stream(table).forEach(t -> names.add(t[0]));
		return names;
	}

	/** Lists (30), adds (10) or deletes (20) schedulers; a source's scheduler blocks name them. */
	private synchronized nEvent scheduler(nSchedulerRequest request)
	{
		switch (request.getCommand())
		{
			case nSchedulerRequest.sAdd:
				fScheduler parser = new fScheduler(new StringReader(request.getScheduler()), names(sTasks), names(sTriggers));
				ParseException bad = parser.validate(new StringReader(request.getScheduler()));
				try
				{
					if (bad != null)
					{
						throw bad;
					}
					parser.evaluate();
				}
				catch (ParseException e)
				{
					return StandInAdmin.error(request, nExceptionFactory.nUnexpected, "Invalid scheduler: " + e.getMessage());
				}
				for (Object ns : parser.getNameSpace())
				{
					String name = ((fMetaNamespace) ns).getName();
					mySchedulers.put(name, new String[] {request.getSubject(), request.getScheduler(), Boolean.toString(request.isClusterWide())});
					myAdmin.monitor().log("Scheduler " + name + " added");
				}
				return null;
			case nSchedulerRequest.sDel:
				if (mySchedulers.remove(request.getScheduler()) == null)
				{
					return StandInAdmin.error(request, nExceptionFactory.nUnexpected, "No scheduler " + request.getScheduler());
				}
				return null;
			default:
				Hashtable<String, Hashtable<String, String>> help = new Hashtable<String, Hashtable<String, String>>();
				for (String[] t : concat())
				{
					Hashtable<String, String> functions = new Hashtable<String, String>();
					for (int i = 1; i < t.length; i += 2)
					{
						functions.put(t[i], t[i + 1]);
					}
					help.put(t[0], functions);
				}
				request.setHelp(help);
				request.setTasks(names(sTasks));
				request.setTriggers(names(sTriggers));
				request.setCurrentConfig(new Hashtable<String, String[]>(mySchedulers));
				return null;
		}
	}

	private static String[][] concat()
	{
		String[][] all = Arrays.copyOf(sTasks, sTasks.length + sTriggers.length);
		System.arraycopy(sTriggers, 0, all, sTasks.length, sTriggers.length);
		return all;
	}

	/** @return the realm's interfaces: its running drivers, then the stopped ones */
	private synchronized Vector<nDriverStatus> interfaces()
	{
		Vector<nDriverStatus> list = new Vector<nDriverStatus>();
		for (fServerDriver driver : new ArrayList<fServerDriver>(myAdmin.myRealm.getDrivers().keySet()))
		{
			nDriverStatus status = new nDriverStatus(driver.getConfig());
			status.setStatus(nDriverStatus.s_started);
			list.add(status);
		}
		for (fDriverConfig c : myMulticast.values())
		{
			nDriverStatus status = new nDriverStatus(c);
			status.setStatus(nDriverStatus.s_started);
			list.add(status);
		}
		myStopped.values().forEach(c -> list.add(new nDriverStatus(c)));
		return list;
	}

	/** @return the plugins mounted on the realm's HTTP interfaces */
	private Vector<nPluginDetails> plugins()
	{
		Vector<nPluginDetails> list = new Vector<nPluginDetails>();
		for (nDriverStatus s : interfaces())
		{
			if (s.getConfig() instanceof fHTTPConfig)
			{
				for (fPluginConfig p : ((fHTTPConfig) s.getConfig()).getPlugin())
				{
					list.add(new nPluginDetails(p.getName(), "Mounted at " + p.getMount() + " on " + s.getConfig().getName(), new Hashtable<String, String>(p.getConfig())));
				}
			}
		}
		return list;
	}

	private fServerDriver running(String name)
	{
		for (fServerDriver driver : new ArrayList<fServerDriver>(myAdmin.myRealm.getDrivers().keySet()))
		{
			if (driver.getConfig().getName().equals(name))
			{
				return driver;
			}
		}
		return null;
	}

	private boolean exists(String name)
	{
		return running(name) != null || myStopped.containsKey(name) || myMulticast.containsKey(name);
	}

	/** Starts an interface; a multicast one (settings for data group delivery) has no server driver. */
	private void start(fDriverConfig config) throws Exception
	{
		myStopped.remove(config.getName());
		if (config instanceof fMulticastConfig)
		{
			myMulticast.put(config.getName(), config);
			return;
		}
		fServerDriver driver = fServerDriverFactory.getServerDriver(config, myAdmin.myRealm, null);
		myAdmin.myRealm.getDrivers().put(driver, config.getProtocol() + "://" + config.getAdapter() + ":" + config.getPort());
	}

	private void stop(fServerDriver driver) throws Exception
	{
		myAdmin.myRealm.getDrivers().remove(driver);
		driver.close();
		myStopped.put(driver.getConfig().getName(), driver.getConfig());
	}

	/** Adds (and starts), deletes or modifies (restarts) an interface. */
	private synchronized nEvent manage(nManageAdapters request)
	{
		fDriverConfig config = request.getConfig();
		try
		{
			if (request.getCommand() == nManageAdapters.ADD)
			{
				// a new interface comes unnamed, or with the admin API's placeholder: it is given a name of its own
				if (config.getName() == null || config.getName().isEmpty() || "unassigned".equals(config.getName()))
				{
					String name = config.getProtocol() + config.getPort();
					for (int i = 1; exists(name); i++)
					{
						name = config.getProtocol() + config.getPort() + "-" + i;
					}
					config.setName(name);
				}
				if (exists(config.getName()))
				{
					return StandInAdmin.error(request, nExceptionFactory.nUnexpected, "Interface " + config.getName() + " exists");
				}
				start(config);
				request.setStatus(nDriverStatus.s_started);
			}
			else
			{
				fServerDriver driver = running(config.getName());
				if (driver == null && !myStopped.containsKey(config.getName()) && myMulticast.remove(config.getName()) == null)
				{
					return StandInAdmin.error(request, nExceptionFactory.nUnexpected, "No interface " + config.getName());
				}
				if (driver != null)
				{
					stop(driver);
				}
				myStopped.remove(config.getName());
				if (request.getCommand() == nManageAdapters.MOD)
				{
					start(config);
				}
			}
			myAdmin.monitor().log("Interface " + config.getName() + (request.getCommand() == 0 ? " added" : request.getCommand() == 1 ? " deleted" : " modified"));
			return null;
		}
		catch (Exception e)
		{
			return StandInAdmin.error(request, nExceptionFactory.nUnexpected, "Interface " + config.getName() + ": " + e.getMessage());
		}
	}

	/** Stops or starts an interface. */
	private synchronized nEvent control(nControlAdapters request)
	{
		try
		{
			fServerDriver driver = running(request.getName());
			if (request.getCommand() == nControlAdapters.STOP && myMulticast.containsKey(request.getName()))
			{
				myStopped.put(request.getName(), myMulticast.remove(request.getName()));
			}
			else if (request.getCommand() == nControlAdapters.STOP && driver != null)
			{
				stop(driver);
			}
			else if (request.getCommand() == nControlAdapters.START && myStopped.containsKey(request.getName()))
			{
				start(myStopped.get(request.getName()));
			}
			else if (driver == null && !myStopped.containsKey(request.getName()) && !myMulticast.containsKey(request.getName()))
			{
				return StandInAdmin.error(request, nExceptionFactory.nUnexpected, "No interface " + request.getName());
			}
			return null;
		}
		catch (Exception e)
		{
			request.setCommand(nControlAdapters.ERROR);
			return StandInAdmin.error(request, nExceptionFactory.nUnexpected, "Interface " + request.getName() + ": " + e.getMessage());
		}
	}

	private synchronized nEvent interfaceAcl(nSecurityEvent request)
	{
		fServerDriver driver = running(request.getName());
		fDriverConfig config = driver != null ? driver.getConfig() : myStopped.containsKey(request.getName()) ? myStopped.get(request.getName()) : myMulticast.get(request.getName());
		if (config == null)
		{
			return StandInAdmin.error(request, nExceptionFactory.nUnexpected, "No interface " + request.getName());
		}
		StandInAdmin.replace(config.getACL(), request.getAcl());
		return null;
	}
}

package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.drivers.configuration.fCustomHeader;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fPluginConfig;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Contains the configuration details used for HTTP connections to a 
 * realm server.
 * 
 * Important settings are:
 * <ul>
 * <li>The gzip setting determines whether messages received and sent over the interface 
 * will be compressed and uncompressed respectively.
 * See {@link #setEnableGZIP}
 * 
 * <li>Setting allowing native HTTP 1.1 support
 * 
 * </ul>
 * 
 */
public class nHTTPInterface extends nInterface
{
	/**
	 * Holds nPluginConfiguration entries; setPlugin takes a raw Vector, so other element types
	 * would fail the cast in convert.
	 */
	private Vector<nPluginConfiguration> plugin = new Vector<nPluginConfiguration>();	
	private boolean isHTTP_11_Enabled;
	private boolean isWebSocketEnabled = true;
	/**
	 * Default active long-poll delay is 100 and idle delay 25000, in the units the driver config
	 * uses.
	 */
	private Long AjaxLPActiveDelay = 100L;
	private Long AjaxLPIdleDelay = 25000L;
	protected boolean nativeCometAllowed = true;
	private ArrayList<fCustomHeader> myCustomHeaders = new ArrayList<fCustomHeader>();
	private String myAllowedOrigins;
	private boolean myAllowCrossOriginCredentials;
	private boolean myEnableGZIP;
	/**
	 * Default GZIP threshold of 1000 bytes, matching the setter's documented default.
	 */
	private int myMinimumBytesBeforeGZIP = 1000;
	
	
	
	/**
	 * Returns a collection of nPluginConfiguration objects which allow a plugin
	 * to be added to the HTTP server.
	 * @return a collection of nPluginConfigurations
	 */
	public Vector getPlugin() {
		// Returns the live vector, so callers' changes apply to this interface directly.
		return plugin;
	}

	/**
	 * Sets the plugin configuration to be used on this interface.
	 * @param plugin the nPluginConfiguration to use for the interface
	 */
	public void setPlugin(Vector plugin) {
		this.plugin = plugin;
	}
	
	/**
	 * configuration for Native HTTP 1.1 driver
	 */
	public boolean isHTTP_1_1_Enabled() {
		return isHTTP_11_Enabled;
	}
	
	/**
	 * configuration for Native HTTP 1.1 driver
	 */
	public void enabled_HTTP_1_1(boolean isHTTP_11_Enabled) {
		this.isHTTP_11_Enabled = isHTTP_11_Enabled;
	}
	
	/**
	 * enable/disable web sockets
	 */
	public boolean isWebSocketEnabled() {
		return isWebSocketEnabled;
	}
	
	/**
	 * enable/disable web sockets
	 */
	public void enabledWebSockets(boolean isWebSocketEnabled) {
		this.isWebSocketEnabled = isWebSocketEnabled;
	}
	
	/**
	 *active comet delay
	 */
	public Long getAjaxLPActiveDelay() {
		return AjaxLPActiveDelay;
	}
	
	/**
	 * active comet delay
	 */
	public void setAjaxLPActiveDelay(Long ajaxLPActiveDelay) {
		AjaxLPActiveDelay = ajaxLPActiveDelay;
	}
	
	/**
	 * Idle comet delay
	 */
	public Long getAjaxLPIdleDelay() {
		return AjaxLPIdleDelay;
	}
	
	/**
	 * Idle comet delay
	 */
	public void setAjaxLPIdleDelay(Long ajaxLPIdleDelay) {
		AjaxLPIdleDelay = ajaxLPIdleDelay;
	}
	
	/**
	 * Gets any custom HTTP headers that will be forced onto responses.
	 * If no headers are set then an empty list will be returned.
	 * @return the current set of headers
	 */
	public ArrayList<nCustomHeader> getCustomHeaders()
	{
		// Each call wraps the stored headers in new nCustomHeader objects; editing the returned
		// list does not change this interface.
		ArrayList<nCustomHeader> res = new ArrayList<nCustomHeader>();
		for( fCustomHeader c : myCustomHeaders )
		{
			res.add( new nCustomHeader(c) );
		}
		return res;
	}
	
	/**
	 * Sets any custom HTTP headers that will be forced onto responses
	 * @param headers nCustomHeader collection to set up
	 */
	public void setCustomHeaders(final ArrayList<nCustomHeader> headers)
	{
		// A null headers list throws before the old headers are cleared, so they stay as they
		// were.
		Iterator<nCustomHeader> it = headers.iterator();
		myCustomHeaders.clear();

		while (it.hasNext()) {
			myCustomHeaders.add(it.next().getHeader());
		}
	}
	
	/**
	 * Returns if this interface will allow native comet connections
	 * @return if native comet is allowed
	 */
	public boolean isNativeCometAllowed() {
		return nativeCometAllowed;
	}

	/**
	 * Sets the option to allow native comet connections on this interface. Is enabled by default.
	 * @param nativeCometAllowed allow native comet connections
	 */
	public void setNativeCometAllowed(boolean nativeCometAllowed) {
		this.nativeCometAllowed = nativeCometAllowed;
	}

	/**
	 * Retrieves the list of allowed cross origin domains
	 * @return the allowed origins
	 */
	public String getAllowedOrigins()
	{
		return myAllowedOrigins;
	}
	
	/**
	 * Sets the list of allowed cross origin domains
	 * @param myAllowedOrigins the list of domains
	 */
	public void setAllowedOrigins(final String myAllowedOrigins)
	{
		this.myAllowedOrigins = myAllowedOrigins;
	}

	/**
	 * Checks if credentials are allowed in the cross origin header
	 * @return if credentials are allowed
	 */
	public boolean isAllowCrossOriginCredentials()
	{
		return myAllowCrossOriginCredentials;
	}
	
	/**
	 * Sets if client side credentials are allowed on cross origin requests
	 * @param myAllowCrossOriginCredentials if credentials should be allowed
	 */
	public void setAllowCrossOriginCredentials(final boolean myAllowCrossOriginCredentials)
	{
		this.myAllowCrossOriginCredentials = myAllowCrossOriginCredentials;
	}

	/**
	 * Returns if GZIP is used in both directions in the interface above a set threshold
	 * @return gzip option
	 */
	public boolean isEnableGZIP() {
		return myEnableGZIP;
	}

	/**
	 * Sets if GZIP should be used in both direction in the interface above a set threshold. 
	 * @param enableGZIP gzip option
	 */
	public void setEnableGZIP(final boolean enableGZIP) {
		myEnableGZIP = enableGZIP;
	}

	/**
	 * Returns the minimum byte size GZIP will be used over 
	 * @return threshold in bytes for gzip
	 */
	public int getMinimumBytesBeforeGZIP() {
		return myMinimumBytesBeforeGZIP;
	}

	/**
	 * Sets the minimum byte size GZIP will be used over. Default is 1000
	 * @param minimumBytesBeforeGZIP threshold in bytes for gzip
	 */
	public void setMinimumBytesBeforeGZIP(final int minimumBytesBeforeGZIP) {
		myMinimumBytesBeforeGZIP = minimumBytesBeforeGZIP;
	}

	
	public nHTTPInterface(final String host, final int port) throws nAdminIllegalArgumentException
	{
		this(host, port, true);
	}
	
	public nHTTPInterface(final String host, final int port, boolean allowNIO) throws nAdminIllegalArgumentException
	{
		super("unassigned", "nhp", host, port, allowNIO);
		// The public constructors turn HTTP 1.1 on; the protected ones leave it off unless loaded
		// from config.
		isHTTP_11_Enabled=true;
	}
	
	@Override 
	public void setThreadCount(final int poolSize) throws nAdminIllegalArgumentException {
		if (poolSize < 1) {
			throw new nAdminIllegalArgumentException("ThreadCount must be greater than 0");
		}
		this.myPoolSize = poolSize;
	}
	
	/**
	 * Leaves every field at its declared default.
	 */
	protected nHTTPInterface()
	{
	}

	protected nHTTPInterface(final String name, final String adapter, final String host, final int port, boolean allowNIO) throws nAdminIllegalArgumentException
	{
		super(name, adapter, host, port, allowNIO);
	}

	protected nHTTPInterface(final fHTTPConfig fi, final nInterfaceManager nm) throws nAdminIllegalArgumentException
	{
		super(fi, nm);
		isHTTP_11_Enabled=fi.isHTTP11Enabled();
		isWebSocketEnabled=fi.isWebSocketEnabled();
		nativeCometAllowed = fi.isNativeCometAllowed();
		AjaxLPActiveDelay = fi.getAjaxLPActiveDelay();
		AjaxLPIdleDelay = fi.getAjaxLPIdleDelay();
		// Keeps the config's own header list rather than a copy, so later setCustomHeaders calls
		// also change it.
		myCustomHeaders = fi.getCustomHeaders();
		myAllowedOrigins = fi.getAllowedOrigins();
		myAllowCrossOriginCredentials = fi.isAllowCrossOriginCredentials();
		myEnableGZIP = fi.getEnableGZIP();
		myMinimumBytesBeforeGZIP = fi.getMinimumBytesBeforeGZIP();
		Vector plugins = fi.getPlugin();
		// Known plugins only supply descriptions; a plugin with no matching known name, compared
		// without case, still loads with empty descriptions.
		Vector knownPlugins=nm.getPluginConfiguration();
		for (int i = 0; i < plugins.size(); i++)
		{
			fPluginConfig pc = (fPluginConfig) plugins.elementAt(i);
			nPluginConfiguration ppc = new nPluginConfiguration(pc.getName(), pc.getMount());
			Hashtable config = pc.getConfig();
			nInterfacePluginConfiguration kpc=null;
			for (int j = 0; j < knownPlugins.size(); j++)
			{
				nInterfacePluginConfiguration kpc2=(nInterfacePluginConfiguration)knownPlugins.elementAt(j);
				if (kpc2.getName().equalsIgnoreCase(pc.getName()))
				{
					kpc=kpc2;
					break;
				}
			}
			Enumeration en = config.keys();
			while (en.hasMoreElements())
			{
				String fn = en.nextElement().toString();
				// config.get must not return null for a listed key, or toString throws.
				String fv = config.get(fn).toString();
				nPluginConfigEntry ppce;
				if (kpc!=null)
				{
					ppce = new nPluginConfigEntry(fn,kpc.getDescription(fn),fv);
				}
				else
				{
					ppce = new nPluginConfigEntry(fn,"",fv);
				}
				ppc.add(ppce);
			}
			plugin.addElement(ppc);
		}
	}

	protected fDriverConfig convert()
	{
		fHTTPConfig cf = new fHTTPConfig(getName(), getAdapter(), getPort());
		convert(cf);
		return cf;
	}

	protected void convert(final fHTTPConfig f)
	{
		super.convert(f);
		// HTTP 1.1 is written as enabled only when NIO is also allowed, whatever the flag says.
		f.setHTTP11Enabled(this.isHTTP_11_Enabled && this.isAllowNIO());
		f.setWebSocketEnabled(this.isWebSocketEnabled);
		f.setNativeCometAllowed( this.nativeCometAllowed );
		f.setAjaxLPActiveDelay(this.AjaxLPActiveDelay);
		f.setAjaxLPIdleDelay(this.AjaxLPIdleDelay);
		f.setCustomHeaders(this.myCustomHeaders);
		f.setAllowedOrigins(this.myAllowedOrigins);
		f.setAllowCrossOriginCredentials(this.myAllowCrossOriginCredentials);
		f.setEnableGZIP(this.myEnableGZIP);
		f.setMinimumBytesBeforeGZIP(this.myMinimumBytesBeforeGZIP);
		Vector p = new Vector();
		for (int i = 0; i < plugin.size(); i++)
		{
			nPluginConfiguration ppc = (nPluginConfiguration) plugin.elementAt(i);
			// Rebuilds each plugin's entries into a fresh table; a repeated entry name keeps only
			// the last value.
			Hashtable config = new Hashtable();
			for (int j = 0; j < ppc.size(); j++)
			{
				nPluginConfigEntry ppce = (nPluginConfigEntry) ppc.elementAt(j);
				config.put(ppce.getName(), ppce.getValue());
			}
			p.addElement(new fPluginConfig(ppc.getName(), ppc.getMountPoint(), config));
		}
		f.setPlugin(p);
	}
}

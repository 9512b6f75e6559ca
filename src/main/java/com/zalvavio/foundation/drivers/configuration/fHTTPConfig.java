/*
 * Configures an HTTP driver, fixed to protocol "nhp" unless a subclass uses the protected
 * constructor. It adds plugins, long-poll delays, custom headers, CORS origins and a GZIP
 * threshold to the driver settings. writeExternal first derives hasExtraConfig and hasCORSConfig
 * from the current data so that super.writeExternal packs them into its flag word. It then appends
 * the plugins and, when native comet is allowed, the optional sections those flags announce.
 * readExternal lets the parent decode the flags first and uses them to decide which sections to
 * read. The allowed origins are parsed lazily into a cached array.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Vector;

public class fHTTPConfig extends fBaseDriverConfig{
	/**
	 * readExternal and the older readers append to this vector, so reading into a config that
	 * already has plugins keeps them.
	 */
	private Vector<fPluginConfig> plugins = new Vector<fPluginConfig>();

	private Long AjaxLPActiveDelay= 100L;

    private Long AjaxLPIdleDelay= 60000L;

	private ArrayList<fCustomHeader> myCustomHeaders;

	private String myAllowedOrigins;

	/**
	 * Cache filled by getAllowedOriginsAsArray. setAllowedOrigins clears it along with the
	 * all-origins flag.
	 */
	private String[] myAllowedOriginsArray;
	private boolean myAllowedOriginsAll;

	private boolean myAllowCrossOriginCredentials;

	private int myMinimumBytesBeforeGZIP;
	
	/**
	 * Leaves the protocol null, unlike the named constructors. The origins default to "*", but the
	 * all-origins flag stays false until getAllowedOriginsAsArray parses that value.
	 */
	public fHTTPConfig(){
		myCustomHeaders = new ArrayList<>();
		myAllowedOrigins = "*";
		myAllowedOriginsAll = false;
		myAllowCrossOriginCredentials = true;
		myMinimumBytesBeforeGZIP = 1000;
	}

	public fHTTPConfig(String aName,String anAdapter,int aPort){
		this(aName, anAdapter, aPort, true);
	}

	public fHTTPConfig(String aName,String anAdapter,int aPort,boolean anAutostart){
		// Fixes the protocol string to "nhp" for every config built this way.
		super(aName, "nhp", anAdapter, aPort, anAutostart);
		myCustomHeaders = new ArrayList<>();
		myAllowedOrigins = "*";
		myAllowedOriginsAll = false;
		myAllowCrossOriginCredentials = true;
		myMinimumBytesBeforeGZIP = 1000;
	}

	public Vector<fPluginConfig> getPlugin(){
		return plugins;
	}

	public void setPlugin(Vector<fPluginConfig> plugins){
		this.plugins = plugins;
	}

    public boolean isHTTP11Enabled(){
        return enableHTTP1_1;
    }

    public void setHTTP11Enabled(boolean enableHTTP1_1){
        this.enableHTTP1_1=enableHTTP1_1;
    }

    public boolean isWebSocketEnabled(){
        return enableWebSockets;
    }

    public void setWebSocketEnabled(boolean enableWebSockets){
        this.enableWebSockets=enableWebSockets;
    }

    public Long getAjaxLPActiveDelay() {
        return AjaxLPActiveDelay;
    }

    public void setAjaxLPActiveDelay(Long ajaxLPActiveDelay) {
        AjaxLPActiveDelay = ajaxLPActiveDelay;
    }

    public Long getAjaxLPIdleDelay() {
        return AjaxLPIdleDelay;
    }

    public void setAjaxLPIdleDelay(Long ajaxLPIdleDelay) {
        AjaxLPIdleDelay = ajaxLPIdleDelay;
    }

	/**
	 * @return the myAllowedOrigins
	 */
	public String getAllowedOrigins() {
		return this.myAllowedOrigins;
	}

	/**
	 * @return the allowed origins split on commas, or null if all origins are allowed
	 */
	public String[] getAllowedOriginsAsArray() {
		// Returns early when a previous call has already decided: all origins allowed, no origins
		// string, or an array already cached. Example: " a.com , b.com" becomes ["a.com",
		// "b.com"]; "*" sets the all flag and returns null, and later calls return null straight
		// away.
		if (myAllowedOriginsAll || myAllowedOrigins == null || myAllowedOriginsArray != null) {
			return myAllowedOriginsArray;
		}
		if (myAllowedOrigins.trim().equals("*")) {
			myAllowedOriginsAll = true;
		} else {
			// String.split drops trailing empty entries, so "a,b," yields two elements, while
			// "a,,b" keeps an empty middle entry.
			myAllowedOriginsArray = myAllowedOrigins.split(",");
			for (int i = 0; i < myAllowedOriginsArray.length; ++i) {
				myAllowedOriginsArray[i] = myAllowedOriginsArray[i].trim();
			}
		}
		return myAllowedOriginsArray;
	}

	/**
	 * @return the myAllowedOriginsAll
	 */
	public boolean isAllowedAllOrigins() {
		return this.myAllowedOriginsAll;
	}

	/**
	 * @param aMyAllowedOrigins the myAllowedOrigins to set
	 */
	public void setAllowedOrigins(String aMyAllowedOrigins) {
		// Clearing the cache and the flag forces the next array call to parse the new value.
		myAllowedOrigins = aMyAllowedOrigins;
		myAllowedOriginsArray = null;
		myAllowedOriginsAll = false;
	}

	/**
	 * @return the myAllowCrossOriginCredentials
	 */
	public boolean isAllowCrossOriginCredentials() {
		return myAllowCrossOriginCredentials;
	}

	/**
	 * @param aMyAllowCrossOriginCredentials the myAllowCrossOriginCredentials to set
	 */
	public void setAllowCrossOriginCredentials(boolean aMyAllowCrossOriginCredentials) {
		myAllowCrossOriginCredentials = aMyAllowCrossOriginCredentials;
	}

	public boolean getEnableGZIP() {
        return myEnableGZIP;
    }

    public void setEnableGZIP(boolean aMyEnableGZIP) {
        this.myEnableGZIP = aMyEnableGZIP;
    }

	public int getMinimumBytesBeforeGZIP() {
        return myMinimumBytesBeforeGZIP;
    }

    public void setMinimumBytesBeforeGZIP(int aMinimumBytesBeforeGZIP) {
        this.myMinimumBytesBeforeGZIP = aMinimumBytesBeforeGZIP;
    }


	/**
	 * @return the nativeCometAllowed
	 */
    public boolean isNativeCometAllowed() { return nativeCometAllowed;
    }

	/**
	 * @param nativeCometAllowed the nativeCometAllowed to set
	 */
    public void setNativeCometAllowed(boolean nativeCometAllowed) {this.nativeCometAllowed = nativeCometAllowed;

    }

	/**
	 * @return the myCustomHeaders
	 */
	public ArrayList<fCustomHeader> getCustomHeaders() {
		return myCustomHeaders;
	}

	/**
	 * @param aMyCustomHeaders the myCustomHeaders to set
	 */
	public void setCustomHeaders(ArrayList<fCustomHeader> aMyCustomHeaders) {
		myCustomHeaders = aMyCustomHeaders;
	}

	@Override
	public boolean deepEquals(Object obj) {
		// On top of the parent's comparison, adds the HTTP fields, including the cached origins
		// array and the all-origins flag.
		if(obj instanceof fHTTPConfig){
			fHTTPConfig other = (fHTTPConfig)obj;
			return super.deepEquals(obj)
					&& Objects.equals(AjaxLPActiveDelay, other.AjaxLPActiveDelay)
					&& Objects.equals(AjaxLPIdleDelay, other.AjaxLPIdleDelay)
					&& Objects.equals(myCustomHeaders, other.myCustomHeaders)
					&& Objects.equals(myAllowedOrigins, other.myAllowedOrigins)
					&& Arrays.equals(myAllowedOriginsArray, other.myAllowedOriginsArray)
					&& Objects.equals(myAllowedOriginsAll, other.myAllowedOriginsAll)
					&& Objects.equals(myAllowCrossOriginCredentials, other.myAllowCrossOriginCredentials)
					&& Objects.equals(myMinimumBytesBeforeGZIP, other.myMinimumBytesBeforeGZIP);

		}
		return false;
	}

	@Override
    public void writeExternal(fEventOutputStream anOutputStream) throws IOException {
        // Must run before super.writeExternal, which packs these flags into its long word.
        // Example: an empty header list makes hasExtraConfig false, so no header count is written
        // below.
        hasExtraConfig = myCustomHeaders != null && myCustomHeaders.size() != 0;
        hasCORSConfig = myAllowedOrigins != null && myAllowedOrigins.length() > 0;

        super.writeExternal(anOutputStream);
        anOutputStream.writeInt(plugins.size());
        for(int i=0;i<plugins.size();i++){
          plugins.elementAt(i).writeExternal(anOutputStream);
        }

        // These sections appear only when native comet is allowed. The reader decodes the same
        // flag from bit 64 before reaching this point.
        if(nativeCometAllowed) {
            anOutputStream.writeLong(this.getAjaxLPActiveDelay());
            anOutputStream.writeLong(this.getAjaxLPIdleDelay());
            // Writes an empty string that readExternal reads and discards, keeping both sides
            // aligned.
            anOutputStream.writeString("");

            if (hasExtraConfig) {
                anOutputStream.writeInt(myCustomHeaders.size());
                for (fCustomHeader aHeader : myCustomHeaders) {
                    aHeader.writeExternal(anOutputStream);
                }
            }

            if (hasCORSConfig) {
                anOutputStream.writeString(myAllowedOrigins);
                anOutputStream.writeBoolean(myAllowCrossOriginCredentials);
                // Writes an int that readExternal reads and discards.
                anOutputStream.writeInt(0);
            }

            // The threshold is written only when GZIP is enabled, matching bit 4 of the long flag
            // word.
            if (myEnableGZIP) {
                anOutputStream.writeInt(this.getMinimumBytesBeforeGZIP());
            }

        }

    }

	@Override
    public void readExternal(fEventInputStream anInputStream) throws IOException {
        // Must run first, because it decodes nativeCometAllowed, hasExtraConfig, hasCORSConfig and
        // myEnableGZIP, which decide what follows.
        super.readExternal(anInputStream);

		int sz = anInputStream.readInt();
        for(int i=0;i<sz;i++){
          fPluginConfig myPlugin = new fPluginConfig();
          myPlugin.readExternal(anInputStream);
          plugins.addElement(myPlugin);
        }

        if(nativeCometAllowed) {
            this.setAjaxLPActiveDelay(anInputStream.readLong());
            this.setAjaxLPIdleDelay(anInputStream.readLong());
            anInputStream.readString();

            // Headers are appended to myCustomHeaders, which every constructor sets to an empty
            // list. Headers already present are kept.
            if (hasExtraConfig) {
                int headerSize = anInputStream.readInt();
                for (int i = 0; i < headerSize; i++) {
                    fCustomHeader aHeader = new fCustomHeader();
                    aHeader.readExternal(anInputStream);
                    myCustomHeaders.add(aHeader);
                }
            }

            // When the CORS flag is clear, the origins and credentials keep their constructor
            // defaults.
            if (hasCORSConfig) {
                myAllowedOrigins = anInputStream.readString();
                myAllowCrossOriginCredentials = anInputStream.readBoolean();
                anInputStream.readInt();
            }

            if (myEnableGZIP) {
                this.setMinimumBytesBeforeGZIP(anInputStream.readInt());
            }


        }
    }

    @Override
    public void readOldExternal(fEventInputStream anInputStream) throws IOException {
        super.readOldExternal(anInputStream);

        int sz = anInputStream.readInt();
        for(int i=0;i<sz;i++){
            fPluginConfig myPlugin = new fPluginConfig();
            myPlugin.readExternal(anInputStream);
            plugins.addElement(myPlugin);
        }
    }

	@Override
	public void readOrigExternal(fEventInputStream anInputStream) throws IOException {
		super.readOrigExternal(anInputStream);

		int sz = anInputStream.readInt();
		for(int i=0;i<sz;i++){
			fPluginConfig myPlugin = new fPluginConfig();
			myPlugin.readExternal(anInputStream);
			plugins.addElement(myPlugin);
		}
	}

	/**
	 * Lets subclasses pick a protocol other than "nhp" while getting the same header, CORS and
	 * GZIP defaults.
	 */
	protected fHTTPConfig(String aName,String aProtocol,String anAdapter,int aPort,boolean anAutostart){
		super(aName, aProtocol, anAdapter, aPort, anAutostart);
		myCustomHeaders = new ArrayList<>();
		myAllowedOrigins = "*";
		myAllowedOriginsAll = false;
		myAllowCrossOriginCredentials = true;
		myMinimumBytesBeforeGZIP = 1000;
	}

}

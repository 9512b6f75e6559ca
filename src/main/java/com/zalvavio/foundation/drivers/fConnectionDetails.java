package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * This class contains the various connection URL details
 *
 */
public class fConnectionDetails extends fBaseObject implements SortedObject, fExternalable
{
    /**
     * Read once when the class loads; Boolean.parseBoolean gives true only for the text true,
     * ignoring case.
     */
    public static final boolean sAllowBandwidthMonitoring = Boolean.parseBoolean(fSystemConfiguration.getProperty("EnableBandwidthMonitoring", "false"));

    public static boolean sEnableConnectionDebug = fEnvironment.isDebugEnabled("comms"); 
    
    /**
     * These codes index both sProtocolStrings and sConnectionWeights, so all three must stay in
     * the same order; s_ProtocolEnd equals the table length, 17.
     */
    public static final int s_nsp  = 0;
    public static final int s_nhp  = 1;
    public static final int s_nsps = 2;
    public static final int s_nhps = 3;
    public static final int s_nrsp = 4;
    public static final int s_nrsps= 5;
    public static final int s_loop = 6;
    public static final int s_amqp = 7;
    public static final int s_raw  = 8;
    public static final int s_comet = 9;
    public static final int s_lp   = 10;
    public static final int s_mqtt = 11;
    public static final int s_shm  = 12;
    public static final int s_rdma = 13;
    public static final int s_mlt  = 14;
    public static final int s_stomp= 15;
    public static final int s_xmpp = 16;
    public static final int s_ProtocolEnd = 17; 

    public static boolean sEnableReverseDNSLookups = true;
    
    private static String[] sProtocolStrings =
    {
    	"nsp","nhp","nsps","nhps","nrsp","nrsps","loop","amqp","raw","comet","lp",
    	"mqtt","shm","rdma","mlt","stomp","xmpp"
    };

    /**
     * Weight per protocol code, in the same order as the names: nsps gets 20, nsp 100 and xmpp
     * 50000. Two details with the same type therefore compare equal whatever their host or port.
     */
    private static int[] sConnectionWeights =
    {
    	100,200,20,80,10,12,1000,1010,1020,1040,1041,1042,10000,20000,30000,40000,50000
    };

    private int myType;
    private String myHost;
    private int myPort;
    private String myFile;
    private int myWeight;
    private String myVirtualName;

    /**
     * Set when the URL scheme ends in c, as in nrspc, and carried as bit 2 of the serialized flag
     * byte.
     */
    private boolean connect;
    private boolean interRealmComms;
    private boolean advertise;
    private boolean canClientsConnect;

    /**
     * Constructor used typically when reading from the
     * network
     */
    public fConnectionDetails() throws java.io.IOException
    {
    }

    /**
     * Constructor for url
     * 
     * @param aUrl the connection url
     */
    public fConnectionDetails(String aUrl) throws java.io.IOException
    {
        // The weight is looked up after parsing because it depends on the parsed type; an unknown
        // scheme has already thrown by this point.
        parseUrl(aUrl);
        myWeight = sConnectionWeights[myType];
    }

    /**
     * Constructor for the connection details
     * @param aType the connection type
     * @param aHost the hostname
     * @param aPort the port number
     * @param aFile the additional file path
     */
    public fConnectionDetails(int aType, String aHost, int aPort, String aFile)
    {
        myType=aType;
        myHost=aHost;
        myPort=aPort;
        // A null file becomes empty, so this constructor never leaves the file null.
        if (aFile != null){
            myFile=aFile;
        }
        else{
            this.myFile="";
        }
        myWeight = sConnectionWeights[myType];
        connect=false;
    }

    public int getType()
    {
        return myType;
    }
    public String getHost()
    {
        return myHost;
    }
    public int getPort()
    {
        return myPort;
    }
    public String getFile()
    {
        return myFile;
    }
    public int getWeight()
    {
        return myWeight;
    }
    public boolean useConnect()
    {
        return connect;
    }
    public boolean getAllowForInterRealm()
    {
    	return this.interRealmComms;
    }
    public void setAllowForInterRealm(boolean asetFalse)
    {
    	this.interRealmComms = asetFalse;
    }
    
    public boolean getAdvertise()
    {
    	return this.advertise;
    }
    
    public void setAdvertise(boolean abAdvertiseFlag)
    {
    	this.advertise = abAdvertiseFlag;
    }
    
    public boolean getClientConnectFlag()
    {
    	return this.canClientsConnect;
    }
    
    public void setClientConnectFlag(boolean abConnectFlag)
    {
    	this.canClientsConnect = abConnectFlag;
    }
    
    @Override
    public String toString()
    {
        String url = getProtocolString(myType);
        if (connect)
        {
        	url+="c";
        }
        String aPort = ":"+myPort+"/";
        if (myType == s_shm)
        {
            aPort = "";
        }
        if (myFile != null)
        {
        	return url+"://"+myHost+aPort+myFile;
        }
        else
        {
        	return url+"://"+myHost+aPort;
        }
    }
    /**
     * @param aProtocolType the integer protocol type
     * 
     * @return the protocol type as a string, e.g. nsp
     * 
     */
    public static String getProtocolString(int aProtocolType)
    {
        // There is no range check, so a code outside 0 to 16 throws
        // ArrayIndexOutOfBoundsException.
        return sProtocolStrings[aProtocolType];
    }
    public static int getProtocolType(String aProtocol) throws java.io.IOException
    {
        // Case-insensitive linear search; the index of the match is the protocol code.
        for (int i=0;i<sProtocolStrings.length;i++)
        {
            if (sProtocolStrings[i].equalsIgnoreCase(aProtocol))
            {
                return i;
            }
        }
        throw new java.io.IOException("Unknown protocol");
    }

    /**
     * @return whether this is a virtualised address
     */
    public boolean isVirtual()
    {
        return myVirtualName != null;
    }
    
    /**
     * @return name if this is a virtualised address
     */
    public String getVirtualName()
    {
        return myVirtualName;
    }
    
    public void setVirtualName(String aName)
    {
        myVirtualName = aName;
    }
    
    /**
     * Fills type, connect, host, port, file and the query flags from the URL. The type must be
     * known before the rest is read, because shm paths follow their own rules and only some types
     * get a default port.
     */
    private void parseUrl(String aUrl) throws java.io.IOException
    {
        String hostName, portStr, filePath, type;
        int sep = aUrl.indexOf("://");

        if (sep == -1)
        {
            throw new java.io.IOException("No protocol supplied");
        }
        type = aUrl.substring(0, sep).toLowerCase();
        
        // A scheme ending in c marks connect mode and the c is cut off, so nrspc becomes nrsp with
        // connect true. Only schemes containing m or c are examined, and a c at index 0 is left
        // alone, so comet keeps its name; shm is excluded outright.
        if (!type.equals("shm") && (type.lastIndexOf("m") != -1 || type.lastIndexOf("c")!= -1))
        {
            if (type.lastIndexOf("c") > 0)
            {
                connect = true;
                int pos = type.lastIndexOf("c");
                if (pos == type.length())
                {
                    type = type.substring(0, pos) + type.substring(pos+1);
                }
                else
                {
                    type = type.substring(0, pos);
                }
            }
        }
        else
        {
            connect = false;
        }
        // An unknown scheme throws IOException here.
        myType = getProtocolType(type);

        aUrl = aUrl.substring(sep+3);
        if (myType == s_shm)
        {
            try
            {
                hostName = parseSHMPath(aUrl);
            }
            catch (Exception e)
            {
                throw new IOException(e);
            }
        }
        else
        {
            // The last colon splits host from port. For example, h:9000/data/x gives host h, port
            // 9000 and file data/x with no leading slash. A non-numeric port throws
            // NumberFormatException.
            sep = aUrl.lastIndexOf(":");

            if (sep != -1)
            {
                hostName = aUrl.substring(0, sep);
                String portPart = aUrl.substring(sep+1);
                sep = portPart.indexOf("/");
                if (sep == -1)
                {
                    portStr = portPart;
                    filePath="";
                }
                else
                {
                    portStr = portPart.substring(0, sep);
                    if (sep == portPart.length())
                    {
                        filePath = "";
                    }
                    else
                    {
                        filePath = portPart.substring(sep+1);
                    }
                }
                myPort = Integer.parseInt(portStr);
                if (filePath.length()>0)
                {
                    myFile=filePath;
                }
            }
            else
            {
                // Without a port, nsp gets 9000, nhp 80, nsps 9443, nhps 443 and rdma 9100; every
                // other type leaves the port at 0.
                switch (myType)
                {
                case s_nsp:
                {
                    myPort = 9000;
                    break;
                }
                case s_nhp:
                {
                    myPort = 80;
                    break;
                }
                case s_nsps:
                {
                    myPort = 9443;
                    break;
                }
                case s_nhps:
                {
                    myPort = 443;
                    break;
                }
                case s_rdma:
                {
                    myPort = 9100;
                    break;
                }
                }
                sep = aUrl.indexOf("/");
                if (sep == -1)
                {
                    hostName = aUrl;
                }
                else 
                {
                    hostName = aUrl.substring(0, sep);
                    if (sep < aUrl.length())
                    {
                        myFile = aUrl.substring(sep);
                    }
                }
            }
        }

        if (myFile != null)
        {
            // A lone slash means no file.
            if (myFile.equalsIgnoreCase("/"))
            {
        	myFile="";
            }
            if (myFile.length()>0)
            {
        	// Query parameters are split off the file, with keys matched ignoring case and unknown
        	// keys ignored. For example, x?inter=true&virtualrealm=r leaves file x, sets
        	// interRealmComms and sets the virtual name to r.
        	int qPos = myFile.indexOf("?");
        
        	if (qPos != -1)
        	{
        	    String params = myFile.substring(qPos+1);
        	    
        	    myFile = myFile.substring(0, qPos);
        	    
        	    String[] paramList = params.split("&");
        	    for (String kvPair : paramList)
        	    {
        		String[] key_value = kvPair.split("=");
        		if (key_value[0].trim().equalsIgnoreCase("inter"))
        		{
        		    if (key_value[1].trim().equalsIgnoreCase("true"))
        		    {
        			interRealmComms = true;
        		    }
        		}
        		else if (key_value[0].trim().equalsIgnoreCase("virtualrealm"))
        		{
        		    myVirtualName = key_value[1].trim();
        		}
        	    }
        	}
            }
        }
        
        // Only shm may end up with an empty host.
        if (myType != s_shm && hostName.length() == 0)
        {
            throw new java.io.IOException("Invalid host name");
        }
        else
        {
            myHost = hostName;
        }
        switch (myType)
        {
            case s_nsp:
            {
                if (connect)
                {
                    throw new java.io.IOException("Connect option not valid on nsp");       
                }
                break;
            }
            case s_nhp:
            {
                if (connect)
                {
                    throw new java.io.IOException("Multiplex option not valid on nhp");                 
                }
                break;
            }
            case s_nsps:
            {
                if (connect)
                {
                    throw new java.io.IOException("Connect option not valid on nsps");
                }
                break;
            }
            case s_shm:
            {
                if (myFile == null)
                {
                    // The shm path is kept as the file, without any query part
                    myFile = myHost.split("\\?")[0];
                    myHost = "";
                }
                break;
            }
        }
    }

    private String parseSHMPath(String aPath)
    {
        // Absolute paths are returned unchanged.
        if (aPath.startsWith("/"))
        {
            return aPath;
        }

        // Without a colon, everything up to the first slash is dropped, so host/tmp/q gives
        // /tmp/q.
        if (!aPath.contains(":"))
        {
            String[] split = aPath.split("/", 2);
            String result = "/" + split[1];
            return result;
        }

        // A drive-letter path such as C:/q is kept. Anything else containing a colon is rejected,
        // and parseUrl wraps that rejection in an IOException.
        if (Pattern.matches("[a-zA-Z]:.*", aPath))
        {
            return aPath;
        }
        throw new IllegalArgumentException("Invalid path : " + aPath);
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.collections.SortedObject#equals(long)
     */
    @Override
    public boolean equals(long aWeight)
    {
    	return myWeight==aWeight;
    }
    /* (non-Javadoc)
     * @see com.zalvavio.foundation.collections.SortedObject#lessThan(long)
     */
    @Override
    public boolean lessThan(long aWeight)
    {
    	return myWeight<aWeight;
    }
    /* (non-Javadoc)
     * @see com.zalvavio.foundation.collections.SortedObject#lessThan(java.lang.Object)
     */
    @Override
    public boolean lessThan(Object aWeight)
    {
    	// compare returns the other weight minus this one, so this is true when this weight is
    	// smaller. Any object that is neither a details nor an Integer compares as 1, so this
    	// object counts as less than it.
    	return compare(aWeight)>0;
    }
    public boolean isMatch(Object aWeight)
    {
    	return compare(aWeight)==0;
    }
    @Override
    public boolean equals(Object aWeight)
    {
    	// Equality is by weight alone, which matches hashCode; for example, two nsp entries for
    	// different hosts are equal.
    	return isMatch(aWeight);
    }
    @Override
    public int hashCode() 
    {
    	return myWeight;
    }

    private int compare(Object another) 
    {
    	int value = 1;
    
    	if (another instanceof fConnectionDetails)
    	{
    	    // Comparing this nsp (100) against an nhp (200) gives 100, a positive result.
    	    value = ((fConnectionDetails)another).myWeight - myWeight;		
    	}
    	else if (another instanceof Integer)
    	{
    	    value = (((Integer)another).intValue()) - myWeight;
    	}
    	return value; 
    }
    /**
     * Returns the size (in bytes) of this object when written to a DataOutput.
     */
    public int getSize()
    {
        // Three ints (type, port, weight), then 4 bytes plus one per character for the host and
        // for the file; a null file adds only its 4.
        int size = 4+4+4; 
        size+= 4+myHost.length();
        size += 4;
        if (myFile != null)
        {
            size += myFile.length(); 
        }
        return size;
    }
    /**
     * Implements the writeExternal method of fExternalable.
     */
    @Override
    public void writeExternal(fEventOutputStream aStream) throws java.io.IOException
    {
        // The fields are written in the order readExternal reads them, so a change on one side
        // needs the same change on the other.
        aStream.writeInt(myType);
        aStream.writeInt(myPort);
        aStream.writeInt(myWeight);
        aStream.writeString(myHost);
        aStream.writeString(myFile);
        // Flag byte values: connect 2, inter-realm 4, advertise 8, client connect 16, so connect
        // plus advertise writes 10; bit 1 is not used.
        byte b = 0;
        if (connect ) b+=2;
        if (interRealmComms) b+=4;
        if (advertise) b+=8;
        if (canClientsConnect) b+=16;
        aStream.writeByte(b);
    }
    /**
     * Implements the readExternal method of fExternalable.
     */
    @Override
    public void readExternal(fEventInputStream aStream) throws java.io.IOException
    {
        myType = aStream.readInt();
        myPort = aStream.readInt();
        // The weight is taken from the stream, not from the table, so it keeps whatever value the
        // sender wrote.
        myWeight = aStream.readInt();
        myHost = aStream.readString();
        myFile = aStream.readString();
        // A null file is turned into an empty string, as in the field constructor.
        if (myFile == null)
        {
    	myFile ="";
        }
        byte b =aStream.readByte();
        connect = (b & 2) != 0;
        interRealmComms = (b & 4) != 0;
        advertise = (b & 8) != 0;
        canClientsConnect = (b & 16) != 0;
    }
}

/*
 * Base class for server login contexts. It holds a static registry of connection interceptors and
 * a policy handler shared by all instances, plus a per-instance policy flag and connection
 * validator. loadSubject peeks at the first byte to route policy-file requests to the handler. It
 * then reads ahead up to the longest interceptor header span so a matching interceptor can take
 * the connection, and otherwise pushes the bytes back and deserialises an fSubject. A null result
 * means the connection has been handled elsewhere. Subclasses supply newInstance, which the
 * factory uses to hand out fresh contexts.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fHTTPDSession;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionInterception;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public abstract class fServerLoginContext extends fLoginContext
{
    /**
     * Only the first byte of this marker, '<', is ever compared.
     */
    private static final byte[] sPolicyRequest = "<policy-file-request/>".getBytes();
    private static fPolicyServerHandler myPolicyHandler;
    /**
     * Kept in descending order of getStreamOffset; an interceptor whose offset equals an existing
     * one goes after it, e.g. adding offset 4 to [8,4,0] gives [8,4,4,0].
     */
    private static final Vector<fConnectionInterception> myInterceptors = new Vector<fConnectionInterception>();
    /**
     * The largest offset plus header length among registered interceptors, which is how many bytes
     * loadSubject reads ahead.
     */
    private static int myInterceptorDetectionSize = 0;
    private boolean enablePolicyServer;
    private fConnectionValidator myValidator;
    
    public static void setPolicyServer(fPolicyServerHandler policyHandler)
    {
        myPolicyHandler = policyHandler;
    }
    
    public static void setInterceptor(fConnectionInterception i)
    {
        fConstants.logger.log("Adding "+i.getName()+" to interception list");
        boolean done=false;
        // An interceptor at offset 4 with a 4-byte header raises the detection size to at least 8.
        if ( myInterceptorDetectionSize < i.getStreamOffset()+i.getUniqueHeader().length )
        {
            myInterceptorDetectionSize = i.getStreamOffset()+i.getUniqueHeader().length;
        }
        for(int x = 0; x < myInterceptors.size(); x++)
        {
            // Inserts before the first entry whose offset is smaller, which keeps the descending
            // order.
            if ( myInterceptors.elementAt(x).getStreamOffset() < i.getStreamOffset() )
            {
                myInterceptors.add(x, i);
                done=true;
                break;
            }
        }
        if ( !done )
            myInterceptors.add(i);
    }
    
    public static fServerLoginContext getInstance(String driverType)
    {
        return fServerLoginContextFactory.getInstance().getContext(driverType);
    }
    
    public fServerLoginContext()
    {
        super();
    }
    
    public fServerLoginContext(fSubject subject)
    {
        super(subject);
    }

    public void setConfig(fDriverConfig driverConfig)
    {
        // The flag is only set for an fSocketConfig that enables the policy server; any other
        // config, including null, clears it.
        enablePolicyServer = (driverConfig instanceof fSocketConfig && ((fSocketConfig)driverConfig).isEnablePolicyServer());
    }
    
    public void setConnectionValidator(fConnectionValidator validator)
    {
        myValidator = validator;
    }
    
    public fConnectionValidator getConnectionValidator()
    {
        return myValidator;
    }
    
    protected String getRemoteAddress(fDriver driver) throws fException
    {
        String remoteAddress = "unknown";
        // Driver types starting with "nhp" (any case) are cast to fHTTPDSession and use the client
        // host, falling back to the ID when that is null or "unknown".
        if (driver.getType().toLowerCase().startsWith("nhp"))
        {
            fHTTPDSession driverInstance = (fHTTPDSession) driver;
            remoteAddress = driverInstance.getClientHost();
            if ( remoteAddress == null || remoteAddress.equalsIgnoreCase("unknown") )
            {
                String id = driver.getId();
                int idx = id.lastIndexOf(":");
                if (idx == -1)
                {
                    throw new fException("Authentication failed on remote address, connection ID was: " + id);
                }
                remoteAddress = id.substring(0, idx);
            }
        }
        else if (driver.getType().equalsIgnoreCase("shm"))
        {
            // "shm" drivers are always reported as "localhost" without looking at the ID.
            remoteAddress = "localhost";
        }
        else
        {
            String id = driver.getId();
            int idx = id.lastIndexOf(":");
            if (idx == -1)
            {
                throw new fException("Authentication failed on remote address, connection ID was: " + id);
            }
            remoteAddress = id.substring(0, idx);
        }
        return remoteAddress;
    }

    fSubject loadSubject(fDriver driver, fEventInputStream dis, fEventOutputStream dos) throws IOException, fException
    {
        // Peek at the first byte to detect a policy request or an intercepted protocol
        byte first[] = new byte[1];
        first[0] = dis.readByte();
        // Pushes the byte back so later reads, including subject deserialisation, still see it.
        dis.rollback(first); 
        
        // Both conditions are needed; a '<' first byte with the policy server disabled falls
        // through to interceptor detection and subject parsing.
        if ( first[0] == sPolicyRequest[0] && enablePolicyServer )
        {
            if ( myPolicyHandler != null )
            {
                fConstants.logger.info("Web policy request received for "+driver.getId());
                myPolicyHandler.handlePolicyRequest(driver, dis, dos);
            }
            else
            {
                fConstants.logger.info("Web policy request received for "+driver.getId()+" but no policy server configured");
                // Close failures are ignored, since the connection is being dropped anyway.
                try
                {
                    dis.close();
                    dos.close();
                } catch (Exception e1)
                {
                }
                try
                {
                    driver.close();
                } catch (fException e)
                {
                }
            }
            // Null tells callers that the connection has been consumed and no subject follows.
            return null;
        }
        else if ( myInterceptors.size() != 0 )
        {
            int n = dis.available();
            // Only bytes already available are examined, so with 3 bytes available and a detection
            // size of 8 at most 3 are read, and interceptors needing more cannot match.
            n=Math.min(n, myInterceptorDetectionSize);
            byte data[] = new byte[n];
            int x = dis.read(data, 0, n);                
            boolean rolledBack = false;
            for(int j = 0; j < myInterceptors.size(); j++)
            {
                fConnectionInterception i = myInterceptors.elementAt(j);
                // Interceptors are only tested when their entire header lies within the x bytes
                // actually read.
                if ( i.getStreamOffset()+i.getUniqueHeader().length <= x)
                {
                    byte test[] = i.getUniqueHeader();
                    int offset = i.getStreamOffset();
                    boolean found=true;
                    for(int y = 0; y < test.length; y++)
                    {
                        if ( data[offset + y] != test[y] )
                        {
                            found=false;
                            break;
                        }
                    }
                    if ( found )
                    {
                        fConstants.logger.info("Found connection for interceptor "+i.getName());
                        // The bytes are pushed back only once, even if several interceptors match
                        // and decline in turn.
                        if ( !rolledBack )
                            dis.rollback(data,0,x);
                        rolledBack = true;
                        // A restricted interceptor that matches throws instead of accepting the
                        // connection.
                        if ( i.isRestricted() )
                        {
                            fConstants.logger.error("License does not permit creating an AMQP, MQTT or STOMP connection");
                            throw new fException("License does not permit creating an AMQP, MQTT or STOMP connection");
                        }
                        try
                        {
                            // If acceptDriver returns false, the loop goes on to the remaining
                            // interceptors and may finally parse a subject from the restored
                            // stream.
                            if ( i.acceptDriver(driver, dis, dos, data) )
                            {
                                return null;                            
                            }
                        }
                        catch(Throwable ex)
                        {
                            fConstants.logger.info("Failed to intercept connection correctly, see following stack trace for details");
                            fConstants.logger.warn(ex);
                            throw new IOException(ex.getMessage());
                        }
                    }
                }
            }
            // With no match, the read-ahead bytes are restored so the subject is read from the
            // start of the stream.
            if ( !rolledBack )
                dis.rollback(data,0,x);                
        }
        fSubject credentials = new fSubject();
        credentials.readExternal(dis);
        return credentials;
    }
    
    public abstract fServerLoginContext newInstance();
}

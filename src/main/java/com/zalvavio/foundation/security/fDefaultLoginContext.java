/*
 * Client-side login that builds a subject from a username and an optional server IP, writes it to
 * the server, and reads back a one-flag response. The username falls back to a default that the
 * environment supplies once, when the class loads. setResource("SERVERIP") rewrites the host part
 * of every principal one time only. Because login rebuilds its subject from myIPAddress and
 * myUsername, an IP set this way is also used by a later login.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;

public class fDefaultLoginContext extends fClientLoginContext {

	public static fSocketConnectionFactory myFactory = null;
	private static String myDefaultUsername = null;

	static {
		// Read once for the whole class, so every instance built with a null name shares this
		// value.
		myDefaultUsername = fEnvironment.getUsername();
	}

	
	public fDefaultLoginContext() {
		
	}

	/**
	 * A null name falls back to the environment default; the no-argument constructor leaves the
	 * name null instead.
	 */
	public fDefaultLoginContext(final String aUsername) {
		if (aUsername != null)
			myUsername = aUsername;
		else
			myUsername = myDefaultUsername;
	}
	
	public fDefaultLoginContext(fSubject subject) {
		super(subject);
	}

	private String myUsername = null;
	private String myIPAddress = null;
	private int IPUpdateCount = 0;


	public fSubject getSubject( Object[] args) {
		return null;
	}


	public void setResource(String resName, Object[] args) throws fException
	{
		if(resName.equalsIgnoreCase("SERVERIP"))
		{
			// Only one IP change is allowed per instance; the counter is raised after the new
			// subject is installed.
			if (IPUpdateCount>0)
			{
				throw new fException("IP address already changed!");
			}
			Vector prinvec = this.getSubject().getPrincipals();
			Vector nprinvec = new Vector();
			for (int i=0;i < prinvec.size();i++)
			{
				String name = ((fPrincipal)prinvec.elementAt(i)).getName();
				int at = name.indexOf("@");
				myIPAddress = (String)args[0];
				nprinvec.add( new fPrincipal(name.substring(0,at) + "@" + (String)args[0])  );
			}
			// The new subject keeps the old public and private credentials; only the principals
			// change.
			fSubject newSub = new fSubject(nprinvec, this.getSubject().getPublicCredentials(),this.getSubject().getPrivateCredentials());
			this.setSubject(newSub);
			IPUpdateCount++;
		}
		
	}
	
	@Override
	protected void init() {

	}

	@Override
	public void logout(fDriver anRnDriver) throws fException
	{

	}

	@Override
	public fLoginResponse login(fDriver anRnDriver, fEventInputStream inputStream, fEventOutputStream outputStream) throws IOException, fException
	{
		// Order matters: build the subject, write it, flush, then block reading the reply.
		createSubject(myIPAddress, myUsername);
		if (fConstants.logger.isDebugEnabled())
		{
			fConstants.logger.debug("Security: " + getClass().getSimpleName() + " Sending subject request to the server - " + getSubject());
		}
		getSubject().writeExternal(outputStream);
		// Flushing before the read makes sure the server receives the subject before this side
		// waits for its response.
		outputStream.flush();

		// The reply is the single-byte fDefaultResponse format.
		fDefaultResponse response = new fDefaultResponse();
		response.readExternal(inputStream);

		if (fConstants.logger.isDebugEnabled())
		{
			fConstants.logger.debug("Security: Server response : Authenticated = " + response.authenticated());
		}

		return response;
	}

	@Override
	public fLoginResponse login(fDriver aDriver) throws fException
	{
		try
		{
			fEventOutputStream out = new fEventOutputStream(aDriver.getOutputStream());
			fEventInputStream in = new fEventInputStream(aDriver.getInputStream());
			return (login(aDriver, in, out));
		}
		catch(Exception e)
		{

			// An fException is rethrown unchanged; any other failure is wrapped with the driver's
			// class name.
			if(e instanceof fException)
			{

				throw (fException) e;
			}
			else
			{
				throw new fException("Authentication failed with driver=" + aDriver.getClass().getName(), e);
			}
		}
	}


}

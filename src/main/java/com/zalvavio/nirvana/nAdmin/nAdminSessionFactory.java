package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

public class nAdminSessionFactory extends nSessionFactory {

	public static nAdminSession createAdmin(nSessionAttributes sAttribs) throws nIllegalArgumentException {
		// The (String) cast picks the session-name overload, because a bare null would also fit
		// the reconnect-handler overload and be ambiguous.
		return createAdmin(sAttribs, (String)null, null);
	}

	public static nAdminSession createAdmin(nSessionAttributes sAttribs, String sessionName) throws nIllegalArgumentException {
		return createAdmin(sAttribs, sessionName, null);
	}

	/**
	 * Only null attributes are rejected here; sessionName and realmName may both be null.
	 */
	public static nAdminSession createAdmin(nSessionAttributes sAttribs, String sessionName, String realmName) throws nIllegalArgumentException {
		if (sAttribs == null) {
			throw new nIllegalArgumentException("Null nSessionAttrib supplied");
		}
		nAdminSession sess;
		// Without a session name, realmName is ignored, since only the named constructor receives
		// it.
		if (sessionName == null) {
			sess = new nAdminSession(sAttribs);
		}
		else {
			sess = new nAdminSession(sAttribs, null, sessionName, realmName);
		}
		// Every session created here goes through recordSession before it is returned, on both
		// branches.
		recordSession(sess);
		return sess;
	}

	public static nAdminSession createAdmin(nSessionAttributes sAttribs, nReconnectHandler reconnectHandler) throws nIllegalArgumentException {
		return createAdmin(sAttribs, reconnectHandler, (String)null, null);
	}

	public static nAdminSession createAdmin(nSessionAttributes sAttribs, nReconnectHandler reconnectHandler, String sessionName) throws nIllegalArgumentException {
		return createAdmin(sAttribs, reconnectHandler, sessionName, null);
	}

	/**
	 * Overloaded method that allows for a realm name to be attached to a
	 * particular session
	 * @param sAttribs session attributes
	 * @param reconnectHandler reconnection handler to be use in case of reconnects
	 * @param sessionName session name
	 * @param realmName realm name
	 * @return nAdminSession a new admin session
	 * @throws nIllegalArgumentException if the attributes or the reconnect handler are null
	 */
	public static nAdminSession createAdmin(nSessionAttributes sAttribs, nReconnectHandler reconnectHandler, String sessionName, String realmName) throws nIllegalArgumentException {
		// Unlike the overloads without a handler, this path also rejects a null reconnect handler.
		if (sAttribs == null) {
			throw new nIllegalArgumentException("Null nSessionAttrib supplied");
		}

		if (reconnectHandler == null) {
			throw new nIllegalArgumentException("Null nReconnectHandler supplied");
		}
		nAdminSession sess;
		// As above, realmName is dropped when sessionName is null.
		if (sessionName == null) {
			sess = new nAdminSession(sAttribs, reconnectHandler);
		}
		else {
			sess = new nAdminSession(sAttribs, reconnectHandler, sessionName, realmName);
		}
		recordSession(sess);
		return sess;
	}
}

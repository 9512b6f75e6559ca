package com.zalvavio.foundation.security;

/**
 * Outcome of a login as returned by the login contexts.
 */
public interface fLoginResponse
{
    /**
     * Check if Authenticated
     * @return boolean true or false depending on the outcome of the entitlement check.
     */
    public boolean authenticated();

    /**
     * Does this request contain a set of policies or a reason for failure to be passed back to the client.
     * @return a boolean result. It returns true or false depending in what was passed back by the server.
     */
    public boolean isPolicyRequest();
    
}

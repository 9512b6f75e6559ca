package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Base for login contexts. Subclasses supply login, logout and init.
 */
public abstract class fLoginContext
{
    /**
     * Stays null until a constructor or setSubject assigns it.
     */
    fSubject m_Subject = null;

    /**
     * the constructor
     */
    public fLoginContext()
    {
        // init runs inside this constructor, before any subclass field initializers or constructor
        // bodies, so overrides must not rely on them.
        init();
    }

    /**
     * Create a fLoginContext object for the given subject
     * 
     * @param s a <code>fSubject</code> object
     */
    public fLoginContext(fSubject s)
    {
        // The subject is set before init runs, so init can read it.
        m_Subject = s;
        init();
    }

    /**
     * Method that gets the subject for the context
     * 
     * @return <code>fSubject</code> object returns subject
     */
    public fSubject getSubject()
    {
        return m_Subject;
    }

    /**
     * Method that sets the subject for the context
     * 
     * @param aSubject a <code>fSubject</code> object
     */
    protected void setSubject(fSubject aSubject)
    {
        m_Subject = aSubject;
    }

    /**
     * Method that performs the authentication against a url
     * 
     * @param aDriver a <code>fDriver</code> object
     * @return <code>fLoginResponse</code> object
     * @exception <code>fException</code> an exception is thrown when and error
     *                occurs
     * @see fLoginResponse
     * @see fDriver
     * @see fException
     */
    public abstract fLoginResponse login(fDriver aDriver) throws fException;

    /**
     * Method that performs the authentication using the supplied
     * <code>fEventInputStream</code> and <code>fEventOutputStream</code>
     * streams
     * 
     * @param aDriver a <code>fDriver</code> object
     * @param aInput a <code>fEventInputStream</code> object
     * @param aOutput a <code>fEventOutputStream</code> object
     * @return <code>fLoginResponse</code> object
     * @exception <code>fException</code> an exception is thrown when and error
     *                occurs
     * @exception IOException when network issues arise
     * @see fLoginResponse
     * @see fEventInputStream
     * @see fEventOutputStream
     * @see fException
     */
    public abstract fLoginResponse login(fDriver aDriver,
            fEventInputStream aInput, fEventOutputStream aOutput)
            throws IOException, fException;

    /**
     * Method that performs a logout on a channel
     * 
     * @param aDriver a <code>fDriver</code> object
     * @exception <code>fException</code> an exception is thrown when and error
     *                occurs
     * @see fException
     * @see fDriver
     */
    public abstract void logout(fDriver aDriver) throws fException;

    /**
     * This is an initialisation call where custom classes could setup resources
     * if needed
     */
    protected abstract void init();
}

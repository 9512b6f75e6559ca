package com.zalvavio.nirvana.nAdminAPI;

/**
 * Admin Exception class. The class extends java.lang.Exception and will be 
 * thrown by the nAdminAPI if an exception occurs during an administration 
 * operation.
 */
public class nBaseAdminException extends java.lang.Exception
{
	private static final long serialVersionUID = 1L;
    
	/**
     * Constructs this exception with null as its detail message. The 
     * cause is not initialised, and may be subsequently initialised by a call 
     * to {@link #initCause}
     */
	public nBaseAdminException()
	{
		super();
	}

    /**
     * Constructs this exception with the specified cause and 
     * a detail message of <tt>(cause==null ? null : cause.toString())</tt> (which
     * typically contains the class and detail message of <tt>cause</tt>).
     *
     * @param cause the cause (which is saved for later retrieval by the
     *        {@link #getCause()} method). (A <tt>null</tt> value is permitted,
     *        and indicates that the cause is nonexistent or unknown.)
     */
    public nBaseAdminException(Throwable cause) 
    {
        this(null, cause);
    }
	
	/**
	 * Constructs this exception with the specified detail message. The 
     * cause is not initialised, and may be subsequently initialised by a call 
     * to {@link #initCause}.
	 * @param msg the detail message
	 */
	public nBaseAdminException(String msg)
	{
		super(msg);
	}  
	
    /**
     * Constructs this exception with the specified detail message and
     * cause. If a cause is given, it is appended to the detail message.
     *
     * @param  message the detail message (which is saved for later retrieval
     *         by the {@link #getMessage()} method).
     *
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link #getCause()} method).  (A <tt>null</tt> value is
     *         permitted, and indicates that the cause is nonexistent or
     *         unknown.)
     */
	public nBaseAdminException(String message, Throwable cause) 
    {
        // With both given the message reads "msg :: cause"; with no message the cause text alone
        // is used, and with neither it is null.
        super((message == null ? (cause == null ? null : cause.toString()) : message + (cause == null ? "" : " :: " + cause)), cause);
    }
}

package com.zalvavio.nirvana.nJMS;

/**
 * Adds an error code and linked exception held in its own fields, logging each call when tracing
 * is on.
 */
public class JMSException extends javax.jms.JMSException {
    private String errorCode;
    /**
     * Kept separately from the superclass copy, so only this class's accessors see it.
     */
    private Exception linkedException;

    
    
    /** 
     * 
     * Construct a JMSException with an errorCode
     * 
     * @see javax.jms.JMSException 
     * @param reason
     *            A human-readable description of the Exception
     * @param errorCode
     *            Application defined errorCode defined as a String
     */
    public JMSException(String reason, String errorCode) {
    	super(reason);
    	if (Constants.trace) {
			Constants.logger.info("[TRACE] Constructing "
					+ this.getClass().getSimpleName());
		}
        // May be null; the one-argument constructor always leaves it null.
        this.errorCode = errorCode;
        linkedException = null;
    }

    /** 
     * 
     * Construct a JMSException 
     * 
     * @see javax.jms.JMSException 
     * @param reason
     *            A human-readable description of the Exception
     */
    public JMSException(String reason) {
    	super(reason);
    	if (Constants.trace) {
			Constants.logger.info("[TRACE] Constructing "
					+ this.getClass().getSimpleName());
		}
        errorCode = null;
        linkedException = null;
    }

    /** 
     * 
     * Return this exceptions code 
     * 
     * @see javax.jms.JMSException 
     * @return errorCode  */
    @Override
    public String getErrorCode() {
    	if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling "
					+ this.getClass().getSimpleName() + ".getErrorCode()");
		}
    	return errorCode;
    }

    /** 
     * 
     * Return the exception linked to this JMSException 
     * 
     * @see javax.jms.JMSException 
     * @return the linked exception  */
    public synchronized Exception getLinkedException() {
    	if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling "
					+ this.getClass().getSimpleName() + ".getLinkedException()");
		}
    	return linkedException;
    }

    @Override
    public synchronized void setLinkedException(Exception linkedException) {
    	if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling "
					+ this.getClass().getSimpleName() + ".setLinkedException()");
		}
    	this.linkedException = linkedException;
    }
}

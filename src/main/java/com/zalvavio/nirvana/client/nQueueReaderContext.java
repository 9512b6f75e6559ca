package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * Simple context for the nQueueReader client type.
 *
 */
public final class nQueueReaderContext
{
    public static final int DEFAULT_WINDOW_SIZE;
    public static final int DEFAULT_BATCH_SIZE;

    private String selector;
    private nEventListener  listener;
    private nMessageValidator validator;
    private int window = DEFAULT_WINDOW_SIZE;
    private boolean infiniteWindow = false;
    private boolean maintainPriority;
	private long myTimeout = 1;
    private int myPeekBatchSize = DEFAULT_BATCH_SIZE;

    // Read the class properties
    static
    {
        // Falls back to 10 when the property is missing or not a number, and also when it is below
        // 1.
        int queue_window_size = 10;
        try
        {
            String s1 = fSystemConfiguration.getProperty("QUEUE_WINDOW_SIZE");
            queue_window_size = Integer.parseInt(s1);
        }
        catch (NumberFormatException nfe)
        {
            queue_window_size = 10;
        }
        if (queue_window_size < 1)
        {
            queue_window_size = 10;
        }
        DEFAULT_WINDOW_SIZE = queue_window_size;

        // Falls back to 1 when the property is missing or not a number, and also when it is below
        // 1.
        int batch_size= 1;
        try
        {
            String s1 = fSystemConfiguration.getProperty("QUEUE_PEEK_BATCH_SIZE");
            batch_size = Integer.parseInt(s1);
        }
        catch (NumberFormatException nfe)
        {
        	batch_size = 1;
        }
        if (batch_size < 1)
        {
        	batch_size = 1;
        }
        DEFAULT_BATCH_SIZE = batch_size;
	}

	/**
     * Constructor.
     * 
     */

    public nQueueReaderContext()
    {
        
    }
    
    /**
     * Standard Constructor.
     * 
     * @param sSelector - the JMS selector
     */
    public nQueueReaderContext(String sSelector)
    {
        // This passes window 0 to the three-argument constructor, which neither replaces it with
        // the default nor sets a timeout, so the timeout stays at 1.
        this(null, sSelector, 0);
    }

    /**
     * Standard Constructor.
     * 
     * @param sSelector - the JMS selector
     * @param timeout - The timeout period in milliseconds
     */
    public nQueueReaderContext(String sSelector, long timeout)
    {
        this(null, sSelector, DEFAULT_WINDOW_SIZE, timeout);
    }

    /**
     * Standard Constructor
     * 
     * @param aListener - the listener for events
     */
    public nQueueReaderContext(nEventListener aListener)
    {
        this(aListener, null, DEFAULT_WINDOW_SIZE,1);
    }

    /**
     * Standard Constructor.
     * 
     * @param aListener - the listener for events
     * @param iWindowSize - the window size to provide to pace the sending of events
     */
    public nQueueReaderContext(nEventListener aListener, int iWindowSize)
    {
        this(aListener, null,iWindowSize,1);
    }
    
    /**
     * Standard Constructor.
     * 
     * @param aListener - the listener for events
     * @param sSelector - the JMS selector
     */
    public nQueueReaderContext(nEventListener aListener, String sSelector)
    {
        // Window 0 is kept as given; only the signed-listener constructor replaces values of 0 or
        // less.
        this(aListener, sSelector, 0,1);
    }
    
    /**
     * Standard Constructor.
     * 
     * @param aListener - the listener for events
     * @param sSelector - the JMS selector
     * @param iWindowSize - the window size to provide to pace the sending of events
     */
    public nQueueReaderContext(nEventListener aListener, String sSelector, int iWindowSize)
    {
        this.listener = aListener;
        this.selector = sSelector;
        this.window = iWindowSize;
    }
    
    /**
     * Standard Constructor.
     * 
     * @param aListener - the listener for events
     * @param sSelector - the JMS selector
     * @param iWindowSize - the window size to provide to pace the sending of events
     * @param timeout - The timeout period in milliseconds
     */
    public nQueueReaderContext(nEventListener aListener, String sSelector, int iWindowSize, long timeout)
    {
        this.listener = aListener;
        this.selector = sSelector;
        this.window = iWindowSize;
        myTimeout = timeout;
    }

    /**
     * Standard Constructor.
     * 
     * @param aListener - the listener for events
     * @param aValidator - the message validator
     */
    public nQueueReaderContext(nSignedEventListener aListener, nMessageValidator aValidator)
    {
        this(aListener, aValidator, null, DEFAULT_WINDOW_SIZE);
    }

    /**
     * Standard Constructor.
     * 
     * @param aListener - the listener for events
     * @param aValidator - the message validator
     * @param iWindowSize - the window size to provide to pace the sending of events
     */
    public nQueueReaderContext(nSignedEventListener aListener, nMessageValidator aValidator, int iWindowSize)
    {
        this(aListener, aValidator, null, iWindowSize);
    }

    /**
     * Standard Constructor.
     * 
     * @param aListener - the listener for events
     * @param aValidator - the message validator
     * @param sSelector - the JMS selector
     */
    public nQueueReaderContext(nSignedEventListener aListener, nMessageValidator aValidator, String sSelector)
    {
        this(aListener, aValidator, sSelector, DEFAULT_WINDOW_SIZE);
    }
    
    /**
     * Standard Constructor.
     * 
     * @param aListener - the listener for events
     * @param aValidator - the message validator
     * @param sSelector - the JMS selector
     * @param iWindowSize - the window size to provide to pace the sending of events
     */
    public nQueueReaderContext(nSignedEventListener aListener, nMessageValidator aValidator, String sSelector, int iWindowSize)
    {
        this(aListener, aValidator, sSelector, iWindowSize,false);
    }
    
    /**
     * Standard Constructor.
     * 
     * @param aListener - the listener for events
     * @param aValidator - the message validator
     * @param sSelector - the JMS selector
     * @param iWindowSize - the window size to provide to pace the sending of events
     * @param bPreservePriority - Should events be consumed in arrival order or maintain their priority from the server
     */
    public nQueueReaderContext(nSignedEventListener aListener, nMessageValidator aValidator, String sSelector, int iWindowSize, boolean bPreservePriority)
    {
    	this(aListener,aValidator,sSelector,iWindowSize,bPreservePriority,1L);
    }
    
    /**
     * Standard Constructor.
     * 
     * @param aListener - the listener for events
     * @param aValidator - the message validator
     * @param sSelector - the JMS selector
     * @param iWindowSize - the window size to provide to pace the sending of events
     * @param bPreservePriority - Should events be consumed in arrival order or maintain their priority from the server
     * @param timeout - The timeout to wait for
     */
    public nQueueReaderContext(nSignedEventListener aListener, nMessageValidator aValidator, String sSelector, int iWindowSize, boolean bPreservePriority, long timeout)
    {
        this.listener = aListener;
        this.validator = aValidator;
        this.selector = sSelector;
        this.window = iWindowSize;
        // Only this constructor chain replaces a window of 0 or less with DEFAULT_WINDOW_SIZE; the
        // other constructors and setWindow store the value as given.
        if(this.window<=0)
        {
        	window = DEFAULT_WINDOW_SIZE;
        }
        maintainPriority = bPreservePriority;
        myTimeout = timeout;
    }

    /**
     * Get the JMS Selector.
     * 
     * @return - the JMS selector
     */
    public String getSelector()
    {
        return selector;
    }

    /**
     * Set the JMS selector.
     * 
     * @param selector - the JMS selector
     */
    public void setSelector(String selector)
    {
        this.selector = selector;
    }

    /**
     * Get the assigned Listener.
     * 
     * @return - the assigned listener
     */
    public nEventListener getListener()
    {
        return listener;
    }

    /**
     * Set the assigned listener.
     * 
     * @param aListener - the assigned listener
     */
    public void setListener(nEventListener aListener)
    {
        this.listener = aListener;
    }

    /**
     * Get the peek batch size. This is the number of events that will be
     * taken at any one time. By default this value is DEFAULT_BATCH_SIZE.
     * 
     * @return the peek batch size
     */
    public int getPeekBatchSize()
    {
        return myPeekBatchSize;
    }

    /**
     * Set the peek batch size. This is the number of events that will be
     * taken at any one time.
     * 
     * @param batchSize - the peek batch size
     */
    public void setPeekBatchSize(int batchSize)
    {
        // Not checked, so values below 1 are passed to the server as they are.
        myPeekBatchSize = batchSize;
    }
    
    /**
     * Get the assigned Validator.
     * 
     * @return - the assigned validator
     */
    public nMessageValidator getValidator()
    {
        return validator;
    }

    /**
     * Set the assigned validator.
     * 
     * @param aValidator - the assigned validator
     */
    public void setValidator(nMessageValidator aValidator)
    {
        this.validator = aValidator;
    }
    
    /**
     * Get the assigned Window Size.
     * 
     * @return - the Window Size
     */
    public int getWindow()
    {
        return window;
    }
    
    public void setInfiniteWindow(boolean infWindow)
    {
    	infiniteWindow = infWindow;
    }
    
    public boolean isInfiniteWindow()
    {
    	return infiniteWindow;
    }

    /**
     * Set the assigned Window Size.
     * 
     * @param iWindow - the assigned window size
     */
    public void setWindow(int iWindow)
    {
        // Not checked; 0 or a negative value is stored as given.
        this.window = iWindow;
    }

    /**
     * Should events be consumed in arrival order or maintain their priority from the server
     * 
     * @return true if priority will be preserved
     */
    public boolean canMaintainPriority()
    {
        return maintainPriority;
    }

    /**
     * Should events be consumed in arrival order or maintain their priority from the server
     * 
     * @param maintainPriority set to true if priority will be preserved
     */
    public void setMaintainPriority(boolean maintainPriority)
    {
        this.maintainPriority = maintainPriority;
    }

	public long getTimeout()
	{
		return myTimeout;
	}

	public void setTimeout(long timeout)
	{
		// 1 means a single attempt in commit and rollback; a negative value means wait in effect
		// forever; 0 is treated as 1.
		myTimeout = timeout;
	}

   
}

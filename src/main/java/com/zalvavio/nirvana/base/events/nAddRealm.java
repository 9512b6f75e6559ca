package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nRealm;

import java.io.IOException;

/**
 * <p>
 * Represents the event that adds a realm in a multi-realm environment.
 * </p>
 * 
 */
public class nAddRealm extends nSynchronous
{
    private nRealm myRealm;
    private String mySrcRealm;

    /**
     * Constructs a nAddRealm event
     */
    public nAddRealm()
    {
        super(30);
    }

	/**
	 * Constructs a new nAddRealm
	 * 
	 * @param realm
	 *        the realm to add
	 */
	public nAddRealm(nRealm realm)
	{
		// Delegates to the no-arg constructor so event id 30 is set in one place.
		this();
		try
		{
			myRealm = realm;
			// A locally created add realm has no source realm until setSourceRealm is called.
			mySrcRealm = null;
		}
		catch (Exception ex)
		{
		}
	}

    /**
     * Returns the source realm name
     * 
     * @return the source realm name
     */
    public String getSourceRealm()
    {
        return mySrcRealm;
    }

    /**
     * Sets source realm name
     * 
     * @param srcRealm
     *        the source realm name to set
     */
    public void setSourceRealm(String srcRealm)
    {
        mySrcRealm = srcRealm;
    }

    /**
     * Returns the added realm
     * 
     * @return nRealm
     */
    public nRealm getRealm()
    {
        return myRealm;
    }

    /**
     * Gets the name of the event
     * 
     * @return the name of the event
     */
    @Override
    public String getEventName()
    {
        return "Add Realm";
    }

    /**
     * Used by the base event factory, to populate fields when reading events
     * from the server
     * 
     * @param evti
     *        the stream to read the event data from
     * @throws IOException
     *         if an io error occurs reading any of the data from the input
     *         stream
     * @exclude
     */
    @Override
    protected void performRead(fEventInputStream evti) throws IOException
    {
        super.performRead(evti);

        // The realm is rebuilt from the stream before the source name is read; this order must
        // match performWrite.
        myRealm = new nRealm();
        myRealm.readExternal(evti);
        mySrcRealm = evti.readString();
    }

    /**
     * Used by the base event factory, to write the data for this event to the
     * server
     * 
     * @param evto
     *        the stream to write the event data to
     * @throws IOException
     *         if an io error occurs writing any of the data to the output stream
     * @exclude
     */
    @Override
    protected void performWrite(fEventOutputStream evto) throws IOException
    {
        super.performWrite(evto);
        // myRealm must be non-null here; an event built with the no-arg constructor and never read
        // will throw NullPointerException.
        myRealm.writeExternal(evto);
        evto.writeString(mySrcRealm);
    }
}

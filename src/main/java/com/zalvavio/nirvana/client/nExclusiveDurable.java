package com.zalvavio.nirvana.client;

/**
 * An exclusive durable has no selector: the base class is always given an empty string.
 */
public class nExclusiveDurable
    extends
    nBaseTopicDurable
{
    /**
     * Standard constructor for the durable subscription.
     * 
     * @param fChannel
     *            the channel to which this durable subscription belongs.
     * @param fId
     *            the ID of this subscription.
     * @param fType
     *            the type of subscription.
     * @param flength
     *            the number of unacknowledged events.
     * @param lastRead
     *            The last shared read.
     * @param active
     *            the state of this durable - active or offline.
     * @param thawTime
     *            The time the durable should be thawed.
     */
    nExclusiveDurable( nChannel fChannel, String fId, long fType, long flength, boolean active,
                    boolean lastRead, long thawTime )
    {
        // The parameters arrive in the order active, lastRead, and are passed on in that order,
        // not in the order of the documentation.
        super( fChannel, fId, fType, flength, active, lastRead, thawTime, "" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public nDurableViewer createViewer() throws nUnexpectedResponseException, nSessionPausedException,
                                        nUnknownRemoteRealmException, nIllegalArgumentException,
                                        nSessionNotConnectedException, nIllegalChannelMode,
                                        nRequestTimedOutException, nChannelNotFoundException, nSecurityException
    {
        // The viewer is the base topic durable viewer, not the indexed one.
        return new nBaseTopicDurable.nBaseDurableViewer( this );
    }
}

package com.zalvavio.nirvana.client;

/**
 * Use this class to perform runtime management of durables.
 * An instance of this class can be gotten by calling {@link nChannel#getDurableManager()}
 * To add a durable you must create an instance of {@link nDurableAttributes} via
 * {@link nDurableAttributes#create(nDurableAttributes.nDurableType, String)} for the durable type you require.
 * The returned types are:
 * <ul>
 * <li> {@link nDurableAttributes.nDurableType#Named} - {@link nDurableAttributes}
 * <li> {@link nDurableAttributes.nDurableType#Priority} - {@link nDurableAttributes}
 * <li> {@link nDurableAttributes.nDurableType#Serial} - {@link nSerialDurableAttributes}
 * <li> {@link nDurableAttributes.nDurableType#Shared} - {@link nSharedDurableAttributes}
 * <li> {@link nDurableAttributes.nDurableType#SharedQueued} - {@link nSharedDurableAttributes}
 * </ul>
 *
 */
public class nDurableManager
{
    /**
     * Every operation acts on this channel's base channel and checks its state first.
     */
    private final nChannel myTopic;

    /**
     * To add a new durable this method allows you to create durables at runtime with
     * the speciifed attributes. The name specified must be unique for the channel. A new
     * durable will be created on the server of the same name, type, etc. When this
     * is returned to the client the type of durable returned will be one of the following dependant
     * on the type specified in the {@link nDurableAttributes}
     * <ul>
     * <li> {@link nDurableAttributes.nDurableType#Named} - {@link nExclusiveDurable}
     * <li> {@link nDurableAttributes.nDurableType#Priority} - {@link nPriorityDurable}
     * <li> {@link nDurableAttributes.nDurableType#Serial} - {@link nSerialDurable}
     * <li> {@link nDurableAttributes.nDurableType#SharedQueued} - {@link nSharedDurableQueued}
     * <li> {@link nDurableAttributes.nDurableType#Shared} - {@link nSharedDurable}
     * </ul> 
     * Shared, SharedQueued and Serial durables are not supported on transient or simple channels.
     * @param anAttribs Durable attributes
     * @return The durable that was created
     * @throws nIllegalArgumentException
     * @throws nSessionPausedException
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nNameAlreadyBoundException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nSelectorParserException
     * 
     */
    public nDurable add(nDurableAttributes anAttribs) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException
    {
        // Checked before the type rules so a closed or invalid channel fails with its own
        // exception rather than a type error.
        myTopic.checkIllegalState();
        
        // Shared, SharedQueued and Serial need a channel type other than transient (5) or simple
        // (4); Named and Priority are allowed on any channel type.
        if(anAttribs.getType() == nDurableAttributes.nDurableType.Shared || anAttribs.getType() == nDurableAttributes.nDurableType.SharedQueued || anAttribs.getType() == nDurableAttributes.nDurableType.Serial)
        {
            String typeName = anAttribs.getType().toString();
            // 5 = transient channel
            if(myTopic.getType() == 5)
            {
                throw new nIllegalArgumentException(typeName + " durable types not supported on transient channels");
            }
            
            // 4 = simple channel
            if(myTopic.getType() == 4)
            {
                throw new nIllegalArgumentException(typeName + " durable types not supported on simple channels");
            }
        }
        
        // The true argument is always passed by this public path.
        return myTopic.getBaseChannel().createDurable(anAttribs, true);
    }

    /**
     * Get a durable by name
     * @param aDurableName
     * @return the durable if one exists 
     * @throws nIllegalArgumentException
     * @throws nSessionPausedException
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nNameDoesNotExistException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * 
     */
    public nDurable get(String aDurableName) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // The null check runs before the channel state check, so a null name fails even on a
        // channel in an illegal state.
        if (aDurableName == null)
        {
            throw new nIllegalArgumentException("Must supply a valid name");
        }
        myTopic.checkIllegalState();
        return myTopic.getBaseChannel().getNamedObject(aDurableName);
    }

    /**
     * Returns all the current durables on a given channel
     * @return all the durables
     * @throws nIllegalArgumentException
     * @throws nSessionPausedException
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nNameDoesNotExistException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * 
     */
    public nDurable[] getAll() throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException
    {
        myTopic.checkIllegalState();
        return myTopic.getBaseChannel().getNamedObject();
    }

    /**
     * Unbind the given durable object
     * @param name Durable to unbind
     * @throws nIllegalArgumentException
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nNameDoesNotExistException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * 
     */
    public void unbind(nDurable name) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException
    {
        if (name == null)
        {
            throw new nIllegalArgumentException("Must supply a valid name");
        }
        myTopic.checkIllegalState();
        myTopic.getBaseChannel().unbindNamedObject(name);
    }

    /**
     * Delete the given durable. This will remove the durable from the server and any events that are attached
     * to the durable will be removed also. Use this function if you do not wish to persist the durable between
     * sessions.
     * @param name Durable to delete
     * @throws nIllegalArgumentException
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nNameDoesNotExistException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * 
     */
    public void delete(nDurable name) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException
    {
        if (name == null)
        {
            throw new nIllegalArgumentException("Must supply a valid name");
        }
        myTopic.checkIllegalState();
        // The local viewers are closed before the server delete is sent; if the delete then fails,
        // the viewers stay closed.
        name.close();
        myTopic.getBaseChannel().delNamedObject(name);
    }
    
    
    /**
     * Unlike the public unbind, this skips the null check and the channel state check, so callers
     * must have done both.
     */
    protected void unbind(nNamedObject name) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException
    {
      
        myTopic.getBaseChannel().unbindNamedObject(name);
    }

    
    nDurableManager(nChannel aChannel)
    {
        myTopic = aChannel;
    }

}

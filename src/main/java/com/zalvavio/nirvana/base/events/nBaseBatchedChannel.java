package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Base of the batched channel requests (make, delete, find and subscribe): an array of request
 * attributes, answered by the same event carrying one result per request, in request order. A
 * result is either the attributes/event for the success or an exception event (nExceptionEvent,
 * nSecurity, ...) for that entry.
 * <p>
 * Each array goes on the wire as an int count (-1 for null) followed by every entry as a tag byte:
 * 0 null, 1 an event written through the stream's factory, 2 an object written by its own
 * writeExternal and read into getRequestAttribute() or getResponseAttribute().
 */
public abstract class nBaseBatchedChannel extends nSynchronous
{
	private static final byte NULL_ENTRY = 0;

	private static final byte EVENT_ENTRY = 1;

	private static final byte OBJECT_ENTRY = 2;

	/** The requests of the batch */
	protected fExternalable[] myRequestAttributes;

	/** The results of the batch, one per request */
	protected fExternalable[] myResponseAttributes;

	/**
	 * @param id the event id
	 */
	protected nBaseBatchedChannel(int id)
	{
		super(id);
	}

	/**
	 * @return the requests of the batch
	 */
	public fExternalable[] getRequestAttributes()
	{
		return myRequestAttributes;
	}

	/**
	 * @param requests the requests of the batch
	 */
	public void setRequestAttributes(fExternalable[] requests)
	{
		myRequestAttributes = requests;
	}

	/**
	 * @return the results of the batch, one per request in request order
	 */
	public fExternalable[] getResults()
	{
		return myResponseAttributes;
	}

	/**
	 * @param results the results of the batch, one per request in request order
	 */
	public void setResponseAttributes(fExternalable[] results)
	{
		myResponseAttributes = results;
	}

	/**
	 * Gives the channel attributes of each result: the result itself when it is attributes, the
	 * attributes of a channel event (nBaseUser) otherwise, null for a failed entry.
	 *
	 * @return an array as long as the results, empty if there are none
	 */
	public nChannelAttributes[] getAttributes()
	{
		fExternalable[] results = getResults();
		// Null results give an empty array. An entry that is neither attributes nor an nBaseUser
		// stays null, so the indexes still match the requests.
		nChannelAttributes[] attributes = new nChannelAttributes[(results == null) ? 0 : results.length];
		for (int i = 0; i < attributes.length; i++)
		{
			if (results[i] instanceof nChannelAttributes)
			{
				attributes[i] = (nChannelAttributes) results[i];
			}
			else if (results[i] instanceof nBaseUser)
			{
				attributes[i] = ((nBaseUser) results[i]).getChannelAttributes();
			}
		}
		return attributes;
	}

	/**
	 * Creates the array the requests are read into; subclasses give it their own element type.
	 *
	 * @param size the number of requests
	 * @return the array
	 */
	public fExternalable[] getRequestAttributes(int size)
	{
		return new fExternalable[size];
	}

	/**
	 * Creates an empty request that is not an event, to be filled from the stream.
	 *
	 * @return the empty request
	 */
	public fExternalable getRequestAttribute()
	{
		return new nChannelAttributes();
	}

	/**
	 * Creates an empty result that is not an event, to be filled from the stream.
	 *
	 * @return the empty result
	 */
	public fExternalable getResponseAttribute()
	{
		return new nChannelAttributes();
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		// The fields are read in the same order performWrite writes them: the parent's fields,
		// then requests, then results.
		super.performRead(in);
		int count = in.readInt();
		// A count of -1 stands for a null array. Requests go into the subclass's array type, but
		// results always use a plain fExternalable array.
		myRequestAttributes = (count < 0) ? null : readEntries(in, getRequestAttributes(count), true);
		count = in.readInt();
		myResponseAttributes = (count < 0) ? null : readEntries(in, new fExternalable[count], false);
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		// For example, requests [null, an event] are written as int 2, byte 0, byte 1, then the
		// event, followed by the results in the same form.
		writeEntries(out, myRequestAttributes);
		writeEntries(out, myResponseAttributes);
	}

	private fExternalable[] readEntries(fEventInputStream in, fExternalable[] entries, boolean isRequest) throws IOException
	{
		for (int i = 0; i < entries.length; i++)
		{
			byte tag = in.readByte();
			if (tag == EVENT_ENTRY)
			{
				entries[i] = (fExternalable) in.readEvent();
			}
			else if (tag == OBJECT_ENTRY)
			{
				// An object entry is filled into a new request or result object, so the reader
				// must build the same class that wrote it.
				entries[i] = isRequest ? getRequestAttribute() : getResponseAttribute();
				entries[i].readExternal(in);
			}
			else if (tag != NULL_ENTRY)
			{
				throw new IOException("Invalid batch entry tag: " + tag);
			}
		}
		return entries;
	}

	private static void writeEntries(fEventOutputStream out, fExternalable[] entries) throws IOException
	{
		if (entries == null)
		{
			out.writeInt(-1);
			return;
		}
		out.writeInt(entries.length);
		for (fExternalable entry : entries)
		{
			if (entry == null)
			{
				out.writeByte(NULL_ENTRY);
			}
			else if (entry instanceof nEvent)
			{
				out.writeByte(EVENT_ENTRY);
				out.writeEvent((nEvent) entry);
			}
			else
			{
				out.writeByte(OBJECT_ENTRY);
				entry.writeExternal(out);
			}
		}
	}
}

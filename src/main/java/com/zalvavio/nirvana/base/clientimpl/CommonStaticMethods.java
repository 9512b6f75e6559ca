package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.nirvana.base.events.nBaseBatchedChannel;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSecurityException;

/**
 * Helpers shared by the session and the connection managers.
 */
public class CommonStaticMethods
{
	private CommonStaticMethods()
	{
	}

	/**
	 * Gives the exception of each failed entry of a batched store request.
	 * @param batch the reply of the batched request
	 * @return an array as long as the results: the exception for an entry the realm refused, null
	 *         for an entry that succeeded
	 */
	public static nBaseClientException[] getChannelAttributesException(nBaseBatchedChannel batch)
	{
		fExternalable[] results = batch.getResults();
		// A batch with no results gives an empty array.
		nBaseClientException[] errors = new nBaseClientException[(results == null) ? 0 : results.length];
		for (int i = 0; i < errors.length; i++)
		{
			// An entry that is neither an nExceptionEvent nor an nSecurity stays null, meaning
			// success.
			if (results[i] instanceof nExceptionEvent)
			{
				nExceptionEvent ex = (nExceptionEvent) results[i];
				// The security id is mapped directly to nSecurityException; every other id goes
				// through the factory.
				errors[i] = (ex.getExceptionId() == nExceptionFactory.nSecurity) ? new nSecurityException(ex.getMessage())
						: nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			}
			else if (results[i] instanceof nSecurity)
			{
				errors[i] = new nSecurityException(((nSecurity) results[i]).getMessage());
			}
		}
		return errors;
	}
}

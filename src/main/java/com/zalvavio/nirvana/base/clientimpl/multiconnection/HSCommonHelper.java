package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;

import java.util.List;

/**
 * Small helpers shared by the multi connection classes.
 */
public final class HSCommonHelper
{
	private HSCommonHelper()
	{
	}

	/**
	 * @param connections the connection managers of the inner sessions
	 * @return their session infos as "[info1, info2]", a null entry shown as "null"
	 */
	public static String createHSSessionInfo(List<ClientConnectionManager> connections)
	{
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < connections.size(); i++)
		{
			if (i > 0)
			{
				sb.append(", ");
			}
			ClientConnectionManager c = connections.get(i);
			// For example, two managers, the second null, give "[s1, null]".
			sb.append((c == null) ? "null" : c.getSessionInfo());
		}
		return sb.append(']').toString();
	}

	/**
	 * @param values the values
	 * @return them as an array, in list order
	 */
	public static long[] listToLongArray(List<Long> values)
	{
		// An empty list gives an empty array.
		long[] result = new long[values.size()];
		for (int i = 0; i < result.length; i++)
		{
			// A null element throws NullPointerException when it is unboxed.
			result[i] = values.get(i);
		}
		return result;
	}
}

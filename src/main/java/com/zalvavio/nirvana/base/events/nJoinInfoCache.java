package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.utils.fStringByteConverter;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shares the join information strings of nPublishedJoin events: the same bytes arrive on many
 * events, so each distinct value is converted once and the same String handed out. The least
 * recently used entries are dropped beyond the maximum size.
 */
public class nJoinInfoCache
{
	private final Map<ByteBuffer, String> myCache;

	/**
	 * @param maxEntries the most strings kept
	 */
	public nJoinInfoCache(final int maxEntries)
	{
		// The third argument true sets access order, so a get counts as a use and the eldest entry
		// is the least recently used.
		myCache = new LinkedHashMap<ByteBuffer, String>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<ByteBuffer, String> eldest)
			{
				// Checked after each put, so size never exceeds maxEntries. With 0 or less, each
				// new entry is dropped at once.
				return size() > maxEntries;
			}
		};
	}

	/**
	 * @param joinInfo the bytes of the join information
	 * @return the string for those bytes, shared with earlier lookups of equal bytes
	 */
	public synchronized String lookup(byte[] joinInfo)
	{
		// The bytes are cloned so a caller changing its array later cannot alter a key in the map.
		// ByteBuffer equality and hash follow the content.
		ByteBuffer key = ByteBuffer.wrap(joinInfo.clone());
		String value = myCache.get(key);
		if (value == null)
		{
			value = fStringByteConverter.convert(joinInfo);
			myCache.put(key, value);
		}
		return value;
	}
}

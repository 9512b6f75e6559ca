/*
 * Declares a store cache keyed by store ID or by channel attributes, with generic and typed
 * channel or queue lookups, removal, a listing and a multiplex flag. Typed lookups can fail with
 * nIllegalChannelMode. StoreManagerStateListener instances register here to hear its state
 * changes.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nQueue;

import java.util.List;

public interface nStoreManager {

	void close();

	nAbstractChannel get(long storeID);

	nAbstractChannel get(nChannelAttributes ca);

	void remove(nChannelAttributes ca);

	nChannel getChannel(final nChannelAttributes attributes) throws nIllegalChannelMode;

	nQueue getQueue(final nChannelAttributes attributes) throws nIllegalChannelMode;

	void registerStateListener(StoreManagerStateListener ecl);

	List<nAbstractChannel> getStores();

	void setMultiplexStoreFlag(boolean state);

	boolean isMultiplexStores();

}

/*
 * Keeps the client-side record of durable subscription groups, giving each created group a unique
 * numeric id. Each group is indexed both by that id and by the subscription's name. createDurable
 * builds the group's named object from the first usable durable, and both getDurableGroup lookups
 * read back under the same lock.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.client.nDurable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class nDurableManagerImpl {

    /**
     * Starts at zero; getAndIncrement hands out 0, 1, 2 and so on, so ids stay unique even though
     * each is taken before the lock is entered.
     */
    private final AtomicLong uniqueDurableIdCounter;
    private final Long2ObjectOpenAddressingHashMap<DurableGroup> durableListLongIndex;
    private final String2ObjectOpenAddressingHashMap<DurableGroup> durableListStringIndex;

    nDurableManagerImpl() {
        this.uniqueDurableIdCounter = new AtomicLong();
        this.durableListLongIndex = new Long2ObjectOpenAddressingHashMap<>();
        this.durableListStringIndex = new String2ObjectOpenAddressingHashMap<>();
    }

    /**
     * The named object comes from the first non-null durable in the array; later entries only
     * travel inside the group. If the array is empty or holds only nulls, the group gets a null
     * named object. The name key is sub.getName(), not any durable's own name.
     */
    public DurableGroup createDurable(nManageNamedSub sub, nDurable[] durables) {
        long uniqueId = uniqueDurableIdCounter.getAndIncrement();
        synchronized (this) {
            nBaseNamedObject baseNamedObject = null;
            for (nDurable durable : durables) {
                if (durable != null) {
                    baseNamedObject =
                            new nBaseNamedObject(durable.getName(),
                                    -1L,
                                    uniqueId,
                                    0L,
                                    durable.isPersistent(),
                                    false,
                                    durable.isPriorityEnabled(),
                                    durable.isShared() && !durable.isQueued(),
                                    durable.isQueued(),
                                    -1L,
                                    durable.getSelector(),
                                    durable.isSerial());
                    break;
                }
            }
            final DurableGroup group = new DurableGroup(durables, baseNamedObject);
            durableListLongIndex.put(uniqueId, group);
            durableListStringIndex.put(sub.getName(), group);
            return group;
        }
    }

    public DurableGroup getDurableGroup(long uniqueId) {
        synchronized (this) {
            return durableListLongIndex.get(uniqueId);
        }
    }

    public DurableGroup getDurableGroup(String durableName) {
        synchronized (this) {
            return durableListStringIndex.get(durableName);
        }
    }

    /**
     * Returns a fresh list of the groups held in the name index, so callers may modify it without
     * touching the index.
     */
    public List<DurableGroup> getDurableGroups() {
        return new ArrayList<>(durableListStringIndex.values());
    }


}

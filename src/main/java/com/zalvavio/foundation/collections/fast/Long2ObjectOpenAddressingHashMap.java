package com.zalvavio.foundation.collections.fast;

public class Long2ObjectOpenAddressingHashMap<V> {
}

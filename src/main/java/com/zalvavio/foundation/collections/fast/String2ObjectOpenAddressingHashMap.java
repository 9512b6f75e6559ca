package com.zalvavio.foundation.collections.fast;

public class String2ObjectOpenAddressingHashMap<V> {
}

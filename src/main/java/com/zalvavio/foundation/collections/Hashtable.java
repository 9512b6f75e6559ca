package com.zalvavio.foundation.collections;

public class Hashtable<K,V> {
}

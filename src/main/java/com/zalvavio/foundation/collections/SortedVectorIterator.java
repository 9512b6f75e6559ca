package com.zalvavio.foundation.collections;

public class SortedVectorIterator<T> {
}

package com.zalvavio.foundation.collections;

public class SortedVector<T> {
}

package com.zalvavio.foundation.collections;

public interface SortedObject {
}

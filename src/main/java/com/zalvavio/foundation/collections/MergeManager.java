package com.zalvavio.foundation.collections;

public interface MergeManager {
}

package com.zalvavio.foundation.memory;

public class fMappedMemoryManager {
}

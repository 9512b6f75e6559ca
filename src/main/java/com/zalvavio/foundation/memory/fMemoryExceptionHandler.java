package com.zalvavio.foundation.memory;

public interface fMemoryExceptionHandler {
}

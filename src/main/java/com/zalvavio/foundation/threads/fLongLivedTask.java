package com.zalvavio.foundation.threads;

/**
 * Marks a task that may legitimately run for a long time, so the pool does not report it as
 * stalled.
 */
public interface fLongLivedTask extends fTask {
}

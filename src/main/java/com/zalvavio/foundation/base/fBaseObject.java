package com.zalvavio.foundation.base;

/**
 * Base object from which other framework objects or extension should be derived.
 * This class should house global constant references, or global interfaces.
 *
 */
public class fBaseObject {
}

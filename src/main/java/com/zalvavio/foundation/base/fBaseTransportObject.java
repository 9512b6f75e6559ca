package com.zalvavio.foundation.base;

/**
 * An object which can be serialized into a byte stream and transportable
 */
public abstract class fBaseTransportObject extends fBaseObject implements fExternalable {

}

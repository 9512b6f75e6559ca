/*
 * Declares generic write and read hooks that serialise one event type T against the foundation
 * event streams.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

interface nEventSerialization<T extends nEvent>
{
    void performWrite(fEventOutputStream out, T event) throws IOException;

    void performRead(fEventInputStream out, T event) throws IOException;
}

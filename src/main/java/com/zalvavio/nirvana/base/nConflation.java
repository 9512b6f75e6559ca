/*
 * A publishing sink that accepts single or batched published events and can be closed.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nPublished;

public interface nConflation {
  void publish(nPublished published);

  void publish(nPublished[] published);

  void close();
}

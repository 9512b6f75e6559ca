/*
 * Reuses the single-connection queue reader manager unchanged in the multi-connection package; the
 * package-private constructor just passes the helper on.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManagerHelper;

public class nQueueReaderManagerImpl extends com.zalvavio.nirvana.base.clientimpl.singleconnection.nQueueReaderManagerImpl {


    nQueueReaderManagerImpl(nQueueReaderManagerHelper helper) {
        super(helper);
    }



}

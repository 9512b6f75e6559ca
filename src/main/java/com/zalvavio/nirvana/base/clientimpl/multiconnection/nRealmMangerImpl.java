package com.zalvavio.nirvana.base.clientimpl.multiconnection;

/**
 * The realm cache of a multi connection session: the same cache as a single connection session.
 */
class nRealmMangerImpl extends com.zalvavio.nirvana.base.clientimpl.singleconnection.nRealmManagerImpl
{
}

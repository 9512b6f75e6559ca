/*
 * Declares four copy overloads for admin nodes: with or without a destination node, and with
 * either a new name or channel attributes. Each takes a deep flag, an ACL and a command status.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nChannelAttributes;

public interface nCopyable
{
	public void copy(nNode myDestinationNode, String myName, boolean isDeep, nACL myACL, nCommandStatus status) throws nUnsupportedCopyException;
	public void copy(String myName, boolean isDeep, nACL myACL, nCommandStatus status) throws nUnsupportedCopyException;
	public void copy(nNode myDestinationNode, boolean isDeep, nChannelAttributes myAttrs, nACL myACL, nCommandStatus status) throws nUnsupportedCopyException;
	public void copy(boolean isDeep, nChannelAttributes myAttrs, nACL myACL, nCommandStatus status) throws nUnsupportedCopyException;
}

/*
 * Decides whether two base channel-attribute objects describe matching channels by wrapping each
 * in the client nChannelAttributes type and comparing mode, type, name, read buffer size, the
 * honor-capacity flag, TTL, max events and the merge-engine flag.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.nChannelAttributes;

public class CompareChannelAttributes
{
	/**
	 * This method compares the nChannelAttributes objects to check if they are matching
	 */
	public static boolean areChannelAttributesValid(nChannelAttributes baseCA, nChannelAttributes ca) {
		// Wrapping gives access to the client getters used for the comparisons below.
		com.zalvavio.nirvana.client.nChannelAttributes baseChanAttr = new com.zalvavio.nirvana.client.nChannelAttributes(baseCA);
		com.zalvavio.nirvana.client.nChannelAttributes chanAttr = new com.zalvavio.nirvana.client.nChannelAttributes(ca);
		
		// Each step uses short-circuit and, so after the first mismatch the remaining getters are
		// not evaluated.
		boolean valid = true;
		valid = valid && (baseChanAttr.getChannelMode() == chanAttr.getChannelMode());
		valid = valid && (baseChanAttr.getType() == chanAttr.getType());
		valid = valid && (baseChanAttr.getName().equals(chanAttr.getName()));
		valid = valid && (baseChanAttr.getProperties().getReadBufferSize() == chanAttr.getProperties().getReadBufferSize());
		valid = valid && (baseChanAttr.getProperties().getHonorCapacityWhenFull() == chanAttr.getProperties().getHonorCapacityWhenFull());
		valid = valid && (baseChanAttr.getTTL() == chanAttr.getTTL());
		valid = valid && (baseChanAttr.getMaxEvents() == chanAttr.getMaxEvents());
		valid = valid && (baseChanAttr.isMergeEngine() == chanAttr.isMergeEngine());
		return valid;
	}
}

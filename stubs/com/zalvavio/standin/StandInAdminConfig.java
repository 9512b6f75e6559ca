// Stands in for the realm server (not in this repository): the configuration groups of a realm stand-in.
package com.zalvavio.standin;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigObject;

/**
 * The realm's configuration groups, held in memory (no file) as the project's own config objects.
 */
class StandInAdminConfig
{
	Vector<fConfigObject> groups()
	{
		return new Vector<fConfigObject>();
	}
}

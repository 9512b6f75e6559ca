package com.zalvavio.foundation.filters;

import java.util.ArrayList;
import java.util.List;

/**
 * A compiled selector: rules joined by AND and OR, AND binding tighter. An empty filter matches everything.
 */
public class fFilter implements fRule
{
	/** Operator of {@link #addRule(fRule, int)} that starts a new OR branch. */
	public static final int sOR = 1;

	private final String myName;
	/**
	 * Each inner list is an AND branch. A, B OR C, D is held as [[A, B], [C, D]], meaning (A and
	 * B) or (C and D).
	 */
	private final List<List<fRule>> myBranches = new ArrayList<List<fRule>>();

	/**
	 * @param aName a name for this (sub) filter
	 */
	public fFilter(String aName)
	{
		myName = aName;
	}

	/**
	 * Adds a rule joined to the previous one by AND.
	 *
	 * @param aRule the rule
	 */
	public void addRule(fRule aRule)
	{
		addRule(aRule, 0);
	}

	/**
	 * Adds a rule joined to the previous one by the given operator.
	 *
	 * @param aRule     the rule
	 * @param anOperator {@link #sOR} for OR, any other value for AND
	 */
	public void addRule(fRule aRule, int anOperator)
	{
		if (aRule == null)
		{
			// A null rule is ignored and opens no branch.
			return;
		}
		// The first rule always opens a branch, whatever operator it comes with.
		if (anOperator == sOR || myBranches.isEmpty())
		{
			myBranches.add(new ArrayList<fRule>());
		}
		myBranches.get(myBranches.size() - 1).add(aRule);
	}

	/**
	 * Evaluates the filter.
	 *
	 * @param anEvent an {@link fFilterable} event or an fEventDictionary of properties
	 * @return true if any OR branch has all its rules matching
	 */
	@Override
	public boolean isMatch(Object anEvent)
	{
		if (myBranches.isEmpty())
		{
			// With no rules, every event matches.
			return true;
		}
		for (List<fRule> branch : myBranches)
		{
			boolean all = true;
			// Stops at the first rule that fails.
			for (int i = 0; all && i < branch.size(); i++)
			{
				all = branch.get(i).isMatch(anEvent);
			}
			if (all)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString()
	{
		return myName;
	}
}

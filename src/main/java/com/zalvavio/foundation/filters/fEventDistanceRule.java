package com.zalvavio.foundation.filters;

/**
 * Compares the DISTANCE from a point to the event's position with a value.
 */
public class fEventDistanceRule extends fArithmeticRule
{
	/**
	 * @param aLongitude longitude of the reference point in degrees
	 * @param aLatitude  latitude of the reference point in degrees
	 * @param aUnit      K, M or N
	 * @param aValue     the distance compared with
	 * @param anOp       operator code of {@link fEventRuleConstants}
	 * @param isNOT      true if the result is negated
	 */
	public fEventDistanceRule(double aLongitude, double aLatitude, char aUnit, double aValue, int anOp, boolean isNOT)
	{
		// The distance is recomputed for each event. An event without a position never matches,
		// even when negated.
		super(new fDistanceOperation(aLongitude, aLatitude, aUnit), anOp, Double.valueOf(aValue), isNOT);
	}
}

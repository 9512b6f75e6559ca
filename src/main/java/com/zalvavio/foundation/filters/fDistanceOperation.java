package com.zalvavio.foundation.filters;

/**
 * DISTANCE(longitude, latitude[, unit]): the great-circle distance between the given point and the
 * event's position (its longitude and latitude properties), in kilometres (K), statute miles (M)
 * or nautical miles (N).
 */
public class fDistanceOperation extends fOperation
{
	/** Property holding the event's longitude in degrees. */
	public static final String sLongitudeKey = "longitude";
	/** Property holding the event's latitude in degrees. */
	public static final String sLatitudeKey = "latitude";

	private final double myLongitude;
	private final double myLatitude;
	private final char myUnit;

	/**
	 * @param aLongitude longitude of the reference point in degrees
	 * @param aLatitude  latitude of the reference point in degrees
	 * @param aUnit      K, M or N
	 */
	public fDistanceOperation(double aLongitude, double aLatitude, char aUnit)
	{
		myLongitude = aLongitude;
		myLatitude = aLatitude;
		// The unit is case-insensitive. Any letter other than M or N falls back to kilometres
		// below.
		myUnit = Character.toUpperCase(aUnit);
	}

	@Override
	public Object evaluate(Object anEvent)
	{
		Object lon = fEventRule.getProperty(anEvent, sLongitudeKey);
		Object lat = fEventRule.getProperty(anEvent, sLatitudeKey);
		// A missing or non-numeric position gives null, so a distance rule on it never matches.
		if (!(lon instanceof Number) || !(lat instanceof Number))
		{
			return null;
		}
		double lat1 = Math.toRadians(myLatitude);
		double lat2 = Math.toRadians(((Number) lat).doubleValue());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(((Number) lon).doubleValue() - myLongitude);
		// Haversine formula. For points one degree of latitude apart on the same meridian, angle =
		// π/180 ≈ 0.017453, and × 6371 ≈ 111.19 km.
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		double angle = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		// Mean Earth radius in the chosen unit.
		double radius = (myUnit == 'M') ? 3958.8 : ((myUnit == 'N') ? 3440.065 : 6371.0);
		return angle * radius;
	}
}

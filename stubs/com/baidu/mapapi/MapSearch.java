/*
 * Stand-in for the map SDK's search: places by keyword in a city, and routes from a start to an
 * end. Only the SDK's server could answer, and it cannot be had here, so every search answers its
 * listener at once that no result could be had.
 */
package com.baidu.mapapi;

public class MapSearch
{
	public static final int ROUTE_DRIVE = 0;
	public static final int ROUTE_TRANSIT = 1;
	public static final int ROUTE_WALK = 2;

	/** The answer's error code when no result could be had. */
	public static final int ERROR_NO_RESULT = 1;

	private SearchListener listener;

	public MapSearch(BMapManager manager, SearchListener listener)
	{
		this.listener = listener;
	}

	public void searchInCity(String strCity, String strKey)
	{
		listener.onGetResult(null, ERROR_NO_RESULT);
	}

	/** mode is one of ROUTE_DRIVE, ROUTE_TRANSIT, ROUTE_WALK. */
	public void planRoute(int mode, String strStart, String strEnd)
	{
		listener.onGetResult(null, ERROR_NO_RESULT);
	}
}

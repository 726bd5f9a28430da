/*
 * Stand-in for the map SDK's map view (the bmapView element of the poisearch and routeplan
 * layouts). The real one is a map renderer that cannot be had here: this is a plain View that
 * draws nothing of its own.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View
{
	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** Shows a search's places or route. The stand-in has no map to put them on, so it only redraws. */
	public void showResult(SearchResult result)
	{
		invalidate();
	}
}

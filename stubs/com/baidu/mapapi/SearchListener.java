/*
 * Stand-in for the listener through which the map SDK's search answers. The search server cannot
 * be had here; see MapSearch.
 */
package com.baidu.mapapi;

public interface SearchListener
{
	/** result is null unless error is 0. */
	void onGetResult(SearchResult result, int error);
}

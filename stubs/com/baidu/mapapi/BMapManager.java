/*
 * Stand-in for the map SDK's manager, which the map screens start with the app's key. The map SDK
 * cannot be had here: this one checks no key and reaches no server.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager
{
	public BMapManager(Context context)
	{
	}

	/** Starts the manager with the app's key. Returns whether the key was taken; the stand-in takes any. */
	public boolean init(String strKey, MKGeneralListener listener)
	{
		return true;
	}
}

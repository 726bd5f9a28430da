/*
 * Stand-in for the map SDK's listener for the manager's network and key state. The map SDK cannot
 * be had here; SpotAroundActivity.MyGeneralListener implements this. The stand-in never calls it.
 */
package com.baidu.mapapi;

public interface MKGeneralListener
{
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}

/*
 * Stand-in for the ad service's request. The ad service cannot be had here; this only lets the
 * callers (BriefActivity, SpotActivity) compile and run. It carries nothing.
 */
package com.google.ads;

public class AdRequest
{
	public AdRequest()
	{
	}
}

/*
 * Stand-in for the ad service's banner size. The ad service cannot be had here and its code runs only
 * when DefinitionAdv.bAdsOn is true (it is false); MyDefinition.ADTYPE still needs these two values.
 */
package com.google.ads;

public class AdSize
{
	public static final AdSize BANNER = new AdSize();
	public static final AdSize IAB_LEADERBOARD = new AdSize();

	private AdSize()
	{
	}
}

/*
 * Stand-in for the ad service's banner view. The ad service cannot be had here: this is an empty
 * FrameLayout that shows nothing, and loadAd does nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
	}

	/** No ad can be fetched; does nothing. */
	public void loadAd(AdRequest request)
	{
	}
}

/*
 * Builds a hidden, horizontally centred marker image whose drawable is chosen by a type code:
 * start, ongoing or end. The image fades in from transparent to opaque when startAnimation is
 * called with a duration. setVisibility(boolean) switches the panel between VISIBLE and GONE.
 */
package com.alnora.bwg.map.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnora.bwg.R;

public class MarkPanel extends RelativeLayout
{
	private String				TAG			= "MarkPanel";
	public int					iWidth		= 0;
	public int					iHeight		= 0;
	private ImageView			ivSpot;
	private Resources			resources;
	private Animation			animation	= new AlphaAnimation(0.0F, 1.0F);

	public MarkPanel(Context context, int iType)
	{
		super(context);
		resources = context.getResources();

		// The start marker is decoded first only to fill iWidth and iHeight, so those always hold
		// the start marker's size whatever iType is.
		Bitmap bm = decodeBitmap(R.drawable.location_marker_start);

		iWidth = bm.getWidth();
		iHeight = bm.getHeight();

		// Any iType other than 1 or 2 keeps the start marker decoded above; case 0 decodes it
		// again.
		switch (iType)
		{
			case 0:
				bm = decodeBitmap(R.drawable.location_marker_start);
				break;
			case 1:
				bm = decodeBitmap(R.drawable.location_marker_ongoing);
				break;
			case 2:
				bm = decodeBitmap(R.drawable.location_marker_end);
				break;
		}

		ivSpot = new ImageView(getContext());

		ivSpot.setImageBitmap(bm);
		ivSpot.setId(9998);

		LayoutParams lpTmp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpTmp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		addView(ivSpot, lpTmp);

		setVisibility(false);
	}

	private Bitmap decodeBitmap(int resourceId)
	{
		return BitmapFactory.decodeResource(resources, resourceId);
	}

	public void reset()
	{
		setVisibility(false);
	}

	public void setVisibility(boolean bVisible)
	{
		if (bVisible)
		{
			setVisibility(View.VISIBLE);
		}
		else
		{
			setVisibility(View.GONE);
		}

	}

	/**
	 * iTime is the fade duration in milliseconds; the one Animation instance is reused, so each
	 * call replaces the previous duration.
	 */
	public void startAnimation(int iTime)
	{
		animation.setDuration(iTime);
		ivSpot.startAnimation(animation);
	}
}

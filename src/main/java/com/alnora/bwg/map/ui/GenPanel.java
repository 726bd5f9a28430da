/*
 * Shows a caller-supplied bitmap in an ImageView centred horizontally inside this RelativeLayout
 * and records the bitmap's pixel size in iWidth and iHeight. The panel starts hidden;
 * setVisibility(boolean) switches it between VISIBLE and GONE, and startAnimation plays the
 * animation given to the constructor on the image.
 */
package com.alnora.bwg.map.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class GenPanel extends RelativeLayout
{
	private String				TAG					= "MapControl";
	/**
	 * Taken from the bitmap in the constructor, not from the measured layout size.
	 */
	public int					iWidth				= 0;
	public int					iHeight				= 0;
	private ImageView			ivSpot;
	private Resources			resources;
	private Animation			animation;

	public GenPanel(Context context, Bitmap bm, Animation anim)
	{
		super(context);

		animation = anim;
		resources = context.getResources();

		iWidth = bm.getWidth();
		iHeight = bm.getHeight();

		Log.v(TAG + "2", "GenPanel iWidth = " + iWidth);
		Log.v(TAG + "2", "GenPanel iHeight = " + iHeight);

		ivSpot = new ImageView(getContext());

		ivSpot.setImageBitmap(bm);
		ivSpot.setId(9998);

		LayoutParams lpTmp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpTmp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		addView(ivSpot, lpTmp);

		// Starts as GONE, so the panel takes no layout space until setVisibility(true) is called.
		setVisibility(false);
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

	public void startAnimation()
	{
		// A null animation passed to the constructor makes this a no-op.
		if (animation != null)
		{
			ivSpot.startAnimation(animation);
		}
	}
}

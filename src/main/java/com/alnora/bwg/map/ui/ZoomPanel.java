/*
 * Wraps a ZoomControls in a RelativeLayout and passes enable states and click listeners straight
 * through to it. It exposes the control's fixed id so callers can place other views relative to
 * it.
 */
package com.alnora.bwg.map.ui;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

public class ZoomPanel extends RelativeLayout
{
	private ZoomControls zoomControls;
	
	public ZoomPanel(Context context ) {
		super(context);
		
		zoomControls = new ZoomControls(getContext());
		
		zoomControls.setId(8080);
		addView(zoomControls);
	}
	
	public int getZoomControlID()
	{
		return zoomControls.getId();
	}
	
	public void setIsZoomInEnabled(boolean isEnabled)
	{
		zoomControls.setIsZoomInEnabled(isEnabled);
	}
	
	public void setIsZoomOutEnabled(boolean isEnabled)
	{
		zoomControls.setIsZoomOutEnabled(isEnabled);
	}
	
	public void setOnZoomInClickListener(OnClickListener onClickListener)
	{
		zoomControls.setOnZoomInClickListener(onClickListener);
	}
	
	public void setOnZoomOutClickListener(OnClickListener onClickListener )
	{
		zoomControls.setOnZoomOutClickListener(onClickListener);	
	}
	
	
	/**
	 * Overloads View.setVisibility(int); false uses GONE, so the hidden panel takes no layout
	 * space.
	 */
	public void setVisibility(boolean bVisible)
	{
		if(bVisible)
	 		setVisibility(View.VISIBLE);
	 	else
	 		setVisibility(View.GONE);
	}
}

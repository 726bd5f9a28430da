/*
 * Draws a filled black arrow-like shape rotated about the centre of an area whose size is given to
 * initMe. The path starts empty, so nothing shows until initMe scales the shape to the width and
 * builds it once; setAngle then sets the rotation and requests a redraw.
 */
package com.alnora.bwg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

class AdvViewSM extends View
{
    private float mAngle = 0;
    private boolean mAnimate;
    private Path    mPath;
    private Paint   mPaint;
    private int iXSize = 3;
    private int iYSize = 150;
    private int iWidth = 300;
    private int iHeight = 300;
    private int iA = 50;
    private int iB = 60;
    private int iC = 20;
    private boolean bReady = false;
    private String TAG = "AdvViewSM";
    /**
     * With the default iA 50, iB 60 and iC 20 the outline runs (0,-50), (-20,60), (0,50), (20,60):
     * a point at the top and a notched tail below.
     */
    private void makePath()
    {
        mPath.moveTo(0,-iA);
        mPath.lineTo(-iC,iB);
        mPath.lineTo(0,iA);
        mPath.lineTo(iC,iB);
        mPath.close();
        Log.i(TAG, "moveTo=" + (-iA) + ", lineto=(" + (-iC) + "," + (iB) + "), lineto=(0," + (iA) + "), lineto=(" + (iC) + "," + iB + ")");
    }
    public AdvViewSM(Context context)
    {
        super(context);
        mPaint = new Paint();
        mPath = new Path();
        Log.v("myring", "AdvView 1 called ");    
    }

    public AdvViewSM(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPaint = new Paint();
        mPath = new Path();
        Log.v("myring", "AdvView 2 called ");    
    }

    public void initMe(int iWidth, int iHeight)
    {
    	if (! bReady)
    	{
    		// Scales against a 300 px design width, truncating each result; e.g. iWidth 150 gives
    		// fPct 0.5 and iA 25, iB 30, iC 10. Guarded by bReady because a second run would
    		// rescale the already scaled values and add a second outline to the path.
    		float fPct = iWidth / 300.0F;
    		iA = (int)(iA * fPct);
    		iB = (int)(iB * fPct);
    		iC = (int)(iC * fPct);
    		this.iWidth = iWidth;
    		this.iHeight = iHeight;
            Log.v(TAG, "init iWidth = " + iWidth);
            Log.v(TAG, "init iHeight = " + iHeight);
            Log.v(TAG, "init iA = " + iA);
            Log.v(TAG, "init iB = " + iB);
            Log.v(TAG, "init iC = " + iC);
            Log.v(TAG, "init fPct = " + fPct);
            makePath();
            invalidate();
            bReady = true;
    	}
    }
    public void setAngle(float fAngle)
    {
        // Stored as given, so 0 leaves the point facing up and positive angles turn it clockwise.
        mAngle = fAngle;
        Log.v(TAG, "setAngle fAngle = " + fAngle);
        invalidate();
    }


    @Override protected void onDraw(Canvas canvas)
    {
        Paint paint = mPaint;
        paint.setAntiAlias(true);
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.FILL);

        // The centre comes from the size passed to initMe, not from the view's own measured size.
        int w = iWidth;
        int h = iHeight;
        int cx = w / 2;
        int cy = h / 2;
        canvas.translate(cx, cy);

        canvas.rotate(mAngle);
        canvas.drawPath(mPath, mPaint);
    }

}

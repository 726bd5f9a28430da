/*
 * Draws a gauge-style needle over a background image: the bitmap is stretched to fill the view,
 * then a thin white rectangle and a small dot are drawn rotated about a pivot at the bottom
 * centre. Both constructors build the needle shape through makePath, which also sets the starting
 * angle, and setAngle changes the rotation and requests a redraw. On the first onDraw, once the
 * view width is known, a view 240 px wide or narrower gets a shorter needle.
 */
package com.alnora.bwg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

class AdvViewRecord extends View
{
    /**
     * Rotation in degrees handed to Canvas.rotate; setAngle stores its argument plus 180.
     */
    private float mAngle = 0;
    private boolean mAnimate;
    private Path    mPath;
    private Paint   mPaint;
    private int iXSize = 1;
    private int iYSize = 150;
    private String TAG = "AdvViewRecord";
    private boolean bFirst = true;
    private Bitmap bmBackground;
    /**
     * Builds a rectangle 2 * iXSize wide from y = 0 to y = iYSize, so unrotated it hangs below the
     * pivot; setAngle(-90) then leaves mAngle at 90, which turns it to point left.
     */
    private void makePath()
    {
        mPath.moveTo(-iXSize,0);
        mPath.lineTo(iXSize,0);
        mPath.lineTo(iXSize,iYSize);
        mPath.lineTo(-iXSize,iYSize);
        mPath.lineTo(-iXSize,0);
        mPath.close();
       setAngle(-90);
    }
    public AdvViewRecord(Context context)
    {
        super(context);
        mPaint = new Paint();
        mPath = new Path();
        Log.v("myring", "AdvView 1 called ");    

        bmBackground =
            BitmapFactory.decodeResource(getResources(), R.drawable.soundwave);
        makePath();
    }

    public AdvViewRecord(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPaint = new Paint();
        mPath = new Path();
        Log.v("myring", "AdvView 2 called ");    
        
        bmBackground =
            BitmapFactory.decodeResource(getResources(), R.drawable.soundwave);
        makePath();
    }
   
    public void setAngle(float fAngle)
    {
        // The 180 offset flips the downward-hanging needle, so setAngle(0) points straight up from
        // the pivot and setAngle(90) points right.
        mAngle = fAngle + 180;
        Log.v("myring", "setAngle fAngle = " + fAngle);
        invalidate();
    }


    @Override protected void onDraw(Canvas canvas)
    {
        Paint paint = mPaint;
        Log.v("myring", "onDraw fAngle = " + mAngle);
        // Drawn before translate and rotate, so the background stays upright and fills the whole
        // view whatever its aspect ratio.
        canvas.drawBitmap(bmBackground, new Rect(0,0,bmBackground.getWidth(),bmBackground.getHeight()), new RectF(0,0,getWidth(),getHeight()), paint);
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);

        int w = getWidth();
        int h = getHeight();
        int cx = w / 2;
        int cy = h-10;
        if (bFirst)
        {
        	bFirst = false;
        	if (getWidth() <= 240)
        	{
        		Log.i(TAG, "small screen! " + getHeight());
        		iYSize = 70;
        		// Without the reset, makePath would append a second rectangle to the old one.
        		// makePath also sets the start angle, so the angle set so far is kept.
        		float fAngle = mAngle;
        		mPath.reset();
        		makePath();
        		mAngle = fAngle;
        	}
        }
        // Translating first makes the pivot the origin, so the rotation turns the needle about
        // that point.
        canvas.translate(cx, cy);

        canvas.rotate(mAngle);
        canvas.drawPath(mPath, mPaint);
        canvas.drawCircle(0,0, 5, mPaint);
    }

}

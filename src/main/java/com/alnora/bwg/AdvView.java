/*
 * Draws one filled black four-point shape turned by an angle around the centre of a given area.
 * initMe scales the shape to a width, builds the path and sets the area size that onDraw centres
 * on; setAngle changes the turn and redraws. The path is empty until initMe has run, so nothing
 * appears before that.
 */
package com.alnora.bwg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

class AdvView extends View {
	private boolean mAnimate;
	private float mAngle = 0f;
	private Paint mPaint = new Paint();
	private Path mPath = new Path(); 
	/**
	 * Nothing shown here reads these two sizes.
	 */
	private int iXSize = 3;
	private int iYSize = 150;
	
	private int iWidth = 300;
	private int iHeight = 300;
	
	/**
	 * Starting size for a 250 px width; initMe scales these three values.
	 */
	private int iA = 50;//中间点到原点Y长度
	private int iB = 60;//最小点到原点Y偏移长度
	private int iC = 20;//最小点到原点X长度
	
	private String TAG = "AdvView";
    public AdvView(Context context) {
        super(context);
        Log.v("myring","AdvView 1 called ");
    }

    public AdvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.v("myring","AdvView 2 called ");
    }
    
    private void makePath()
    {
    	// Points are the top tip (0,-iA), a left point (-iC,iB), the bottom tip (0,iA) and a right
    	// point (iC,iB). Since iB is larger than iA, the side points lie below the bottom tip.
    	mPath.moveTo(0, -iA);
    	mPath.lineTo(-iC, iB);
    	mPath.lineTo(0, iA);
    	mPath.lineTo(iC, iB);
    	mPath.close();
    }
    
    public void initMe(int iWidth, int iHeight)
    {
    	Log.v("myring","init iWidth = " + iWidth );
    	Log.v("myring","init this.iWidth = " + this.iWidth );
    	
    	// Scales the shape against a 250 px width: a width of 500 gives fPct 2.0, so iA 100, iB
    	// 120 and iC 40.
    	float fPct = iWidth / 250.0f;
    	iA = (int) (50 * fPct);
    	iB = (int) (60 * fPct);
    	iC = (int) (20 * fPct);
    	
    	this.iWidth = iWidth;
    	this.iHeight = iHeight;

    	Log.v("myring","init iWidth = " + iWidth );
    	Log.v("myring","init iHeight = " + iHeight );
    	
    	Log.v("myring","init iA = " + iA );
    	Log.v("myring","init iB = " + iB );
    	Log.v("myring","init iC = " + iC );
    	Log.v("myring","init fPct = " + fPct );
    	
    	makePath();
    	invalidate();
    }

    public void setAngle(float fAngle)
    {
    	mAngle = fAngle;
    	invalidate();
    }
    
    @Override protected void onDraw(Canvas canvas) {
        Paint paint = mPaint;

        paint.setAntiAlias(true);
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.FILL);
        
        // The centre comes from the sizes set by initMe (300 by 300 before it runs), not from the
        // view's measured size.
        int w = iWidth;
        int h = iHeight;
        int cx = w / 2;
        int cy = h / 2;

        // Moving to the centre before rotating makes the shape turn about its own centre;
        // Canvas.rotate takes degrees, and positive values turn clockwise on screen.
        canvas.translate(cx,cy);
        canvas.rotate(mAngle);
        canvas.drawPath(mPath, mPaint);
    }
}

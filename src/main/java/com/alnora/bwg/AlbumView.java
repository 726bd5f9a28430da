/*
 * Shows one image at a time from a list of file names passed in the starting intent, with an
 * "n/total" counter and previous/next buttons. Taps on the buttons call onPrevImage or onNextImage
 * directly, while horizontal flings on the image are posted as messages to MyHandler, which calls
 * the same methods. setImage decodes the file from the local directory when it exists and
 * otherwise loads it from the root location in an ImageAsyncTask behind a progress dialog. A
 * double tap opens ImageLgView with the path of the current image.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.utils.Configure;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.OtherUtil;

import java.io.File;
import java.util.ArrayList;

public class AlbumView extends Activity implements View.OnTouchListener
{
	private static final String TAG = "AlbumView";
	private TextView tvTitle;
	private ImageView ivLargeImage;
	private TextView tvIndiceInfo;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private GestureDetector mGestureDetector;
	private MyHandler myHandler;
	/**
	 * Zero-based position in list; the counter shows it one-based, so index 2 of 5 reads "3/5".
	 */
	private int miCurIndex;
	private int miTotalNum;
	private ArrayList<String> list;
	/**
	 * Both prefixes are joined to a list entry by plain string concatenation, so each must already
	 * end with whatever separator the name needs.
	 */
	private String imgPath;
	private String imgRoot;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_brief);
		progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.title_loading));
		Log.v(TAG, "called TAG = " + TAG);
		
		tvTitle = (TextView)findViewById(R.id.brief_title);
		tvTitle.setText(Configure.getValue(DefinitionAdv.SUMMERPALACE_PATH	+ DefinitionAdv.CONFIGURE_FILE,	"brief_title") +
						" " + getString(R.string.brief_tile));
		SlideGesture gestureListener = new SlideGesture();
		mGestureDetector = new GestureDetector(gestureListener);
		
		mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e)
			{
				Log.v(TAG, "onDoubleTapEvent!");
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				Bundle bundle = new Bundle();
				// Sends the local path when that file exists, otherwise the root-prefixed one, the
				// same choice setImage makes.
				File f = new File(imgPath + list.get(miCurIndex));
				if (f.exists())
				{
					bundle.putString("cur_image",imgPath + list.get(miCurIndex));
				}
				else
				{
					bundle.putString("cur_image",imgRoot + list.get(miCurIndex));
				}
				Intent intent = new Intent(AlbumView.this, ImageLgView.class);
				intent.putExtras(bundle);
				startActivity(intent);
				return false;
			}
		
		});
		
		myHandler = new MyHandler();
		Bundle bundle = getIntent().getExtras();
		if (null != bundle)
		{
			miCurIndex = bundle.getInt("cur_index",0);
			imgPath = bundle.getString("cur_imgdir");
			imgRoot = bundle.getString("cur_imgroot");
			list = bundle.getStringArrayList("cur_list");
			miTotalNum = list.size();
		}
		tvIndiceInfo = (TextView)findViewById(R.id.tv_countinfo);
		
		ivLargeImage = (ImageView)findViewById(R.id.iv_brief_image);
		tvIndiceInfo.setText((miCurIndex + 1) + "/" + miTotalNum);
		ivLargeImage.setOnTouchListener(this);

		setImage();
		
		btnPrev = (ImageButton)findViewById(R.id.btn_prev);
		btnPrev.setOnClickListener(new View.OnClickListener () 
		{
			@Override
			public void onClick(View v)
			{
				onPrevImage();
			}
		});
		
		btnNext = (ImageButton)findViewById(R.id.btn_next);
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onNextImage();
			}
		});
		onUpdateView();
	}
	
	@Override
	protected void onDestroy()
	{
		// A load still running finds the dialog closed, so its dismiss does not touch a window that
		// is gone.
		progressDialog.dismiss();
		super.onDestroy();
	}
	
	public boolean onTouch(View v, MotionEvent event)
	{
		return mGestureDetector.onTouchEvent(event);
	}
	
	public class SlideGesture implements GestureDetector.OnGestureListener
	{
		private static final int SLIDE_MIN_DISTANCE = 30;
		private static final int SLIDE_THRESHOLD_VELOCITY = 50;

		/**
		 * Returning true claims the gesture at its first touch, so the detector keeps receiving
		 * its later events and onFling can fire.
		 */
		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, 
							   float velocityX,	float velocityY)
		{
			// A fling counts only when the finger moved more than 30 px horizontally and the
			// horizontal speed tops 50 px per second; e.g. going from x 200 to x 150 moves 50 px
			// leftward and shows the next image, the reverse shows the previous one.
			if ((e1.getX() - e2.getX()) > SLIDE_MIN_DISTANCE
					&& Math.abs(velocityX) > SLIDE_THRESHOLD_VELOCITY)
			{
				myHandler.sendEmptyMessage(MyHandler.NEXT_IMG);
			}
			else if ((e2.getX() - e1.getX()) > SLIDE_MIN_DISTANCE
					&& Math.abs(velocityX) > SLIDE_THRESHOLD_VELOCITY)
			{
				myHandler.sendEmptyMessage(MyHandler.PREV_IMG);
			}
			return true;
		}

		public void onLongPress(MotionEvent e)
		{

		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY)
		{
			return true;
		}

		public void onShowPress(MotionEvent e)
		{

		}

		public boolean onSingleTapUp(MotionEvent e)
		{
			return true;
		}
	}
	/**
	 * Created in onCreate on the main thread, so its messages, and the image changes they trigger,
	 * run there after the current touch event is handled.
	 */
	public class MyHandler extends Handler
	{
		public static final int PREV_IMG 	= 1;
		public static final int NEXT_IMG 	= 2;
		
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what){
			case PREV_IMG:
				onPrevImage();
				break;
			case NEXT_IMG:
				onNextImage();
				break;
			}
		}
	}
	protected void onPrevImage()
	{
		miCurIndex--;
		// Clamping at 0 means a fling at the first image keeps the index and displays that image
		// again.
		if(miCurIndex < 0)
			miCurIndex = 0;
		// Still out of range when, for example, the list is empty: miTotalNum is 0 and index 0 has
		// no entry.
		if (miCurIndex < 0 || miCurIndex >= miTotalNum)
		{
			;
		}
		else
		{
			setImage();
			tvIndiceInfo.setText((miCurIndex+1) + "/" + miTotalNum);
		}
		onUpdateView();
	}
	
	protected void onNextImage()
	{
		miCurIndex++;
		// With an empty list the index goes to 1 and is then clamped to -1, which the range check
		// below rejects.
		if(miCurIndex >= list.size())
			miCurIndex = list.size()-1;
		if (miCurIndex < 0 || miCurIndex >= miTotalNum)
		{
			;
		}
		else
		{
			setImage();
			tvIndiceInfo.setText((miCurIndex+1) + "/" + miTotalNum);
		}
		onUpdateView();
	}
	
	protected void setImage()
	{
		if (miCurIndex < 0 || miCurIndex >= miTotalNum)
		{
			;
		}
		else
		{
			String strTmp = imgPath + list.get(miCurIndex);
			if (FileUtil.fileExist(strTmp))
			{
				int iWidth = DefinitionAdv.iScreenWidth;
				Log.v(TAG, "iWidth = " + iWidth);
				// Decodes the local file sized for the screen width held in
				// DefinitionAdv.iScreenWidth rather than the view's own width.
				Bitmap bmp = OtherUtil.getBitmapFromLargeWidth(strTmp, iWidth);
				ivLargeImage.setImageBitmap(bmp);
			}
			else
			{
				String strURL = imgRoot + list.get(miCurIndex);
				ImageAsyncTask task = new ImageAsyncTask(strURL);
				task.execute();
			}
		}
	}
	
	protected void onUpdateView() 
	{
		tvIndiceInfo.setText((miCurIndex+1) + "/" + miTotalNum);	
		// With three images, index 0 hides only prev, index 2 hides only next and index 1 shows
		// both; a list of one or none hides both.
		if(miCurIndex <= 0)	//当前为第一张
		{ 	
			if(list.size() <= 1)	//总图像数小于等于1
			{
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.GONE);
			}
			else
			{
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			}
		}
		else if(miCurIndex >= list.size()-1)	//当前为最后一张
		{								
			btnNext.setVisibility(View.GONE);
			btnPrev.setVisibility(View.VISIBLE);
		}
		else
		{
			btnPrev.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fetches one remote image off the UI thread; each setImage miss starts its own task, and the
	 * shared progressDialog is shown before the fetch and dismissed when it ends.
	 */
	private class ImageAsyncTask extends AsyncTask<Void, Void, Drawable>
	{
		private String url;
		public ImageAsyncTask(String strurl)
		{
			this.url = strurl;
		}

		@Override
		protected Drawable doInBackground(Void... params)
		{
			return DetailAlbumView.loadImage(url);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Drawable result)
		{
			super.onPostExecute(result);
			progressDialog.dismiss();
			// onPostExecute runs on the UI thread, so the ImageView can be set directly.
			ivLargeImage.setImageDrawable(result);
		}
	}
}

/*
 * Shows one image at a time from a list of file paths passed in the launching intent, with a
 * counter such as "2/9" and previous/next buttons. Horizontal flings on the image go from
 * SlideGesture through MyHandler to the same onPrevImage/onNextImage methods the buttons call. A
 * double tap opens ImageLgView for the current path. An optional delete button removes the file
 * and its list entry. list, miCurIndex and miTotalNum are shared by every path, and each change of
 * index is followed by setImage and then onUpdateView so the picture, counter and button
 * visibility stay in step.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.utils.Configure;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.OtherUtil;

import java.io.File;
import java.util.ArrayList;

public class AlbumViewSmart extends Activity implements View.OnTouchListener {
	
	private ImageView ivLargeImage;
	private ImageButton btnPrev, btnNext;
	private Button btn_delete;
	private GestureDetector mGestureDetector;
	private TextView tvTitle, tvIndiceInfo;
	
	/**
	 * Paths from the "cur_list" extra; miCurIndex indexes into it, and miTotalNum is reset to its
	 * size after each delete.
	 */
	private ArrayList<String> list;
	private int miCurIndex, miTotalNum;
	private MyHandler myHandler;
	private String imgRoot;		//Prefix for image paths that are loaded in the background
	private static final String TAG = "AlbumView";
	private ProgressDialog progressDialog;	//Shown while an image is being loaded.
	/**
	 * Read from the "deletable" extra; the delete button is only made visible when it is true.
	 */
	private boolean deletable = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_brief);
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.title_loading));
        
        tvTitle = (TextView)findViewById(R.id.brief_title);
        tvTitle.setText(Configure.getValue(DefinitionAdv.SUMMERPALACE_PATH + DefinitionAdv.CONFIGURE_FILE, 
        		"brief_title") + " " + getString(R.string.brief_tile));
        

        //Set up touch listeners, gestures, etc.
        SlideGesture gestureListener = new SlideGesture();
        // Raw touches reach this detector through onTouch on the image; flings go to SlideGesture
        // and double taps to the listener below.
        mGestureDetector = new GestureDetector(gestureListener);
        
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener(){

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				Bundle bundle = new Bundle();
				// The current path is handed to ImageLgView under "cur_image", so miCurIndex must
				// be in range when a double tap arrives.
				bundle.putString("cur_image", list.get(miCurIndex));
				Intent intent = new Intent(AlbumViewSmart.this, ImageLgView.class);
				intent.putExtras(bundle);
				startActivity(intent);
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				Log.v(TAG, "onDoubleTapEvent!");
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}
        	
        });
        
        myHandler = new MyHandler();
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	miCurIndex = bundle.getInt("cur_index", 0);
        	imgRoot = "";
        	
        	list = bundle.getStringArrayList("cur_list");
        	// A missing or empty list ends the activity at once, and the return keeps the views
        	// below from being wired to an empty list.
        	if (list == null || list.size() == 0) {
        		finish();
        		return;
        	}
        	miTotalNum = list.size();
        	
        	deletable = bundle.getBoolean("deletable", false);
        }
        
        tvIndiceInfo = (TextView)findViewById(R.id.tv_countinfo);
        ivLargeImage = (ImageView)findViewById(R.id.iv_brief_image);
        
        // The counter is 1-based: cur_index 0 with 5 images shows "1/5".
        tvIndiceInfo.setText((miCurIndex + 1) + "/" + miTotalNum);
        
        if (miCurIndex >= 0 && miCurIndex < miTotalNum) {
        	Bitmap bmp = null;
        	try {
        		// The first image is decoded with a width argument of 500, while later images use
        		// the screen width in setImage; on failure bmp stays null and the view is cleared.
        		bmp = OtherUtil.getBitmapFromLargeWidth(list.get(miCurIndex), 500);
        	}
        	catch (Exception e) {
        		Log.e(TAG, e.getMessage());
        	}
        	ivLargeImage.setImageBitmap(bmp);
        	Animation fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);	//smooth stuff
        	ivLargeImage.startAnimation(fadeAnimation);
        }
        
        //Font size and touch handling
        tvIndiceInfo.setTextSize(DefinitionAdv.iFontTitle);
        ivLargeImage.setOnTouchListener(this);
        
        btn_delete = (Button)findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Similar to AlertDialog.Builder().create() and call show() on the AlertDialog
				new AlertDialog.Builder(AlbumViewSmart.this)
				.setTitle(getResources().getString(R.string.txt_dialog_title))
				.setMessage(getResources().getString(R.string.del_item))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_yes), 
						//Adding a Positive Btn with its OnClickListener (method) to the dialog.
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
					
						// The bounds check is repeated because the list may have changed between
						// showing the dialog and confirming it.
						if (miCurIndex >= 0 && miCurIndex < list.size()) {
							String strTxt = list.get(miCurIndex);
							File file = new File(strTxt);
							if (file.exists())
								file.delete();
							Log.v(TAG, "deleted strTxt = " + strTxt);
							// After removal the index steps back one, so deleting index 2 of 4
							// leaves index 1 of 3; deleting index 0 stays at 0, which now holds
							// the former second image.
							list.remove(miCurIndex);
							miCurIndex--;
							if (miCurIndex < 0)
								miCurIndex = 0;
							
							miTotalNum = list.size();
							// With nothing left the activity finishes; setImage then does nothing
							// because its range check fails when miTotalNum is 0.
							if (miTotalNum == 0) {
								finish();
							}
							setImage();
							onUpdateView();
						}
					}
				}).setNegativeButton(getResources().getString(R.string.btn_cancel), 
						//Adding a Negative Btn with is OnClickListener (method() to the dialog.
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							
							}
				}).show();
		
			}
        });
        btn_delete.setTextSize(DefinitionAdv.iFontButton);
        if (deletable)
        	btn_delete.setVisibility(View.VISIBLE);
        btnPrev = (ImageButton)findViewById(R.id.btn_prev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPrevImage();
				
			}
		});
        btnNext = (ImageButton)findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onNextImage();
			}
		});
        onUpdateView();
	}
	
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch on the image goes to the gesture detector, and its result tells the view
		// whether the event was consumed.
		return mGestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Background task that loads an image.
	 */
	private class ImageAsyncTask extends AsyncTask<Void, Void, Drawable>{

		private String url;
		
		public ImageAsyncTask(String strurl) {
			url = strurl;
		}
		
		
		/**
		 * Runs off the UI thread; the returned Drawable is delivered to onPostExecute on the UI
		 * thread.
		 */
		protected Drawable doInBackground(Void... params) {
			//Does the actual work
			return DetailAlbumView.loadImage(url);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The shared progress dialog is shown before loading starts and dismissed in
			// onPostExecute.
			progressDialog.show();
		}
		
		
		@Override
		protected void onPostExecute(Drawable result) {
			//At this point, after the image has been loaded, it is displayed.
			super.onPostExecute(result);
			progressDialog.dismiss();	//Hide the loading screen.
			ivLargeImage.setImageDrawable(result);	
		}
	}
	
	
	/**
	 * Detects swipes over the image.
	 */
	public class SlideGesture implements GestureDetector.OnGestureListener{
		/**
		 * Distance is compared in pixels along x only; velocity is in pixels per second as
		 * reported by GestureDetector.
		 */
		private static final int SLIDE_MIN_DISTANCE = 30;
		private static final int SLIDE_THRESHOLD_VELOCITY = 50;
		
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown keeps the detector tracking the gesture, which it needs
			// in order to report a later fling.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			//Fling: 1 quick move with only 1 finger on the screen.
			if (e1.getX() - e2.getX() > SLIDE_MIN_DISTANCE 
					&& Math.abs(velocityX) > SLIDE_THRESHOLD_VELOCITY) {
				//Right to left swipe -> move to the next image
				myHandler.sendEmptyMessage(MyHandler.NEXT_IMG);
			}
			else if (e2.getX() - e1.getX() > SLIDE_MIN_DISTANCE 
					&& Math.abs(velocityX) > SLIDE_THRESHOLD_VELOCITY) {
				//Left to Right swipe: prev image
				myHandler.sendEmptyMessage(MyHandler.PREV_IMG);
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
		
	}
	
	/**
	 * Handles swipe events.
	 */
	public class MyHandler extends Handler{
		public static final int PREV_IMG = 1;
		public static final int NEXT_IMG = 2;
		@Override
		public void handleMessage(Message msg) {
			// Codes other than PREV_IMG and NEXT_IMG are ignored.
			switch (msg.what) {
				case PREV_IMG:
					onPrevImage();
					break;
				case NEXT_IMG:
					onNextImage();
					break;
			};
		}
	}
	
	
	protected void onPrevImage() {
		// The index is clamped at 0, so pressing previous on the first image reloads the same
		// image.
		miCurIndex--;
		if (miCurIndex < 0)
			miCurIndex = 0;
		if (miCurIndex >= 0 && miCurIndex < miTotalNum) {
			setImage();
			tvIndiceInfo.setText((miCurIndex + 1) + "/" + miTotalNum);
		}
		onUpdateView();
	}
	
	protected void onNextImage() {
		miCurIndex++;
		// The index is clamped to the last position; with 3 images at index 2 it stays at 2.
		if (miCurIndex >= list.size())
			miCurIndex = list.size() - 1;
		if (miCurIndex >= 0 && miCurIndex < miTotalNum) {
			setImage();
			tvIndiceInfo.setText((miCurIndex + 1) + "/" + miTotalNum);
		}
		onUpdateView();
	}
	
	/**
	 * Shows the current image, read from the card if it exists there,
	 * otherwise loaded in the background.
	 */
	protected void setImage() {
		if (miCurIndex >= 0 && miCurIndex < miTotalNum) {
			String strTmp = list.get(miCurIndex);
			
			// A file that exists is decoded synchronously at screen width; otherwise the prefixed
			// path goes to ImageAsyncTask, which shows the progress dialog while loading.
			if (FileUtil.fileExist(strTmp)) {
				//already on the card, just needs to be read
				Bitmap bmp = OtherUtil.getBitmapFromLargeWidth(strTmp, DefinitionAdv.iScreenWidth);
				ivLargeImage.setImageBitmap(bmp);
			}	
			else{
				//not on the card
				String strURL = imgRoot + list.get(miCurIndex);
				ImageAsyncTask task = new ImageAsyncTask(strURL);
				task.execute();
			}
		}
	}
	
	/**
	 * Shows the page indices on the first line (e.g 2/9 for instance - where 9 = total nbr of images)
	 * and shows or hides the prev/next buttons.
	 */
	protected void onUpdateView() {
		// With 5 images, index 0 hides previous, index 4 hides next and index 2 shows both; a
		// single image hides both buttons.
		tvIndiceInfo.setText((miCurIndex + 1) + "/" + miTotalNum);
		if (miCurIndex <= 0) {
			if (list.size() <= 1) {
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.GONE);
			}
			else {
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			}
		}
		else if (miCurIndex >= list.size() - 1) {
			btnNext.setVisibility(View.GONE);
			btnPrev.setVisibility(View.VISIBLE);
		}
		else {
			btnPrev.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.VISIBLE);
		}
	}
	
}

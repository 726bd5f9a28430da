/*
 * Shows one image at a time from a list of file names passed in the launching intent, paging with
 * prev/next buttons or horizontal flings and opening ImageLgView on a double tap. onCreate reads
 * the start index, local directory, remote root and name list from the extras. setImage then shows
 * the current name from the local directory, or downloads it from the remote root through an
 * AsyncTask while a progress dialog is up. Flings become handler messages that reach the same
 * onPrevImage/onNextImage the buttons call; these clamp the index, reload, and let onUpdateView
 * fix the counter and button visibility.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.OtherUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class DetailAlbumView extends Activity implements View.OnTouchListener {
	private static final String TAG = "AlbumView";
	
	/**
	 * Local path or remote URL chosen by the last setImage; the double-tap handler passes it on,
	 * and it is still empty if no image was ever set.
	 */
	private String strCurrImagePath = "";
	
	private GestureDetector mGestureDetector;

	private MyHandler myHandler;
	
	private ImageView ivLargeImage;

	private TextView tvIndiceInfo, tvTitle;

	private ImageButton btnPrev, btnNext;
	private ArrayList<String> list;

	/**
	 * Zero-based position in list; paging clamps it to 0..size-1, and the counter shows it plus
	 * one, e.g. index 0 of 5 reads "1/5".
	 */
	private int miCurIndex;

	private int miTotalNum;
	
	private ProgressDialog progressDialog;
	
	private String imgPath,strCurSpot,imgRoot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.title_loading));
		
		SlideGesture gestureListener = new SlideGesture();
		// The detector only sees events that onTouch forwards from the image view, so gestures
		// elsewhere on screen are ignored.
		mGestureDetector= new GestureDetector(gestureListener);
		mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}

			public boolean onDoubleTapEvent(MotionEvent e) {
				Log.v(TAG, "onDoubleTapEvent!");
				return false;
			}

			// Sends the current path or URL to ImageLgView under "cur_image"; returning false does
			// not block the other gesture callbacks.
			public boolean onDoubleTap(MotionEvent e) {
				Bundle bundle = new Bundle();
				bundle.putString("cur_image", strCurrImagePath);
				Intent intent = new Intent(DetailAlbumView.this, ImageLgView.class);
				intent.putExtras(bundle);
				startActivity(intent);
				return false;
			}
		});

		myHandler = new MyHandler();
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			miCurIndex = bundle.getInt("cur_index", 0);
			imgPath=bundle.getString("cur_imgdir");
			imgRoot=bundle.getString("cur_imgroot");
			strCurSpot=bundle.getString("cur_name");
			list = bundle.getStringArrayList("cur_list");
			miTotalNum = list.size();
		}

		tvTitle = (TextView)findViewById(R.id.brief_title);
		tvTitle.setText(getString(R.string.image_subtile)+"--"+strCurSpot);
		tvIndiceInfo = (TextView) findViewById(R.id.tv_countinfo);
		

		ivLargeImage=(ImageView)findViewById(R.id.iv_brief_image);
		
		Animation imgAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		ivLargeImage.startAnimation(imgAnimation);
		

		tvIndiceInfo.setText((this.miCurIndex + 1) + "/" + miTotalNum);

		// Keeps setImage from indexing past the list when the extras carry an index outside it,
		// e.g. index 5 with five names.
		if (miCurIndex >= 0 && miCurIndex < miTotalNum) {
			setImage();
		}

		ivLargeImage.setOnTouchListener(this);
		btnPrev = (ImageButton) findViewById(R.id.btn_prev);
		btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onPrevImage();
			}
		});

		btnNext = (ImageButton) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onNextImage();
			}
		});

		onUpdateView();
	}
	@Override
	protected void onDestroy() {
		// A load still running finds the dialog closed, so its dismiss does not touch a window that
		// is gone.
		progressDialog.dismiss();
		super.onDestroy();
	}
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	protected void onPrevImage() {
		// Decrement then clamp at 0, so paging back from the first image reloads it instead of
		// wrapping to the end.
		miCurIndex--;
		if (miCurIndex < 0) {
			miCurIndex = 0;
		}
		if (miCurIndex >= 0 && miCurIndex < miTotalNum) {
			setImage();
		}
		onUpdateView();
	}

	protected void onNextImage() {
		miCurIndex++;
		// Clamp at the last index; with three names, index 2 stays 2. An empty list gives -1,
		// which the guard below skips.
		if (miCurIndex >= list.size()) {
			miCurIndex = list.size() - 1;
		}
		if (miCurIndex >= 0 && miCurIndex < miTotalNum) {
			setImage();
		}
		onUpdateView();
	}

	protected void setImage() {
	
		// Use the local copy if it exists, otherwise download from the remote root
		String strTmp=imgPath + list.get(miCurIndex);
		// A local file is decoded on the UI thread, scaled by OtherUtil to the screen width; a
		// remote one is set later by the task's onPostExecute.
		if(FileUtil.fileExist(strTmp)){
			strCurrImagePath=strTmp;
			
			Bitmap bmp = OtherUtil.getBitmapFromLargeWidth(imgPath + list.get(miCurIndex),
					DefinitionAdv.iScreenWidth);
			ivLargeImage.setImageBitmap(bmp);
			
		}
		else
		{
			String strURL=imgRoot + list.get(miCurIndex);
			strCurrImagePath=strURL;
			ImageAsyncTask task = new ImageAsyncTask(strURL);
			task.execute();
		}

		tvIndiceInfo.setText((this.miCurIndex + 1) + "/" + miTotalNum);

	}

	protected void onUpdateView() {
		
		tvIndiceInfo.setText((this.miCurIndex + 1) + "/" + miTotalNum);
		// Prev is hidden at the first index and next at the last; a one-item list hides both, and
		// index 1 of 3 shows both.
		if (this.miCurIndex <= 0) {
			if (list.size() <= 1) {
				this.btnPrev.setVisibility(View.GONE);
				this.btnNext.setVisibility(View.GONE);
			} else {
				this.btnPrev.setVisibility(View.GONE);
				this.btnNext.setVisibility(View.VISIBLE);
			}
		} else if (this.miCurIndex >= list.size() - 1) {
			this.btnNext.setVisibility(View.GONE);
			this.btnPrev.setVisibility(View.VISIBLE);
		} else {
			this.btnPrev.setVisibility(View.VISIBLE);
			this.btnNext.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Runs on the worker thread from doInBackground; an IOException is printed and null is
	 * returned, which onPostExecute then sets on the view.
	 */
	public static Drawable loadImage(String url) {
		Drawable d = null;
		try {
			URL aURL = new URL(url);
			InputStream in = aURL.openStream();
			d = Drawable.createFromStream(in, "");
			in.close();
			} 
		catch (IOException e) {
			e.printStackTrace();
		}
		return d;
	}
	
	/**
	 * One task is started per remote setImage; onPreExecute shows the dialog and onPostExecute
	 * dismisses it, both on the UI thread.
	 */
	private class ImageAsyncTask extends AsyncTask<Void, Void, Drawable>{

		private String url;
		
		public ImageAsyncTask(String url) {
			this.url = url;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			return loadImage(url);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Drawable result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			ivLargeImage.setImageDrawable(result);
		}
		
	}
	
	/**
	 * Created in onCreate, so its messages run on the main thread, where the paging methods may
	 * touch views.
	 */
	public class MyHandler extends Handler {
		public static final int PREV_IMG = 1;
		public static final int NEXT_IMG = 2;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case PREV_IMG:
					onPrevImage();
					break;
				case NEXT_IMG:
					onNextImage();
					break;
			}
		}
	}
	
	public class SlideGesture implements GestureDetector.OnGestureListener {

		/**
		 * Returning true claims the touch stream; false on the down event would stop the view from
		 * sending the moves that make a fling.
		 */
		public boolean onDown(MotionEvent e) {
			return true;
		}
		
		private static final int SLIDE_THRESHOLD_VELOCITY = 50;
		
		private static final int SLIDE_MIN_DISTANCE = 30;
		
		public boolean onFling(MotionEvent e1, MotionEvent e2,
	            float velocityX, float velocityY){
			
			// A leftward fling, starting more than 30 pixels right of where it ends at over 50
			// speed, goes forward, e.g. x 300 to 200 at -800 sends NEXT_IMG; the mirror case sends
			// PREV_IMG.
			if (e1.getX() -  e2.getX() > SLIDE_MIN_DISTANCE
	                && Math.abs(velocityX) > SLIDE_THRESHOLD_VELOCITY ) {

				myHandler.sendEmptyMessage(MyHandler.NEXT_IMG);

	        } else if  (e2.getX() -  e1.getX() > SLIDE_MIN_DISTANCE
	                && Math.abs(velocityX) > SLIDE_THRESHOLD_VELOCITY ) {

				myHandler.sendEmptyMessage(MyHandler.PREV_IMG);

	        }
			return true;}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return true;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

	}

	
}

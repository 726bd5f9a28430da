/*
 * Lists spots of one chosen type, nearest first, and grows the ListView eight rows at a time. Each
 * row can play or pause the spot's audio, open a compass page or jump to the map. Spots come from
 * FileHandler, filtered by the type chosen in the spinner. Distances use the shared
 * AudioTourActivity.currentLocation, while the orientation sensor's heading re-sorts the list and
 * turns each row's arrow. A paging thread and an audio-preparing thread work in the background,
 * and a Handler on the UI thread redraws rows and starts navigation. curPos, lastPos and bPause
 * are shared by the adapter, the click listeners, the player and the sensor listener, and together
 * they decide which row shows a pause button.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Config;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.download.WifiUtil;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.OtherUtil;
import com.alnora.bwg.utils.SpotPlace;
import com.alnora.bwg.utils.SpotType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class PopSpotMapActivity extends Activity implements OnScrollListener {
	private static final String TAG = "PopMapSpotActivity";
	/**
	 * Message codes for the handler: UPDATE_LISTVIEW after a page grows, LOADERROR_LISTVIEW with
	 * the error text in obj, and LOADEND_LISTVIEW once every spot is shown.
	 */
	public static final int UPDATE_LISTVIEW = 1001;
	public static final int LOADERROR_LISTVIEW = 1002;
	public static final int LOADEND_LISTVIEW = 1003;
	private SpotAdapter adapter;

	/**
	 * Index in listSpot of the row whose control was tapped last, or -1 for none. It is cleared on
	 * completion, in resetView and when preparing audio fails.
	 */
	private int curPos = -1;
	
	private ListView lvSpot;
	private View loadingView;
	private LoadRunnable loadRunnable;

	/**
	 * Set by pause() and cleared by play(), stop() and completion. Together with curPos it chooses
	 * between the play and pause buttons in getView.
	 */
	private boolean bPause = false;
	/**
	 * Position given to the last play() call. play() uses it to resume a paused track instead of
	 * reloading it.
	 */
	private int lastPos = -1;

	private MediaPlayer mediaPlayer;	
	private PlayerThread playerThread;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	
	/**
	 * Read only by refreshTask, which compares Location references to detect a new fix.
	 */
	private Location lastLocation = null;	
	/**
	 * Heading in whole degrees from values[0] of the orientation sensor. getView subtracts it from
	 * each spot's bearing.
	 */
	private int iAngleCompass = 0;
	/**
	 * Counts sensor events. The re-sort runs first on the fourth event and then on every third
	 * one, because the counter is set to 0 and incremented to 1 in the same call.
	 */
	private int iDelayCounter = 0;
	
	private Spinner spinner;
	private MyOnItemSelectedListener myOnItemSelectedListener;	
	
	private ArrayList<SpotPlace> listSpot;
	
	private SensorEventListener mListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			iAngleCompass = (int) event.values[0];
			// re-sort by distance every few sensor events
			if(iDelayCounter == 3){
				if (listSpot != null) {
					Location location = AudioTourActivity.currentLocation;
					for (int i = 0; i < listSpot.size(); i++) {
						listSpot.get(i).updateDistance(location);
					}
					// The playing or paused row follows its spot to the new place.
					Object playing = getElement(curPos), played = getElement(lastPos);
					Collections.sort(listSpot, new SortDistance());
					// When nothing was playing, getElement returns null and indexOf gives -1, so
					// the "none" marker is kept.
					curPos = listSpot.indexOf(playing);
					lastPos = listSpot.indexOf(played);
				}
				// Runs even when listSpot is null, so the arrows still turn with the new
				// iAngleCompass.
				lvSpot.invalidateViews();
				iDelayCounter = 0;
			}
			iDelayCounter++;
		}
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pop_spot_map_list);

		loadRunnable = new LoadRunnable();
		
	    Map<String,SpotType> spotTypeFilter = new HashMap<String,SpotType>();
	    // The starting filter holds only the first spot type, matching the spinner's
	    // setSelection(0) in initView. Its key is the type written as a string.
	    spotTypeFilter.put(""+AudioTourActivity.spotTypes[0].getType(),AudioTourActivity.spotTypes[0]);
	    listSpot = FileHandler.parseSpotsInfoByFilter(spotTypeFilter);
		if(GuideMapActivity.locationManager != null)
		{
			// May leave the shared location null. Rows then show "(Unknown)" and Sort keeps the
			// list order.
			AudioTourActivity.currentLocation = GuideMapActivity.locationManager.getLastKnownLocation("gps");			
			if(AudioTourActivity.currentLocation != null)
			{
				Log.i(TAG,"curloc.long=" + AudioTourActivity.currentLocation.getLongitude() + ", lat=" + AudioTourActivity.currentLocation.getLatitude() );
			}
		}
	    if(listSpot != null)
	    {
	    	Log.v("PopMapSpotActivity", "Create AudioTourActivity.currentLocation =   "+AudioTourActivity.currentLocation);
			Location location = AudioTourActivity.currentLocation;    
			for(int i = 0; i< listSpot.size(); i++){						   
				listSpot.get(i).updateDistance(location);
			}
			// SortDistance orders by the distance that updateDistance just stored, nearest first.
			Collections.sort(listSpot, new SortDistance());
	    }
	    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	    // The listener is registered with this sensor in onResume and removed in onPause.
	    mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	    initView();
	    // The first load sleeps three seconds on a worker thread, then either grows the page or
	    // reports the end.
	    loadNext();
	}
	protected void initView(){
		// The footer is inflated once and reused. The handler removes it and loadNext adds it
		// back.
		loadingView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spot_list_loading, null);
		lvSpot =  (ListView) findViewById(R.id.lv_pop_spots);
		lvSpot.addFooterView(loadingView);
		lvSpot.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adaptView, View view, int iIndex,
					long lindex) {
				Log.i(TAG, "item clicked!!!");

			}

		});

		
		adapter = new SpotAdapter();
		lvSpot.setAdapter(adapter);		
		lvSpot.setOnScrollListener(this);

		// A single player serves the whole activity. It is reset between tracks and released in
		// onDestroy.
		mediaPlayer=new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			// Clears the playing row and resets the player to idle, so the next play() can set a
			// new source.
			public void onCompletion(MediaPlayer arg0) {
				try{
					curPos = -1;
					bPause = false;
					mediaPlayer.reset();
					adapter.notifyDataSetChanged();
				}catch(Exception e){

				}
			}
		});
		spinner = (Spinner) findViewById(R.id.spinner);
		// The spinner entries are AudioTourActivity.spotTypes, so the selected position indexes
		// that array in MyOnItemSelectedListener.
		SpinnerAdapter typeAdapter = new SpinnerAdapter(this.getApplicationContext(), AudioTourActivity.spotTypes);
		spinner.setAdapter(typeAdapter);
		spinner.setSelection(0);
		myOnItemSelectedListener = new MyOnItemSelectedListener();
		spinner.setOnItemSelectedListener(myOnItemSelectedListener);

	}	
	
	/**
	 * Polls once a second, forever. It re-sorts with Sort and redraws whenever the shared location
	 * object differs from the last one seen.
	 */
	private TimerTask refreshTask = new TimerTask() {
		@Override
		public synchronized void run() {
			while(true){
				try {
					if(lastLocation == null){
						lastLocation = AudioTourActivity.currentLocation;
					}
					// This compares references, so a new Location object at the same coordinates
					// also causes a re-sort.
					if(lastLocation != null && lastLocation != AudioTourActivity.currentLocation){
						Collections.sort(listSpot, new Sort());
						lastLocation = AudioTourActivity.currentLocation;
						adapter.notifyDataSetChanged();
					}
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		

	};

	/**
	 * listview滚动状态改变
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	
	}
	
	
	/**
	 * Called on every scroll and layout. When the adapter already covers the whole list it sends
	 * LOADEND, which only removes the footer. Otherwise it starts the next page once the visible
	 * rows reach the adapter's count.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		//如果itemCount为0则不处理
		if (totalItemCount > 0 && listSpot!=null ) {
			//当adapter中的listSize>=总数时，就不需要再加载了
			if (adapter.getCount() >= listSpot.size()) {
				//可用Handler设置提示
				Message msg  = handler.obtainMessage();
				msg.what = LOADEND_LISTVIEW;
				msg.sendToTarget();
			} else if (adapter.getCount() == firstVisibleItem + visibleItemCount) {
				//如果没在子线程中处理
				if (!loadRunnable.isLoading()) {
					//开始加载下一页
					loadNext();
				}
			}
		}
	}
	
	/**
	 * 加载下一页
	 */
	private void loadNext() {
		// initView has added the footer already on the first load.
		if (lvSpot.getFooterViewsCount() == 0)
			lvSpot.addFooterView(loadingView);
		// Each call starts a new Thread on the same LoadRunnable, so isLoading always reports the
		// most recent run.
		new Thread(loadRunnable).start();
	}
	
	
	/**
	 * Created while the activity is built on the main thread, so messages from the loader and from
	 * click listeners are handled there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_LISTVIEW:
				// The redraw lets getCount pick up the new iCurrent. The footer goes away until
				// the next loadNext.
				adapter.notifyDataSetChanged();
				if(lvSpot != null){
					lvSpot.removeFooterView(loadingView);
				}
				break;
			case LOADERROR_LISTVIEW:
				// msg.obj carries the String given to onLoadDataError.
				Toast.makeText(PopSpotMapActivity.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				if(lvSpot != null){
					lvSpot.removeFooterView(loadingView);
				}
	
				break;
			// SHOW_PLAY and SHOW_PAUSE only redraw the rows so the play and pause buttons follow curPos and
			// bPause.
			case DetailSpotActivity.SHOW_PLAY:					
				Log.i(TAG, "handle: show_play");
				adapter.notifyDataSetChanged();														  							
				break;
			case DetailSpotActivity.SHOW_PAUSE:
				Log.i(TAG, "handle: show_pause");
				adapter.notifyDataSetChanged();
				break;
			// curPos is set by the row's click listener before COMPASS_START or GOMAP is sent, so
			// getElement(curPos) names the tapped spot.
			case DetailSpotActivity.COMPASS_START:					
				Log.i(TAG, "handle: COMPASS_START");								
				Bundle bundle = new Bundle();
				// The spot is passed under "cur_spot", and finish() then closes this list.
				bundle.putSerializable("cur_spot", (Serializable) getElement(curPos));								
				Intent ia = new Intent(getApplicationContext(),CompassActPage.class);
				ia.putExtras(bundle);								
				startActivity(ia);
				PopSpotMapActivity.this.finish();								
				break;	
				
			case DetailSpotActivity.GOMAP:
								
				Log.i(TAG, "handle: GOMAP");								
                
				// The first broadcast asks the tab host to switch to the map. The second sends the
				// spot's lat and lon for GuideMapActivity's search.
				Intent broadcast = new Intent(BrowserTabActivity.SetMapAction);
				getApplicationContext().sendBroadcast(broadcast);
				
	    		SpotPlace spot = (SpotPlace) getElement(curPos);
	    		Intent i = new Intent(GuideMapActivity.SearchAction);    	        						         					
				i.putExtra("lat",spot.getLat());
				i.putExtra("lon",spot.getLon());								

				getApplicationContext().sendBroadcast(i);
				
				PopSpotMapActivity.this.finish();
                
				break;
			case LOADEND_LISTVIEW:
				// removeFooterView simply returns false when the footer is already gone, so
				// repeated LOADEND messages do no harm.
				lvSpot.removeFooterView(loadingView);																	
				break;
	
			}
		}
	

		
	};// 创建消息传递
	
	
    /**
     * Runs on the loader thread and hands its results to the handler as messages.
     */
    private ILoadListData loadListData = new ILoadListData() {
		
		@Override
		public void onLoadDataError(String errorMsg) {
			Message msg = handler.obtainMessage();
			msg.what = LOADERROR_LISTVIEW;
			msg.obj = errorMsg;
			msg.sendToTarget();
		}
		
		@Override
		public void onLoadDataComplete(int current) {
			// A completion whose count equals iCurrent sends nothing, so the same value reported
			// twice causes no redraw.
			if (current != iCurrent) {
				//更新当前页
				iCurrent = current;
				//发送更新消息
				Message msg = handler.obtainMessage();
				msg.what = UPDATE_LISTVIEW;
				msg.sendToTarget();
			}
		}
	};
	

	
	/**
	 * iCurrent is the start of the last page loaded. getSize shows iCurrent + iPageSize rows,
	 * capped at the list size.
	 */
	private int iCurrent = 0;
	private int iPageSize = 8;
	
	/**
	 * adapter中的items总数
	 * @return
	 */
	private int getSize() {
		// The row count is min(iCurrent + iPageSize, listSpot.size()), or 0 for a null or empty
		// list. With iCurrent 0 and 20 spots this gives 8, and with 5 spots it gives 5.
		return (listSpot == null ? 0 : listSpot.size() > 0 ? iCurrent + iPageSize>listSpot.size()?listSpot.size():iCurrent + iPageSize : 0);
	}
	
	/**
	 * 获取下标index指向的item
	 * @param index
	 * @return
	 */
	private Object getElement(int index) {		
		// Returns null for -1, for any out-of-range index and for a null list. Callers that cast
		// the result must have a valid position.
		Object result = null;
		if (listSpot != null &&index >= 0 && index < listSpot.size()) {
			result = listSpot.get(index);
		}
		return result;
	}
	
	
	/**
	 * Callback pair through which LoadRunnable reports a new row count or an error.
	 */
	interface ILoadListData {
		public void onLoadDataComplete(int current);
		public void onLoadDataError(String errorMsg);
	}
	
	/**
	 * 加载下一页数据
	 *
	 */
	class LoadRunnable implements Runnable {
		
		/**
		 * Plain field read from the UI thread and written from loader threads.
		 */
		private boolean isloading = false;
		
		public boolean isLoading() {
			return isloading;
		}
		
		@Override
		public void run() {
			//注意并非线程安全
			isloading = true;
			try {
				//加载休眠
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				isloading = false;
			}
			
			// Example with 20 spots: iCurrent 0 gives 8, then iCurrent 8 gives 16, then 16 + 8 =
			// 24 is at least 20, so LOADEND is sent. getSize then caps 24 at 20 and every row is
			// shown.
			if (listSpot==null || iCurrent + iPageSize>=listSpot.size()) {
				Message msg  = handler.obtainMessage();
				msg.what = LOADEND_LISTVIEW;
				msg.sendToTarget();
				return;
			}			
			// The guard above makes this iCurrent + iPageSize.
			int i = iCurrent + iPageSize<listSpot.size()?iCurrent + iPageSize:listSpot.size();

			//发送消息
			loadListData.onLoadDataComplete(i);
		}
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// After release the player cannot be used again, so this belongs in onDestroy only.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
		}
		
	}

	/**
	 * 播放MP3
	 * 
	 * @param strMp3
	 */
	public void play(String strMp3, int Pos) {
		Log.i(TAG, "play: mp3= "+ bPause +" " + strMp3);

		// The first call creates the preparing thread. Later calls either resume or reset and
		// start a new thread.
		if (playerThread == null) {
			playerThread = new PlayerThread();
			playerThread.setMP3(strMp3);
			playerThread.start();
		} else {
			// Resumes from the paused point only when the same row is tapped again. A different
			// row reloads from the start.
			if (bPause == true && Pos == lastPos ) {
				mediaPlayer.start();
			} else {
				Log.i(TAG,"reset called ");
				mediaPlayer.reset();
				// A Thread can be started only once, so each later track gets a new one and
				// the clip is prepared off the UI thread.
				playerThread = new PlayerThread();
				playerThread.setMP3(strMp3);
				playerThread.start();
			}
		}
		// Remembers the row for the next resume check and marks the track as playing.
		lastPos = Pos;
		bPause = false;
	}

	/**
	 * 暂停MP3
	 */
	public void pause() {
		Log.i(TAG, "pause");
		// bPause is set even when nothing is playing, so the row falls back to its play button.
		bPause = true;
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}
	}

	/**
	 * stop() followed by reset() returns the player to idle, ready for a new data source.
	 */
	public void stop() {
		bPause = false;
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
		}
	}
	/**
	 * Clears the highlighted row and returns the player to idle. onResume calls it because onPause
	 * may have stopped a clip.
	 */
	private void  resetView(){
		this.curPos = -1;
		bPause = false;		
		mediaPlayer.reset();
		adapter.notifyDataSetChanged();
	}
/**
 * Bearing in whole degrees (0 north, 90 east) from the location to the spot. It splits the offset
 * into an east-west and a north-south ground distance and passes both to getAngle. A null location
 * gives 0.
 */
public static int directionAngle(Location currlocation ,SpotPlace currSpotPlace)
{
	
	if( null == currlocation ){
		return 0;
	} 
	double xCurrValue  = currlocation.getLongitude();
	double yCurrValue = currlocation.getLatitude();
	float [] results1 = new float[1];
    
    double xLongCurr = 0; 
    double yLanCurr = 0;
    double xLongDest = 0; 
    double yLanDest = 0;
    
    double dX = 0, dY  =0 , alpha = 0;
    
    // The east-west leg runs along the spot's latitude, from the current longitude to the spot's
    // longitude.
    xLongCurr = xCurrValue;
    yLanCurr =  currSpotPlace.getLat();
    xLongDest = currSpotPlace.getLon();
    yLanDest =  currSpotPlace.getLat();
    
    Location.distanceBetween(yLanCurr, xLongCurr, yLanDest, xLongDest, results1);
    			    
    dX = results1[0];
    
    // Negative when the spot lies west, because distanceBetween always returns a non-negative
    // distance.
    if( xLongDest < xLongCurr ){
    	dX = - dX;
	 }
    
    // The north-south leg runs along the spot's longitude, from the current latitude to the spot's
    // latitude. It is negative when the spot lies south.
    xLongCurr = currSpotPlace.getLon();
    yLanCurr =  yCurrValue;
    xLongDest = currSpotPlace.getLon();
    yLanDest =  currSpotPlace.getLat();
    
    Location.distanceBetween(yLanCurr, xLongCurr, yLanDest, xLongDest, results1);
    		    
    dY = results1[0];
    
    if( yLanDest < yLanCurr ){
    	dY = -dY;
    }   
    
    // Example: a spot 100 m east and 100 m north gives dX 100 and dY 100, so the bearing is 45.
    alpha = getAngle(dX, dY);  
	 
    return (int)alpha;
    		
}
/**
 * Repeats the calculation in directionAngle but returns debug text with both legs and the angle,
 * or "" for a null location.
 */
public static String directionAngleString(Location currlocation ,SpotPlace currSpotPlace)
{
	
	if( null == currlocation ){
		return "";
	} 
	double xCurrValue  = currlocation.getLongitude();
	double yCurrValue = currlocation.getLatitude();
	float [] results1 = new float[1];
    
    double xLongCurr = 0; 
    double yLanCurr = 0;
    double xLongDest = 0; 
    double yLanDest = 0;
    
    double dX = 0, dY  =0 , alpha = 0;
    
    xLongCurr = xCurrValue;
    yLanCurr =  currSpotPlace.getLat();
    xLongDest = currSpotPlace.getLon();
    yLanDest =  currSpotPlace.getLat();
    
    Location.distanceBetween(yLanCurr, xLongCurr, yLanDest, xLongDest, results1);
    			    
    dX = results1[0];
    
    if( xLongDest < xLongCurr ){
    	dX = - dX;
	 }
    
    xLongCurr = currSpotPlace.getLon();
    yLanCurr =  yCurrValue;
    xLongDest = currSpotPlace.getLon();
    yLanDest =  currSpotPlace.getLat();
    
    Location.distanceBetween(yLanCurr, xLongCurr, yLanDest, xLongDest, results1);
    		    
    dY = results1[0];
    
    if( yLanDest < yLanCurr ){
    	dY = -dY;
    }   
    
    alpha = getAngle(dX, dY);  
	 
    return "dX=" + (int)dX + " dY=" + (int)dY + " ang=" + (int)alpha;
    		
}
    
    /**
     * Turns east (dX) and north (dY) offsets into a compass bearing from 0 to 360. With dY zero it
     * returns 90 for east (dX of zero included) and 270 for west.
     */
    public static double getAngle(double dX, double dY){
    	
    	double alpha = 0; 
    	
    	if(dY == 0)
    	{
    		if( dX >= 0  )
    		{
    			return 90;
    		}else{
    			return 270;
    		}
    	}
    	// Reference angle from the north-south axis, between 0 and 90 degrees.
    	alpha = Math.abs(Math.atan( Math.abs(dX/dY)) * 180 / 3.14159);  	 
    		 
    	
    
        if( dX >= 0  && dY > 0  )
    	{
               alpha = 0 + alpha;
        }else if( dX >= 0 && dY < 0    )
        {
        	// Example: dX 100, dY -100 gives 180 - 45 = 135 (southeast). The next two branches
        	// give 225 for (-100, -100) and 315 for (-100, 100).
        	alpha = (180 - alpha);
        }else if( dX < 0  && dY < 0 )
        {
        	alpha = (180 + alpha);
        }else if( dX < 0  && dY > 0 )
        {
        	alpha = (360 - alpha);
        }else
		{
			alpha = 0;
		}
        
        return alpha;
    }
    
	/**
	 * Rebuilds listSpot for the chosen type and redraws. iCurrent keeps its value, so the new list
	 * shows as many rows as paging had reached.
	 */
	public class MyOnItemSelectedListener implements OnItemSelectedListener {

    	public void onItemSelected(AdapterView<?> parent,
        View view, int pos, long id) {   		
    		Log.v(TAG, "pos = " + pos);
            Map<String,SpotType> spotTypeFilter = new HashMap<String,SpotType>();
            spotTypeFilter.put(""+AudioTourActivity.spotTypes[pos].getType(),AudioTourActivity.spotTypes[pos]);
            if(listSpot != null){
            	// The old list is emptied before it is replaced by the freshly parsed one.
            	listSpot.clear();
            	listSpot = null;
            }
       		// Can yield null. getSize then reports 0 rows.
       		listSpot = FileHandler.parseSpotsInfoByFilter(spotTypeFilter);
       	    if(listSpot != null)
    	    {
            	Log.v(TAG, "Create AudioTourActivity.currentLocation =   "+AudioTourActivity.currentLocation);
    			// Sort measures live distances from the shared location instead of the stored
    			// ones. Without a fix every pair compares equal, and the stable sort keeps the
    			// parsed order.
    			Collections.sort(listSpot, new Sort());

    	    }
       	adapter.notifyDataSetChanged();


      }

    		
      public void onNothingSelected(AdapterView<?> parent) {
          // Keeps the spinner shown when its selection goes empty.
          parent.setVisibility(View.VISIBLE);
      }
	    

	}
	

	/**
	 * Orders spots nearest first by distances computed from AudioTourActivity.currentLocation at
	 * each comparison. Example: 50 m against 120 m gives -1, so the 50 m spot comes first.
	 */
	class Sort implements Comparator<SpotPlace>
	{
		public int compare(SpotPlace sp1,SpotPlace sp2) {		    		

			int retval=0;		    	
			if(AudioTourActivity.currentLocation != null){
				float[] results1 = new float[1];
				android.location.Location.distanceBetween(AudioTourActivity.currentLocation.getLatitude(),AudioTourActivity.currentLocation.getLongitude(),
						sp1.getLat(), sp1.getLon(), results1);
				float[] results2 = new float[1];
				android.location.Location.distanceBetween(AudioTourActivity.currentLocation.getLatitude(),AudioTourActivity.currentLocation.getLongitude(),
						sp2.getLat(), sp2.getLon(), results2);
				Log.i(TAG,"current loc.lat="+AudioTourActivity.currentLocation.getLatitude() + ", loc.lon="+ AudioTourActivity.currentLocation.getLongitude() + "results1=" + results1[0] + ", results2="+results2[0]);
				if(results2[0]-results1[0]>0){
					retval = -1;
				}else if (results2[0]-results1[0]<0){
					retval = 1;
				}else{
					retval = 0;
				}	
			}else{
				Log.i(TAG,"AudioTourActivity.currentLocation = null");
			}	
			return retval;

		}		
	}
	
	/**
	 * Orders by the distance stored with updateDistance, nearest first. Example: 30 against 45
	 * gives -1.
	 */
	class SortDistance implements Comparator<SpotPlace>
	{
		public int compare(SpotPlace sp1,SpotPlace sp2) {		    		

			return sp1.getDistance()-sp2.getDistance()>0?1:sp1.getDistance() - sp2.getDistance()<0?-1:0;

		}		
	}


	/**
	 * Caches a row's child views in its tag, so recycled rows skip findViewById.
	 */
	public class ViewHolder{
		private ImageView ivIco;
		private TextView tvTitle;
		private TextView tvDistance;
		private ImageButton ibGomap;
		private ImageButton ibPlay;
		private ImageButton ibPause;
		private ImageButton ibDisable;
		private AdvViewSM vView;
	}

	/**
	 * Shows the first getSize() spots. Its count grows as pages load and drops to 0 when the list
	 * is null.
	 */
	public class SpotAdapter extends BaseAdapter {
		private LayoutInflater inflater = null; 

		public int getCount() {
			return getSize();
		}			
		public Object getItem(int index) {
			return getElement(index);	
		}
		/**
		 * The id is the position, which changes whenever the list is re-sorted.
		 */
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// getCount never exceeds the list size, so this position is inside the list.
			SpotPlace info = (SpotPlace) getElement(position);
			ViewHolder holder = null;

			// A new row is inflated and wired once. Recycled rows reuse the holder in their tag.
			if(convertView == null){
				if (inflater == null) {
					inflater = (LayoutInflater) getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
				}
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.pop_spot_map_item, null);		
				holder.ivIco = (ImageView)convertView.findViewById(R.id.iv_ico);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_spot_tile);
				holder.tvTitle.setTextSize(DefinitionAdv.iFontSubTitle);
				holder.tvDistance = (TextView)convertView.findViewById(R.id.tv_distance);
				holder.tvDistance.setTextSize(DefinitionAdv.iFontSubTitle);
				holder.ibPlay = (ImageButton)convertView.findViewById(R.id.ib_plays);
				holder.ibDisable = (ImageButton)convertView.findViewById(R.id.ib_disable);
				holder.ibPause = (ImageButton)convertView.findViewById(R.id.ib_pauses);
				holder.ibGomap = (ImageButton)convertView.findViewById(R.id.ib_gomap);
				holder.vView =  (AdvViewSM)convertView.findViewById(R.id.v_view);

				holder.vView.initMe(DefinitionAdv.iCompassSize,DefinitionAdv.iCompassSize);   
				Log.v(TAG, "DefinitionAdv.iCompassSize = "+DefinitionAdv.iCompassSize);
				convertView.setTag(holder);
				
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			// Rows marked "0" for audio show the disabled button in place of play.
			if(info.getWithaudio().equals("0")){//Disable
				holder.ibDisable.setVisibility(View.VISIBLE);
				holder.ibPlay.setVisibility(View.GONE);				
			}else{
				holder.ibDisable.setVisibility(View.GONE);
				holder.ibPlay.setVisibility(View.VISIBLE);	
				
			}

			Bitmap bmp = null;
			try{						
				// decodeFile returns null for a missing or unreadable icon, which clears the
				// image.
				bmp = BitmapFactory.decodeFile(
						DefinitionAdv.SUMMERPALACE_SPOT_PATH+ info.getFoldername() +"/" +DefinitionAdv.SUMMERPALACE_SPOT_ICO);
				
			}catch(Exception e){
				Log.e(TAG, e.getMessage());
			}
			holder.ivIco.setImageBitmap(bmp);			
			holder.tvTitle.setText(info.getName());	
			if(AudioTourActivity.currentLocation != null){				
				float[] results1 = new float[1];
				// Straight-line distance in metres from the shared location to the spot.
				android.location.Location.distanceBetween(AudioTourActivity.currentLocation.getLatitude(),AudioTourActivity.currentLocation.getLongitude(),
						info.getLat(), info.getLon(), results1);	
				int iAngle = directionAngle(AudioTourActivity.currentLocation,info);
				int iAngleRelative = iAngle;
				
				String strTmp = "";
				if(GuideMapActivity.bDebug)
				{
					strTmp = directionAngleString(AudioTourActivity.currentLocation,info) + "\r\n comp " + iAngleCompass;
					holder.tvDistance.setLines(4);
				}else
				{
					holder.tvDistance.setLines(1);
				}
			
				// The arrow shows the bearing relative to the heading, wrapped into 0 to 360.
				// Example: bearing 30 with heading 350 gives -320, then 40.
				iAngleRelative = iAngleRelative - iAngleCompass;
				if(iAngleRelative < 0)
					iAngleRelative = iAngleRelative + 360;			

				// Shows distance, the optional debug text and the absolute bearing after "N".
				holder.tvDistance.setText(" ("+OtherUtil.FormatDistance(results1[0])+" "+ strTmp + " N" + iAngle + ")");
				holder.vView.setAngle(iAngleRelative);
			}else{
				holder.tvDistance.setText("(Unknown)");
			}				

			// Only the row at curPos, while not paused, shows pause. Every other row shows play.
			if(curPos == position ){
				if(bPause == false ){
					holder.ibPlay.setVisibility(View.GONE);
					holder.ibPause.setVisibility(View.VISIBLE);
				}else{
					holder.ibPlay.setVisibility(View.VISIBLE);
					holder.ibPause.setVisibility(View.GONE);
				}								
			}else{
				holder.ibPlay.setVisibility(View.VISIBLE);
				holder.ibPause.setVisibility(View.GONE);
			}
			// Checked again because the curPos branch above may have made play visible on a row
			// without audio.
			if(info.getWithaudio().equals("0"))
				holder.ibPlay.setVisibility(View.GONE);

			// Listeners are rebound on every call because a recycled row now stands for a
			// different position.
			holder.ibPlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					curPos = position;
					SpotPlace info = (SpotPlace) getElement(position);
					// Only spots of type 1 react. For other types curPos is set but no audio
					// starts and no redraw is sent.
					if (info.getType() == 1) {
						String strAudio = DefinitionAdv.SUMMERPALACE_SPOT_PATH + info.getFoldername() + "/" + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
						File f = new File(strAudio);

						if( f.exists() )
						{
							// A local file under the spot's folder is preferred over streaming.
							play(strAudio, position);
						}else{
							// no local file: stream it when a data connection is available
							WifiUtil wm = new WifiUtil(PopSpotMapActivity.this);
							if(wm.dataConnect()){	
								String strWeb = DefinitionAdv.BASE_URL + DefinitionAdv.SUMMERPALACE_SPOT_NAME + info.getFoldername() + "/" + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
								Log.v(TAG, "strWeb = " + strWeb);
								play(strWeb, position);
								
								// The download dialog appears at most once, because the static
								// flag stays set afterwards.
								if(!DefinitionAdv.bDownReminder){
									DefinitionAdv.bDownReminder = true;
									DownloadUIMain dialog  = new DownloadUIMain(PopSpotMapActivity.this);
									dialog.show();
								}
							}else{
								// Clears curPos so the redraw below shows play rather than pause.
								curPos = -1;
								Toast.makeText(getApplicationContext(), getString(R.string.data_disconnect), Toast.LENGTH_SHORT).show();											
							}
						}
						// The handler redraws, and curPos decides which row shows pause.
						handler.sendEmptyMessage(DetailSpotActivity.SHOW_PLAY);	

					}										
				}

			});

			holder.ibPause.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks this row as current so its play button returns after the redraw.
					curPos = position;
					pause();
					handler.sendEmptyMessage(DetailSpotActivity.SHOW_PAUSE);
				}

			});
			
			holder.ibGomap.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// curPos must be set before GOMAP, since the handler reads the spot from it.
					curPos = position;
					handler.sendEmptyMessage(DetailSpotActivity.GOMAP);
				}

			});
			
			holder.vView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The arrow and the icon both open the compass for this spot.
					curPos = position;
					handler.sendEmptyMessage(DetailSpotActivity.COMPASS_START);					
				}
				
			});
			
			holder.ivIco.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					curPos = position;
					handler.sendEmptyMessage(DetailSpotActivity.COMPASS_START);					
				}
				
			});

			return convertView;
			
		}
	}

	/**
	 * Loads and starts one track on the shared player. A new thread is needed for each track.
	 */
	class PlayerThread extends Thread {
		private String mp3;

		public PlayerThread() {

		}
		public void setMP3(String strmp3) {
			mp3 = strmp3;
		}
		public String getMP3() {
			return mp3;
		}
		@Override
		public void run() {
			try {
				// setDataSource takes either a local path or a stream URL, as play() passes both.
				mediaPlayer.setDataSource(mp3);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IllegalStateException e) {
				mediaPlayer.reset();
				mediaPlayer.start();
			} catch (IOException e1) {
				e1.printStackTrace();
				// Clears the current row after a failure, but no redraw is sent from here.
				curPos = -1;
			}
			catch (Exception e) {
				e.printStackTrace();
				curPos = -1;
			}
		}
	}

	@Override
	public void onResume() {		
		super.onResume();	   
	    // Starts each visit with no highlighted row and an idle player.
	    resetView();	
		mSensorManager.registerListener(mListener,
	    mSensor,
	    SensorManager.SENSOR_DELAY_NORMAL);    
	}
    
	@Override
	public void onPause(){
		super.onPause();
		// The sensor is off while the list is hidden, so no re-sorts or redraws happen then.
		mSensorManager.unregisterListener(mListener);
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				// A playing clip is stopped; onResume reuses the player and onDestroy releases it.
				mediaPlayer.stop();
			}
		}	   		
	}	 
    
	@Override
	protected void onStop(){
		Log.v("myring","onStop");
		if (Config.DEBUG) Log.d(TAG, "onStop");
		super.onStop();
	}
    
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the cases in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.menu_add_spot);
		menu.add(0, 1, 0, R.string.menu_adjust_spot);
		menu.add(0, 2, 0, R.string.menu_adjust_spot_offline);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, unknown ids included.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 0:
			Intent addSpotIntent = new Intent(getApplicationContext(),
					AddSpotActivity.class);	
			startActivity(addSpotIntent);			
			break;
	
		case 1:
			// Option 1 only shows a notice.
			String strMsg = getResources().getString(R.string.txt_release_soon);
			Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();
			break;
	
		case 2:
			String strTitle = getResources().getString(R.string.txt_dialog_title);
			strMsg = getResources().getString(R.string.txt_dialog_msg_calibration);
			dialogMsg(strTitle, strMsg);
			break;		
		}
		return true;
	}
     
	/**
	 * Shows a one-button message dialog. The button's empty listener leaves the dialog to close by
	 * itself.
	 */
	public void dialogMsg(String strTitle, String strMsg){
		new AlertDialog.Builder(PopSpotMapActivity.this)
		.setTitle(strTitle)
		.setMessage(strMsg)
		.setIcon(R.drawable.icon_tiny)		
		.setPositiveButton(getResources().getString(R.string.txt_exit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {		
			}
		})
		.show();
	}	    	    
    
}

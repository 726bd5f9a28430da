/*
 * Shows one spot: a compass needle turned toward it, the distance to it, a gallery of its local
 * images, its text description and playback of its audio clip. The spot arrives as a serialized
 * extra, and onCreate wires every view from it. The orientation listener is registered in onResume
 * and removed in onStop. It computes the needle angle and posts it through the main-thread
 * handler, which redraws the compass view. The play and pause buttons drive play() and pause(),
 * which share the player field and the bPause flag with AudioAsyncTask. That task prepares and
 * starts a new player off the main thread and signals the handler when the clip ends.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Config;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.download.WifiUtil;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.OtherUtil;
import com.alnora.bwg.utils.SpotPlace;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

public class CompassActPage extends Activity {    
    private static final String TAG = "CompassActPage";
    public  Boolean isRecording = false;
    private boolean bNotYetPrepared = true;
    private long lStartTime = 0;
    private MediaRecorder mMediaRecorder = null;  
    private String strFilePath = "";
    private File home = null;
    private File path = null; 
    private String tempFName = "recaudio_";
    private String recordFName = "rec";
    private float fMaxSound = 30000.0f;
    
    int iTimerUnit = 100;
    
    private SpotPlace curSpotPlace;
        
    private AdvView vView;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private Paint mPaint = new Paint();
    private Path mPath = new Path();
    /**
     * False until a sensor event finds the compass view laid out with a non-zero width; until
     * then, events only size the view instead of turning the needle.
     */
    private boolean bSet = false;
    public TextView tv_spot_name;
    public TextView tv_distance;
    private ImageButton mBtnGotoMap;
    private boolean mAnimate;
    Handler handler;
    Timer timer;
    
    private ScrollView sView;
    private MyGallery myGallery;    
    private int myposition = 0;
    private String strContentView = "";
    private String strImageView = "";
    private String strTxtContent = "";
    private ArrayList<String> list;
    private File[] files;
    /**
     * Index of the selected gallery item; it indexes files, which holds only the images found on
     * disk.
     */
    private int miCurIndex;
    /**
     * Count of image names listed for the spot, including names whose file is missing, so with
     * five names and three files the counter reaches at most 3/5.
     */
    private int miTotalNum;
    public TextView tv_content;
    private TextView tvIndiceInfo;
    private Button btnSwitch;
    /**
     * Created on the first play and kept afterwards; play() starts another task only when player
     * has been set to null.
     */
    private AudioAsyncTask audioTask;
    private Thread thread;
    private ImageButton btnPlay;
    private ImageButton btnPause;
    private ImageButton btnDisable;
    /**
     * Replaced by each AudioAsyncTask and set to null by its completion listener; a pause() before
     * any playback resets the instance made in onCreate.
     */
    private MediaPlayer player;
    /**
     * True after pause() paused a playing clip; the next play() then resumes the same player
     * rather than starting a new task.
     */
    private boolean bPause;
    private String imgPath;
    private String imgRoot;
    
    /**
     * Reads the spot from the "cur_spot" extra and builds the page from it; everything beyond the
     * name label is set up only when the spot has a non-empty name, otherwise the label shows
     * "error".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compass);
        
        Bundle bundle = getIntent().getExtras();
        
        if(bundle != null)
        {
        	curSpotPlace = (SpotPlace)bundle.getSerializable("cur_spot");   	
        }
        
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        vView = (AdvView) findViewById(R.id.v_view);
        Log.v("myring", "init vView.getWidth() = " + vView.getWidth());
        Log.v("myring", "init vView.getHeight() = " + vView.getHeight());
        // Views are not laid out yet during onCreate, so these sizes are normally zero; the sensor
        // listener calls initMe again once the width is known.
        vView.initMe(vView.getWidth(), vView.getHeight());
        tv_spot_name = (TextView)this.findViewById(R.id.tv_spot_name);
        String strSpotname = curSpotPlace.getName();
        if(strSpotname != null && strSpotname.length() > 0){
        	tv_spot_name.setText(strSpotname);	
        	
        	tv_distance = (TextView) this.findViewById(R.id.tv_distance);
        	mBtnGotoMap = (ImageButton) this.findViewById(R.id.ib_gotomap);
        	mBtnGotoMap.setOnClickListener(new View.OnClickListener(){

        		public void onClick(View arg0) {
				
        			// Two broadcasts are sent before the page closes: first SetMapAction, then
        			// GuideMapActivity's search action carrying the spot's latitude and longitude.
        			Intent setMapIntent = new Intent(BrowserTabActivity.SetMapAction);
        			sendBroadcast(setMapIntent);
				
        			Intent intent = new Intent(GuideMapActivity.SearchAction);
        			intent.putExtra("lat", curSpotPlace.getLat());
        			intent.putExtra("lon", curSpotPlace.getLon());
        			sendBroadcast(intent);				
								
        			finish();
        		}        	
        	});
        
        	btnPlay = (ImageButton) findViewById(R.id.ib_play);
        	btnPlay.setOnClickListener(new View.OnClickListener() {			
        		@Override
        		public void onClick(View arg0) {
        			Log.i(TAG, "handle: show_play");
        			btnPlay.setVisibility(View.GONE);
        			btnPause.setVisibility(View.VISIBLE);				
        			playAudio();
        		}
        	});
        	btnPause = (ImageButton) findViewById(R.id.ib_pauses);
        	btnPause.setOnClickListener(new View.OnClickListener() {			
        		@Override
        		public void onClick(View arg0) {
        			Log.i(TAG, "handle: show_play");
        			btnPause.setVisibility(View.GONE);
        			btnPlay.setVisibility(View.VISIBLE);				
        			pause();
        		}
        	});        
        	btnDisable = (ImageButton) findViewById(R.id.ib_disable);       
        	// Spots whose type is not 1 show the disabled button in place of the play button.
        	if(curSpotPlace.getType()!=1){
        		btnDisable.setVisibility(View.VISIBLE);
        		btnPlay.setVisibility(View.GONE);
        	}        	
        	handler = new Handler() {
        		public void handleMessage(Message msg) {
        			// PREVIEW_END comes when the clip ends and UPDATE_SECOND_PROGRESS on playback progress; any other
        			// msg.what is the needle angle in whole degrees. The views are changed
        			// through this handler, which is created on the main thread.
        			if (msg.what == DetailSpotActivity.PREVIEW_END) {
        				btnPause.setVisibility(View.GONE);
        				btnPlay.setVisibility(View.VISIBLE);
        				return;
        			}
        			if (msg.what == DetailSpotActivity.UPDATE_SECOND_PROGRESS) return;
        			int iAngle = msg.what;
        			vView.setAngle(iAngle);
        			vView.invalidate();	            
        		}
        	};
                             	                	                
        	player = new MediaPlayer();
        
        	bPause = false;
        
        	miCurIndex = 0;
        	myposition = miCurIndex;                
        
        	// Local directory holding the spot images; imgRoot is the matching location built on
        	// BASE_URL.
        	imgPath = DefinitionAdv.SUMMERPALACE_PATH + DefinitionAdv.SUMMERPALACE_SPOT_IMAGE_PATH;
        	imgRoot = DefinitionAdv.BASE_URL + DefinitionAdv.SUMMERPALACE_NAME + DefinitionAdv.SUMMERPALACE_SPOT_IMAGE_PATH;
        	String strCurRootPath = DefinitionAdv.SUMMERPALACE_SPOT_PATH + curSpotPlace.getFoldername() + "/";
        	// Image names come from the images file inside this spot's folder.
        	list = FileHandler.parseImages(strCurRootPath + DefinitionAdv.SUMMERPALACE_SPOT_IMAGES_FILE, "");
        	miTotalNum = list.size();
        	File[] filesTmp = new File[list.size()];
        	int iCount = 0;
        	// Two passes keep only the names whose file exists, in listed order: for names a, b,
        	// c, d with b missing, filesTmp becomes [a, null, c, d] and files becomes [a, c, d].
        	for (int i = 0; i < list.size(); i++) {
        		String strFilePath = imgPath + list.get(i);
        		File file = new File(strFilePath);	
        		if(file.exists())
        		{
        			filesTmp[i] = file;
        			iCount++;
        		}
        	}
        	files = new File[iCount];
        	iCount = 0;
        	for (int i = 0; i < filesTmp.length; i++) {
        		if(filesTmp[i] != null)
        		{
        			files[iCount] = filesTmp[i];
        			iCount++;
        		}
        	}
       
        	ImageFileAdapter adapter = new ImageFileAdapter(this,files);     
        	myGallery=(MyGallery) this.findViewById(R.id.gallery);
        	myGallery.setFadingEdgeLength(0);
        	// A negative spacing makes neighbouring gallery items overlap by 100 pixels.
        	myGallery.setSpacing(-100);
        	myGallery.setAdapter(adapter);        
        	myGallery.setSelection(miCurIndex);//set default selected item.
        	myGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        		public void onItemSelected(AdapterView<?> parent, View view,
        				int position, long arg3) {
        			Log.v("CompassActPage", "onItemSelected = " + position);
        			// The toast fires on the last existing image, files.length - 1, which comes
        			// before the listed total when some files are missing.
        			if (position == (files.length-1)) {
        				String string = getResources().getString(R.string.txt_lastimage_reached);                                                    
        				Toast.makeText(CompassActPage.this, string, Toast.LENGTH_LONG).show();
        			}
        			miCurIndex = position;
        			tvIndiceInfo.setText((position+1) + "/" + miTotalNum);
        		}
        
        		public void onNothingSelected(AdapterView<?> arg0) {}
        	});
        
        	myGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
        				long arg3) {
        			Bundle bundle = new Bundle();
        			// The tapped image's absolute path is handed to ImageLgView as "cur_image".
        			bundle.putString("cur_image", files[position].getAbsolutePath());
                
        			Intent localIntent = new Intent(CompassActPage.this, ImageLgView.class);
        			localIntent.putExtras(bundle);
        			startActivity(localIntent);
        		}
        	});
        
        	sView = (ScrollView) findViewById(R.id.ScrollViewCont);
        
        	strContentView = getResources().getString(R.string.txt_contentview);
        	strImageView = getResources().getString(R.string.txt_imageview);
        	btnSwitch = (Button) findViewById(R.id.btn_switch);
        	btnSwitch.setText(strContentView);
        	btnSwitch.setOnClickListener(new View.OnClickListener() {
			
        		@Override
        		public void onClick(View arg0) {
        			Log.i(TAG, "handle: btn_switch");
        			// The label tells which view comes next: while it reads strContentView the
        			// gallery is showing, and a click switches to the text scroll view; the next
        			// click switches back.
        			if (btnSwitch.getText().equals(strContentView)) {
        				btnSwitch.setText(strImageView);
        				sView.setVisibility(ScrollView.VISIBLE);
        				myGallery.setVisibility(View.GONE);
        				tvIndiceInfo.setVisibility(TextView.GONE);
        			} else {
        				btnSwitch.setText(strContentView);
        				sView.setVisibility(ScrollView.GONE);
        				myGallery.setVisibility(View.VISIBLE);
        				tvIndiceInfo.setVisibility(TextView.VISIBLE);
        			}
        		}
        	});
        
        	String strCurTxtPath = DefinitionAdv.SUMMERPALACE_SPOT_PATH + curSpotPlace.getFoldername() + "/" + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_FILE;
        	strTxtContent = FileHandler.getFileContent(strCurTxtPath);
        	tv_content = (TextView) findViewById(R.id.tv_content);
        	tv_content.setTextSize(DefinitionAdv.iFontText);
        	tv_content.setText(strTxtContent);
        
        	tvIndiceInfo = (TextView) findViewById(R.id.tv_countinfo);
        	// With no listed images, the counter is hidden and the text is shown at once.
        	if (miTotalNum == 0)
        	{
        		tvIndiceInfo.setVisibility(TextView.GONE);
        		sView.setVisibility(ScrollView.VISIBLE);
        	}
        	else  
        		tvIndiceInfo.setText((miCurIndex + 1) + "/" + miTotalNum);
        
        	// Without text there is nothing to switch to, so the switch button is hidden; a null
        	// result and an empty one are treated alike.
        	if (strTxtContent == null || strTxtContent.equals(""))
        	{
        		btnSwitch.setVisibility(Button.GONE);
        	}
        }else{
        	tv_spot_name.setText("error");
        }
    }
    
    /**
     * Plays the spot's audio from its local folder when the file exists. Otherwise it streams the
     * same file name from the server when WifiUtil reports a data connection. With neither,
     * nothing plays.
     */
    private void playAudio()
    {
    	SpotPlace info = curSpotPlace;
    	String strAudio = DefinitionAdv.SUMMERPALACE_SPOT_PATH + info.getFoldername() + "/" + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
    	
		File f = new File(strAudio);
		if (f.exists())
		{
			play(strAudio);
		}
		else
		{
			WifiUtil wm = new WifiUtil(this);
			if (wm.dataConnect())
			{
				String strWeb = DefinitionAdv.BASE_URL
                  + DefinitionAdv.SUMMERPALACE_SPOT_NAME
                  + info.getFoldername() + "/"
                  + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
				
				Log.v(TAG, "strWeb = " + strWeb);
				play(strWeb);
				// The flag is a static in DefinitionAdv, so the download dialog appears on the
				// first streamed play only, for as long as the flag stays true.
				if(!DefinitionAdv.bDownReminder)
				{
					DefinitionAdv.bDownReminder = true;
					DownloadUIMain dialog = new DownloadUIMain(CompassActPage.this);
					dialog.show();
				}					
			}
		} 
    }
    
    /**
     * Pauses a playing clip and marks it for resuming; if nothing is playing, the flag is cleared
     * again and any player is reset, so the next play() does not try to resume.
     */
    private void pause()
    {
    	bPause = true;
    	if (player != null && player.isPlaying()) player.pause();
    	else
    	{
    		bPause = false;
    		// the player is released and cleared once playback completes
    		if (player != null) player.reset();
    	}
    }
    
    /**
     * After a pause, the same player resumes. Otherwise a playing clip is stopped and reset, and a
     * new AudioAsyncTask starts only when none exists yet or player has been set to null. For
     * example, the first press finds audioTask null and starts a task, while a press made while
     * player is still non-null starts nothing.
     */
    private void play(String strmp3)
    {
    	Log.i(TAG, "play: mp3=" + strmp3);
    	if (bPause)
    	{
    		bPause = false;
    		player.start();
    	}
    	else
    	{
		    if (audioTask != null && player != null && player.isPlaying())
			{
		        player.stop();
		    	player.reset();
			}
			if (audioTask == null || player == null)
			{		
				Log.i(TAG, "PLAY......");
		        audioTask = new AudioAsyncTask();
		        audioTask.execute(strmp3);				
			}
    	}
	}
    
    /**
     * 
     * Listener class.
     */
    private final SensorEventListener mListener = new SensorEventListener() {
        // Turns each orientation reading into a needle angle: the bearing to the spot minus the
        // device azimuth in values[0], with negative results raised by 360. For example, a bearing
        // of 30 and an azimuth of 100.7 give -70.7, which the compound assignment truncates to the
        // int -70, and adding 360 yields 290.
        public void onSensorChanged(SensorEvent event) {            
            final float[] mValues = event.values;                       
            Message msg = null;
            
            if(bSet){
            	msg = new Message();        
                                
        		// The bearing is recomputed on every event from the static location held by
        		// AudioTourActivity.
        		int iAngle = PopSpotMapActivity.directionAngle(AudioTourActivity.currentLocation, curSpotPlace);
        		
        		Log.d(TAG, "sensorChanged north " + event.values[SensorManager.DATA_X] + ", angle " + iAngle);
        		
        		iAngle -= mValues[0];  
        		if(iAngle < 0)
        			iAngle += 360;
        		
                msg.what = iAngle;
                handler.sendMessage(msg);
                
                // Distance is refreshed only when a location fix exists; Location.distanceBetween
                // writes the result in metres into results1[0].
                float[] results1 = new float[1];
                if(AudioTourActivity.currentLocation != null)
                {
                	double xLongCurr = AudioTourActivity.currentLocation.getLongitude();
                	double yLatCurr = AudioTourActivity.currentLocation.getLatitude();
                	double xLongDest = curSpotPlace.getLon();
                	double yLatDest = curSpotPlace.getLat();
                	Location.distanceBetween(yLatCurr, xLongCurr, yLatDest, xLongDest, results1);
                	tv_distance.setText(OtherUtil.FormatDistance(results1[0]));
                }
            }else{
	            // initialize the view's size-dependent parameters once layout is complete
            	int iW = vView.getWidth();
            	int iH = vView.getHeight();
	            if(iW > 0)
	            {		            	
	            	vView.initMe(iW, iH);
	            	Log.v("myring", "init vView.getWidth() = " + vView.getWidth());
	            	Log.v("myring", "init vView.getHeight() = " + vView.getHeight());
	            	// Set only after a non-zero width, so initMe receives real sizes; later events
	            	// take the needle branch.
	            	bSet = true;
	            }
            }    
    }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    };
    
    
    @Override
    protected void onResume() {
    	if (Config.DEBUG) Log.d(TAG, "onResume");
        super.onResume();
        
        Log.v("myring", "onResume");        
        
        // SENSOR_DELAY_GAME delivers frequent readings, and each one posts a redraw; the matching
        // unregister is in onStop.
        mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }
    
    @Override
    protected void onStop() {
    	Log.v("myring", "onStop");
    	if (Config.DEBUG) Log.d(TAG, "onStop");
        mSensorManager.unregisterListener(mListener);        
        super.onStop();
    }
        
    /**
     * Sets the shared mPaint to anti-aliased black fill and returns a new Canvas with no bitmap
     * behind it; the paint settings stay on mPaint for later users.
     */
    private Canvas getDrawCanvas(int iWidth, int iHeight){
    	
    	Canvas canvas=new Canvas(); 
    	    	
    	Paint paint = mPaint;

    	canvas.drawColor(Color.WHITE);
    	paint.setAntiAlias(true);
    	paint.setColor(Color.BLACK);
    	paint.setStyle(Paint.Style.FILL);

    	int w = canvas.getWidth();
    	int h = canvas.getHeight();   
    	
    	int cx = w / 2;
    	int cy = h / 2;
    	
    	return canvas;
    }
    
    /**
     * Menu options.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
    	menu.add(0, 0, 0, R.string.menu_add_spot); 
    	menu.add(0, 1, 0, R.string.menu_adjust_spot);
    	menu.add(0, 2, 0, R.string.menu_adjust_spot_offline);
    	
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every selection returns true: id 0 opens AddSpotActivity, id 1 shows the txt_release_soon
	 * toast and id 2 shows the calibration message dialog.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		case 0:{
			Intent intent = new Intent(this, AddSpotActivity.class);
		    startActivity(intent);
		}
		break;
		
		case 1:{
			String string = getResources().getString(R.string.txt_release_soon);                                                    
			Toast.makeText(CompassActPage.this, string, Toast.LENGTH_LONG).show();
		}
		break;
		
		case 2:{
			String strTitle = getResources().getString(R.string.txt_dialog_title);
			String strMsg = getResources().getString(R.string.txt_dialog_msg_calibration);
			dialogMsg(strTitle, strMsg);
		}
		break;
		
		default:
			break;
		}
		
		return true;
	}
	
    /**
     * Shows a one-button dialog; the button's handler is empty, so dismissing the dialog is its
     * only effect.
     */
    public void dialogMsg(String strTitle, String strMsg){ 
        new AlertDialog.Builder(this)
        .setTitle(strTitle)
        .setMessage(strMsg)
        .setIcon(R.drawable.icon_tiny)
        .setPositiveButton(getResources().getString(R.string.txt_exit), new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int whichButton) { 
	            } 
        }       
        ).show();
    }
	
	/**
	 * Builds a fresh player on a worker thread, stores it in the shared player field and starts it
	 * on the given path or URL. The result is always true, and failures are only logged or
	 * ignored.
	 */
	class AudioAsyncTask extends AsyncTask { 
		
		@Override 
	    protected Object doInBackground(Object... params) {
			try
			{
				player = new MediaPlayer();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer arg0) {
						try
						{
							// Releasing the player and clearing the field lets the next play()
							// start a new task, and PREVIEW_END restores the play button.
							player.release();
							player = null;
							handler.sendEmptyMessage(DetailSpotActivity.PREVIEW_END);
						}
						catch (Exception ex)
						{
						}
					}				
				});
	
		  	    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
		            @Override
		            public void onPrepared(MediaPlayer mp) {
		            Log.w(TAG, "onPrepared listener...");
		            try
		            {
		            	bNotYetPrepared = false;
		                player.start();
		            }
		            catch (IllegalStateException e){
		                e.printStackTrace();
		                player.start();
		            }
		            }
		        });	
				
	            player.setDataSource((String)params[0]);
	            // prepare() blocks until the source is ready, which is why it runs on the worker
	            // thread rather than the main thread; start() follows at once.
	            player.prepare();
	            player.start();
	        }
			catch (IllegalStateException ex)
			{
				Log.v("zxl", "async play IllegalStateException.......");
				ex.printStackTrace();
			}
			catch (Exception ex)
			{
			}
	        return true;
	    }
	    /**
	     * The handler returns straight away for UPDATE_SECOND_PROGRESS, so the needle is left
	     * unchanged.
	     */
	    protected void onProgressUpdate(Object... progress) {
	        // This method can be invoked from the doInBackground method by calling publishProgress(progress).
	    	Log.i(TAG, "percent=" + progress);
	    	handler.sendEmptyMessage(DetailSpotActivity.UPDATE_SECOND_PROGRESS);
	    }
	}
}

/*
 * Shows one spot received as a serialized SpotPlace under "cur_spot": its padded name, grade, a
 * gallery of thumbnails, a brief text and an optional audio clip. onCreate reads the spot, derives
 * its folder path in strCurRootPath, loads the image name list and builds a Handler that applies
 * playback state and progress to the views. It also starts a one-second Timer that posts
 * UPDATE_PROGRESS while the player plays, and then initView wires every control. play() either
 * resumes the shared player field or releases it and starts an AudioAsyncTask, which puts a new
 * prepared MediaPlayer in that field for the seek bar, timer and pause() to use. Deleting a user
 * spot removes it from MarkerManager.markers and rewrites the user spot file, and onDestroy
 * releases the player and cancels the timer.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.download.WifiUtil;
import com.alnora.bwg.map.ui.MarkerManager;
import com.alnora.bwg.utils.Configure;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.OtherUtil;
import com.alnora.bwg.utils.SpotPlace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DetailSpotActivity extends Activity{
	private SpotPlace curSpotPlace;
	private TextView tvSpotname;
	private Gallery gallery;
	private ArrayList<String> list;
	private Button btnDelete;
	private int mGalleryItemBackground;
	/**
	 * Codes for the what field of messages sent to handler, which switches on them in
	 * handleMessage.
	 */
	public static final int PREVIEW_END = 1200;
	public static final int SHOW_PLAY = 1201;
	public static final int SHOW_PAUSE = 1202;
	public static final int UPDATE_PROGRESS = 1203;
	public static final int UPDATE_SECOND_PROGRESS = 1204;
	public static final int RESET_PLAYER = 1205;
	public static final int COMPASS_START = 1206;
	public static final int GOMAP = 1207;
	
	private MediaPlayer player;
	private TextView tvSpotGrade;
	/**
	 * The path ends in "/", so file names are appended directly, and the preview click relies on
	 * that trailing slash to pick out the folder name.
	 */
	private String strCurRootPath; //定义路径用户简介音频函数里用。
	private ImageButton btnPlay;
	private ImageButton btnPause;
	private ImageButton btnPreview;
	private Handler handler ;
	
	private TextView tvBrief;//简介页中的文本
	private TextView tvPlayProgress;
	private SeekBar sbPreview;
	/**
	 * True only while a clip is paused in place by pause(), so play() resumes it instead of
	 * reloading; a drag on the seek bar clears it.
	 */
	private boolean bPause;
	private Timer timer;
	private TimerTask timerTask;
	private Animation myFadeInAnimation;
	private ScrollView sView;
	private LinearLayout layout;
	private AudioAsyncTask audioTask ;
	private static final String TAG = "DetailSpotActivity";
	private TextView tvTitle;
	private ImageButton ibGoto_Map;
	/**
	 * Cleared by the prepared listener of the load task once the clip is ready.
	 */
	private boolean bNotYetPrepared = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_spot);
		Log.v(TAG, "DetailSpotActivity called");
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null)
		{
			curSpotPlace =  (SpotPlace)bundle.getSerializable("cur_spot");
			String strSpotname = curSpotPlace.getName();
			// An empty or missing name ends setup here: only the name view shows "error", and no
			// handler, timer or other view is set up, which onResume and onDestroy allow for.
			if(strSpotname != null && strSpotname.length()>0)
			{
				Log.v(TAG, "DetailSpotActivity called strSpotname = " + strSpotname);
			}
			else
			{
				tvSpotname = (TextView)findViewById(R.id.tv_spot_name);
				tvSpotname.setText("error");
				return;
			}
		}
		tvSpotname = (TextView)findViewById(R.id.tv_spot_name);
		String strTmp = curSpotPlace.getName();
		// Pads the name to at least 10 characters with spaces, for example a 6-character name
		// gains 4 spaces, while longer names are unchanged.
		strTmp = padding(strTmp, 10, " ");
		tvSpotname.setText(strTmp);
		tvSpotname.setTextSize(DefinitionAdv.iFontSubTitle);
		// With folder name "abc" this gives SUMMERPALACE_SPOT_PATH + "abc/".
		this.strCurRootPath = DefinitionAdv.SUMMERPALACE_SPOT_PATH+curSpotPlace.getFoldername()+"/";
		// Image file names for this spot, used by the gallery adapter and passed to the album
		// screens; a null or empty list hides the gallery.
		list = FileHandler.parseImages(this.strCurRootPath+DefinitionAdv.SUMMERPALACE_SPOT_IMAGES_FILE, "");
		bPause = false;
	
		/*带有handler，处理不同的信息*/
		handler = new Handler(){
		       @Override
			public void handleMessage(Message msg) {
				// The handler is created in onCreate on the main thread, so this runs there; timer
				// and worker threads post messages here instead of touching views.
				switch(msg.what)
				{
				  case PREVIEW_END:
					btnPreview.setVisibility(View.VISIBLE);
					layout.setVisibility(View.GONE);
						break;	
				  case SHOW_PLAY:
					  Log.i(TAG, "handle: show_play");
					  btnPause.setVisibility(View.GONE);  
					  btnPlay.setVisibility(View.VISIBLE);        
						break;
				  case SHOW_PAUSE:
					  Log.i(TAG, "handle: show_pause");
					  btnPlay.setVisibility(View.GONE);
					  btnPause.setVisibility(View.VISIBLE);					
						break;
				  case UPDATE_PROGRESS:
					  // A tick queued before the player was released finds no player.
					  if(player == null)
						  break;
					  int curLen = player.getCurrentPosition();
					  int totalLen = player.getDuration();
					  // The duration is not positive before a clip is ready, and the guard keeps
					  // the division below from dividing by zero.
					  if(totalLen > 0 )
					  {
						  
						  String strObj = OtherUtil.FormatDuration(curLen)+"/"+OtherUtil.FormatDuration(totalLen);
						  tvPlayProgress.setText(strObj);
						  Log.i(TAG,"Progress="+strObj);
						  // Multiplying before dividing keeps integer precision: max 100, position
						  // 30000 ms, duration 120000 ms gives 100*30000/120000 = 25, whereas
						  // dividing first would give 0.
						  sbPreview.setProgress(sbPreview.getMax()*curLen/totalLen);
					  }
						break;
				  case UPDATE_SECOND_PROGRESS:
						 int position = player.getCurrentPosition();
						 int duration = player.getDuration();
						 if(duration >0)
						 {
							  String strObj = OtherUtil.FormatDuration(position)+"/"+OtherUtil.FormatDuration(duration);
							  tvPlayProgress.setText(strObj);
							  Log.i(TAG,"Progress="+strObj);
							  sbPreview.setSecondaryProgress(sbPreview.getMax()*position/duration);
						 }
							break;
				  // Puts the time text and the seek bar back to zero before a new clip loads.
				  case RESET_PLAYER:
					  	tvPlayProgress.setText("00:00/00:00");
					  	sbPreview.setProgress(0);
					  	break;
					
				}
			}
		};
		
		/*timertask定义了任务,timer执行任务,schedule设置执行间隔
		 * 这里直接创建timer，会自动调用run*/
		timerTask = new TimerTask(){
			@Override
			public void run()
			{
				// Runs on the timer thread and only posts a message; while paused or with no
				// player, ticks post nothing.
				if(player!=null && player.isPlaying())
				{
					handler.sendEmptyMessage(UPDATE_PROGRESS);
				}
			}
		};

		timer= new Timer();
		// The first tick runs at once, then one every 1000 ms until onDestroy cancels the task and
		// timer.
		timer.schedule(timerTask, 0, 1000);
		
	
		initView();
	}
	
	/**
	 * 定义详细景点界面的视图及控件
	 */
	private void initView()
	{
		gallery = (Gallery) findViewById(R.id.gallary);
		gallery.setAdapter(new ImageAdapter(getApplicationContext()));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View arg1, int pos,
					long arg3) {
					Bundle localBundle = new Bundle();
					localBundle.putInt("cur_index", pos);
					Intent intent;
					// When every listed image exists locally, full local paths go to
					// AlbumViewSmart; otherwise the local folder, the remote root under BASE_URL
					// and the bare names go to DetailAlbumView. Both get the tapped position as
					// "cur_index".
					if(isFilesExist(DefinitionAdv.SUMMERPALACE_PATH+DefinitionAdv.SUMMERPALACE_SPOT_IMAGE_PATH, list))
					{
						ArrayList<String> listImagePath = new ArrayList<String>();
						for(int i=0;i< list.size();i++)
						{
							listImagePath.add(DefinitionAdv.SUMMERPALACE_PATH+DefinitionAdv.SUMMERPALACE_SPOT_IMAGE_PATH+list.get(i));
						}
						localBundle.putStringArrayList("cur_list", listImagePath);
						 intent = new Intent(DetailSpotActivity.this, AlbumViewSmart.class);
					}
					else
					{					        
						localBundle.putString("cur_imgdir", DefinitionAdv.SUMMERPALACE_PATH+DefinitionAdv.SUMMERPALACE_SPOT_IMAGE_PATH);
						localBundle.putString("cur_imgroot", DefinitionAdv.BASE_URL+DefinitionAdv.SUMMERPALACE_NAME+DefinitionAdv.SUMMERPALACE_SPOT_IMAGE_PATH);
						localBundle.putString("cur_name", curSpotPlace.getName());
						localBundle.putStringArrayList("cur_list", list);
						 intent = new Intent(DetailSpotActivity.this, DetailAlbumView.class);
					}
					   intent.putExtras(localBundle);
					   DetailSpotActivity.this.startActivity(intent);
			}
		});
		
		if ( list == null || list.size() == 0) {
			gallery.setVisibility(View.GONE);
		} else {
			/*这个变量用来控制图片的位置*/
			int iPosition = list.size()/2;
			if(iPosition>=3)
			{
				iPosition = 2;
			}
			gallery.setFocusable(true);
			gallery.setSelection(iPosition);
		}
		
		btnDelete = (Button)this.findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			/*点击按钮后的效果，删除景点之类的*/
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(DetailSpotActivity.this)
				.setTitle(getResources().getString(R.string.txt_dialog_title))
				.setMessage(getResources().getString(R.string.del_item))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_yes), 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						/*next to delete*/
				
						for(int i=0;i<MarkerManager.markers.size();i++)
						{
							SpotPlace place = MarkerManager.markers.get(i).place;
							if(place.getName().equals(curSpotPlace.getName()))
							{
								Log.v(TAG, "curSpotPlace.getName() ="+curSpotPlace.getName());
								MarkerManager.markers.remove(i);
								break;
							}
						}
						/*next to save the user spots: those of the user spot file, less this one*/
						String spotUserPath = DefinitionAdv.SUMMERPALACE_SPOT_PATH+DefinitionAdv.SUMMERPALACE_SPOT_FILE_USER;
						// The user spot file is parsed again and every entry with this spot's name
						// is left out of the list that is written back.
						ArrayList<SpotPlace> places = new ArrayList<SpotPlace>();
						ArrayList<SpotPlace> userPlaces = FileHandler.parseSpotsInfo(spotUserPath);
						for(int i = 0; i< userPlaces.size();i++)
						{
							SpotPlace place = userPlaces.get(i);
							if(!place.getName().equals(curSpotPlace.getName()))
								places.add(place);
						}
						// The zoom values in arr[0] and arr[1] are read from the main spot file.
						int []arr = FileHandler.getMarkedZoom(DefinitionAdv.SUMMERPALACE_SPOT_PATH+DefinitionAdv.SUMMERPALACE_SPOT_FILE);
						// The file is rewritten before finish(), so the spot is gone from the file
						// once this screen closes.
						FileHandler.SaveSpotsInfo(places, spotUserPath, arr[0], arr[1]);
						DetailSpotActivity.this.finish();
					}
				})
				.setNegativeButton(getResources().getString(R.string.btn_cancel), 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
					}
				})
				.show();
			}
		});
		btnDelete.setTextSize(DefinitionAdv.iFontButton);
		Log.v(TAG, "user spot = " +curSpotPlace.getUserspot());
		if(curSpotPlace.getUserspot() == false)
			btnDelete.setVisibility(View.GONE);
		Log.v(TAG, "curSpotPlace.getGrade().trim() = " +curSpotPlace.getGrade().trim());
		
		
		// For user spots the grade is blank and delete stays visible. For other spots, a null,
		// blank or literal "null" grade hides the grade view, and delete is hidden; this settles
		// the visibility set just above.
		tvSpotGrade = (TextView) findViewById(R.id.tv_spot_grade);
		if(curSpotPlace.getUserspot())
		{
			tvSpotGrade.setText("");
			btnDelete.setVisibility(View.VISIBLE);
		}
		else
		{
			if(curSpotPlace.getGrade()== null ||curSpotPlace.getGrade().trim().equals("")||curSpotPlace.getGrade().trim().equals("null"))
				tvSpotGrade.setVisibility(View.GONE);
			else
				tvSpotGrade.setText(curSpotPlace.getGrade());
			btnDelete.setVisibility(View.GONE);
		}
		tvSpotGrade.setTextSize(DefinitionAdv.iFontSubTitle);
		btnPreview = (ImageButton) findViewById(R.id.ib_preview);
		btnPreview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				layout.setVisibility(View.VISIBLE); 
				btnPreview.setVisibility(View.GONE);
				
  				// The local clip in the spot folder is preferred, and the network is used only
  				// when it is missing.
  				String strAudio = strCurRootPath + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
  				File f = new File(strAudio);
  				if(f.exists()){
  					play(strAudio);
  				}
				else{
					WifiUtil wm = new WifiUtil(DetailSpotActivity.this);
					if(wm.dataConnect()){
						Log.i(TAG, "play: strCurRootPath="+strCurRootPath);
						// Rebuilds the remote URL from the folder name: for strCurRootPath
						// ".../abc/", the trailing "/" is dropped, lastIndexOf finds the slash
						// before "abc", and the substring from there gives "abc/", so the URL is
						// BASE_URL + SUMMERPALACE_SPOT_NAME + "abc/" + the audio file name.
						String strWeb = DefinitionAdv.BASE_URL+DefinitionAdv.SUMMERPALACE_SPOT_NAME+strCurRootPath.substring(
								strCurRootPath.substring(0, strCurRootPath.length()-1).lastIndexOf("/")+1)+DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
						play(strWeb);
						// The static flag limits the download dialog to once while the flag stays
						// set, across all spot screens.
						if(!DefinitionAdv.bDownReminder){
							DefinitionAdv.bDownReminder = true;
							DownloadUIMain dialog = new DownloadUIMain(DetailSpotActivity.this);
							dialog.show();
						}
					}
					else{
						// With no data connection the controls close again and the preview button
						// comes back.
						handler.sendEmptyMessage(PREVIEW_END);
						Toast.makeText(DetailSpotActivity.this, getString(R.string.data_disconnect), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// A spot flagged "0" for audio never shows the preview button.
		if(curSpotPlace.getWithaudio().equals("0"))
		{
			btnPreview.setVisibility(View.GONE);
		}
		// The player controls stay hidden until the preview button is pressed.
		layout = (LinearLayout) findViewById(R.id.preview_layout); 
		layout.setVisibility(View.GONE);
		
		btnPlay = (ImageButton)findViewById(R.id.btn_play);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Always the local path; if the clip is paused, play() resumes it without using
				// the path.
				play(strCurRootPath + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO);
			}
		});
	
		btnPause=(ImageButton)findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				pause();
			}
		});
		
		sbPreview = (SeekBar) findViewById(R.id.sb_audio);
		// A maximum of 100 makes progress a percentage of the clip.
		sbPreview.setMax(100);
		sbPreview.scrollTo(0, 0);
		/*只响应用户的拖动*/
		sbPreview.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser)  //此事件事用户拖动进度条引起，过滤掉因音乐播放后的更新事件，避免因拖动引起的循环
				{
					// Maps the percentage back to milliseconds: duration 200000 ms and progress 40
					// seek to 80000 ms. Playback then starts, and a paused clip switches back to
					// the pause button.
					player.seekTo(player.getDuration()*progress/sbPreview.getMax());
					player.start();	
					if(bPause)
					{
						bPause=false;
						handler.sendEmptyMessage(SHOW_PAUSE);
					}
				}	
			}	
		});
		
		tvPlayProgress = (TextView)findViewById(R.id.tv_playprogress);
		tvBrief = (TextView)findViewById(R.id.tv_details);
		tvBrief.setTextSize(DefinitionAdv.iFontText);
		// The brief file is read on a worker thread and the text is set on the main thread through
		// runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String text = FileHandler.getFileContent(strCurRootPath + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_FILE);
				runOnUiThread(new Runnable() {
					public void run() {
						tvBrief.setText(text);
					}
				});
			}
		}).start();
		// An idle player exists before any clip loads, so pause() and the seek bar have a player;
		// the load task later replaces this field.
		player = new MediaPlayer();
		tvTitle = (TextView) findViewById(R.id.detail_spot_title);
		tvTitle.setText(Configure.getValue(DefinitionAdv.SUMMERPALACE_PATH+DefinitionAdv.CONFIGURE_FILE,"brief_title")+" " + getString(R.string.spot_tile));
		tvTitle.setTextSize(DefinitionAdv.iFontSubTitle);
		ibGoto_Map = (ImageButton)findViewById(R.id.ib_gotomap);
		ibGoto_Map.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if (curSpotPlace!=null) {
					
					// Two broadcasts go out in this order, one with
					// BrowserTabActivity.SetMapAction and then one with
					// GuideMapActivity.SearchAction carrying the spot's lat and lon, and then this
					// screen closes.
					Intent setMapIntent = new Intent(BrowserTabActivity.SetMapAction);
					DetailSpotActivity.this.sendBroadcast(setMapIntent);
					
					Intent intent = new Intent(GuideMapActivity.SearchAction);
					intent.putExtra("lat", curSpotPlace.getLat());
					intent.putExtra("lon", curSpotPlace.getLon());
					DetailSpotActivity.this.sendBroadcast(intent);
					
					DetailSpotActivity.this.finish();
				}
			}
		});
		sView = (ScrollView) findViewById(R.id.scrollview);
		// The same fade runs on the scroll view at creation and again on every resume.
		myFadeInAnimation = AnimationUtils.loadAnimation( this, R.anim.fade);
		sView.startAnimation(myFadeInAnimation);
	}
	
	/**
	 * Returns true for an empty list and false at the first listed file that FileUtil does not
	 * find under strFoldPath.
	 */
	private boolean isFilesExist(String strFoldPath,ArrayList<String> list)
	{
		String strFilePath = null;
		for(int i =0;i< list.size();i++)
		{
			strFilePath = strFoldPath+list.get(i);
			Log.v(TAG, "verifying "+i+" "+strFilePath);
			if(!FileUtil.fileExist(strFilePath))
				return false;
		}
		return true;
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		// A spot without a name shows only "error" and has no views set up to animate.
		if(sView != null)
			sView.startAnimation(myFadeInAnimation);
	}

	/**
	 * Builds gallery thumbnails from the outer list; the constructor stores the styled background
	 * resource in the outer field mGalleryItemBackground for every item view.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		
		public ImageAdapter(Context c) {
			mContext = c;
			// Reads the first attribute of the brief_gallery styleable, with 0 when unset, and
			// recycles the TypedArray once the id is read.
			TypedArray typedArray = c.obtainStyledAttributes(R.styleable.brief_gallery);
			mGalleryItemBackground = typedArray.getResourceId(0, 0);
			typedArray.recycle();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Items are identified only by position; getView reads the name from list itself.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call and sized to iConSize on both sides.
			ImageView imageView = new ImageView(mContext);
			imageView.setLayoutParams(new Gallery.LayoutParams(DefinitionAdv.iConSize, DefinitionAdv.iConSize));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setBackgroundResource(mGalleryItemBackground);
			final int ip = DefinitionAdv.iConPadding;
			imageView.setPadding(ip, ip, ip, ip);
			
			String strImagePath = DefinitionAdv.SUMMERPALACE_PATH+DefinitionAdv.SUMMERPALACE_SPOT_THUMB_PATH +list.get(position);
		
			Log.i(TAG, "getView: img g ="+strImagePath);
			Bitmap bitmap = null;
			// A local thumbnail is decoded scaled to iConSize. Otherwise it is fetched from
			// BASE_URL on a worker thread and set on the UI thread once it arrives. If the fetch
			// fails, the view stays without an image.
			if(FileUtil.fileExist(strImagePath))
			{
				bitmap = OtherUtil.getBitmapFromLargeWidth(strImagePath, DefinitionAdv.iConSize);
			}
			else
			{
				final String strUrl = DefinitionAdv.BASE_URL+DefinitionAdv.SUMMERPALACE_NAME+DefinitionAdv.SUMMERPALACE_SPOT_THUMB_PATH + list.get(position);
				Log.i(TAG, "getView: imgurl="+strUrl);
				new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap = null;
						try {
							URL url = new URL(strUrl);
							try {
								URLConnection conn = url.openConnection();
								conn.connect();
								InputStream is = conn.getInputStream();
								bitmap = BitmapFactory.decodeStream(is);
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						Log.v(TAG, "strUrl = " + strUrl);
						final Bitmap bmThumb = bitmap;
						if(bmThumb!=null)
							runOnUiThread(new Runnable() {
								public void run() {
									imageView.setImageBitmap(bmThumb);
								}
							});
					}
				}).start();
			}
			if(bitmap!=null)
				imageView.setImageBitmap(bitmap);
			return imageView;
		}
	}
	
	private void play(String strmp3) {
		Log.i(TAG,"play: mp3="+strmp3);
		// The pause button shows at once. A paused player resumes in place. Otherwise the progress
		// is reset, the player of an earlier task is released (it may be playing, stopped, reset
		// or failed), and a new load task starts.
		handler.sendEmptyMessage(SHOW_PAUSE);
		if(bPause) {
			bPause = false;
			player.start();          
		}
		else {
			handler.sendEmptyMessage(RESET_PLAYER);
			// A player is released only after a task has run; on the first call audioTask is null
			// and the task goes straight to loading.
			if(audioTask != null && player != null)
			{
				releaseMediaPlayer();
			}
			//创建音频文件的加载线程播放
			if(audioTask == null ||player == null )
			{
				Log.i(TAG,"PLAY......");
				/*指定音频采用多线程的方式*/
				audioTask = new AudioAsyncTask();
				audioTask.execute(strmp3);
			}
		}
	}
	
	//暂停时，若果不是正在播放，点击暂停按钮，同样也要重置播放器
	private void pause() {
		bPause=true;
		if(player.isPlaying())
			player.pause();
		else {
			bPause = false;
			player.reset();
		}	
		handler.sendEmptyMessage(SHOW_PLAY);
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		// Released before the timer is cancelled; a tick still queued finds the player null, and
		// the UPDATE_PROGRESS case skips it.
		releaseMediaPlayer();
		// The timer is null when setup stopped early for a spot without a name.
		if(timer != null) {
			timerTask.cancel();
			timer.cancel();
		}
		
	}
	
	/**
	 * Stops a playing clip before release, then nulls the field so the timer, the handler and
	 * later play() calls see that no player is left.
	 */
	private void releaseMediaPlayer(){
		if(player != null) {
			if(player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
	}
	
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item id 0 is the one case handled in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.txt_gps_recording);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
		case 0:
			// Opens BackDoorActivity with the same spot under the same "cur_spot" key this screen
			// was started with.
			Intent intent = new Intent();
			intent.setClass(this, BackDoorActivity.class);
			intent.putExtra("cur_spot", curSpotPlace);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}
    
	class AudioAsyncTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object... params) {
			try {
				// The new player replaces the activity's player field, so the seek bar, timer and
				// pause button act on it. prepare() runs synchronously here on the background
				// thread. Exceptions other than IllegalStateException close the controls (see
				// below), and the result is always true.
				player = new MediaPlayer();
				//注册声音播放完的监听
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					// When the clip ends the player is released and nulled, which stops the timer
					// posting, and the controls close; any exception here is ignored.
					public void onCompletion(MediaPlayer arg0) {
						try {	
							player.release();
							player = null;
							handler.sendEmptyMessage(PREVIEW_END);
						} catch (Exception e) {}
					}
				});
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						Log.w(TAG, "onPrepared listener...");
						try {
							bNotYetPrepared = false;
							player.start();
						} catch (IllegalStateException e) {
							e.printStackTrace();
							player.start();
						}
					}
				});
				
				//设置播放源
				player.setDataSource((String)params[0]);
				// prepare() blocks this background thread until the source is ready, so the main
				// thread keeps responding while a remote clip loads.
				player.prepare();
				player.start();
		
			} catch (IllegalStateException e) {
				Log.v("zxl", "async play IllegalStateException.......");
				e.printStackTrace();
			} catch (Exception e){
				// The clip cannot be opened or prepared: the controls close and the preview
				// button shows again, so the screen does not claim to play.
				handler.sendEmptyMessage(PREVIEW_END);
			}
			return true;	
		}
		
		/**
		 * Runs on the main thread for each publishProgress call and posts UPDATE_SECOND_PROGRESS,
		 * which sets the seek bar's secondary progress from the player position.
		 */
		protected void onProgressUpdate(Object... values)
		{
			Log.i(TAG, "percent="+values);
			handler.sendEmptyMessage(UPDATE_SECOND_PROGRESS);
		}
		
	}
	
	/**
	 * Appends strRepeat once per missing character, for example "abc" with iLenMax 5 and " " gives
	 * "abc  ", and a string already at or over iLenMax is returned unchanged.
	 */
	public String padding(String strIn,int iLenMax,String strRepeat)
	{
		String strTmp = strIn;
		int iLen = strIn.length();
		if(iLen < iLenMax)
		{
			for(int i=0;i<(iLenMax-iLen);i++)
				strTmp += strRepeat;
		}
		return strTmp;
			
	}
	
}

/*
 * Shows the spots that match the type filter passed in the intent, and lets each row open its
 * detail screen, point the map at the spot or play its audio clip. The whole list is parsed once
 * in onCreate, but the adapter exposes only the first iCurrent + iPageSize entries. A background
 * LoadRunnable raises iCurrent through loadListData and the UI-thread handler, which also drops
 * the loading footer, and scrolling onto the last loaded row calls loadNext until the adapter
 * covers the list. Audio goes through one shared MediaPlayer fed by PlayerThread, and curPos with
 * bPause decides which row shows a pause button instead of a play button. Play, pause and
 * completion each end in notifyDataSetChanged, so the rows redraw from that state.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.download.WifiUtil;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.OtherUtil;
import com.alnora.bwg.utils.SpotPlace;
import com.alnora.bwg.utils.SpotType;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpotActivity extends Activity implements AbsListView.OnScrollListener
{
	private static final String TAG = "SpotActivity";
	private LoadRunnable loadRunnable;
	private View loadingView;
	private ListView lvSpot;
	private SpotAdapter adapter;
	private MediaPlayer mediaPlayer;
	private PlayerThread playerThread;
	/**
	 * Position of the row whose audio was last started or paused, or -1 when none; getView
	 * compares each position against it.
	 */
	private int curPos = -1;
	private boolean bPause = false;
	/**
	 * Position given to the last play call; another play on this same position while bPause is set
	 * resumes the clip instead of reloading it.
	 */
	private int lastPos = -1;
	private boolean bNotYetPrepared = true;
	String strTitleName = "";
	private TextView tvTitle;
	
	/**
	 * Handler codes for the paging flow; PlayerThread defines 1201 and 1202 for the audio redraws,
	 * so the two sets of codes never clash.
	 */
	public static final int UPDATE_LISTVIEW = 1001;  //update list data
	public static final int LOADERROR_LISTVIEW = 1002; //load data error
	public static final int LOADEND_LISTVIEW = 1003;	//load data end
	
	/**
	 * All spots matching the filter, or null if parsing returned null; getSize and getElement
	 * treat null as an empty list.
	 */
	private List listSpot;

	private AdView adView;
	
	private Animation myFadeInAnimation;
	
	private int iSleep = 0; //load delay (ms)
	private int iHandleDelay = 200; //handler delay
	
	//外部传入的景点类型过滤条件
	private Map<String, SpotType> spotTypeFilter = new HashMap<String, SpotType>();
	/**
	 * Rows loaded so far, written only by the handler on the UI thread; the adapter shows one page
	 * more than this, so 0 already yields 8 rows.
	 */
	private int iCurrent = 0;   //loaded item count
	private int iPageSize = 8;
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case UPDATE_LISTVIEW:
			{
				// arg1 carries the count from onLoadDataComplete; e.g. 8 after the first load, so
				// with 20 spots getCount grows from 8 to 16.
				iCurrent = msg.arg1;
				adapter.notifyDataSetChanged();				
				lvSpot.removeFooterView(loadingView);
				break;
			}
			case LOADERROR_LISTVIEW:
			{
				Toast.makeText(SpotActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				lvSpot.removeFooterView(loadingView);
			}
				break;
			case LOADEND_LISTVIEW:
			{
				lvSpot.removeFooterView(loadingView);
				break;
			}
			// Both audio codes only redraw, because getView derives the button visibility from
			// curPos and bPause.
			case PlayerThread.STATEFLAG_PLAYING:
			{
				adapter.notifyDataSetChanged();
				break;
			}
			case PlayerThread.STATEFLAG_PAUSE:
			{
				adapter.notifyDataSetChanged();
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * 数据加载是回调接口；
	 */
	interface ILoadListData
	{
		void onLoadDataComplete(int current); 

		void onLoadDataError(String errorMsg); 
	}

	private ILoadListData loadListData = new ILoadListData()
	{

		@Override
		public void onLoadDataComplete(int current)
		{
			// A completion that reports the current count again sends no refresh message. The
			// count is handed to the handler, so the adapter grows on the UI thread with its notify.
			if (current != iCurrent)
			{
				Message msg = handler.obtainMessage();
				msg.what = UPDATE_LISTVIEW;
				msg.arg1 = current;
				msg.sendToTarget();
			}

		}

		@Override
		public void onLoadDataError(String errorMsg)
		{
			Message msg = handler.obtainMessage();
			msg.what = LOADERROR_LISTVIEW;
			msg.obj = errorMsg;
			msg.sendToTarget();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spot);
		Log.i(TAG, "SpotActivity called");
		
		// The banner is built only when the static flag is on; otherwise adView stays null.
		if(DefinitionAdv.bAdsOn)
			{
					adView=new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
					//直接用xml文件中的linearlayout
					LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout1);
					layout.addView(adView);
					adView.loadAd(new AdRequest());
			}
		
		loadRunnable = new LoadRunnable();
		
		//data read
		Bundle bundle= this.getIntent().getExtras();
		// Without extras the filter stays the empty map from its declaration and the title stays
		// empty.
		if(bundle!=null)
		{
			// Unchecked cast: whatever serializable map was stored under this key replaces the
			// filter.
			spotTypeFilter=(Map)bundle.getSerializable("spotFilter");
			strTitleName = bundle.getString("titleName");
		}
		listSpot = FileHandler.parseSpotsInfoByFilter(spotTypeFilter);
		if (listSpot != null)
		{
			Log.i(TAG, "list size=" + listSpot.size());
		}
		else
		{
			Log.i(TAG, "listSpot is null");
		}
		
		//view show
		initView();
		// With more than 8 matching spots this first load raises iCurrent from 0 to 8, so 16 rows
		// show before any scroll.
		loadNext();
	}
	
	protected void initView()
	{
		//show loadding info
		loadingView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.spot_list_loading, null);

		lvSpot = (ListView) findViewById(R.id.lv_spots);
		// Passing false makes the footer unselectable, so item clicks reach only spot rows, and
		// with no header iIndex equals the listSpot index.
		lvSpot.addFooterView(loadingView, null, false);
		//增加景点介绍
		lvSpot.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView adaptView, View view, int iIndex, long lindex)
			{
				Bundle bundle = new Bundle();
				bundle.putSerializable("cur_spot", (Serializable)getElement(iIndex));
				Intent localIntent = new Intent(SpotActivity.this, DetailSpotActivity.class);
				localIntent.putExtras(bundle);
				startActivity(localIntent);
			}
		});

		adapter = new SpotAdapter();
		lvSpot.setAdapter(adapter);
		lvSpot.setOnScrollListener(this);
		
		myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);

		lvSpot.startAnimation(myFadeInAnimation);
		// One player serves the whole screen; it is reset before each new source and released only
		// in onDestroy.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer arg0)
			{
				try
				{
					// Completion clears curPos and returns the player to idle, so the row that was
					// playing shows its play button again.
					resetView();
				}
				catch (Exception e)
				{
				}
			}
		});

		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp)
			{
				Log.w(TAG, "onPrepared listener...");
				try
				{
					bNotYetPrepared = false;
					// Streams prepared with prepareAsync in PlayerThread begin playing here.
					mediaPlayer.start();
				}
				catch (IllegalStateException e)
				{
					mediaPlayer.reset();
				}
			}
		});
		
		// back list title set
		tvTitle = (TextView) findViewById(R.id.spot_title);
		tvTitle.setText(strTitleName);
		tvTitle.setTextSize(DefinitionAdv.iFontSubTitle);
	}

	/**
	 * Called on completion and on every resume, so coming back to this screen shows no row as
	 * playing.
	 */
	private void resetView()
	{
		curPos = -1;
		bPause = false;
		mediaPlayer.reset();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 最后一个可见Item到达已加载数据的末尾时，请求加载下一页数据；全部加载完则移除加载提示。
	 * 
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		 //item cout bigger than limitSize stop load item
		if (totalItemCount > 0)
		{			
			// 到达底部时,加载新的一页数据
			if(listSpot != null)
			{
				// Once the adapter covers the whole list, each scroll callback sends LOADEND,
				// which removes the footer if it is still attached.
				if(adapter.getCount() >= listSpot.size())
				{
					Message msg = handler.obtainMessage();
					msg.what = LOADEND_LISTVIEW;
					msg.sendToTarget();
				}
				else if ((adapter.getCount() == firstVisibleItem + visibleItemCount) && !loadRunnable.isLoading())
				{
					// Reached when the visible rows end exactly at the adapter count and no load
					// is flagged; e.g. with 16 rows, first 10 plus 6 visible.
					loadNext();
				}
			}
			
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	/**
	 * 加载下一页数据
	 */
	private void loadNext()
	{
		// The footer, a row that cannot be picked, is added before the thread starts unless initView
		// has added it for the first load. Every list message removes it again.
		if (lvSpot.getFooterViewsCount() == 0)
			lvSpot.addFooterView(loadingView, null, false);
		// Each page runs the same LoadRunnable instance on a fresh thread.
		new Thread(loadRunnable).start();
	}
	
	/**
	 * 加载下一页数据
	 * 
	 */
	class LoadRunnable implements Runnable
	{
		/**
		 * Set only for the sleep and cleared in finally before the page is computed, so onScroll
		 * sees it true only while that delay runs.
		 */
		private boolean isloading = false;

		public boolean isLoading()
		{
			return isloading;
		}

		public void run()
		{
			isloading = true;
			try
			{
				Thread.sleep(iSleep);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				isloading = false;
			}
			
			if(listSpot != null)
			{
				// With 10 spots the first run sends 8, after which getCount is min(16, 10) = 10;
				// any later run sees 8 + 8 >= 10 and only ends loading.
				if(iCurrent + iPageSize >= listSpot.size())
				{
					Message msg = handler.obtainMessage();
					msg.what = LOADEND_LISTVIEW;
					msg.sendToTarget();
				}
				else
				{
					// The else branch is only reached when iCurrent + iPageSize is below the list
					// size, so i is always that sum; e.g. 8 + 8 = 16 with 20 spots.
					int i = ((iCurrent + iPageSize) < listSpot.size()) ? iCurrent + iPageSize : listSpot.size();
					loadListData.onLoadDataComplete(i);
				}
			}
		}
	}

	/**
	 * One page beyond iCurrent, capped at the list size; e.g. iCurrent 16 with 20 spots gives
	 * min(24, 20) = 20, and a null or empty list gives 0.
	 */
	private int getSize()
	{	
		if(listSpot == null || listSpot.size() <= 0)
			return 0;
		else if(iCurrent + iPageSize > listSpot.size())
			return listSpot.size();
		else
			return iCurrent + iPageSize;
	}

	private Object getElement(int index)
	{
		if (listSpot == null || index < 0 || index >= listSpot.size())
			return null;

		return listSpot.get(index);
	}
	
	/**
	 * Reads curSpotPlace, set by the Go button, and broadcasts its coordinates as doubles under
	 * lat and lon.
	 */
	private void sendMessageToMap() {
		double dLat = curSpotPlace.getLat();
		double dLon = curSpotPlace.getLon();
		Intent intent = new Intent(GuideMapActivity.SearchAction);
	    intent.putExtra("lat", dLat);
	    intent.putExtra("lon", dLon);
	    Log.v("SpotMap", "sendMessageToMap spot lat = " + dLat);
	    Log.v("SpotMap", "sendMessageToMap spot lon = " + dLon);
	    sendBroadcast(intent);
	    
	    // The screen closes after the broadcast unless the filter holds the key "1".
	    if(!spotTypeFilter.containsKey("1"))
	    	finish();
	}
	
	public void onDestroy()
	{
		super.onDestroy();

		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();

			mediaPlayer.release();
		}
	}

	public void onResume()
	{
		super.onResume();
		
		// Also runs right after onCreate, when initView has built the adapter and player; it puts
		// a player stopped in onPause back to idle, so the next play can set a source.
		this.resetView();

		lvSpot.startAnimation(myFadeInAnimation);
	}
	
	public void onPause()
	{
		super.onPause();
		
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayer.stop();
		}
	}

	/**
	 * The first call starts PlayerThread on its own thread. A Thread can be started only once, so
	 * later calls invoke run() directly, which loads the clip on the calling thread.
	 */
	public void play(String strMp3, int Pos)
	{
		Log.i(TAG, "play: mp3=" + strMp3);
		if (playerThread == null)
		{
			playerThread = new PlayerThread();
			playerThread.setMP3(strMp3);
			playerThread.start();
		}
		else
		{
			Log.v(TAG, "bPause = " + bPause);
			// 暂停的是同一项时继续播放，否则重新播放
			if(bPause == true && lastPos == Pos){
				mediaPlayer.start();
			}
			else {
				// Reset to idle first, since setDataSource is only accepted in that state.
				mediaPlayer.reset();
				playerThread.setMP3(strMp3);
				playerThread.run();
			}
			
		}
		
		lastPos = Pos;
		bPause = false;
	}
	public void pause()
	{
		Log.i(TAG, "pause pushed");
		// Marked paused even when nothing is playing, so after the redraw the row shows its play
		// button.
		bPause = true;		
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{	
			mediaPlayer.pause();
		}
	}

	public void stop()
	{
		bPause = false;
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.reset();
		}
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	public class ViewHolder
	{
		private ImageView ivIco;
		private TextView tvTitle;
		private ImageButton ibGo;
		private ImageButton ibPlay;
		private ImageButton ibPause;
	}
	
	/**
	 * Spot chosen by the last Go click; the delayed sendMessageToMap reads it.
	 */
	SpotPlace curSpotPlace;
	
	/**
	 * Count and items come from getSize and getElement, so raising iCurrent and notifying is all
	 * that a page load needs.
	 */
	public class SpotAdapter extends BaseAdapter
	{

		private LayoutInflater inflater = null;

		public int getCount()
		{			
			return getSize();
		}

		public Object getItem(int index)
		{
			return getElement(index);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final ViewHolder holder;
			if (convertView == null)
			{
				if (inflater == null)
				{
					inflater = (LayoutInflater) SpotActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}

				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.spot_item, null);
				holder.ivIco = (ImageView) convertView.findViewById(R.id.iv_ico);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_spot_tile);
				holder.tvTitle.setTextSize(DefinitionAdv.iFontSubTitle);
				holder.ibGo = (ImageButton) convertView.findViewById(R.id.ib_go);
				holder.ibPlay = (ImageButton) convertView.findViewById(R.id.ib_plays);
				holder.ibPause = (ImageButton) convertView.findViewById(R.id.ib_pauses);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			final SpotPlace info = (SpotPlace) getElement(position);
			// The icon path is the spot path plus the folder name and icon file; the bitmap is
			// loaded again on every bind, recycled rows included.
			Bitmap bmp = OtherUtil.getBitmapFromLargeWidth(DefinitionAdv.SUMMERPALACE_SPOT_PATH + info.getFoldername() + "/"	+ DefinitionAdv.SUMMERPALACE_SPOT_ICO, DefinitionAdv.iConSize);
			holder.ivIco.setImageBitmap(bmp);
			holder.tvTitle.setText(info.getName());
			
			holder.ibGo.setOnClickListener(new android.view.View.OnClickListener()
			{
				public void onClick(View v)
				{
					//地图显示地点	
					curSpotPlace = (SpotPlace) getElement(position); 
					// SetMapAction goes out first, and the coordinates follow iHandleDelay ms
					// later (200) through the handler.
					if (curSpotPlace != null){
						Intent setMapIntent = new Intent(BrowserTabActivity.SetMapAction);
						sendBroadcast(setMapIntent);
						
						handler.postDelayed(new Runnable()
							{			
								public void run()
								{
									sendMessageToMap();
								}
							}, 
							iHandleDelay);
					}					
				}
			});
			
			// Only spots whose audio flag is "1" get buttons; the pair swaps only on the row at
			// curPos, showing pause unless bPause is set.
			if (info.getWithaudio().equals("1"))
			{
				if (curPos == position)
				{
					if (!bPause)
					{
						holder.ibPlay.setVisibility(View.INVISIBLE);
						holder.ibPause.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.ibPlay.setVisibility(View.VISIBLE);
						holder.ibPause.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					holder.ibPlay.setVisibility(View.VISIBLE);
					holder.ibPause.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				holder.ibPlay.setVisibility(View.INVISIBLE);
				holder.ibPause.setVisibility(View.INVISIBLE);
			}
			
			holder.ibPlay.setOnClickListener(new android.view.View.OnClickListener()
			{
				public void onClick(View v)
				{
					curPos = position;
					SpotPlace info = (SpotPlace) getElement(position);
					// A local copy in the spot folder is preferred; otherwise the clip is streamed
					// from BASE_URL if WifiUtil reports a data connection.
					String strAudio = DefinitionAdv.SUMMERPALACE_SPOT_PATH + info.getFoldername() + "/" + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
					File f = new File(strAudio);
					if (f.exists())
					{
						play(strAudio, position);
					}
					else
					{
						WifiUtil wm = new WifiUtil(SpotActivity.this);
						if (wm.dataConnect() == true)
						{
							String strWeb = DefinitionAdv.BASE_URL + 
							DefinitionAdv.SUMMERPALACE_SPOT_NAME + info.getFoldername() + "/" + 
							DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
							
							play(strWeb, position);
							
							// The download dialog is offered once per process, because the static
							// flag stays set after the first stream.
							if (DefinitionAdv.bDownReminder == false)
							{
								DefinitionAdv.bDownReminder = true;
								DownloadUIMain dialog = new DownloadUIMain(SpotActivity.this);
								dialog.show();
							}
						}
						else
						{
							//恢复
							curPos = -1;
							Toast.makeText(SpotActivity.this, getString(R.string.data_disconnect), Toast.LENGTH_SHORT).show();
						}
					} // end else
					
					// Sent on every path, the failed one included, so the rows redraw with
					// whatever curPos ended up as.
					handler.sendEmptyMessage(PlayerThread.STATEFLAG_PLAYING);
				}
			});
			
			holder.ibPause.setOnClickListener(new android.view.View.OnClickListener()
			{
				public void onClick(View view)
				{
					curPos = position;
					pause();
					
					handler.sendEmptyMessage(PlayerThread.STATEFLAG_PAUSE);
				}
			});

			return convertView;
		}
		
	};

	/**
	 * Holds the clip path and loads it into the shared mediaPlayer; its constants double as the
	 * handler codes for the button redraws.
	 */
	class PlayerThread extends Thread
	{
		public final static int STATEFLAG_PLAYING = 1201;
		public final static int STATEFLAG_PAUSE = 1202;
		private String mp3;

		public PlayerThread()
		{
		}

		public void setMP3(String strmp3)
		{
			mp3 = strmp3;
		}

		public String getMP3()
		{
			return mp3;
		}
		
		@Override
		public void run() 
		{

			// Sources starting with http are streamed and started later from onPrepared; anything
			// else is treated as a file path, prepared synchronously and started here.
			try
			{
				//web server
				if (mp3.startsWith("http"))
				{
					mediaPlayer.setDataSource(getBaseContext(), Uri.parse(mp3));
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.prepareAsync();
					// bNotYetPrepared stays true until the first onPrepared, so only streams started before
					// then wait 500 ms.
					if (bNotYetPrepared == true)
					{
						Thread.sleep(500);
					}
				}
				else
				{
					mediaPlayer.setDataSource(mp3);
					mediaPlayer.prepare();
					mediaPlayer.start();
				}
			}
			catch (IllegalStateException e)
			{
				mediaPlayer.reset();
				mediaPlayer.start();
			}
			catch (IOException e)
			{
				e.printStackTrace();

				//错误恢复;
				curPos = -1;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A failure clears curPos, so the next redraw shows the play button on that row.
				curPos = -1;
			}
		}
	}
	
}

/*
 * Shows a paged list of spots read from a spot file, ordered by distance from the last known GPS
 * position, and lets each row play a short audio clip. onCreate parses the list, stores the
 * location in the shared AudioTourActivity.currentLocation, sorts with Sort, then builds the views
 * and starts the first page load. LoadRunnable runs on a worker thread and reports through
 * loadListData to the handler, which advances iCurrent so SpotAdapter shows one more page of
 * iPageSize rows. onScroll starts further loads once the last counted row is in view. Playback
 * state is shared through curPos and bPause, which getView reads to choose the play or pause
 * button, and one MediaPlayer serves every row.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.download.WifiUtil;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.OtherUtil;
import com.alnora.bwg.utils.SpotPlace;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;

/**
 * 热门景点列表(按与当前位置的距离由近及远排列)
 * 
 */
public class PopSpotActivity extends Activity implements AbsListView.OnScrollListener {
	/**
	 * 更新ListView(Adaptor)
	 */
	public static final int UPDATE_LISTVIEW = 1001;
	/**
	 * 加载下一部分错误
	 */
	public static final int LOADERROR_LISTVIEW = 1002;
	/**
	 * 加载结束
	 */
	public static final int LOADEND_LISTVIEW = 1003;

	private static final String TAG = "PopSpotActivity";
	private ListView lvSpot;
	/**
	 * Parsed spots, cast to SpotPlace wherever read; may be null, which getSize, getElement,
	 * onScroll and the loader all check.
	 */
	private List listSpot;
	private SpotAdapter adapter;
	private MediaPlayer mediaPlayer;
	private PlayerThread playerThread;
	/**
	 * Adapter position of the row whose clip is playing or paused, or -1 for none.
	 */
	private int curPos = -1;
	/**
	 * Set by pause() and cleared by play() and stop(); lets play() resume the same clip without
	 * resetting the player.
	 */
	private boolean bPause = false;
	/**
	 * Compared by reference with the shared current location in refreshTask to tell when the list
	 * must be sorted again.
	 */
	private Location lastLocation = null;
	/**
	 * Cleared by the prepared listener; PlayerThread waits 500 ms after prepareAsync only while
	 * this is still true.
	 */
	private boolean bNotYetPrepared = true;
	private Animation myFadeInAnimation;

	// listView Loading
	private View loadingView;
	/**
	 * One instance is reused by every loadNext call, so isLoading reflects the most recently
	 * started load.
	 */
	private LoadRunnable loadRunnable;
	/**
	 * Rows already counted before the next page; written only on the UI thread, from the arg1 of
	 * an UPDATE_LISTVIEW message.
	 */
	private int iCurrent = 0;
	private int iPageSize = 8;


	/**
	 * Built without a looper argument while the activity is constructed, so it runs on the main
	 * thread; messages from the loader thread and the row buttons are all handled there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_LISTVIEW:
				// The new count is stored before notifying, so getCount already returns the larger
				// page when the list redraws.
				iCurrent = msg.arg1;
				adapter.notifyDataSetChanged();
				lvSpot.removeFooterView(loadingView);
				break;
			case LOADEND_LISTVIEW:
				lvSpot.removeFooterView(loadingView);
				break;
			case LOADERROR_LISTVIEW:
				// Only onLoadDataError sends this message, with the text carried in obj.
				Toast.makeText(PopSpotActivity.this, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			// player
			case DetailSpotActivity.SHOW_PLAY:
				Log.i(TAG, "handle: show_play");
				adapter.notifyDataSetChanged();
				break;
			case DetailSpotActivity.SHOW_PAUSE:
				Log.i(TAG, "handle: show_pause");
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * Sorts again only when lastLocation is set and the shared location is a different object,
	 * then waits 100000 ms before checking again.
	 */
	private TimerTask refreshTask = new TimerTask() {
		@Override
		public void run() {
			while (true) {
				try {
					// 位置变化后重新按距离排序
					if (lastLocation != null
							&& lastLocation != AudioTourActivity.currentLocation) {
						Collections.sort(listSpot, new Sort());
						lastLocation = AudioTourActivity.currentLocation;
						adapter.notifyDataSetChanged();
					}
					Thread.sleep(100000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.pop_spot_list);
		

		// Must exist before loadNext, which hands it to a new thread.
		loadRunnable = new LoadRunnable();
		
		listSpot = FileHandler.parseSpotsInfo(DefinitionAdv.SUMMERPALACE_SPOT_PATH
				+ DefinitionAdv.SUMMERPALACE_SPOT_FILE);

		// The last GPS fix may be null; then Sort returns 0 for every pair and, since
		// Collections.sort is stable, the file order is kept.
		if (GuideMapActivity.locationManager != null) {
			AudioTourActivity.currentLocation = GuideMapActivity.locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(AudioTourActivity.currentLocation!=null)
			Log.i(TAG, "curloc.long=" + AudioTourActivity.currentLocation.getLongitude()
					+ ", lat=" + AudioTourActivity.currentLocation.getLatitude());
		}
		if (listSpot != null)
			Collections.sort(listSpot, new Sort());

		// initView creates lvSpot and the loading row, both used by loadNext, so it has to run
		// first.
		initView();
		loadNext();
	}

	protected void initView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once and added as the footer for each page load, then removed by the handler.
		loadingView = inflater.inflate(R.layout.spot_list_loading, null);

		lvSpot = (ListView) findViewById(R.id.lv_pop_spots);

		lvSpot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int iIndex,
					long lindex) {
				Log.i(TAG, "item clicked!!!");
				Bundle bundle = new Bundle();
				// The footer is not selectable, so iIndex maps straight to a listSpot index; the
				// chosen spot goes under "cur_spot" and this activity finishes after starting the
				// detail screen.
				bundle.putSerializable("cur_spot",
						(Serializable) getElement(iIndex));

				Intent localIntent = new Intent(PopSpotActivity.this,
						DetailSpotActivity.class);
				localIntent.putExtras(bundle);
				startActivity(localIntent);
				finish();
			}
		});

		adapter = new SpotAdapter();
		lvSpot.setAdapter(adapter);
		lvSpot.setOnScrollListener(this);
		
        //载入动画
        myFadeInAnimation = AnimationUtils.loadAnimation(PopSpotActivity.this, R.anim.fade);
		lvSpot.startAnimation(myFadeInAnimation);

		// A single player serves every row, so starting one clip replaces any other.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					// Clearing curPos and resetting returns the player to idle so a new source can
					// be set, and the redraw brings back the play button.
					curPos = -1;
					bPause = false;
					mediaPlayer.reset();

					adapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		});
		
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.w(TAG, "onPrepared listener...");
				
				try
				{
					// Runs after prepareAsync for streamed clips; clearing the flag lets
					// PlayerThread skip its wait on later streams.
					bNotYetPrepared = false;
			    	mediaPlayer.start();
				}
				catch (IllegalStateException ex)
				{
					mediaPlayer.reset();
				}
			}
		});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// When every spot is already counted, LOADEND_LISTVIEW is posted to remove the loading
		// row. Otherwise the next page loads only when the last visible position equals the
		// adapter count and no load is running.
		if (totalItemCount > 0 && listSpot != null) {
			if (adapter.getCount() >= listSpot.size()) {
				Message msg = handler.obtainMessage();
				msg.what = LOADEND_LISTVIEW;
				msg.sendToTarget();
			} else if (adapter.getCount() == firstVisibleItem
					+ visibleItemCount && !(loadRunnable.isLoading())) {
				loadNext();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	private void loadNext() {
		// The loading row cannot be picked: it stands for no spot.
		lvSpot.addFooterView(loadingView, null, false);
		// Each call starts a fresh thread running the shared loadRunnable.
		new Thread(loadRunnable).start();
	}

	private int getSize() {
		if (listSpot == null || listSpot.size() <= 0) {
			return 0;
		}
		// Number of rows shown is iCurrent plus one page of iPageSize, capped at the list size. For
		// example, 20 spots with iCurrent 8 shows 16, and with iCurrent 16 shows 20.
		return (iCurrent + iPageSize > listSpot.size()) ? listSpot.size()
				: iCurrent + iPageSize;
	}

	/**
	 * Returns null for a null list or an index outside 0 to size-1.
	 */
	private Object getElement(int index) {
		if (listSpot != null && index >= 0 && index < listSpot.size()) {
			return listSpot.get(index);
		} else {
			return null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop only while playing, but release always, freeing the player for good.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
	}
	
	public void play(String strMp3) {
		Log.i(TAG, "play: mp3=" + strMp3);

		// The first call runs the player body on a new thread; later calls reuse the same
		// PlayerThread object and call run directly, so loading happens on the calling thread.
		if (playerThread == null) {
			playerThread = new PlayerThread();
			playerThread.setMP3(strMp3);
			playerThread.start();
		} else {
			// A player paused on this same clip keeps its data source, so it resumes without
			// reset. Any other state, or another clip, is reset before a new source is set.
			if (this.bPause && strMp3.equals(playerThread.getMP3())) {
				mediaPlayer.start();
			} else {
				mediaPlayer.reset();
				playerThread.setMP3(strMp3);
				playerThread.run();
			}
		}
		// Any call to play leaves the row in its playing state for getView.
		this.bPause = false;

	}

	public void pause() {
		Log.i(TAG, "pause");
		
		// Set even when nothing is playing, so the row at curPos shows the play button after the
		// next redraw.
		this.bPause = true;
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}

	}

	public void stop() {
		this.bPause = false;
		if (mediaPlayer != null) {
			// Reset after stop returns the player to idle, ready for a new data source.
			mediaPlayer.stop();
			mediaPlayer.reset();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first after onCreate, so no row is marked as playing
		// and the player starts idle.
		resetView();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Only a running clip is stopped; the following onResume resets the player fully.
		if (mediaPlayer!=null && mediaPlayer.isPlaying()){
			mediaPlayer.stop();
		}
	}
	
	private void resetView(){
		curPos = -1;
		bPause = false;
		mediaPlayer.reset();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Its count comes from getSize rather than the list size, so only loaded pages are shown.
	 */
	public class SpotAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		@Override
		public int getCount() {
			return getSize();
		}

		@Override
		public Object getItem(int index) {
			return getElement(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// New rows cache their child views in a ViewHolder tag; recycled rows reuse it instead
			// of searching again.
			if (convertView == null) {
				if (inflater == null) {
					inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.pop_spot_item, null);
				holder.ivIco = (ImageView) convertView
						.findViewById(R.id.iv_ico);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tv_spot_tile);
				holder.tvTitle.setTextSize(DefinitionAdv.iFontSubTitle);
				holder.ibPlay = (ImageButton) convertView
						.findViewById(R.id.ib_plays);
				holder.ibPause = (ImageButton) convertView
						.findViewById(R.id.ib_pauses);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SpotPlace info = (SpotPlace) getElement(position);
			// Icon path is the spot path plus the spot's folder, a slash and the icon file name,
			// scaled by scalefactor.
			Bitmap bmp = OtherUtil.getBitmapFromLargeWidth(
					DefinitionAdv.SUMMERPALACE_SPOT_PATH + info.getFoldername() + "/"
							+ DefinitionAdv.SUMMERPALACE_SPOT_ICO,
					DefinitionAdv.scalefactor);
			holder.ivIco.setImageBitmap(bmp);
			holder.tvTitle.setText(info.getName());

			// A withaudio of "0" hides both buttons. Otherwise, with curPos 2 and bPause false,
			// row 2 shows pause and every other row shows play.
			if (info.getWithaudio().equals("0")) {
				holder.ibPlay.setVisibility(View.GONE);
				holder.ibPause.setVisibility(View.GONE);
			} else {
				if (curPos == position) {
					if (!bPause) {
						holder.ibPlay.setVisibility(View.GONE);
						holder.ibPause.setVisibility(View.VISIBLE);
					} else {
						holder.ibPlay.setVisibility(View.VISIBLE);
						holder.ibPause.setVisibility(View.GONE);
					}
				} else {
					holder.ibPlay.setVisibility(View.VISIBLE);
					holder.ibPause.setVisibility(View.GONE);
				}
			}

			// Listeners are set on each bind so the captured position matches the row now shown in
			// a recycled view.
			holder.ibPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set before playing so the redraw marks this row.
					curPos = position;

					SpotPlace info = (SpotPlace) getElement(position);
					String strAudio = DefinitionAdv.SUMMERPALACE_SPOT_PATH + info.getFoldername() + "/"
							+ DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
					// A local clip is played first; if none exists and a data connection is up,
					// the same file is streamed from BASE_URL, the spot name and the folder.
					File f = new File(strAudio);
					if (f.exists()) {
						play(strAudio);
					} else {
						WifiUtil wm = new WifiUtil(PopSpotActivity.this);
						if (wm.dataConnect()) {
							String strWeb = DefinitionAdv.BASE_URL
									+ DefinitionAdv.SUMMERPALACE_SPOT_NAME + info.getFoldername() + "/"
									+ DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
							Log.v(TAG, "strWeb = " + strWeb);
							play(strWeb);

							// The flag is set before showing, so the download dialog appears only
							// while it was still false.
							if (!DefinitionAdv.bDownReminder) {
								DefinitionAdv.bDownReminder = true;
								DownloadUIMain dialog = new DownloadUIMain(
										PopSpotActivity.this);
								dialog.show();							
							}
						} else {
							// Without a connection the selection is cleared, so the row keeps its
							// play button.
							curPos = -1;
							Toast.makeText(
									PopSpotActivity.this,
									PopSpotActivity.this
											.getString(R.string.data_disconnect),
									Toast.LENGTH_SHORT).show();
						}
					}
					// Sent on all three branches, so the row redraws whether playback started or
					// failed.
					handler.sendEmptyMessage(DetailSpotActivity.SHOW_PLAY);
				}
			});
			holder.ibPause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					curPos = position;
					pause();
					handler.sendEmptyMessage(DetailSpotActivity.SHOW_PAUSE);
				}
			});
			return convertView;
		}

	}

	public class ViewHolder {
		private ImageView ivIco;
		private TextView tvTitle;
		private ImageButton ibPlay;
		private ImageButton ibPause;
	}
	
    /**
     * Orders by distance from the current location, nearest first. For spot one at 120 m and spot
     * two at 300 m, 300 - 120 is positive, so compare returns -1 and spot one comes first.
     */
    class Sort implements Comparator<SpotPlace> {

        public int compare(SpotPlace sp1, SpotPlace sp2) {
        	// sort it according current location
        	int iRet = 0;
        	
        	if (AudioTourActivity.currentLocation != null){
        		float results1[] = new float[1];
        		Location.distanceBetween(
        				AudioTourActivity.currentLocation.getLatitude(), AudioTourActivity.currentLocation.getLongitude(),
        				sp1.getLat(), sp1.getLon(), results1);
        		
        		float results2[] = new float[1];
        		Location.distanceBetween(
        				AudioTourActivity.currentLocation.getLatitude(), AudioTourActivity.currentLocation.getLongitude(),
        				sp2.getLat(), sp2.getLon(), results2);
        		
				Log.i(TAG, "current loc.lat=" + AudioTourActivity.currentLocation.getLatitude() + ", loc.lon="
						+ AudioTourActivity.currentLocation.getLongitude() + "results1=" + results1[0] + ", results2="
						+ results2[0]);
        		if (results2[0] - results1[0] > 0.0)
        			iRet = -1;
        		else if (results2[0] - results1[0] < 0.0)
        			iRet = 1;
        	}
        	else{
        		Log.i(TAG, "AudioTourActivity.currentLocation = null");
        	}
        	
            return iRet;
        }
    }
    
    /**
     * Paths starting with "http" are streamed and started by the prepared listener; any other path
     * is prepared synchronously and started at once.
     */
    class PlayerThread extends Thread {
		private String mp3;

		public PlayerThread() {
		}

		public void setMP3(String strmp3) {
			this.mp3 = strmp3;
		}

		public String getMP3() {
			return mp3;
		}

		public void run() {
			try {
				if (mp3.startsWith("http")) {	
					mediaPlayer.setDataSource(getBaseContext(), Uri.parse(mp3));
					mediaPlayer.prepareAsync();
					
		            //只有从服务器下载声音，才可能走到这里，这是才需要等待一下				
					if (bNotYetPrepared)
						Thread.sleep(500);

					
				} else {
					mediaPlayer.setDataSource(mp3);
					mediaPlayer.prepare();
					mediaPlayer.start();
				}
			} catch (IllegalStateException ex) {
				mediaPlayer.reset();
				mediaPlayer.start();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed load clears curPos so the row shows play again on the next redraw.
				curPos = -1;
			} catch (Exception ex) {
				ex.printStackTrace();
				curPos = -1;
			}
		}
	}
    
	/**
	 * isloading is true only during the one-second sleep; the finally block clears it before the
	 * page check runs.
	 */
	class LoadRunnable implements Runnable {
		private boolean isloading = false;

		public LoadRunnable() {
		}

		public boolean isLoading() {
			return isloading;
		}

		@Override
		public void run() {
			isloading = true;
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				isloading = false;
			}
			// Advances only while a full further page stays below the list size. For 20 spots
			// iCurrent goes 0, 8, 16, and then 24 is not below 20, so LOADEND_LISTVIEW is sent.
			// Inside this branch iSize is always iCurrent + iPageSize.
			if (listSpot != null
					&& iCurrent + iPageSize < listSpot.size() ) {
				int iSize = (iCurrent + iPageSize < listSpot.size()) ? iCurrent
						+ iPageSize : listSpot.size();
				loadListData.onLoadDataComplete(iSize);
			} else {
				Message msg = handler.obtainMessage();
				msg.what = LOADEND_LISTVIEW;
				msg.sendToTarget();
			}
		}
	}
	/**
	 * Callbacks for page loads: completion carries the new row count, an error carries message
	 * text.
	 */
	interface ILoadListData {
		public void onLoadDataComplete(int current);

		public void onLoadDataError(String errorMsg);
	}

	private ILoadListData loadListData = new ILoadListData() {
		@Override
		public void onLoadDataComplete(int current) {
			// This runs on the loader thread. The new count is posted to the handler, so the
			// field change and notifyDataSetChanged both run on the UI thread. If the value did
			// not move, nothing is posted.
			if (current != iCurrent) {
				Message msg = handler.obtainMessage();
				msg.what = UPDATE_LISTVIEW;
				msg.arg1 = current;
				msg.sendToTarget();
			}
		}

		@Override
		public void onLoadDataError(String errorMsg) {
			// The text rides in obj and is shown as a short toast by the handler.
			Message msg = handler.obtainMessage();
			msg.what = LOADERROR_LISTVIEW;
			msg.obj = errorMsg;
			msg.sendToTarget();
		}
	};
}

/*
 * Builds a summary screen: it fills a title and grade from a configuration file, shows a gallery
 * of thumbnails, loads the detail text on a worker thread, and offers an audio preview with play,
 * pause and seek controls. A gallery tap opens one of two album screens, depending on whether
 * every listed image is already on local storage. Playback runs through AudioAsyncTask, which puts
 * a fresh MediaPlayer into the shared mediaPlayer field. UI changes go through the handler's
 * messages, which come from the buttons, the completion listener and a one-second timer. The
 * completion listener, releaseMediaPlayer and the timer tick all lock on the activity before they
 * touch that field.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.alnora.bwg.utils.Configure;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.OtherUtil;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BriefActivity extends Activity {

	private static final String TAG = "BriefActivity";
	private TextView tvTitle;
	private TextView tvBriefTitle;
	private TextView tvGrade;
	private TextView tvDetails;
	private Gallery gallery;
	private ArrayList<String> list;
	private LinearLayout layout;
	private ImageButton btnPreview, btnPlay, btnPause;
	private TextView tvPlayProgress;
	private SeekBar sbPreview;
	private ScrollView sView;
	private Animation myFadeInAnimation;
	private AudioAsyncTask audioTask;
	private MediaPlayer mediaPlayer;
	private Handler handler;
	private boolean bPause;
	/**
	 * Set to false by the prepared listener once a player reports it is ready.
	 */
	private boolean bNotYetPrepared = true;
	private AdView adView;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Background resource id that the ImageAdapter constructor reads from the style; it is applied
	 * to every thumbnail view.
	 */
	private int mGalleryItemBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brief);               
        
        sView = (ScrollView)findViewById(R.id.scrollview);
        myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
        // The same fade animation is replayed in onResume, so the scroll view fades in on each
        // return to this screen.
        sView.startAnimation(myFadeInAnimation);
        
        if(DefinitionAdv.bAdsOn) {
        	// Create the adView
        	adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        	// This local layout is the ad container, not the preview layout field, which is
        	// assigned further down.
        	LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
        	layout.addView(adView);
        	adView.loadAd(new AdRequest());
        }
        
        tvTitle = (TextView)findViewById(R.id.brief_title);
        tvTitle.setText(Configure.getValue(DefinitionAdv.SUMMERPALACE_PATH + DefinitionAdv.CONFIGURE_FILE, "all_title"));
        tvTitle.setTextSize(DefinitionAdv.iFontSubTitle);
        
        tvBriefTitle = (TextView)findViewById(R.id.tv_tile_second);
        tvBriefTitle.setTextSize(DefinitionAdv.iFontSubTitle);
        // Names are read from the brief images file; the code below treats a null list as having
        // no images.
        list = FileHandler.parseImages(DefinitionAdv.SUMMERPALACE_BRIEF_PATH + DefinitionAdv.SUMMERPALACE_BRIEF_IMAGES_FILE,
        		 DefinitionAdv.SUMMERPALACE_BRIEF_PATH + DefinitionAdv.THUMB_PATH);
        gallery = (Gallery)findViewById(R.id.gallary);
        gallery.setAdapter(new ImageAdapter(this.getApplicationContext()));
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent, View v,
					int position, long id) {
				Log.v(TAG, "position=" + position);
				Bundle bundle = new Bundle();
				bundle.putInt("cur_index", position);
				Intent intent;
				// If every image exists under the brief path, full local paths go to
				// AlbumViewSmart; otherwise the folder, the remote root and the bare names go to
				// AlbumView.
				if(isFilesExist(DefinitionAdv.SUMMERPALACE_BRIEF_PATH, list)) {
					ArrayList<String> pathList = new ArrayList<String>();
					for(int i = 0; i < list.size(); i++) {
						pathList.add(DefinitionAdv.SUMMERPALACE_BRIEF_PATH + list.get(i));
					}
					bundle.putStringArrayList("cur_list", pathList);
					intent = new Intent(BriefActivity.this, AlbumViewSmart.class);
				}
				else {
					WifiUtil wm = new WifiUtil(BriefActivity.this);
					// With no data connection there is nothing to show, so a toast appears and no
					// activity starts.
					if(!wm.dataConnect()) {
						Toast.makeText(BriefActivity.this, R.string.data_disconnect, Toast.LENGTH_LONG).show();
						return;
					}
					
					bundle.putString("cur_imgdir", DefinitionAdv.SUMMERPALACE_BRIEF_PATH);
					bundle.putString("cur_imgroot", DefinitionAdv.BASE_URL + DefinitionAdv.SUMMERPALACE_BRIEF_NAME);
					bundle.putStringArrayList("cur_list", list);
					intent = new Intent(BriefActivity.this, AlbumView.class);
				}
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
        
        if(list != null) {
        	// The start position is the middle of the list, capped at 2: 4 images give 2, 7 images
        	// give 3, capped to 2, and 1 image gives 0.
        	int iPosition = list.size() / 2;
        	if(iPosition >= 3) {
        		iPosition = 2;
        	}
        	gallery.setSelection(iPosition);
        	gallery.setFocusable(true);
        }
        
        tvGrade = (TextView)findViewById(R.id.tv_brief_grade);
        tvGrade.setText(Configure.getValue(DefinitionAdv.SUMMERPALACE_PATH + DefinitionAdv.CONFIGURE_FILE, "brief_grade"));
        tvGrade.setTextSize(DefinitionAdv.iFontSubTitle);
        
        tvDetails = (TextView)findViewById(R.id.tv_details);
        tvDetails.setTextSize(DefinitionAdv.iFontText);
        // The file is read off the UI thread, and only the setText call is posted back with
        // runOnUiThread, because views must be touched on the UI thread.
        new Thread(new Runnable(){
			public void run() {
		        final String text = FileHandler.getFileContent(DefinitionAdv.SUMMERPALACE_BRIEF_PATH + DefinitionAdv.SUMMERPALACE_BRIEF_FILE);
		        runOnUiThread(new Runnable() {
		        	public void run() {
		        		tvDetails.setText(text);
		        	}
		        });
			}
        }).start();
        
        btnPreview = (ImageButton)findViewById(R.id.ib_preview);
        btnPreview.setOnClickListener(new View.OnClickListener() {
	        public void onClick (View v) {
	        	// The preview panel replaces the button. The local audio file is preferred, then
	        	// the remote URL if a connection exists; with neither, PREVIEW_END brings the
	        	// button back.
	        	layout.setVisibility(View.VISIBLE);
	        	btnPreview.setVisibility(View.GONE);    		
	    		String strAudio = DefinitionAdv.SUMMERPALACE_BRIEF_PATH + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
	    		File f = new File(strAudio);
	        	if(f.exists()) {	        		
	        	    play(strAudio);
	    		}
	        	else {
	        		WifiUtil wm = new WifiUtil(BriefActivity.this);
	        		if(wm.dataConnect()) {
	        			String strWeb = DefinitionAdv.BASE_URL + DefinitionAdv.SUMMERPALACE_BRIEF_NAME + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
	        			play(strWeb);		        			
	        		}
	        		else {
	        			handler.sendEmptyMessage(DetailSpotActivity.PREVIEW_END);
	        			Toast.makeText(BriefActivity.this, getString(R.string.data_disconnect), Toast.LENGTH_SHORT).show();
	        		}
	        	}	        	
	        }
	    });       
        
        bPause = false;
        // The Handler is built on the UI thread, so messages sent from the timer thread or the
        // completion listener are handled there.
        handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case DetailSpotActivity.PREVIEW_END: // show preview button
					btnPreview.setVisibility(View.VISIBLE);
					layout.setVisibility(View.GONE);
					break;	
				case DetailSpotActivity.SHOW_PLAY: // show play button
					Log.i(TAG, "handle: show_play");
					btnPause.setVisibility(View.GONE);
					btnPlay.setVisibility(View.VISIBLE);
					break;
				case DetailSpotActivity.SHOW_PAUSE: // show pause button
					Log.i(TAG, "handle: show_pause");
					btnPlay.setVisibility(View.GONE);
					btnPause.setVisibility(View.VISIBLE);
					break;
				case DetailSpotActivity.UPDATE_PROGRESS: // set progress bar
					if(mediaPlayer != null) {
						int curLen = mediaPlayer.getCurrentPosition();
						int totalLen = mediaPlayer.getDuration();
						// Duration is not yet positive before the source is prepared; this guard
						// also avoids a divide by zero.
						if(totalLen > 0) {
							String str = OtherUtil.FormatDuration(curLen) + "/" + OtherUtil.FormatDuration(totalLen);
							tvPlayProgress.setText(str);
							Log.i(TAG, "Progress=" + str);
			                // Scales to the seek bar range of 100: at 30000 ms of 120000 ms this
			                // gives 100*30000/120000 = 25.
			                sbPreview.setProgress(sbPreview.getMax()*curLen/totalLen);	
						}
					}					
					break;
				case DetailSpotActivity.UPDATE_SECOND_PROGRESS: // set progress bar
					if(mediaPlayer != null) {
						int curLen = mediaPlayer.getCurrentPosition();
						int totalLen = mediaPlayer.getDuration();
						if(totalLen > 0) {
							String str = OtherUtil.FormatDuration(curLen) + "/" + OtherUtil.FormatDuration(totalLen);
							tvPlayProgress.setText(str);
							Log.i(TAG, "Progress=" + str);
			                sbPreview.setSecondaryProgress(sbPreview.getMax()*curLen/totalLen); // show second progress
						}
					}					
					break;
				case DetailSpotActivity.RESET_PLAYER: // reset seekbar
					// Clears the text and the bar before a new source loads, so no old position
					// shows.
					tvPlayProgress.setText("00:00/00:00");
	                sbPreview.setProgress(0);
					break;
				default:
					break;
				}
			}        	
        };
        
        // Gives pause and seek a player object before any playback; AudioAsyncTask later replaces
        // it.
        mediaPlayer = new MediaPlayer();
                
        layout = (LinearLayout)findViewById(R.id.preview_layout);
    	// Hidden until the preview button is pressed; PREVIEW_END hides it again.
    	layout.setVisibility(View.GONE);
        
        btnPlay = (ImageButton)findViewById(R.id.btn_play);
    	btnPlay.setOnClickListener(new View.OnClickListener() {
	        public void onClick (View v) { 
	        	// Same source choice as the preview button, but the remote URL is used without a
	        	// connectivity check.
	        	String strAudio = DefinitionAdv.SUMMERPALACE_BRIEF_PATH + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
	    		File f = new File(strAudio);
	        	if(f.exists()) {	        		
	        	    play(strAudio);
	    		}
	        	else {
	        		String strWeb = DefinitionAdv.BASE_URL + DefinitionAdv.SUMMERPALACE_BRIEF_NAME + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
	        		play(strWeb);
	        	}
	        }
	    }); 
    	
    	btnPause = (ImageButton)findViewById(R.id.btn_pause);
        btnPause.setOnClickListener(new View.OnClickListener() {
	        public void onClick (View v) {   	        
	        	pause();
	        }
	    }); 
        
        sbPreview = (SeekBar)findViewById(R.id.sb_audio);
        // A maximum of 100 makes progress a percentage of the duration.
        sbPreview.setMax(100);
        sbPreview.scrollTo(0, 0);
        sbPreview.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(fromUser) {
					// Maps percent back to milliseconds: progress 25 of 120000 ms seeks to 30000.
					// Playback then resumes, and a paused state is cleared so the pause button
					// shows.
					mediaPlayer.seekTo(mediaPlayer.getDuration()*progress/sbPreview.getMax());
					mediaPlayer.start();
					if(bPause) {
						bPause = false;
						handler.sendEmptyMessage(DetailSpotActivity.SHOW_PAUSE);
					}
				}
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}        	
        });
        
        tvPlayProgress = (TextView)findViewById(R.id.tv_playprogress);
        tvPlayProgress.setTextSize(DefinitionAdv.iFontText);
        
        timerTask = new TimerTask() {
			@Override
			public void run() {
				// The field is null after completion or release, so the timer tick checks it
				// before posting, under the lock that release and nulling take.
				synchronized(BriefActivity.this) {
					if(mediaPlayer != null && mediaPlayer.isPlaying()) {
						handler.sendEmptyMessage(DetailSpotActivity.UPDATE_PROGRESS);
					}
				}
			}        	
        };
        timer = new Timer();
        // Runs with no delay and then every 1000 ms on the Timer's own thread, which is why it
        // posts a message rather than updating views.
        timer.schedule(timerTask, 0, 1000);
	}
	
	/**
	 * Returns true for an empty list, and false at the first missing file.
	 */
	private boolean isFilesExist (String strFoldPath, ArrayList<String> list) {
		for(int i = 0; i < list.size(); i++) {
    		String strFilePath = strFoldPath + list.get(i);
    		if(!FileUtil.fileExist(strFilePath)) {
    			return false;
    		}        			
    	}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The player is released before the timer is cancelled; a tick that runs in between finds
		// the field null under the lock and posts nothing.
		releaseMediaPlayer();
		
		timerTask.cancel();
		timer.cancel();
	}
	
	/**
	 * Holds the activity lock, the same lock the timer tick and the completion listener take, so
	 * neither sees a half-released player.
	 */
	private synchronized void releaseMediaPlayer() {
		if(mediaPlayer != null) {
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	private void play(String strmp3) {
		Log.i(TAG, "play: mp3=" + strmp3);
		
		// The pause button is shown right away, before the player has started or loaded.
		handler.sendEmptyMessage(DetailSpotActivity.SHOW_PAUSE);
		
		if(bPause) {
			bPause = false;
			// Resuming after pause restarts the same player without reloading the source.
			mediaPlayer.start();
		}
		else {
			// A fresh start resets the displayed progress before any player is stopped or loaded.
			handler.sendEmptyMessage(DetailSpotActivity.RESET_PLAYER);
			if(audioTask != null && mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
			// A new task starts only when none has run yet, pause has reset a player that was
			// not playing, or completion has released the last player and nulled the field.
			if(audioTask == null || mediaPlayer == null) {
				Log.i(TAG, "PLAY......");
				audioTask = new AudioAsyncTask();
				audioTask.execute(strmp3);
			}			
		}		
	}
	
	private void pause() {
		bPause = true;
		// A playing player is paused and flagged, so the next play resumes it.
		if(mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		else {
			// If nothing is playing, the player is reset and the task cleared, so the next play
			// starts a new task from scratch.
			bPause = false;
			mediaPlayer.reset();
			audioTask = null;
		}
		handler.sendEmptyMessage(DetailSpotActivity.SHOW_PLAY);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		sView.startAnimation(myFadeInAnimation);
	}
	
	/**
	 * Loads and starts the audio on a background thread, because prepare blocks until the local or
	 * remote source is ready.
	 */
	class AudioAsyncTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				// The new player goes into the shared field, so the handler, the seek bar and
				// pause act on it from now on.
				mediaPlayer = new MediaPlayer();

				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						try {
							// Release and nulling share the activity lock with the timer tick;
							// PREVIEW_END is then sent to hide the panel and restore the preview
							// button.
							synchronized(BriefActivity.this) {
								mediaPlayer.release();
								mediaPlayer = null;
							}
							handler.sendEmptyMessage(DetailSpotActivity.PREVIEW_END);
						} catch (Exception e) {
						}
					}
				});
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						Log.w(TAG, "onPrepared listener...");
						try {
							bNotYetPrepared = false;
							mediaPlayer.start();
						} catch (IllegalStateException e) {
							e.printStackTrace();
							mediaPlayer.start();
						}
					}
				});
				// The path or URL comes from the single argument that play passes to execute.
				mediaPlayer.setDataSource((String) params[0]);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IllegalStateException e) {
				Log.v("zxl", "async play IllegalStateException.......");
				e.printStackTrace();
			} catch (Exception e) {
			}
			// Always returns true; load failures are only logged or ignored, and the panel stays
			// visible.
			return true;
		}
		
		@Override
	    protected void onProgressUpdate(Object... values) {
			Log.i(TAG, "percent=" + values);
			// Refreshes the secondary bar from the player's current position, not from the values
			// passed in.
			handler.sendEmptyMessage(DetailSpotActivity.UPDATE_SECOND_PROGRESS);			
	    }
	}

	public class ImageAdapter extends BaseAdapter {

		private Context mContext;
		
		public ImageAdapter(Context c) {
			mContext = c;
			// Reads the first attribute of the style; when it is absent the id is 0 and no
			// background resource is applied.
			TypedArray a = c.obtainStyledAttributes(R.styleable.brief_gallery);
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
		}

		public int getCount() {
			// A null list yields zero items, so getView is never asked for a position.
			return list != null ? list.size() : 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call and convertView is not used, so each visible
			// item decodes its thumbnail again.
			ImageView imageView = new ImageView(mContext);

			imageView.setLayoutParams(new Gallery.LayoutParams(DefinitionAdv.iConSize,
					DefinitionAdv.iConSize));
			imageView.getScaleType();
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setBackgroundResource(mGalleryItemBackground);

			int ip = DefinitionAdv.iConPadding;
			imageView.setPadding(ip, ip, ip, ip);

			// Thumbnails come from the thumb subfolder, while a gallery tap uses the full images
			// under the brief path.
			String strImagePath = DefinitionAdv.SUMMERPALACE_BRIEF_PATH + DefinitionAdv.THUMB_PATH + list.get(position);
			// The bitmap is decoded for the icon size, so the gallery never holds a full-size
			// image.
			Bitmap bitmap = OtherUtil.getBitmapFromLargeWidth(strImagePath, DefinitionAdv.iConSize);
			imageView.setImageBitmap(bitmap);	
			
			return imageView;
		}
	}
  
}

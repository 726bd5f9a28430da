/*
 * Runs the app's startup screen: it records screen metrics and ad size, unpacks the bundled data
 * package on first run, and then chooses where to go next. On first run the asset package is
 * copied to a temporary folder and unzipped by a background task. That task reports progress
 * through handlerRes, which sends 101 to mean the work is over. init_setup_cont then checks
 * whether every map zoom folder exists. If any is missing and no offline marker file exists, it
 * opens DownloadActivity over WiFi or asks the user whether to go on without it. Otherwise a tap
 * on the screen, or a message to handler, opens AudioTourActivity.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.download.MultiDownloadNew;
import com.alnora.bwg.download.WifiUtil;
import com.alnora.bwg.map.MapLayer;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.MyDefinition;
import com.alnora.bwg.utils.OtherUtil;
import com.alnora.bwg.utils.ZipUtil_data;
import com.alnora.bwg.utils.ZipUtil_data_custom;
import com.google.ads.AdSize;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;

public class SplashActivity extends Activity{
    private final static String TAG = "SplashActivity";

    private ImageView imgView;

	/**
	 * Delay in milliseconds used before opening the tour after a download, unzip or cancel.
	 */
	private final long SPLASH_LENGTH = 500;

	private ProgressDialog progressDialog;

	/**
	 * Set to true by init_setup_cont as soon as one map zoom folder is missing.
	 */
	private boolean bOnline = false;
	
	/**
	 * Created in onCreate on the UI thread, so each message runs there; any message it gets opens
	 * AudioTourActivity.
	 */
	Handler handler;
	/**
	 * Receives copy and unzip progress: msg.what is a percentage and msg.obj is the title text.
	 */
	Handler handlerRes;
	
	private String mStrPath = "";
	
	private Context context;
	
	
	
	private String mStrPathTmp = "";
	
	private ProgressDialog downloadDialogRes = null;

	/**
	 * Download threads that stopAllThreads can stop; each entry is cast to MultiDownloadNew there.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	
	/**
	 * Set at the start of init_setup_cont; until then onTouchEvent ignores taps.
	 */
	private boolean bInitFinish = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.start_splash);
	    
	    context = this;
	    
	    // Shared loading dialog; both init_setup and init_setup_cont dismiss it.
	    progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.title_loading));
		
		imgView =(ImageView) findViewById(R.id.splashimg);
		Animation myFadeInAnimation =AnimationUtils.loadAnimation(this, R.anim.fadelong);

		imgView.startAnimation(myFadeInAnimation);
		
		
		getScreenSize();
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Log.i(TAG, "msg called......");
				Intent intent = new Intent(SplashActivity.this, AudioTourActivity.class);
				startActivity(intent);
			}
		};
		
		// Handle resource release progress
		handlerRes = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				int iProgress = msg.what;
				String strTitle = (String)msg.obj;
				Log.i(TAG, "handlerRes msg...... iProgress = " + iProgress);
				// downloadDialogRes must already exist, which holds because only the release task
				// sends to this handler.
				downloadDialogRes.setProgress(iProgress);
				downloadDialogRes.setTitle(strTitle);
				if (iProgress == 101) {
					downloadDialogRes.dismiss();
					// After Cancel the release still completes, but the closed screen goes nowhere.
					if (!isFinishing())
						init_setup_cont();
				}
			}
		};
		
		
	    
	    // A zero delay still defers init_setup until onCreate has returned, so the layout and the
	    // fade-in animation are set up first.
	    handler.postDelayed(new Runnable(){
	            public void run() {
	            	init_setup();
	            }
	        }, 0);
	}
	
	private void init_setup(){
		//set root path
		String strRootFolder = getPackageName();
		// The root and the screen size are set here before this class reads any DefinitionAdv path
		// or font value.
		DefinitionAdv.setRoot(strRootFolder);
		
		// set screen parameters
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		(localDisplay).getMetrics(metrics);
		
		DefinitionAdv.setScreen(metrics.widthPixels, metrics.heightPixels);
		Log.i(TAG, "metrics.widthPixels = " + metrics.widthPixels);
		Log.i(TAG, "metrics.heightPixels = " + metrics.heightPixels);
		Log.i(TAG, "DefinitionAdv.SCREENTYPE_CURRENT = " + DefinitionAdv.SCREENTYPE_CURRENT);
		Log.i(TAG, "iFontTitle = " + DefinitionAdv.iFontTitle);
		Log.i(TAG, "iFontSubTitle = " + DefinitionAdv.iFontSubTitle);
		Log.i(TAG, "iFontText = " + DefinitionAdv.iFontText);
		
		
		//release package from assets if not installed yet, includes decompress
		String strInstallFile = DefinitionAdv.INSTALLED_FILE;
		Log.i(TAG, "INSTALLED_FILE = " + strInstallFile);
		
		Boolean bInstall = FileUtil.fileExist(strInstallFile);
		Log.i(TAG, "bInstall = " + bInstall);
		// A missing marker file means the data was never unpacked, or an earlier unpack threw
		// before the marker was written, so the release runs again.
		if(!bInstall){
			progressDialog.dismiss();
			showProgressDialogReleaseResource();
		} else {
			init_setup_cont();
		}
	}
	
	public void setScreenSize() {
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		(localDisplay).getMetrics(metrics);

		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
	}
	
	private void getScreenSize()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Density is fixed at 1.0, so mwidth always equals width.
		double density = 1.0;
		double width = dm.widthPixels;
		double height = dm.heightPixels;
 	    
		MyDefinition.SCREEN.density = density;
		MyDefinition.SCREEN.width = (int) width;
		MyDefinition.SCREEN.height = (int) height;
		
 	    int mwidth = (int)(width*density);
 	    
 	    Log.v(TAG, "getScreenSize density = "+density);
 	    Log.v(TAG, "getScreenSize width = "+width);
 	    Log.v(TAG, "getScreenSize mwidth = "+mwidth);

 	   	MyDefinition.ADTYPE.adsize = AdSize.BANNER;
 	    // Widths not listed below keep flag 2 and a BANNER ad. For example, 480x800 gives 3 and
 	    // 800x480 gives 2. 800x1280 gives 4 with a leaderboard ad, and so does a 1280-wide screen.
 	    int sizeflags = 2;
 	    switch((int) width) {
 	    	case 240:
 	    		sizeflags = 1;
 	    		break;
 	    	case 320:
 	    		// At the same width, landscape gets a smaller flag than portrait.
 	    		if(width>height) 
 	    			sizeflags = 1;
 	    		else
 	    			sizeflags = 2;
 	    		break;
 	    	case 480:
 	    		if(width>height) 
 	    			sizeflags = 2;
 	    		else
 	    			sizeflags = 3;
 	    		break;
 	    	case 800:
 	    		if(width>height) 
 	    			sizeflags = 3;
 	    		else {
 	    			sizeflags = 4;
 	    			MyDefinition.ADTYPE.adsize = AdSize.IAB_LEADERBOARD;
 	    		}
 	    		break;
 	    	case 854:
 	    		sizeflags = 3;
 	    		break;
 	    	case 1280:
 	    		sizeflags = 4;
 	    		MyDefinition.ADTYPE.adsize = AdSize.IAB_LEADERBOARD;
 	    		break;
 	    }
 	    MyDefinition.SCREEN.sizeflags = sizeflags;
 	    
	}
	
	private void init_setup_cont() {
		bInitFinish = true;
		progressDialog.dismiss();
    	//to check if need to download online version
		MapLayer.getSingleton();
		// Checks zoom levels in order from MIN_ZOOM to MAX_ZOOM and stops at the first missing
		// folder.
		for(int index=MapLayer.MIN_ZOOM; index<=MapLayer.MAX_ZOOM; index++){
			boolean bExist = checkMapExisted(index);
			if(!bExist){
				bOnline = true;
				break;
			}
		}
		
    	Boolean bNoOfflineMarker = !FileUtil.fileExist(DefinitionAdv.INSTALLED_FILE_OFFLINE);
    	// A download is offered only when a zoom level is missing and the offline marker is
    	// absent. Both operands are always evaluated.
    	Boolean bOfferDownload = bOnline&bNoOfflineMarker;
    	if(bOfferDownload){
    		//check WIFI
			WifiUtil wifiUtil = new WifiUtil(this);	
			Boolean bWIFI = wifiUtil.wifiConnect();
			
			if(bWIFI){

				//start download of graphics and other related contents
		    	Bundle bundle = new Bundle();
		    	// Passes "N" under AudioTourStarted, then finishes this screen so Back does not
		    	// return to the splash.
		    	bundle.putString("AudioTourStarted", "N");
				Intent intent = new Intent(this, DownloadActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			} else {
				Log.i(TAG, "WIFI disconnected!");
				AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(R.string.wifi_disconnect_online_warning);
				builder.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						Intent intent = new Intent(SplashActivity.this, AudioTourActivity.class);
						startActivity(intent);
						SplashActivity.this.finish();
					}
				});
				// Cancel closes the app start entirely rather than going on to the tour.
				builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
						finish();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		else {
			handler.postDelayed(
					new Runnable(){
						public void run(){
						}
					}, SPLASH_LENGTH);
		}
    	
	}
	
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

		// Only id 1 builds a dialog; any other id returns null.
		switch (id)
    	{
    	case 1:
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setIcon(android.R.drawable.ic_dialog_info);
    		builder.setPositiveButton(R.string.btn_confirm,new DialogInterface.OnClickListener (){
    		
    		public void onClick(DialogInterface dialog, int which){
  
    			dialog.dismiss();
    			
    			// The package is looked for under the temporary path, the same folder
    			// showProgressDialog downloads into.
    			String strOut = DefinitionAdv.SUMMERPALACE_TEMP_PATH + DefinitionAdv.DOWNLOAD_PACK;
    			
    			File f = new File(strOut);
    			 
    			if(!f.exists()){
	                String strURL = DefinitionAdv.BASE_URL + DefinitionAdv.SUMMERPALACE_NAME + DefinitionAdv.DOWNLOAD_PACK;
	                String strTemp = DefinitionAdv.SUMMERPALACE_TEMP_PATH;
	                
	                // No local copy yet, so the package is downloaded from BASE_URL plus the
	                // package name with a progress dialog.
	                showProgressDialog(strURL, strOut, strTemp);
    			}
	                   
                else{

                	// download already and do decompression now
                	new Thread(new Runnable(){
						@Override
						public void run() {
			                try {
								ZipUtil_data.unZipFile(DefinitionAdv.AUDIOTOUR_PATH, strOut,"yyyxxx");
							} catch (Exception e) {
								e.printStackTrace();
							}
							handler.sendEmptyMessageDelayed(0, SPLASH_LENGTH);
						}
                	}).start();        	
                    
                    dialog.dismiss();
                }
    		}
    	});
    		dialog = builder.create();
    		break;
    	}
    	default:
    		break;
    	}

        return dialog;
    }

    protected boolean checkMapExisted(int layer){
    	// Each zoom level is a folder named by its number, e.g. layer 3 checks
    	// SUMMERPALACE_MAP_PATH + "3/".
    	File file = new File(DefinitionAdv.SUMMERPALACE_MAP_PATH+layer+"/");
    	return file.exists();
    }
	    
    
    /**
     * Takes four strings in this order: asset name, extraction folder, temporary zip path and
     * folder filter. It copies and then unzips, both reporting through handlerRes.
     */
    class ReleaseContentTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object... arrParams) {
			String strSrcFile = (String)arrParams[0];
			String saveFilepath = (String)arrParams[1];
			String zipFilepath = (String)arrParams[2];
			String dirFilter = (String)arrParams[3];
			
			releaseAssetRes(strSrcFile, zipFilepath, handlerRes);
			
			try {
				String strPattern = getResources().getString(R.string.APP_INI) + getResources().getString(R.string.UNPACK_MESSAGE_PATTERN);
				
				// The marker is written only when unzipping did not throw, so a failed unpack is
				// retried on the next launch.
				ZipUtil_data_custom.unZipFile(saveFilepath, zipFilepath, dirFilter, handlerRes, strPattern);
				FileUtil.createFile(DefinitionAdv.INSTALLED_FILE, "installation done");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// 101 signals that release and unpacking have finished
			Message msgMessage = new Message();
			msgMessage.what = 101;
			// Sent even after an exception, so the dialog always closes and startup goes on.
			handlerRes.sendMessage(msgMessage);
			
			return true;
		}
    	
    }
    
    // release embedded data package after splash displayed
    private void showProgressDialogReleaseResource()
    {
        //Display dialog for releasing
        downloadDialogRes = new ProgressDialog(context);
        
        // Back cannot close this dialog; only the Cancel button can, and it finishes the activity.
        downloadDialogRes.setTitle(context.getText(R.string.INITIALIZATION_IN_PROGRESS_MESSAGE));
        downloadDialogRes.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialogRes.setCancelable(false);
        downloadDialogRes.setButton(context.getText(R.string.btn_cancel), new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog,int which){
        		finish();	
        	}
        });
        
        downloadDialogRes.show();
        downloadDialogRes.setProgress(0);
        
        //check folders for temp first
		try {
			// The folder is created before the copy, because FileOutputStream cannot write into a
			// missing folder.
			FileUtil.createFolders(DefinitionAdv.SUMMERPALACE_TEMP_PATH);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        String strSrcFile = DefinitionAdv.DATA_EMBED_PACK;
        String strDestFile = DefinitionAdv.SUMMERPALACE_TEMP_PATH + strSrcFile;   
        
        // Removes any partial copy from an earlier run before the task writes it again.
        FileUtil.delFile(strDestFile);
        ReleaseContentTask releaseContentTask = new ReleaseContentTask();
        // Uses the same fixed filter string as the other unzip calls in this class.
        Object[] arrObjects = {strSrcFile, DefinitionAdv.AUDIOTOUR_PATH, strDestFile, "yyyxxx"};
		releaseContentTask.execute(arrObjects);
    }
    
    // load maps here after splash displayed
    private void showProgressDialog(String strWeb, String strDest, String strTemp)
    {
        //Display dialog for downloading 
        final ProgressDialog downloadDialog = new ProgressDialog(context);
        
        downloadDialog.setTitle(context.getText(R.string.DOWNLOAD_IN_PROGRESS_MESSAGE));
        // Unlike the release dialog, Back can close this one. That ends the polling loop below,
        // but it does not stop the download thread.
        downloadDialog.setCancelable(true);
        
        downloadDialog.setButton(context.getText(R.string.btn_cancel), new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog,int which){
        		stopAllThreads();
        		downloadDialog.dismiss();
				// Cancel stops every registered download, then still goes on to the tour.
				handler.sendEmptyMessageDelayed(0, SPLASH_LENGTH);
        	}
        });
        downloadDialog.show();
        
        final MultiDownloadNew multiDownload =
                new MultiDownloadNew(DefinitionAdv.DOWNLOAD_THREAD_COUNTS, strWeb, strDest, strTemp);
        
        // Registered before start so stopAllThreads can reach it.
        mThreadsList.add(multiDownload);
        multiDownload.start();
        
        // Created on the UI thread, so progress updates touch the dialog safely. This local name
        // hides the field, which is why the field is reached as SplashActivity.this.handler below.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
            	
            	// download finished
            	if(multiDownload.getPercntInt() >= 100){
            		// Reaching 100 percent counts as done only if the target file exists.
            		File file = new File(strDest);
            		if(file.exists()){
            			//unzip and close all dialog
            			
            			downloadDialog.dismiss();
                        AlertDialog.Builder completeDialog =new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.DOWNLOAD_COMPLETE_TITLE))
                            .setMessage(context.getString(R.string.DOWNLOAD_COMPLETE_MESSAGE))
                            .setPositiveButton(R.string.btn_yes, 
                               new DialogInterface.OnClickListener(){
                                   public void onClick(DialogInterface dialog, int which){
                                       try {
                                           // Unzipping runs on the UI thread here, and any failure
                                           // is ignored, so the tour opens either way.
                                           ZipUtil_data.unZipFile(DefinitionAdv.AUDIOTOUR_PATH, strDest,"yyyxxx");
                                       } catch (Exception e) {
                                       }
                                       dialog.dismiss();
										SplashActivity.this.handler.sendEmptyMessageDelayed(0, SPLASH_LENGTH);
                                   }});
                        completeDialog.show();
            		}
            	}
            	// update download progressive message
                String message = MessageFormat.format(context.getString(R.string.DOWNLOAD_MESSAGE_PATTERN),
                		multiDownload.getPercntInt(),
                		OtherUtil.FormatFileSize(multiDownload.getFileTotalSize()));
            	downloadDialog.setMessage(message);
            }
        };
        // Polls once a second while the dialog is showing, sending one message per tick to the
        // local handler.
        Thread updateThread = new Thread(){
            @Override
            public void run() {
            	while(downloadDialog!=null&&downloadDialog.isShowing()){
            		try{
            			sleep(1000);
            			handler.sendEmptyMessage(0);
            		}catch (InterruptedException e) {
            			e.printStackTrace();
            		}
            	}
            }
        };
        updateThread.start();
        // Fills in the message at once rather than waiting for the first one-second tick.
        String message = MessageFormat.format(context.getString(R.string.DOWNLOAD_MESSAGE_PATTERN),
                                        multiDownload.getPercntInt(),
                                        OtherUtil.FormatFileSize(multiDownload.getFileTotalSize()));
        downloadDialog.setMessage(message);
        
    }
    
    public void stopAllThreads(){
        for (int iIndex = 0; iIndex<mThreadsList.size(); iIndex++){
        	MultiDownloadNew curThread = (MultiDownloadNew)mThreadsList.get(iIndex);
        	// Only live threads are stopped; the list is cleared either way, so a second call does
        	// nothing.
        	if(curThread!=null&&curThread.isAlive()){
	        	curThread.stopRun();
        	}
        }
        
        mThreadsList.clear();
    }
    
    private void releaseAssetRes(String strSrcFile, String strDestFile, Handler handler)
    {
    	InputStream is = null;
    	OutputStream os = null;
    	BufferedInputStream bis = null;
    	BufferedOutputStream bos = null;
    	try{
    		is = getAssets().open(strSrcFile);
    		
    		// skip to the end to learn the total size, then rewind
    		Long lTotal = 1000000000000L;
    		// Whether the total is known depends on the asset stream supporting skip and reset.
    		lTotal = is.skip(lTotal);
    		Log.v(TAG,"lTotal = "+lTotal);
    		is.reset();
    		
    		bis = new BufferedInputStream(is);
    		os = new FileOutputStream(strDestFile);
    		bos = new BufferedOutputStream(os);
    		
    		// Copies in 1 KB chunks, flushing after each write.
    		byte buffer[] = new byte[1024];
    		Long lSum = Long.valueOf(0);
    		int iLen; 
    		int iPctLast = -1;
    		
    		while((iLen = bis.read(buffer))!=-1){
    			lSum += iLen; 
    			Message msgMessage = new Message();
    			
    			int iPct = 0;
    			// With a total of 0 or less, the percentage stays 0 until the copy ends.
    			if(lTotal>0){
    				// Example: 500,000 of 2,000,000 bytes gives 500,000*100/2,000,000 = 25.
    				iPct = (int)(lSum*100/lTotal);
    			}
	 			// Sends a message only when the whole percentage changes, so the handler gets
	 			// about 101 updates instead of one per chunk.
	 			if(iPct != iPctLast){
        			msgMessage.what = iPct;
        			
        			String strPattern = getResources().getString(R.string.APP_INI)
        									+getResources().getString(R.string.COPY_MESSAGE_PATTERN);
        			String strMsg = MessageFormat.format(strPattern, iPct);
        			msgMessage.obj = strMsg;
        			handler.sendMessage(msgMessage);
        			iPctLast = iPct;
	 			}
    			bos.write(buffer, 0, iLen);
    			bos.flush();
    		}
    		
    	}catch (IOException e) {
			e.printStackTrace();
		}finally{
	        // Each stream is closed in its own try, so one failed close does not skip the rest.
	        if(bis!=null){
	            try {
	            	bis.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        if(is!=null){
	            try {
	                is.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        if(bos!=null){
	            try {
	                bos.close();
	                
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        if(os!=null){
	            try {
	                os.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }  
		}
    }
    
	public boolean onTouchEvent(MotionEvent ev) {
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			// Once init_setup_cont has started, a tap opens the tour and closes the splash;
			// earlier taps do nothing.
			if(bInitFinish){
				Intent intent = new Intent(SplashActivity.this, AudioTourActivity.class);
				startActivity(intent);
				SplashActivity.this.finish();
			}
			
			break;
		default:
			break;
		}
		
		
		// Returning true marks every touch event as handled, including the ones ignored above.
		return true;
	}
}

/*
 * Splits one URL into equal byte ranges, downloads each range with its own Download thread into a
 * temporary part file, and joins the parts once all bytes have arrived. The constructors read the
 * total length and create the parts, resuming any part file that already exists. run starts the
 * parts and then polls every 500 ms, summing their byte counts into a percentage and a speed.
 * stopRun asks the polling loop to stop every part on its next pass.
 */
package com.alnora.bwg.download;

import android.util.Log;

import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.OtherUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Vector;

public class MultiDownloadNew extends Thread {

	private static final String TAG = "MultiDownloadNew";

	/**
	 * Number of parts; the two shorter constructors keep this configured default.
	 */
	private int idownloadcnt = DefinitionAdv.DOWNLOAD_THREAD_COUNTS;
	private volatile boolean stop = false;
	private String strWebURL = "";
	private String strDesFile = "";
	private String strTmpDir = "";
	private long fileTotalSize = 0,partSize = 0,lastPartSize = 0;
	private Vector<Download> currentDownloadVector;
	/**
	 * Percentage read by other threads; run writes it, and sets 100 only after the parts have been
	 * joined.
	 */
	private volatile Integer percntInt = 0;
	private long downloadtotal;
	private long[] downloadFileSize = null;
	private  File[] flist;
	private String strSpeed = "";


	public MultiDownloadNew(int downloadint, String strWebURL,String strDesFile,String strTmpDir){
		this.idownloadcnt = downloadint;
		this.strWebURL = strWebURL;
		this.strDesFile = strDesFile;
		this.strTmpDir = strTmpDir;
		downloadFileSize = new long[idownloadcnt];
		FileUtil.folderExistOrCreate(strTmpDir);
		initDownload();
	}
	
	public MultiDownloadNew(String strWebURL,String strDesFile){

		this.strWebURL = strWebURL;
		this.strDesFile = strDesFile;
		downloadFileSize = new long[idownloadcnt];
		strTmpDir = strDesFile.substring(0,strDesFile.lastIndexOf("/"));
		initDownload();
	}
	
	public MultiDownloadNew(String strWebURL,String strDesFile, String strTmpDir){

		this.strWebURL = strWebURL;
		this.strDesFile = strDesFile;
		this.strTmpDir = strTmpDir;
		downloadFileSize = new long[idownloadcnt];
		initDownload();
	}

	
	private boolean initDownload()
	{
		URL url;
		URLConnection conn;
		boolean result = false;
		
		// Here get the download file total size...
		try {
			url = new URL(strWebURL);
			try {
				conn = url.openConnection();
				fileTotalSize = conn.getContentLength();
				Log.i(TAG,"fileTotalSize A= "+fileTotalSize);
				System.gc();
				
				// For example, 1003 bytes in 4 parts gives partSize 250 and ranges 0-249, 250-499,
				// 500-749 and 750-1002, with the last part taking the 3 leftover bytes.
				partSize = fileTotalSize/idownloadcnt;
				lastPartSize = fileTotalSize - partSize*(idownloadcnt-1);
				
				this.currentDownloadVector = new Vector<Download>(idownloadcnt );
				flist = new File[idownloadcnt];
				long start, end;
				Download download;
				
				// The base name lies between the last separator and the last dot, so
				// "/sdcard/maps/park.zip" gives "park"; the destination name needs a dot after its
				// last separator.
				String strBaseName = strDesFile.substring(strDesFile.lastIndexOf(File.separatorChar) + 1,strDesFile.lastIndexOf('.'));
				for(int i=1;i<=this.idownloadcnt;i++)
				{
					if (i == idownloadcnt){
						start = (i-1)*partSize;
						end = fileTotalSize-1;
					}else{
						start = (i-1)*partSize;
						end = i*partSize - 1;
					}
					// Part files are named with the base name plus the 1-based part number and
					// ".x", placed directly after strTmpDir, for example "park3.x".
					String strTmpFile = strTmpDir + strBaseName + i + ".x";
					File fdownloaded = new File(strTmpFile );
					if (fdownloaded.exists()){
						// An existing part file moves the start past the bytes it already holds,
						// so that part resumes rather than starting over.
						start = start + fdownloaded.length();
					}
					// Stored by part number, so flist lists the part files in range order for
					// joining.
					flist[i-1] = new File(strTmpFile);

					download= new Download(i,start,end,strWebURL,strTmpFile);
					currentDownloadVector.add(download);
					Log.i(TAG, "start = "+start);
					Log.i(TAG, "end = "+end);
					Log.i(TAG, "fileTotalSize = "+fileTotalSize);
				}
			

			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public void run() {
		 Download download;
	        
	     int i;
	     for (i = 0; i < currentDownloadVector.size();i++)
		  {
			  download = currentDownloadVector.get(i);
			  download.start();
		  }
	        boolean downloadresult = true;
		    long lasttime = new Date().getTime();
       	    long thistime, iTimeDiff,deltasum;
	        long lastSum = 0;
	        boolean bRunning;
	        while (downloadresult){
		       try {
					// An interrupted sleep is only logged, and polling continues.
					sleep(500);
					if (stop == false){
						downloadtotal = 0;
						bRunning = false;
						
						 for (i = 0; i < currentDownloadVector.size();i++)
						  {
							  download = currentDownloadVector.get(i);
							  // Read before the count: a part seen ended has its final count.
							  bRunning = bRunning || download.isAlive();
							  downloadtotal = downloadtotal +download.getBytesum();
						  }
		
						 // Completion is detected only when the summed byte count equals the
						 // reported length exactly. Once every part has ended without reaching it
						 // (retries used up, or too many bytes), polling ends without joining them.
						 if (fileTotalSize != downloadtotal){
							 	downloadresult = bRunning;
							 	
							 	// For example, 512000 of 1024000 bytes gives 50.
							 	percntInt =(int)(downloadtotal*100/fileTotalSize);

							   thistime = new Date().getTime();
							   iTimeDiff = thistime - lasttime;
							   
							   deltasum = downloadtotal - lastSum;
							   // Speed is the bytes gained since the previous poll over the
							   // elapsed time, so 51200 bytes in 500 ms gives 102400 bytes per
							   // second.
							   strSpeed = formatSpeed(deltasum,iTimeDiff);
							   lasttime = thistime;
		
							   lastSum = downloadtotal;
						 }else{
								Log.i(TAG, "multidownloadnew over!!!!!!!!!!");
	
							 	for (i = 0; i < currentDownloadVector.size();i++)
								  {
								
								  	  download = currentDownloadVector.get(i);
									  download.interrupt();
									  currentDownloadVector.remove(i);
									 
								  }
								 Log.i(TAG, "strDesFile = "+strDesFile);
								 // The part files go, in range order, to FileUtil.Filecombine with
								 // the destination path.
								 FileUtil.Filecombine(flist,strDesFile);
								 
								 percntInt = 100;
								 downloadresult = false;
								 
						 	}
					}else{
						 // On a stop request, each part is told to stop and the loop ends without
						 // joining anything.
						 for (i = 0; i < currentDownloadVector.size();i++)
						  {
							  download = currentDownloadVector.get(i);
							  download.runStop(true);
						  }
						 break;
					}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

	        }
	        
	        super.run();
	}

	public int getPercntInt() {
		return percntInt;
	}
	
	public void stopRun(){
		
		stop =  true;
	}
	
	public void setPercntInt(int percntInt) {
		this.percntInt = percntInt;
	}
	
	
	public long getFileTotalSize(){
		return fileTotalSize;
	}
	
	public long getFileDownloadTotal(){
		return downloadtotal;
	}
		
	private String formatSpeed(long bData,long iTimeMS){

		String s = "";
		long iSpeed;

		// Zero elapsed time would divide by zero, so "0KB/s" is reported instead.
		if (iTimeMS == 0)
			s = "0KB/s";
		else {
			iSpeed = bData * 1000 / iTimeMS;
			s = OtherUtil.FormatSpeed(iSpeed);
		}
		return s;
	}
	public String getSpeed(){
		return strSpeed;
	}
}

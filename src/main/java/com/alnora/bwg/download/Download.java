/*
 * Downloads one byte range of a URL into a file on its own thread, appending to whatever the file
 * already holds. The constructors open the output in append mode and open a connection. run then
 * requests the range with an HTTP Range header and writes it in 1024-byte reads, advancing
 * startPos so a retry resumes after the last written byte. Read failures and interceptions call
 * runControl, which allows a limited number of attempts. Other threads watch progress through
 * getBytesum and getPercent, and can end or restart the stream through runStop and runIntercept.
 */
package com.alnora.bwg.download;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Download extends Thread{
	
	URL url ;
	private FileOutputStream fsOutput;
	private int byteread = 0;
	/**
	 * Counts bytes in the file, starting from its existing length, so a resumed part reports the
	 * bytes it already had.
	 */
	private volatile long bytesum = 0;
	private int timeout;
	private long startPos = -1, endPos = -1;//下载开始位置，结束位置
	/**
	 * Cleared when the part fails or stops; within this class it is only ever set to false.
	 */
	private boolean flag = true;
	/**
	 * iRun starts at 1 and runControl increments it before each attempt, so runCont runs for iRun
	 * 2 through 10, which is nine attempts at most.
	 */
	private int iRunTotle = 10,iRun=1 ;
	private volatile boolean intercept = false;
	private volatile boolean stop = false;
	private int index = 0;
	private double percent;
	private String webURL;
	private String desFile;
	private int percntInt;
	private long downSize;
	URLConnection conn = null;
	private String tmpFile;
	
	public Download(int index,long startPos ,long endPos,String strWebURL,String strDesFile){
		
		this.startPos = startPos;
		this.endPos=endPos;
		// The range length is inclusive: start 0 and end 999 give 1000 bytes.
		this.downSize = endPos-startPos+1;
		this.index=index;
		this.desFile = new String(strDesFile);
		this.webURL = new String(strWebURL);
		initDownload(strWebURL);
	}
	
	public Download(int index,String strWebURL,String strDesFile){
	
		this.index=index;
		this.desFile = new String(strDesFile);
		this.webURL = new String(strWebURL);
		initDownload(strWebURL);
		// The whole-file form takes the content length from the connection opened just above, so
		// initDownload must run first. A failed lookup gives size 0 and endPos -1, which is an
		// empty range.
		downSize = getFileSize(strWebURL);
		this.startPos = 0;
		this.endPos = downSize - 1;
		
		
	}
	public void run() {
	
		runControl();
		
	}
	private void runControl(){
		iRun=iRun+1;
		// A missing output stream ends the part at once, without any request.
		if (iRun > iRunTotle || fsOutput == null) setFlag(false);
		else	runCont();
	}
	
	private void initDownload(String strWebURL){

		// The folder created is the part up to the last slash; a name without one needs none.
		String strFoldTmp = desFile.substring(0,desFile.lastIndexOf("/") + 1);
		FileUtil.folderExistOrCreate(strFoldTmp);
		try{
			tmpFile = desFile;
			File ftmp = new File(tmpFile);
			if(ftmp.exists()){
				bytesum = bytesum + ftmp.length();
			}
			fsOutput = new FileOutputStream(tmpFile,true);
		}catch(FileNotFoundException e){
				e.printStackTrace();
				setFlag(false);
		}
		try {
			url = new URL(strWebURL);
			conn = null;
			try {
				conn = url.openConnection();
			} catch (SocketTimeoutException e) {
				setFlag(false);
			} catch (IOException e) {
				e.printStackTrace();
				setFlag(false);
			}finally{}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			setFlag(false);
		}
		

	}
	
	private int getFileSize(String strWebURL){
		
		int fTmp = 0;
	    try {
			
			fTmp = conn.getContentLength();

		} catch (Exception e1) {
			e1.printStackTrace();
			setFlag(false);
		}
		return fTmp;
	   }
	private void runCont(){
	  
		Log.i("ZXL","start="+startPos+", end="+endPos+", destfile="+desFile);
		try {
				if (startPos <= endPos){
        	
				try{

					conn = null;
					conn = url.openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);
				} catch (SocketTimeoutException e) {
					runControl();
				}finally{
					NumberFormat formatter = new DecimalFormat("0");
					// For example, with startPos 400 and endPos 999 after earlier writes, the
					// request asks for "bytes=400-999".
					String strRange = "bytes=" + formatter.format(startPos) +"-" + formatter.format(endPos);
					conn.setRequestProperty("Range", strRange);
					timeout  = conn.getConnectTimeout();
					InputStream inStream = conn.getInputStream();
					byte[] buffer = new byte[1024];
					while ((byteread = inStream.read(buffer)) != -1) { 
	            		// Stop sets iRun to the limit so that no retry follows. Intercept drops
	            		// this stream and its unwritten buffer and retries once, which uses up one
	            		// attempt.
	            		if(stop == true){
	            			iRun = iRunTotle;
	            			setFlag(false);
	            			break;
	            		}
	            		else if(intercept == true){
	            			intercept = false;
	            			runControl();
	            			break;
	            		}
	            		
	            		else{
		            		fsOutput.write(buffer, 0, byteread);
		            		startPos = startPos + byteread;
		            		// Counted once written, so a count that reaches the total means the
		            		// bytes are in the file.
		            		bytesum = bytesum + byteread;

		            		if (bytesum == downSize){
			            		if (!tmpFile.equals(desFile)){
			            			FileUtil.fileRename(tmpFile, desFile);
			            		}
			            		setPercent(100);
		            		}else{
		            			// For example, 250 of 1000 bytes gives 25.0.
		            			setPercent(bytesum/(double)downSize*100);

		            		}
	                	}
	            		
	            	}
	           		fsOutput.close();
	           		if (stop == true){
	           			inStream.close();
	           			conn = null;
	           			url = null;
	           		}
				}
        	}else{       	
					setFlag(false);
					// When startPos is past endPos, the range is complete: no request is made and
					// the thread is just marked finished.
					if (!tmpFile.equals(desFile)){
		            	FileUtil.fileRename(tmpFile, desFile);
		            }
        	}
      
		} catch (IOException e) {
			/*InterruptedIOException --> read time out*/
				runControl();
		}
			
		
	}
	public void runIntercept(boolean iFlag){
		intercept = iFlag;
	}
	public void runStop(boolean iFlag){
		stop = iFlag;
	}

	/**
	 * Rounds a non-negative value half up by adding 0.5 and cutting the text at the decimal point,
	 * so 2.5 becomes "3.0" and then 3.
	 */
	public int getInt(double b){  
        String strb=b+0.5+"";  
        return Integer.parseInt(strb.substring(0,strb.indexOf('.')));  
}

	public double getPercent() {
		return percent;
	}
	public int getTimeOut(){
		return timeout;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

	
	public boolean isFlag() {
		return flag;
	}


	public void setFlag(boolean flag) {
		this.flag = flag;
	}


	public long getStartPos() {
		return startPos;
	}


	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}


	public long getEndPos() {
		return endPos;
	}


	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public long getBytesum(){
		return bytesum;
	}
	
	
}

/*
 * Downloads one URL, or a byte range of it, into a local file on its own thread, with up to nine
 * connection attempts and progress reported as a percentage. A constructor opens the output file
 * and an initial connection; run then loops through runControl and runCont, each attempt sending a
 * Range header from startPos, so a retry resumes after the bytes already written. Other threads
 * steer it through runStop and runIntercept, and read percent, the byte count and flag, which
 * turns false on failure, on stop or when attempts are used up.
 */
package com.alnora.bwg.utils;

import android.util.Log;

import com.alnora.bwg.download.FileUtil;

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

/**
 * 下载类.
 */
public class Download extends Thread {

	URL url;
	private int byteread = 0; // 读取的字节数
	private long bytesum = 0; // 总字节数
	private long startPos = -1;
	private long endPos = -1;
	private long downSize;
	private String webURL;
	private String desFile;
	private String tmpFile;
	private FileOutputStream fsOutput;
	private boolean flag = true;
	/**
	 * iRun starts at 1 and each runControl call adds one, so attempts run with iRun 2 to 10, at
	 * most nine, before flag is cleared.
	 */
	private int iRunTotle = 10;
	private int iRun = 1;
	private boolean intercept = false;
	private boolean stop = false;
	private int index = 0;
	private double percent;
	private int percntInt;
	private int timeout;

	URLConnection conn = null;

	//带有断点下载标志
	public Download(int index, long startPos, long endPos, String strWebURL,
			String strDesFile) {
		this.startPos = startPos;
		this.endPos = endPos;
		// The range is inclusive: startPos 0 and endPos 999 give downSize 1000.
		this.downSize = endPos - startPos + 1;
		this.index = index;
		this.desFile = new String(strDesFile);
		this.webURL = new String(strWebURL);

		initDownload(strWebURL);
	}

	public Download(int index, String strWebURL, String strDesFile) {
		this.index = index;
		this.desFile = new String(strDesFile);
		try{
			String strPath = getFolder(desFile);
			FileUtil.createFolders(strPath);
		}catch(Exception e){
			e.printStackTrace();		
		}
		this.webURL = new String(strWebURL);
		initDownload(strWebURL);
		// getContentLength gives -1 when the server sends no length, so downSize is -1 and endPos
		// is -2; the negative end makes runCont request an open range.
		this.downSize = getFileSize(strWebURL);
		this.startPos = 0;
		this.endPos = downSize - 1;
	}

	public void run() {
		runControl();
	}

	private void runControl() {
		iRun++;
		// A missing output stream means initDownload failed to open the file, so no attempt is
		// made.
		if (iRun > iRunTotle || fsOutput == null) {
			this.setFlag(false);
		} else {
			runCont();
		}
	}

	private void initDownload(String strWebURL) {
		String strFoldTmp = desFile.substring(0, desFile.lastIndexOf("/") + 1);
		FileUtil.folderExistOrCreate(strFoldTmp);

		try {
			tmpFile = desFile;
			// 打开文件输出流
			fsOutput = new FileOutputStream(tmpFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			this.setFlag(false);
		}

		try {
			url = new URL(strWebURL);

			//  连接申请
			conn = null;
			try {
				conn = url.openConnection();
			} catch (SocketTimeoutException e) {
				this.setFlag(false);
			} catch (IOException e) {
				e.printStackTrace();
				this.setFlag(false);
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			this.setFlag(false);
		}

	}

	// 获取文件大小
	private int getFileSize(String strWebURL) {
		int fTmp = 0;
		try {
			// Reuses the connection opened in initDownload, so that method must run first.
			fTmp = conn.getContentLength();
		} catch (Exception e1) {
			e1.printStackTrace();
			this.setFlag(false);
		}
		return fTmp;
	}
	
	private void runCont() {
		//  连接申请
		IOException openError = null;
		conn = null;
		try {
			// A fresh connection on every attempt, because the Range header must be set before the
			// connection is made.
			conn = url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
		} catch (SocketTimeoutException e) {
			// A timeout retries at once through runControl, which also counts the attempt.
			this.runControl();
			return;
		} catch (IOException e1) {
			// 打开连接失败，交由下方重试处理
			openError = e1;
		}

		try {
			if (openError != null) {
				// Rethrowing routes a failed open into the same retry path as a failed read.
				throw openError;
			}
			NumberFormat formatter = new DecimalFormat("0");
			// DecimalFormat("0") prints the longs without grouping, e.g. "bytes=0-999"; an
			// unknown size (no Content-Length) leaves the end open, "bytes=0-".
			String strRange = "bytes=" + formatter.format(startPos) + "-"
					+ (endPos < 0 ? "" : formatter.format(endPos));
			conn.setRequestProperty("Range", strRange);
			timeout = conn.getConnectTimeout();

			// Connects here, after the Range header has been set.
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];

			while ((byteread = inStream.read(buffer)) != -1) {
				if (stop) {
					// Setting iRun to the limit makes any later runControl call clear flag instead
					// of starting a new attempt.
					iRun = iRunTotle;
					this.setFlag(false);
					break;
				} else if (intercept) {
					// A retry here resumes after the written bytes, since startPos advances with
					// each write and bytesum counts only written bytes; the request is cleared so
					// that the retry runs on.
					intercept = false;
					this.runControl();
					break;
				} else {
					bytesum += byteread;
					// Progress is set before the write: 250 of 1000 bytes gives 25.0, and exactly
					// 100 once bytesum reaches downSize; an unknown size stays at 0 until the end.
					if (bytesum == downSize) {
						if (!tmpFile.equals(desFile)) {
							FileUtil.fileRename(tmpFile, desFile);
						}
						setPercent(100);
					} else if (downSize > 0) {
						setPercent((double) bytesum / downSize * 100);
					}
					fsOutput.write(buffer, 0, byteread);
					// startPos moves only after a write succeeds, so the next Range request begins
					// at the first unwritten byte.
					startPos = startPos + byteread;
				}
			}

			//结束接收数据
			if (stop) { 
				inStream.close();
				conn = null;
				url = null;
			} else if (byteread == -1 && downSize < 0) {
				setPercent(100);
			}
		} catch (IOException e) {
			this.runControl();
		}
	}

	//设定是否中断
	public void runIntercept(boolean iFlag) {
		intercept = iFlag;
	}

	public void runStop(boolean iFlag) {
		stop = iFlag;
	}

	public int getInt(double b) {
		// Rounds half up by truncating at the decimal point: 25.6 becomes "26.1", giving 26.
		String strb = (b + 0.5) + "";
		return Integer.parseInt(strb.substring(0, strb.indexOf('.')));
	}

	public double getPercent() {
		return percent;
	}

	public int getTimeOut() {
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

	public long getBytesum() {
		return bytesum;
	}

	// 获取文件夹
	private String getFolder(String strFileName){
		// Everything before the last slash: "/sdcard/a/b.zip" gives "/sdcard/a".
		String strFolderName = strFileName.substring(0, strFileName.lastIndexOf("/"));
		Log.v("zxl","strFolderName = " + strFolderName);
		return strFolderName;
	}
}

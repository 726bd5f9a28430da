/*
 * Extracts a zip archive as ZipUtil_data does while reporting progress to an Android Handler. The
 * archive is read twice: zipCounter walks it once to count entries, then unZipFile walks it again.
 * Before each entry it sends a Message whose what is the percentage done and whose obj is that
 * number formatted into the caller's pattern. Entries are then stripped, checked against the
 * target folder and written; exceptions in unZipFile propagate without being caught.
 */
package com.alnora.bwg.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alnora.bwg.download.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil_data_custom {

	private static final String TAG = "ZipUtil_data";
	private static final int  BUFFER = 1048;
	/**
	 * 計算要解壓縮的檔案數目
	 */
	public static int zipCounter(String zipFilepath) throws Exception{
		int iZipCounter = 0;
		// The exception is only printed, so a read failure returns the count reached so far, and 0
		// if the archive cannot be opened.
		try{
			FileInputStream fis = new FileInputStream(zipFilepath); 
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			// Every entry counts, directories included, so progress tracks entries rather than
			// files.
			while(zis.getNextEntry()!= null)
				iZipCounter++;
			zis.close(); 
			fis.close(); 	
		}catch(Exception e){
			e.printStackTrace();
		}
		return iZipCounter;
	}
	
	// unzips and reports the progress percentage to the handler before each entry
	public static void unZipFile(String saveFilepath,String zipFilepath,
			String dirFilter,Handler handler,String strPattern)throws Exception{
			Log.i(TAG, "unZipFile saveFilepath = "+saveFilepath); 
			Log.i(TAG, "unZipFile zipFilepath = "+zipFilepath); 
			Log.i(TAG, "unZipFile dirFilter = "+dirFilter); 
			int iCounterAll = zipCounter(zipFilepath);
			Log.i(TAG, "unZipFile iCounterAll = "+iCounterAll); 
			BufferedOutputStream dest = null;
			FileInputStream fis = new FileInputStream(zipFilepath); 
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry; 
			int iCounter = 0;
			while((entry = zis.getNextEntry()) != null) {
				// Example: 4 entries send 0, 25, 50 and 75; 100 is never sent here. The float
				// division keeps a zero total from throwing: 0/0f is NaN and casts to 0, while
				// later entries give Infinity and cast to Integer.MAX_VALUE.
				int iPct = (int) (iCounter*100/(float)iCounterAll);
				Log.i(TAG, "unZipFile iPct = "+iPct); 
				Message msgMessage = new Message();
				msgMessage.what = iPct;
				// strPattern takes the percentage as {0}; for example, "{0}%" gives "25%".
				String strMsg = MessageFormat.format(strPattern, iPct);
				Log.i(TAG, "unZipFile strMsg = "+strMsg); 
				
				msgMessage.obj = strMsg ;
				// handler must be non-null, and the message is queued to the handler's thread.
				// Progress is sent before the folder check, so skipped entries still advance it.
				handler.sendMessage(msgMessage);
				iCounter++;
				byte data[] = new byte[BUFFER];
				if(!isInsideFolder(saveFilepath, ripper(entry.getName(), dirFilter))){
					Log.w(TAG, "unZipFile skipped entry outside target folder = " + entry.getName());
					continue;
				}
				if(entry.isDirectory()){
					try {   
						// The path is built by plain concatenation, so saveFilepath needs a
						// trailing separator here too.
						FileUtil.createFolders(saveFilepath+ripper(entry.getName(), dirFilter));
					} catch(Exception ex) {   
						ex.printStackTrace();   
					}   					
				}else{
					dest = new BufferedOutputStream(new FileOutputStream( 
							getRealFileName(saveFilepath,ripper(entry.getName(), dirFilter))));
					int count;
					while ((count = zis.read(data, 0, BUFFER)) != -1) { 
						dest.write(data, 0, count); 
					}
					dest.flush(); 
					dest.close();
					
				}
				
			} 
			zis.close(); 
			fis.close(); 
	}
	
	/**
	 * Same containment test as in ZipUtil_data: the canonical target must equal the canonical base
	 * or start with it plus a separator.
	 */
	private static boolean isInsideFolder(String saveFilepath, String entryName) throws IOException {
		File base = new File(saveFilepath).getCanonicalFile();
		String basePath = base.getPath();
		String targetPath = new File(base, entryName).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	private static File getRealFileName(String saveFilepath,String absFileName){ 
		File ret = new File(saveFilepath); 
		if(!ret.exists()){ 
			ret.mkdirs();
		} 
		ret = new File(ret, absFileName); 
		return ret; 
	}
	
	// strips everything up to and including dirFilter and the following separator
	private static String ripper(String absFileName,String strFilter){ 
		String strTmp = absFileName;
		Log.i(TAG, "unZipFile ripper 1 = strTmp " + strTmp); 
		// Same stripping as in ZipUtil_data: drops everything up to the first occurrence of the
		// filter, plus one more character.
		strTmp = strTmp.substring(strTmp.indexOf(strFilter)+strFilter.length()+1);
		Log.i(TAG, "unZipFile rippe r2  = strTmp " + strTmp);
		return strTmp;
		
	}
}

/*
 * Extracts a zip archive into a target folder, dropping from each entry name everything up to and
 * including a given directory name. Each stripped name is checked against the canonical target
 * folder and skipped if it would land outside. Directories are then created, and files are
 * streamed out in BUFFER-sized chunks. Any exception is printed and rethrown.
 */
package com.alnora.bwg.utils;

import android.util.Log;

import com.alnora.bwg.download.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil_data {

	private static final String TAG = "ZipUtil_data";
	/**
	 * Size in bytes of each read from an entry.
	 */
	private static final int  BUFFER = 1048;
	
	public static void unZipFile(String saveFilepath,String zipFilepath,
			String dirFilter)throws Exception{
		try{
			BufferedOutputStream dest = null;
			FileInputStream fis = new FileInputStream(zipFilepath); 
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry; 
			while((entry = zis.getNextEntry()) != null) { 
				byte data[] = new byte[BUFFER];
				Log.i(TAG, "unZipFile entry.getName() = "+ripper(entry.getName(), dirFilter));  
				if(!isInsideFolder(saveFilepath, ripper(entry.getName(), dirFilter))){
					Log.w(TAG, "unZipFile skipped entry outside target folder = " + entry.getName());
					continue;
				}
				if(entry.isDirectory()){
					try {   
						// The path is built by plain concatenation, so saveFilepath needs a
						// trailing separator for the folder to land inside it.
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
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first; for example,
	 * with base /save, "../x" becomes /x and is rejected. The prefix ends in a separator so that
	 * /saved is not taken as inside /save. The equality case accepts a name that strips to empty,
	 * such as the filter directory's own entry.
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
		// Example: "pkg/data/img/a.png" with filter "data" gives index 4, plus 4, plus 1 for the
		// separator, so substring(9) is "img/a.png". If the filter is absent, indexOf gives -1 and
		// the first filter-length characters are dropped. A name ending right after the filter,
		// with no separator, throws StringIndexOutOfBoundsException.
		strTmp = strTmp.substring(strTmp.indexOf(strFilter)+strFilter.length()+1);
		Log.i(TAG, "unZipFile rippe r2  = strTmp " + strTmp);
		return strTmp;
		
	}
}

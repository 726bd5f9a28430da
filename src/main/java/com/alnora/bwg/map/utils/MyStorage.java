/*
 * Reads map tile images from local files at DefinitionAdv.SUMMERPALACE_MAP_PATH + zoom + "/" +
 * tile.toString(). get opens a buffered stream, getBitmap decodes it and then closes it, and
 * isExists only checks that the file is there. getInstance and resetLocalStorage keep a single
 * lazily made instance.
 */
package com.alnora.bwg.map.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alnora.bwg.map.RawTile;
import com.alnora.bwg.utils.DefinitionAdv;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 地图文件存储系统接口
 * 功能：
 * 1、获取指定zoom，x，y的地图瓦片信息
 */
public class MyStorage {
	
	private static final String TAG = "MyStorage";
	private static MyStorage localStorage;
	
	public static BufferedInputStream get(RawTile tile){
		
		String strPath = tile.toString();
		return getBufferedInputStream(DefinitionAdv.SUMMERPALACE_MAP_PATH + tile.z + "/" + strPath);
		
	}
	
	public static BufferedInputStream getBufferedInputStream(String strFile){
		File file = new File(strFile);
		// Returns null when the file is missing or cannot be opened, so every caller must check
		// for null.
		if(file.exists()){
			try {
				InputStream input = new FileInputStream(file);
				return new BufferedInputStream(input, 4096);
			
			} catch (FileNotFoundException e) {
				Log.e(TAG, "load failed: " + e.getMessage());
				e.printStackTrace();
			} 
			catch(Exception e){
				Log.e(TAG, "loading failed: " + e.getMessage());
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	public static boolean isExists(RawTile tile){
		String strPath = tile.toString();
		strPath = DefinitionAdv.SUMMERPALACE_MAP_PATH + tile.z + "/" + strPath;
		File file = new File(strPath);
		return file.exists();
	}
	
	public static Bitmap getBitmap(RawTile tile){
		BufferedInputStream outStream = get(tile);
		Bitmap bmp = null;
		if(outStream != null){
			// decodeStream gives null for data it cannot decode, so getBitmap returns null both
			// for a missing file and for a bad one.
			bmp = BitmapFactory.decodeStream(outStream);
			try {
				// The stream was opened by get and is used only here, so this method closes it.
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			
		return bmp;
	}
	
	/**
	 * 获取MyStorage实例对象
	 */
	public static MyStorage getInstance(){
		// Made on the first call and kept until resetLocalStorage clears it; the next call then
		// makes a new one.
		if(localStorage == null)
			localStorage = new MyStorage();
		return localStorage;
	}
	
	/**
	 * 释放MyStorage实例对象
	 */
	public static void resetLocalStorage(){
		localStorage = null;
	}
	
	private MyStorage(){
		
	}
}

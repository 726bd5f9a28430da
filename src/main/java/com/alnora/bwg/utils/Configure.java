/*
 * Reads one string value for a key from a text file of key=value lines, either through
 * java.util.Properties or by scanning lines for a case-insensitive key prefix. Both paths give an
 * empty string when the file cannot be opened or the key is absent, and log what they find under
 * the "config" tag.
 */
package com.alnora.bwg.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 读取XX.properties中的字符串属性.
 */
public class Configure {

	public static String getPropertyValue(String fileName, String strKey) {
		try (InputStream is = new FileInputStream(fileName)) {
			Properties p = new Properties();

			p.load(is);
			// A missing key yields the empty default; any load failure falls through to the final
			// empty-string return.
			String value = p.getProperty(strKey, "");

			is.close();
			
			Log.v("config","getValue = " + value);
			
			return value;
		} catch (FileNotFoundException e) {
			Log.v("config","1 getValue = " + e.toString());
			e.printStackTrace();
		} catch (Exception e) {
			Log.v("config","2 getValue = " + e.toString());
			e.printStackTrace();
		}

		return "";
	}

	public static String getValue(String fileName,String strKey){
		return getValue(fileName,strKey,"utf-8");
	}

	public static String getValue(String strFileName, String strKey, String strCoding) {
		StringBuffer mStringBuffer = new StringBuffer("");
		String value = "";
		try (FileInputStream fs = new FileInputStream(strFileName)) {
			String str = strCoding.trim();
			BufferedReader br = null;
			String data;
			// A blank coding name falls back to the platform default charset.
			if(str.equals(""))
				br = new BufferedReader(new InputStreamReader(fs));
			else
				br = new BufferedReader(new InputStreamReader(fs,str));
			
			// Both sides are upper-cased, so key "lang" matches the line "Lang=zh" and returns
			// "zh"; the value keeps its own case because it is cut from the unchanged line.
			String strStart =  strKey.toUpperCase() + "=";
			while ((data = br.readLine()) != null) {
				Log.v("config","data = " + data);
				if (data.toUpperCase().startsWith(strStart))
				{
					value = data.substring(strStart.length());  
					Log.v("config","getValue = " + value);
					return value;
	            }
			}
		} catch (FileNotFoundException e) {
	
		}catch (IOException e){
	
		}
		return value;
	}

}

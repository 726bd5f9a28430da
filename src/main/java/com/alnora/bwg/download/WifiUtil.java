/*
 * Answers connection questions for an activity. wifiConnect looks only at the Wi-Fi radio and its
 * address, dataConnect at the currently active network of any kind, and isNetworkAvailable at
 * whether any listed network is connected.
 */
package com.alnora.bwg.download;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtil{  
	  
    /**wifi管理类**/  
    private WifiManager mWifiManager;  
    
    /**Activity**/
    private Activity activity;
    
    public WifiUtil(Activity act){
    	activity = act;
    	// The Wi-Fi service is fetched once here; dataConnect fetches the connectivity service on
    	// each call.
    	mWifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
    }
  
    /** 
     *  function：wifi连接判断由于判断wifi是否连接 
     *  return：true 连接  反之 未连接 
     */ 
    
    public boolean wifiConnect(){
    	
    	boolean bConn = true;
    	
    	 //判断WiFi是否处于关闭状态  
        if(!mWifiManager.isWifiEnabled() ){  
        	bConn = false;
        }  
          
        //wifi已开启但没有获得IP地址  
        if(mWifiManager.isWifiEnabled() && mWifiManager.getConnectionInfo().getIpAddress() == 0){  
           bConn = false;
        }
        return bConn;
    }
    
   public boolean dataConnect(){
	   	boolean dataConn = false;
	   	ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);  
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();                          
	    // A connection still being set up already counts as connected.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {                            
	    	dataConn = true;
	    }  
	    return dataConn;
   }

public static boolean isNetworkAvailable(Activity act) {

	    Context context = act.getApplicationContext();
	    // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
	    ConnectivityManager connectivity = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    // No connectivity service means no network.
	    if (connectivity == null) {
	        return false;
	    } else {
	        // 获取网络连接管理的对象
	        NetworkInfo[] info = connectivity.getAllNetworkInfo();
	        if (info != null) {
	            for (int i = 0; i < info.length; i++) {
	                // The first network in the CONNECTED state ends the scan with true; networks
	                // that are only connecting do not count.
	                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
	}

}

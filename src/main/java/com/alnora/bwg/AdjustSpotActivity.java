/*
 * Lists the spots of one type, nearest first, and lets the user re-measure a spot's position with
 * GPS. The spinner picks the type; each pick reloads the list, sets each spot's distance from the
 * current location and sorts by it. Tapping a spot shows a progress dialog and starts a thread
 * that calls startGPSLocation. That method takes ten valid fixes on a second worker and joins it,
 * then averages them with a trimmed mean. The result is written to the matching map marker, and
 * every marker flagged as user-adjusted is saved. All dialog and list changes go through the
 * handler, and the shared flag bStop lets the cancel button stop sampling.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.map.ui.MarkerManager;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.OtherUtil;
import com.alnora.bwg.utils.SpotPlace;
import com.alnora.bwg.utils.SpotType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class AdjustSpotActivity extends Activity{
	private static final String TAG = "AdjustSpotActivity";
	private ProgressDialog pdg;
	private ListView listView;
	private Button btnSave;
	private Handler handler;
	/**
	 * Holds the sampling worker so that startGPSLocation can join it and wait for it to finish.
	 */
	private Thread thread;
	private PlaceAdapter adapter;
    private MyOnItemSelectedListener myOnItemSelectedListener;
	private Spinner spinner;
	private ArrayAdapter adapterArray;
	/**
	 * Spots shown in the list, sorted by ascending distance. The spinner listener replaces it
	 * whole, and the adapter and the click listener read it only through getSize and getElement.
	 */
	private ArrayList<SpotPlace> list;
	
	/**
	 * Set by the progress dialog's cancel button. The sampling loop checks it once per second, and
	 * HIDE_PROGRESS uses it to choose between a toast and the result dialog. Nothing here sets it
	 * back to false.
	 */
	private boolean bStop = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adjust_spot);
		// Message codes: 0 refreshes the list, SHOW_PROGRESS shows the progress dialog, HIDE_PROGRESS hides it and
		// then confirms or reports a cancel, SHOW_TIP sets the dialog text from msg.obj. Worker
		// threads post these so that dialog and list changes run on the thread that created this
		// handler.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
				case 0://更新数据
					adapter.notifyDataSetChanged();
					Log.i(TAG, "apter.notifyDataSetChanged() called from hander");
					break;
				case AddSpotActivity.SHOW_PROGRESS:
					Log.i(TAG, "progressdialog show");
					pdg.show();
					break;
				case AddSpotActivity.HIDE_PROGRESS:
					Log.i(TAG, "progressdialog hide");
					pdg.dismiss();
					// A screen left while sampling went on shows no result dialog.
					if(!bStop) {
					    if(!isFinishing()) endShow();
					} else {
					    Toast.makeText(AdjustSpotActivity.this, getResources().getString(R.string.tip_cancel), Toast.LENGTH_SHORT).show();
					}
					break;
				case AddSpotActivity.SHOW_TIP:
					String strTxt = (String)msg.obj;
					pdg.setMessage(strTxt);
					break;
				default:
					break;
				}
			}
		};
		
		initView();
	}
	private void initView(){
		//初始化进度条
		pdg = new ProgressDialog(this);
		pdg.setTitle(getResources().getText(R.string.txt_gps_recording));
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setCancelable(true);
		pdg.setButton( getResources().getText(R.string.btn_cancel) , new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The flag is set before finish so that the worker loop leaves at its next check
				// and makes no marker or file changes.
				bStop = true;
				AdjustSpotActivity.this.finish();
			}
		});
		spinner = (Spinner)findViewById(R.id.spinner);
		// Spinner positions follow the order of AudioTourActivity.spotTypes;
		// MyOnItemSelectedListener relies on position pos meaning spotTypes[pos].
		SpinnerAdapter typeAdapter = new SpinnerAdapter(this, AudioTourActivity.spotTypes);
		spinner.setAdapter(typeAdapter);
		myOnItemSelectedListener = new MyOnItemSelectedListener(); //建立事件监听器
        spinner.setOnItemSelectedListener(myOnItemSelectedListener);
        
		btnSave = (Button)findViewById(R.id.btn_save);
		
		Map<String,SpotType> spotTypeFilter = new HashMap<String,SpotType>();
		// The first list uses the first spot type, which matches the spinner's default position 0;
		// the map key is the type value as a string.
		spotTypeFilter.put(""+AudioTourActivity.spotTypes[0].getType(), AudioTourActivity.spotTypes[0]);
		
		list =FileHandler.parseSpotsInfoByFilter(spotTypeFilter);
		
    	if(list != null)
    	{
    		Location location = AudioTourActivity.currentLocation;
	    	for(int i = 0; i < list.size(); i++ ) 
	    	{
	    		SpotPlace info = list.get(i);
	    		// Distances are stored on each spot before sorting because SortDistance compares
	    		// these stored values, not live positions.
	    		info.updateDistance(location);
	    	}
    		
    		Collections.sort(list, new SortDistance());
    	}
    	
    	for(int i = 0; i < list.size(); i++ ) {
    		SpotPlace info = list.get(i);
    		Log.v(TAG, "after " +info.getName() + " " + info.getDistance());
    	}
    	
		listView = (ListView)findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView adaptView, View view,
					int iIndex, long lindex) {
	
				handler.obtainMessage(AddSpotActivity.SHOW_PROGRESS).sendToTarget();
				if(iIndex < 0 || iIndex >= list.size()) { return;}
				final SpotPlace sp = (SpotPlace) getElement(iIndex);
				if(sp != null)
				{
					// startGPSLocation blocks for at least ten seconds by joining its own worker.
					// It runs off the UI thread, and HIDE_PROGRESS is posted only after sampling has
					// finished or been cancelled.
					new Thread(new Runnable() {
						@Override
						public void run() {
							Log.i(TAG, "GRS START: " + Thread.currentThread().getName());
							startGPSLocation(sp);
							handler.obtainMessage(AddSpotActivity.HIDE_PROGRESS).sendToTarget();
						}
					},"startgps thread").start();
				}
			}
		});
		
		adapter = new PlaceAdapter();
		listView.setAdapter(adapter);
	}
	
	/**
	 * A null or empty list counts as zero rows, so the adapter still works when loading found
	 * nothing.
	 */
	private int getSize() {
		return list != null && list.size() > 0 ? list.size() : 0;
	}
	
	/**
	 * A null list or an index out of range gives null instead of throwing.
	 */
	private Object getElement(int index) {
		return (list != null && index >= 0 && index < list.size()) ? list.get(index) : null;
	}
	
	/**
	 * Blocks the calling thread until sampling ends, which takes at least ten seconds. It returns
	 * at once if no enabled provider matches the criteria.
	 */
	private void startGPSLocation(final SpotPlace sp) {
		Criteria criteria = new Criteria(); //自定义定位条件
        criteria.setAccuracy(Criteria.ACCURACY_FINE); //获得较高的精确度  
        criteria.setAltitudeRequired(false); //不要求海拔高度  
        criteria.setSpeedRequired(false); //对速度不做要求
        criteria.setBearingRequired(false); //不要求方位信息  
        criteria.setCostAllowed(false); // 禁止付费，如GPS 定位
        criteria.setPowerRequirement(Criteria.POWER_LOW);  //低功耗  

        // Only enabled providers are considered. With none, nothing is sampled and the caller
        // still posts HIDE_PROGRESS.
        final String provider = GuideMapActivity.locationManager.getBestProvider(criteria, true);//自动选取合适的位置提供器 
        Log.i(TAG, "provider=" + provider);
        if(provider != null) {
            thread = new Thread( new Runnable() { //创建工作线程  
                private static final int SAMPLE_COUNT = 10; 
                @Override  
                public void run() { 
                	Log.i(TAG, "in run: current thread=" + Thread.currentThread().getName());

                    int count = 0;   
                    double dLonMax = 0.0f, dLonMin = 0.0f, dLonSum = 0.0f;   
                    double dLatMax = 0.0f, dLatMin = 0.0f, dLatSum = 0.0f;   
                    
                    int total = SAMPLE_COUNT; //默认采集10个数据  
                    // Asks for an update every 1000 ms with no minimum distance, so the provider
                    // keeps making fresh fixes for getLastKnownLocation while sampling runs;
                    // callbacks go to the shared listener on the main looper.
                    GuideMapActivity.locationManager.requestLocationUpdates(provider, 1000, 0.0f,
            				GuideMapActivity.gpsLocationListener, Looper.getMainLooper());
                    
                    // One pass per second until ten valid samples are taken or bStop is set; if no
                    // valid fix arrives, the loop keeps waiting with no time limit.
                    while(!bStop && count < total)//C算法收集数据  
                    {  
                    	Location location = GuideMapActivity.locationManager.getLastKnownLocation(provider);
                    	// If the provider has no fix yet, the last position stored by
                    	// AudioTourActivity is used instead.
                    	if(location == null) location = AudioTourActivity.currentLocation;
                        if(location != null) {
                        	double lon = location.getLongitude();
                        	double lat = location.getLatitude();
                            
                            Log.i(TAG, "lon=" + lon + ", lat="+lat);
                            // A sample counts only when both coordinates are above zero, so a 0,0
                            // position is skipped and does not count.
                            if(lon > 0.0 && lat > 0.0) {//C算法添加有效数据  
                            	count++;
                            	Log.i(TAG, "Gps get: count=" + count);
                            	
                            	Message msg = new Message();
                            	msg.what = AddSpotActivity.SHOW_TIP;
                            	String strTip = sp.getName() + "\r\n";
                            	strTip += String.valueOf(count) + " / " + total + "\r\n";
                            	strTip += "lon=" + lon + "\r\n";
                            	strTip += "lat=" + lat;
                            	msg.obj = String.valueOf(count);
                            	handler.sendMessage(msg);
                            	
                            	// The first valid sample sets both minimum and maximum, so the
                            	// starting zeros never become extremes.
                            	if(1 == count) {  
                                	dLonMax = lon;
                                	dLonMin = lon;   
                                	dLatMax = lat;
                                	dLatMin = lat;
                                } else {   
                                	dLonMax = Math.max(dLonMax, lon);
                                	dLonMin = Math.min(dLonMin, lon);   
                                	dLatMax = Math.max(dLatMax, lat);
                                	dLatMin = Math.min(dLatMin, lat);
                                }
                                dLonSum += lon;  
                                dLatSum += lat;  
                            }  
                        } else
                        	Log.i(TAG, "Location=null");
                        
                        //线程休眠1秒  
                        try {
                        	Thread.sleep(1000);
                        } catch (InterruptedException e) {
                          e.printStackTrace();  
                        }  
                    }  
                    
                    // After sampling, updates go back to a 1000 ms interval with a 10 m minimum
                    // distance.
                    GuideMapActivity.locationManager.requestLocationUpdates(provider, 1000, 10.0f,
            				GuideMapActivity.gpsLocationListener, Looper.getMainLooper());
                    // After a cancel, no marker or file is changed.
                    if(bStop) return;
                    
                    // This is a trimmed mean: drop one highest and one lowest value and average
                    // the other eight. For example, a sum of 1162.0 with max 116.3 and min 116.1
                    // gives (1162.0 - 116.3 - 116.1) / 8 = 116.2. It relies on exactly ten
                    // samples, so total and SAMPLE_COUNT must change together.
                    dLonSum = (dLonSum - dLonMax - dLonMin) / (SAMPLE_COUNT -2);  //C算法处理数据  
                    dLatSum = (dLatSum - dLatMax - dLatMin) / (SAMPLE_COUNT -2);
                    
                    // Only the first marker whose name matches, ignoring case, is moved; if no
                    // name matches, nothing is moved but the save below still runs.
                    for (int i = 0; i < MarkerManager.markers.size(); i++) {
            			MarkerManager.Marker mk = MarkerManager.markers.get(i);
            			if(mk.place.getName().equalsIgnoreCase(sp.getName())) {
            				mk.place.setLat(dLatSum);
            				mk.place.setLon(dLonSum);
            				mk.place.setUserspot(true);//设置用户修正点标志
            				break;
            			}
            		}
                    
                    // Collects every marker flagged as user-adjusted, not only this one, so the
                    // saved set holds every adjustment made so far.
                    ArrayList<SpotPlace> places = new ArrayList<SpotPlace>();
                    for (int i = 0; i < MarkerManager.markers.size(); i++) {
                		MarkerManager.Marker mk = MarkerManager.markers.get(i);
                		SpotPlace place = mk.place;
                		if(place.getUserspot()) {//检索用户修正点标志
                			places.add(place);
                		}
                	}
                    
                    if(places.size() > 0) {
                        String spotUserPath = DefinitionAdv.SUMMERPALACE_SPOT_PATH + DefinitionAdv.SUMMERPALACE_SPOT_FILE_USER;
                        
                        // The two values that getMarkedZoom reads from the main spot file are
                        // passed unchanged into the user spot file.
                        int[] arr = FileHandler.getMarkedZoom(DefinitionAdv.SUMMERPALACE_SPOT_PATH + DefinitionAdv.SUMMERPALACE_SPOT_FILE);
                        FileHandler.SaveSpotsInfo(places, spotUserPath, arr[0], arr[1]);
                    }
                }  
            },"GPS_Loc");
            thread.start(); //启动线程
            
            try { //等待线程返回  
            	Log.i(TAG, "before join: current thread=" + Thread.currentThread().getName());
                // Joining makes the whole measurement synchronous for the caller, which posts
                // HIDE_PROGRESS only after this returns.
                thread.join();  
            } catch (InterruptedException e) {  
                e.printStackTrace();  
            }
        }
	}
	
	// 将用户修正的景点追加写入用户景点XML
	private void WriteUserSpotXml(SpotPlace sp, double dLon, double dLat) {
		// Builds one Spot element from the given coordinates and the spot's own fields, followed
		// by the closing Spots tag, and passes the text to FileHandler.addXML for spot_user.xml.
		// The type is the spinner position plus one, so position 0 is written as type 1.
		String name = sp.getName();
		String foldername = sp.getFoldername();
		String radius = String.valueOf(sp.getRadius());
		String grade = String.valueOf(sp.getGrade());
		int type = spinner.getSelectedItemPosition()+1;
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<Spot>\r");
		sbXml.append("<name>"+name+"</name>\r");
		sbXml.append("<folder>"+foldername+"</folder>\r");
		sbXml.append("<longitude>"+dLon+"</longitude>\r");
		sbXml.append("<latitude>"+dLat+"</latitude>\r");
		sbXml.append("<radius>"+radius+"</radius>\r");
		sbXml.append("<grade>"+grade+"</grade>\r");
		sbXml.append("<type>"+type+"</type>\r");//spinner选中项
		sbXml.append("</Spot>\r");

		sbXml.append("</Spots>\r");
        FileHandler.addXML(DefinitionAdv.SUMMERPALACE_SPOT_PATH 
				+ "spot_user.xml", sbXml.toString(), "utf-8");
	}
	
	/**
	 * On confirm, it broadcasts GuideMapActivity.UpdateScreenAction with type 3 and then closes
	 * this screen.
	 */
	private void endShow(){
		new AlertDialog.Builder(this)
		    .setTitle(getResources().getString(R.string.txt_dialog_title))
			.setMessage(getResources().getString(R.string.tip_adjust))
			.setIcon(R.drawable.icon_tiny)
			.setPositiveButton(getResources().getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
						DialogInterface dialog,
						int whichButton) {
					Intent intent = new Intent(GuideMapActivity.UpdateScreenAction);
					intent.putExtra("type", 3);
	                sendBroadcast(intent);
					AdjustSpotActivity.this.finish();
				}
			})
			.show();
	}
	
	/**
	 * Reads rows only through getSize and getElement, so after the spinner replaces list, a single
	 * notifyDataSetChanged is enough to show the new data.
	 */
	public class PlaceAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		
		
		@Override
		public int getCount() {
			return getSize();
		}

		@Override
		public Object getItem(int index) {
			return getElement(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SpotPlace info = (SpotPlace)getElement(position);
			
			ViewHolder holder = null;
			// A new row view is inflated only when none is passed in for reuse; a reused row keeps
			// its ViewHolder in its tag, so findViewById runs once per row view.
			if(convertView == null) {
				if(inflater == null) {
					inflater = (LayoutInflater) AdjustSpotActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.adjust_spot_item, null);
				holder.iv_ico = (ImageView)convertView.findViewById(R.id.iv_ico);
				holder.tv_name = (TextView)convertView.findViewById(R.id.tv_txt);
				holder.tv_name.setTextSize(DefinitionAdv.iFontSubTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			Bitmap bmp = null;
			try {
				// The icon is decoded again on every getView from the spot's own folder; if the
				// file is missing, decodeFile gives null and the row shows no image.
				bmp = BitmapFactory.decodeFile(DefinitionAdv.SUMMERPALACE_SPOT_PATH + info.getFoldername() + "/" + DefinitionAdv.SUMMERPALACE_SPOT_ICO);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			
			holder.iv_ico.setImageBitmap(bmp); //设置icon
			holder.tv_name.setText(info.getName()+" ("+ OtherUtil.FormatDistance(info.getDistance())+")" );
			return convertView;
		}
	}
	
	private class ViewHolder {
		ImageView iv_ico; //ico icon
		TextView tv_name;//spot Name
	}
	
	class SortDistance implements Comparator<SpotPlace>
	{
		public int compare(SpotPlace sp1, SpotPlace sp2) {
			Log.i(TAG, "sp1 =" + sp1.getName() + "results1=" + sp1.getDistance() + " sp2 =" + sp2.getName() + ", results2=" + sp2.getDistance());
			// Returns the sign of the difference in distances, e.g. 35 and 120 give -1, so the
			// list sorts nearest first.
			return sp1.getDistance() - sp2.getDistance() > 0 ? 1 : ((sp1.getDistance() - sp2.getDistance() < 0) ? -1 : 0);
		}
	}
	
	class Sort implements Comparator<SpotPlace>
	{
		/**
		 * Compares live distances from AudioTourActivity.currentLocation: -1 when sp2 is strictly
		 * farther, otherwise 1, and 0 for every pair when there is no current location.
		 */
		public int compare(SpotPlace sp1, SpotPlace sp2) {
			int iRet = 0;
			if(AudioTourActivity.currentLocation != null )
			{
				float[] results1 = new float[1];
				Location.distanceBetween(AudioTourActivity.currentLocation.getLatitude(), AudioTourActivity.currentLocation.getLongitude(), sp1.getLat(), sp1.getLon(),results1);
				
				float[] results2 = new float[1];
				Location.distanceBetween(AudioTourActivity.currentLocation.getLatitude(), AudioTourActivity.currentLocation.getLongitude(), sp2.getLat(), sp2.getLon(),results2);
				
				Log.i(TAG, "current loc.lat=" + AudioTourActivity.currentLocation.getLatitude() + ", loc.lon=" + AudioTourActivity.currentLocation.getLongitude() + "results1=" + results1[0] + ", results2=" + results2[0]);
				Log.i(TAG, "sp1 =" + sp1.getName() + "results1=" + results1[0] + " sp2 =" + sp2.getName() + ", results2=" + results2[0]);
				
				if(results2[0] - results1[0] > 0)
					iRet = -1;
				else
					iRet = 1;
			} else {
				Log.i(TAG, "AudioTourActivity.currentLocation = null");
			}
			return iRet;
		}
	}
	
    private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {  
    	//当选中变化时...
        public void onItemSelected(AdapterView<?> parent, View view, int pos,  
                long id) {  
        	Log.v(TAG, "pos = " + pos);
        	Map<String,SpotType> spotTypeFilter = new HashMap<String,SpotType>();
        	spotTypeFilter.put(String.valueOf(AudioTourActivity.spotTypes[pos].getType()), AudioTourActivity.spotTypes[pos]);
        	
        	list = FileHandler.parseSpotsInfoByFilter(spotTypeFilter);
        	if(list != null)
        	{
        		Location location = AudioTourActivity.currentLocation;
        		for(int i = 0; i < list.size();i++)
        		{
        			SpotPlace sp = list.get(i);
        			sp.updateDistance(location);
        		}
        	
        		Collections.sort(list, new AdjustSpotActivity.SortDistance());
        	}
        	// Runs even when loading returned null; getSize then reports zero and the list shows
        	// empty.
        	adapter.notifyDataSetChanged();
        }  
        public void onNothingSelected(AdapterView<?> parent) {  
        	parent.setVisibility(View.VISIBLE); 
        }  
    }   	  
}

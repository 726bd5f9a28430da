/*
 * Shows a list of categories to browse nearby: three fixed entries (discount, spot search and
 * public transport), then the spot types taken from AudioTourActivity.spotTypes. Tapping a row
 * does one of three things: it opens a screen, shows a notice, or opens SpotActivity filtered to
 * that one type. Before opening the search or route screen, the code checks WifiUtil. If there is
 * no wifi, it first shows a warning dialog. Once the user continues, a static flag stops that
 * warning from appearing again on later taps. The list fades in when the activity is created and
 * again on each resume.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.download.WifiUtil;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.SpotType;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SpotAroundActivity extends Activity {
    private static final String TAG = "SpotAroundActivity";

    /**
     * The continue buttons of the two data warning dialogs set these flags. Because they are
     * static, they outlive this activity instance. After one confirmation, the search (bSearch) or
     * route (bRoute) warning is skipped even while wifi stays off.
     */
    public static boolean bSearch=false;
    public static boolean bRoute=false;

	/**
	 * Negative type codes mark the fixed entries. onItemClick tests for them with getType() <= -1
	 * before it switches, so they are kept apart from regular spot types.
	 */
	public static final int COUPON 				= - 1;	
	public static final int PUBLICTRANSPORT 	= - 2;	
	public static final int SEARCH 				= - 3;	

	public static BMapManager mBMapMan = null;
	public static String mStrKey = "YOUR_MAP_API_KEY";
	public static boolean m_bKeyRight = true;
	
	/**
	 * Holds the row data. The ListView reports positions in the order items are added here, so the
	 * add calls in initView set the row order: discount at 0, search at 1, transport at 2, then
	 * the regular types.
	 */
	private ArrayList<SpotType> spotTypeArray = new ArrayList<SpotType>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.spot_around);
        initView();
        
    }
    
    private SpotTypeAdapter adapter;
    private ListView lvAround;
    private Animation myFadeInAnimation;
    private TextView tvTitle;
    
    private void initView(){

    	adapter = new SpotTypeAdapter();
    	lvAround = (ListView) findViewById(R.id.lv_around);
    	lvAround.setAdapter(adapter);
    	lvAround.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Log.v(TAG, "setOnClickListener called position = " + position);

				// The position indexes straight into spotTypeArray because the adapter serves rows
				// from this same list in the same order.
				SpotType sType = spotTypeArray.get(position);
				// Only the three codes in the switch get special handling. Any other negative code
				// reaches default and is handled like a regular spot type below.
				if (sType.getType() <= -1){
					switch(sType.getType()){
						case SEARCH:
			                WifiUtil wm = new WifiUtil(SpotAroundActivity.this);
			                // The warning appears only when wifi is off and the user has not yet
			                // confirmed. If wifi is on, or bSearch is already true, the code goes
			                // straight to PoiSearch.
			                if ( (!wm.wifiConnect()) && (!bSearch) )
			                {
			                	String strTitle = getResources().getString(R.string.txt_warning_title);
			                	String strMsg = getResources().getString(R.string.txt_data_warning_msg);
			            		dialogMsgDataWarning_poisearch(strTitle, strMsg);	
			            		return;			                	
			                }

							Intent searchIntent = new Intent(SpotAroundActivity.this, PoiSearch.class);
					        startActivity(searchIntent);						
							return;
						case PUBLICTRANSPORT:
			                WifiUtil wm1 = new WifiUtil(SpotAroundActivity.this);
			                // Same rule as the search entry, using bRoute; the dialog comes from
			                // dialogMsgDataWarning and leads to RoutePlan.
			                if ( (!wm1.wifiConnect()) && (!bRoute) )
			                {
			                	String strTitle = getResources().getString(R.string.txt_warning_title);
			                	String strMsg = getResources().getString(R.string.txt_data_warning_msg);
			            		dialogMsgDataWarning(strTitle, strMsg);	
			            		return;			                	
			                }

							Intent routeIntent = new Intent(SpotAroundActivity.this, RoutePlan.class);
					        startActivity(routeIntent);			
							return;
						case COUPON:
							// The discount entry opens no screen; it only shows the release-soon
							// text as a long toast.
							String string = getResources().getString(R.string.txt_release_soon);
							Toast.makeText(SpotAroundActivity.this, string, Toast.LENGTH_LONG).show();
							return;
						default:
							break;
					}
				}
				

				// For regular types, the filter is a map with one entry, keyed by the type code as
				// a string (type 5 gives key "5"). It is passed under "spotFilter", with the
				// description under "titleName". The Serializable cast holds because HashMap
				// implements Serializable.
				Intent spotIntent = new Intent(SpotAroundActivity.this, SpotActivity.class);
				Map<String, SpotType> spotTypeFilter = new HashMap<String, SpotType>();
				spotTypeFilter.put("" + sType.getType() , sType);
				Bundle bundle = new Bundle();
				bundle.putSerializable("spotFilter", (Serializable) spotTypeFilter);

				bundle.putString("titleName", sType.getDesc());
				spotIntent.putExtras(bundle);
				startActivity(spotIntent);
			}
		});

        /*
         * set Text Size
         */
		myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
		// onResume restarts this same animation each time the activity comes back to the
		// foreground.
		lvAround.startAnimation(myFadeInAnimation);      
		tvTitle = (TextView) findViewById(R.id.note_title);
		
        tvTitle.setText(getString( R.string.title_spot_around));
        tvTitle.setTextSize(DefinitionAdv.iFontSubTitle);  
              
        //add the coupon, search and public transport entries, then the regular spot types
        
        spotTypeArray.add(new SpotType(COUPON, getString(R.string.txt_type_discount)));
        spotTypeArray.add(new SpotType(SEARCH, getString(R.string.txt_type_spot_search)));
        spotTypeArray.add(new SpotType(PUBLICTRANSPORT, getString(R.string.txt_type_public_transport)));
    
        // The loop starts at index 1, so entry 0 of spotTypes is skipped, and it keeps only codes
        // below 100. For example, types 3 and 120 would produce a row only for 3.
        for(int i=1;i< AudioTourActivity.spotTypes.length;i++){
        	if (AudioTourActivity.spotTypes[i].getType() < 100){
        		spotTypeArray.add(AudioTourActivity.spotTypes[i]);

        	}
        }

        
    }
   
	@Override
	protected void onResume(){

		super.onResume();
		lvAround.startAnimation(myFadeInAnimation);
	}

    /**
     * Reads spotTypeArray from the enclosing activity rather than keeping its own copy, so rows
     * reflect that list at the next layout.
     */
    class SpotTypeAdapter extends BaseAdapter{

    	public SpotTypeAdapter(){
    		
    	}
		@Override
		public int getCount() {
			return (spotTypeArray == null ? 0 : spotTypeArray.size());
		}

		@Override
		public Object getItem(int position) {
			
			// Out-of-range positions return null; getView checks for null before setting the title
			// text.
			if (spotTypeArray == null || position < 0 || position >= spotTypeArray.size()) {
				return null;
			}
			
			return spotTypeArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled. A new row is inflated, and its views cached in a ViewHolder tag,
			// only when convertView is null; otherwise the cached holder is reused. The font size
			// set below therefore stays with the recycled row.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = LayoutInflater.from(SpotAroundActivity.this).inflate(R.layout.spot_around_item, null);
				holder.tvTitle = (TextView)convertView.findViewById(R.id.tv_guide_tile);   
				
				/*
	 	         * Set Title Font Size
	 	         */
	 			holder.tvTitle.setTextSize(DefinitionAdv.iFontSubTitle);					

				holder.btnBrowser = (ImageButton)convertView.findViewById(R.id.btn_brower);      
				convertView.setTag(holder);
			}else{

				holder = (ViewHolder) convertView.getTag();
			}
			
			SpotType sType = (SpotType) getItem(position);
			if(sType != null){
				
				holder.tvTitle.setText(sType.getDesc());
			}
		
			holder.btnBrowser.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
					//Seems not using at now
	
				}
			});
		
			return convertView;
		}

    }
    
    /**
     * Caches a row's views so that binding a recycled row needs no findViewById calls.
     */
    private class ViewHolder{
    	private TextView tvTitle;
    	private ImageButton btnBrowser;
    }
    
    /**
     * Both MKGeneralListener callbacks have empty bodies, so network and permission state reports
     * reaching this listener have no effect.
     */
    static class MyGeneralListener implements MKGeneralListener
    {
		@Override
		public void onGetNetworkState(int iError) {
		}

		@Override
		public void onGetPermissionState(int iError) {
		}
	
    }
    
	/*
	 * Data Warning Dialog
	 */
	public void dialogMsgDataWarning (String strTitle, String strMsg)
	{
		// Continue opens RoutePlan and then sets bRoute, so later taps skip this dialog. Cancel
		// just closes it and leaves bRoute false, so the warning comes back on the next tap
		// without wifi.
		new AlertDialog.Builder(this)
        .setTitle(strTitle)
		.setMessage(strMsg)
		.setIcon(R.drawable.icon_tiny)
		.setPositiveButton(getResources().getString(R.string.txt_continue), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){

				Intent routeIntent = new Intent(SpotAroundActivity.this, RoutePlan.class);
		        startActivity(routeIntent);
		        bRoute = true;						
			}
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
	
			}
		})
		.show();
	}

	public void dialogMsgDataWarning_poisearch (String strTitle, String strMsg)
	{
		// Works like dialogMsgDataWarning, but opens PoiSearch and sets bSearch instead.
		new AlertDialog.Builder(this)
        .setTitle(strTitle)
		.setMessage(strMsg)
		.setIcon(R.drawable.icon_tiny)
		.setPositiveButton(getResources().getString(R.string.txt_continue), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){

				Intent searchIntent = new Intent(SpotAroundActivity.this, PoiSearch.class);
		        startActivity(searchIntent);
		        bSearch = true;					
			}
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
	
			}
		})
		.show();
	}    
    
    
    
}

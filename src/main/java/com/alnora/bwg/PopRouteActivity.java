/*
 * Lists tour routes read from the route file and, when one is tapped, rebuilds the shared router
 * from the markers whose place names match that route's stops. It then broadcasts a screen update
 * to the map screen and closes. onCreate loads the saved route index and the route list, wires the
 * click handler, shows either the list or a no-route message, and fades the list in. RouterAdapter
 * draws each route as its stop names joined by the split string, keeping a ViewHolder in each
 * row's tag.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnora.bwg.map.Preferences;
import com.alnora.bwg.map.ui.MarkerManager;
import com.alnora.bwg.map.ui.PhysicMap;
import com.alnora.bwg.map.ui.RouterManager;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.SpotPlace;

import java.util.List;

public class PopRouteActivity extends Activity{
	
	private final static String TAG = "PopRouteActivity";

	private ListView lvRoute;
	/**
	 * Starts from the saved preference and is overwritten with the tapped row position.
	 */
	private int routeIndex = -1;
	/**
	 * Each inner list holds one route's stop names in order; the whole list may be null, which
	 * onCreate and the adapter both handle.
	 */
	private List<List<String>> list;
	private RouterAdapter routerAdapter;
	private Context context ;
	private RouterManager routerManager = new RouterManager();
	
	private List<MarkerManager.Marker> places ;
	private Animation myFadeInAnimation;
	private TextView tv_no_route;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pop_route_list);
		routeIndex = Preferences.getRoute();
		list = FileHandler.parseRoutesInfo(DefinitionAdv.SUMMERPALACE_MAP_PATH+DefinitionAdv.SUMMERPALACE_ROUTE_FILE);
		lvRoute = (ListView) findViewById(R.id.list);
		lvRoute.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				routeIndex = position;
				Log.i(TAG, "marker.size="+ MarkerManager.markers.size());
				// drop the first marker that uses the default marker image
				for ( int i = 0 ; i< MarkerManager.markers.size(); i++){
					// Images are compared by reference, so only a marker holding the very same
					// image object as the first entry of images matches; the break stops after
					// removing one, which also avoids stepping over the shifted index.
					if ( MarkerManager.markers.get(i).getMarkerImage().getImage() == MarkerManager.images.get(0).getImage()){
						Log.i(TAG, "marker.size="+ MarkerManager.markers.size() + ", remove="+MarkerManager.markers.get(i).place.getName());
						MarkerManager.markers.remove(i);
						break;
					}
				}
				// Clearing first keeps points of the previously shown route from mixing into the
				// new one.
				routerManager.clearRouters();
				List<String> curRoute = list.get(position);
				places = MarkerManager.markers;
				// For each stop, in route order, the first marker with that name is added; a stop
				// with no matching marker is skipped, so a route A, B, C with no marker named B
				// yields router points A then C.
				for(int i = 0 ; i<curRoute.size(); i++ ){
					String curname = curRoute.get(i);
					for ( int index = 0; index < places.size(); index++){
						MarkerManager.Marker marker = places.get(index);
						SpotPlace place = marker.place;
						// Unnamed places are skipped so that equals is never called on a null
						// name.
						if ( place.getName()==null){
							continue;
						}
						if ( place.getName().equals(curname) ){
							routerManager.addMark(place);
							break;
						}
					}
				}
				routerManager.updateAll(PhysicMap.getZoomLevel());
				Intent intent = new Intent(GuideMapActivity.UpdateScreenAction);
				intent.putExtra("type", 1);
				// Coordinates and zoom are sent only when at least one router point exists;
				// otherwise the receiver gets just the type extra.
				if ( RouterManager.routers.size() >0 ){
					intent.putExtra("lat", RouterManager.routers.get(0).latitude);
					intent.putExtra("lon", RouterManager.routers.get(0).longitude);
					intent.putExtra("zoom", PhysicMap.getZoomLevel());
				}
				
				// The broadcast goes out before finish, so the map screen is told to update while
				// this popup closes.
				context.sendBroadcast(intent);
				finish();
			}
			
		});
		tv_no_route = (TextView) findViewById(R.id.tv_no_route);
		// A null or empty route list shows the no-route message instead of the list.
		if (list == null || list.size() == 0) {
			tv_no_route.setTextSize(DefinitionAdv.iFontSubTitle);
			tv_no_route.setVisibility(View.VISIBLE);
			lvRoute.setVisibility(View.INVISIBLE);

		} else {
			tv_no_route.setVisibility(View.INVISIBLE);
			lvRoute.setVisibility(View.VISIBLE);
		}
		routerAdapter = new RouterAdapter();
		lvRoute.setAdapter(routerAdapter);
		myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
		lvRoute.startAnimation(myFadeInAnimation);
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back finishes the activity, then the key still passes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
       }
       return super.onKeyDown(keyCode, msg);
   }
	public class RouterAdapter extends BaseAdapter {

		 @Override
		        public int getCount() {
			 	// A null list reports zero rows, so the list stays empty rather than failing.
			 	return list!=null?list.size():0;
		        }

		        @Override
		        public Object getItem(int position) {
		        	return list!=null?list.get(position):null;
		        }

		        @Override
		        public long getItemId(int position) {
		            return position;
		        }
		        
		        /**
		         * The holder is one shared field, reassigned on every getView call, so it only
		         * refers to the row currently being drawn.
		         */
		        private ViewHolder holder;
		        
		        @Override
		        public View getView(final int position, View convertView, ViewGroup parent) {
		        	// A new row is inflated only when no recycled view is offered; recycled rows
		        	// bring their holder back through the tag.
		        	if (convertView == null) {
		        		holder = new ViewHolder();
		        		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        		convertView = layoutInflater.inflate(R.layout.pop_route_item, null);
			        	holder.tvRouter = (TextView) convertView.findViewById(R.id.tv_route);
			        	convertView.setTag(holder);
		        	}else {
						holder = (ViewHolder) convertView.getTag();
					}	
		            // Stops are joined with ROUTE_SPLIT, so stops Gate and Hall become Gate, then
		            // ROUTE_SPLIT, then Hall; a route with no stops shows the txt_remove_route
		            // string instead.
		            String text = "";
		            List<String> subList = list.get(position);
		            if ( subList.size() > 0){
		            	for(int i= 0 ; i < subList.size(); i++){
			            	if ( i == 0){
			            		text += subList.get(i);
			            	}
			            	else{
			            		text +=DefinitionAdv.ROUTE_SPLIT+subList.get(i);
			            	}
			            }
		            }else {
		            	text = getString(R.string.txt_remove_route);
		            }
		            
		            holder.tvRouter.setTextSize(DefinitionAdv.iFontSubTitle);
		            holder.tvRouter.setText(text);
		            return convertView;
		        }
	}
	/**
	 * Caches the row's text view so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		private TextView tvRouter;
	}
	
}

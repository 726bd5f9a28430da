package com.alnora.bwg;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MapSearch;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.SearchListener;
import com.baidu.mapapi.SearchResult;

/**
 * Plans a route from a start to an end by car, public transport or on foot through the map SDK and
 * shows it on the map view. Opened from the around list's public transport entry, without extras.
 */
public class RoutePlan extends Activity
{
	private MapView mapView;
	private EditText edtStart;
	private EditText edtEnd;
	private MapSearch mapSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.routeplan);

		// One map manager serves both map screens; it is started once with the app's key.
		if (SpotAroundActivity.mBMapMan == null)
		{
			SpotAroundActivity.mBMapMan = new BMapManager(getApplication());
			SpotAroundActivity.m_bKeyRight = SpotAroundActivity.mBMapMan.init(SpotAroundActivity.mStrKey, new SpotAroundActivity.MyGeneralListener());
		}

		mapView = (MapView) findViewById(R.id.bmapView);
		edtStart = (EditText) findViewById(R.id.start);
		edtEnd = (EditText) findViewById(R.id.end);

		mapSearch = new MapSearch(SpotAroundActivity.mBMapMan, new SearchListener()
		{
			@Override
			public void onGetResult(SearchResult result, int error)
			{
				if (error != 0)
				{
					Toast.makeText(RoutePlan.this, R.string.txt_route_not_exist, Toast.LENGTH_SHORT).show();
					return;
				}
				mapView.showResult(result);
			}
		});

		// The three buttons differ only in the way of travel, taken from the button's id.
		View.OnClickListener planListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String strStart = edtStart.getText().toString();
				String strEnd = edtEnd.getText().toString();
				if (strStart.equals("") || strEnd.equals(""))
				{
					Toast.makeText(RoutePlan.this, "Please enter a start and an end", Toast.LENGTH_SHORT).show();
					return;
				}

				int mode = MapSearch.ROUTE_DRIVE;
				if (v.getId() == R.id.transit)
				{
					mode = MapSearch.ROUTE_TRANSIT;
				}
				else if (v.getId() == R.id.walk)
				{
					mode = MapSearch.ROUTE_WALK;
				}
				mapSearch.planRoute(mode, strStart, strEnd);
			}
		};
		((Button) findViewById(R.id.drive)).setOnClickListener(planListener);
		((Button) findViewById(R.id.transit)).setOnClickListener(planListener);
		((Button) findViewById(R.id.walk)).setOnClickListener(planListener);
	}
}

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
 * Searches a keyword in a city through the map SDK and shows the places found on the map view.
 * Opened from the around list's search entry, without extras.
 */
public class PoiSearch extends Activity
{
	private MapView mapView;
	private EditText edtCity;
	private EditText edtKey;
	private Button btnSearch;
	private MapSearch mapSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.poisearch);

		// One map manager serves both map screens; it is started once with the app's key.
		if (SpotAroundActivity.mBMapMan == null)
		{
			SpotAroundActivity.mBMapMan = new BMapManager(getApplication());
			SpotAroundActivity.m_bKeyRight = SpotAroundActivity.mBMapMan.init(SpotAroundActivity.mStrKey, new SpotAroundActivity.MyGeneralListener());
		}

		mapView = (MapView) findViewById(R.id.bmapView);
		edtCity = (EditText) findViewById(R.id.city);
		edtKey = (EditText) findViewById(R.id.searchkey);

		mapSearch = new MapSearch(SpotAroundActivity.mBMapMan, new SearchListener()
		{
			@Override
			public void onGetResult(SearchResult result, int error)
			{
				if (error != 0)
				{
					Toast.makeText(PoiSearch.this, "No result found", Toast.LENGTH_SHORT).show();
					return;
				}
				mapView.showResult(result);
			}
		});

		btnSearch = (Button) findViewById(R.id.search);
		btnSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String strKey = edtKey.getText().toString();
				if (strKey.equals(""))
				{
					Toast.makeText(PoiSearch.this, "Please enter a keyword", Toast.LENGTH_SHORT).show();
					return;
				}
				mapSearch.searchInCity(edtCity.getText().toString(), strKey);
			}
		});
	}
}

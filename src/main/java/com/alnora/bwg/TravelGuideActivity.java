/*
 * Lists the spot guides parsed from a guide file and opens a detail screen for the chosen one.
 * initView builds the list, adapter, fade-in and title only when parsing returns a list; otherwise
 * the screen stays empty. A row tap and a row's browse button both pass the guide's name and file
 * to CallDetailGuide, which starts DetailGuideActivity only while a data connection is active.
 */
package com.alnora.bwg;

import android.app.Activity;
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
import com.alnora.bwg.utils.Configure;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.SpotGuide;

import java.util.List;

public class TravelGuideActivity extends Activity {

	private static final String TAG = "TravelGuideActivity";
	private GuideAdapter adapter;
	private ListView lvGuide;
	/**
	 * Raw list of SpotGuide items shared by the adapter and the click listener; it is null when
	 * the guide file could not be parsed, and every reader checks for that.
	 */
	private List list;
	private TextView tvTitle;
	private Animation myFadeInAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spot_guide);
		initView();
	}

	private void initView() {
		list = FileHandler
				.parseGuidesInfo(DefinitionAdv.SUMMERPALACE_REPORT_PATH
						+ DefinitionAdv.SUMMERPALACE_GUIDE_FILE);
		if (list != null) {
			Log.i(TAG, "list.size=" + list.size());
			adapter = new GuideAdapter();
			lvGuide = (ListView) findViewById(R.id.lv_guides);
			lvGuide.setAdapter(adapter);
			lvGuide.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View view,
						int position, long id) {
					// Positions outside the list are ignored; a null entry still opens the detail
					// screen, with an empty name and file.
					if (list != null && position >= 0
							&& position < list.size()) {
						SpotGuide guide = (SpotGuide) list.get(position);
						String strGuideName = "", strGuideFile = "";
						strGuideName = guide != null ? guide.getName() : "";
						strGuideFile = guide != null ? guide.getFile() : "";

						CallDetailGuide(strGuideName, strGuideFile);
					}
				}
			});
			myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
			lvGuide.startAnimation(myFadeInAnimation);

			tvTitle = (TextView) findViewById(R.id.note_title);

			// The title text is the value stored under "all_title" in the configuration file kept
			// beside the guide data.
			tvTitle.setText(Configure.getValue(
					DefinitionAdv.SUMMERPALACE_PATH
							+ DefinitionAdv.CONFIGURE_FILE, "all_title"));
			tvTitle.setTextSize(DefinitionAdv.iFontSubTitle);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the list view only exists when the guide file could be parsed
		if (lvGuide != null) {
			lvGuide.startAnimation(myFadeInAnimation);
		}
	}

	/**
	 * The connection check comes first. With an active or connecting network, the name and file go
	 * into the extras "guide_name" and "guide_file" for DetailGuideActivity. Without one, only a
	 * short toast appears and nothing starts.
	 */
	private void CallDetailGuide(String strGuideName, String strGuideFile) {
		boolean bConnected = false;
		WifiUtil wm = new WifiUtil(this);
		bConnected = wm.dataConnect();
		if (bConnected) {
			Bundle bundle = new Bundle();
			bundle.putString("guide_name", strGuideName);
			bundle.putString("guide_file", strGuideFile);
			Intent intent = new Intent(this, DetailGuideActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);

		} else {
			Toast.makeText(this, getString(R.string.data_disconnect),
					Toast.LENGTH_SHORT).show();
		}
	}

	class GuideAdapter extends BaseAdapter {

		public GuideAdapter() {
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions yield null rather than throwing, and getView then leaves the
			// row's title unchanged.
			Object o = null;
			if (list != null && position >= 0 && position < list.size()) {
				o = list.get(position);
			}
			return o;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			// Inflation and view lookups happen only for new rows; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(TravelGuideActivity.this)
						.inflate(R.layout.guide_item, null);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tv_guide_tile);
				holder.tvTitle.setTextSize(DefinitionAdv.iFontSubTitle);

				holder.btnBrowser = (ImageButton) convertView
						.findViewById(R.id.btn_brower);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final SpotGuide guide = (SpotGuide) this.getItem(position);
			if (guide != null) {
				holder.tvTitle.setText(guide.getName());
			}

			// The listener is replaced on every bind because a recycled row would otherwise still
			// open the guide it showed before.
			holder.btnBrowser.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String strGuideName = "", strGuideFile = "";
					strGuideName = guide != null ? guide.getName() : "";
					strGuideFile = guide != null ? guide.getFile() : "";

					CallDetailGuide(strGuideName, strGuideFile);
				}
			});
			return convertView;
		}

	}

	private class ViewHolder {
		private TextView tvTitle;
		private ImageButton btnBrowser;
	}
}

/*
 * Lets the user pick which spot types a filter shows. One check box per entry of
 * AudioTourActivity.spotTypes is added to the layout, ticked according to the saved choice for
 * that type's description. Confirm saves every box's state and returns the ticked types to the
 * caller; cancel closes without saving or returning anything.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.alnora.bwg.map.Preferences;
import com.alnora.bwg.utils.SpotType;

import java.util.HashMap;

/**
 * show type choose activity,use in spot filter
 */
public class TypeSelecterActivity extends Activity {

	private static final String TAG = "TypeSelecterActivity";
	private Button btnConfirm, btnCancel;
	private LinearLayout linearLayoutFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.type_filter);
		initView();
	}

	private void initView() {
		linearLayoutFilter = (LinearLayout) findViewById(R.id.layout);

		SpotType st = null;
		for (int index = 0; index < AudioTourActivity.spotTypes.length; index++) {
			st = AudioTourActivity.spotTypes[index];
			CheckBox cb = new CheckBox(getApplicationContext());
			cb.setTextColor(Color.parseColor("#911212"));
			boolean bSelected = Preferences.getTypeChoose(st.getDesc());
			cb.setChecked(bSelected);
			cb.setClickable(true);
			// The view id is the type number, and the box text is the description that also serves
			// as the preference key.
			cb.setId(st.getType());
			cb.setText(st.getDesc());
			cb.setLayoutParams(new WindowManager.LayoutParams(
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT));
			linearLayoutFilter.addView(cb);
		}
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnCancel = (Button) findViewById(R.id.btn_cancel);

		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, SpotType> map = new HashMap<String, SpotType>();
				View curView;
				// The index into the layout doubles as the index into spotTypes, so the check
				// boxes must be the layout's only children, in the order they were added.
				for (int index = 0; index < linearLayoutFilter.getChildCount(); index++) {
					curView = linearLayoutFilter.getChildAt(index);
					if (curView.getClass().getName().endsWith("CheckBox")) {
						if (((CheckBox) curView).isChecked()) {
							Preferences.putTypeChoose(
									((CheckBox) curView).getText().toString(),
									true);
							// The map key is the type number as a string, so type 4 becomes "4",
							// mapped to its SpotType.
							map.put(
									String.valueOf(AudioTourActivity.spotTypes[index]
											.getType()),
									AudioTourActivity.spotTypes[index]);
						} else
							Preferences.putTypeChoose(
									((CheckBox) curView).getText().toString(),
									false);
					}
				}

				Intent intent = getIntent();
				if (intent != null) {
					Log.i(TAG, "intent isnot null");
					// The map of ticked types goes back under "type_filter" with result code 3; an
					// empty map means no type was ticked.
					intent.putExtra("type_filter", map);
					setResult(3, intent);
				}
				TypeSelecterActivity.this.finish();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				TypeSelecterActivity.this.finish();

			}
		});

	}
}

/*
 * Builds a five-tab screen in which each tab hosts its own activity, added in the fixed order
 * brief, spot, guide, around, track. onCreate inflates one indicator per tab from a shared layout,
 * then attaches a change listener. The listener maps the selected tab's id back to an index and
 * repaints every indicator, so only the selected tab has the highlighted background. A broadcast
 * receiver is registered at the end of onCreate and unregistered in onDestroy; when the set-map
 * action arrives, it jumps to the fifth tab. The back key finishes the activity.
 */
package com.alnora.bwg;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.GenUtil;
import com.alnora.bwg.utils.SpotType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BrowserTabActivity extends TabActivity {
    private static final String TAG = "BrowserTabActivity";


    /**
     * Index of the highlighted tab, written only by the change listener; it starts at 0 to match
     * the brief tab, whose indicator onCreate gives the highlighted background up front.
     */
    private int curTabIndex = 0;
    /**
     * The widget of this instance, which goes with its views when it is destroyed.
     */
    private TabWidget tabWidget;
    private TabHost tabHost;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		GenUtil.printTime("BrowserTabActivity started 0");

        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, and it must contain views with the
        // platform ids tabhost and tabs, or the casts receive null.
        setContentView(R.layout.tab_host);

        getResources();
		GenUtil.printTime("BrowserTabActivity started 0");

        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabWidget = (TabWidget)findViewById(android.R.id.tabs);
        // Because the host is obtained through findViewById, setup() has to run before any addTab
        // call.
        tabHost.setup();
		GenUtil.printTime("BrowserTabActivity started");

        /*
         * Add brief tab
         */
        Intent briefIntent = new Intent(this, BriefActivity.class);
        String strTitleBrief = getString(R.string.tab_brief);

        RelativeLayout tabIndicateBrief = (RelativeLayout)LayoutInflater.from(this).inflate
                (R.layout.tab_indicator, tabWidget, false);
        // Only this indicator starts with the selected background, because the listener is
        // attached after all tabs exist and so does not run for the initial tab.
        tabIndicateBrief.setBackgroundResource(R.drawable.tabbutton_s);
        ImageView ivBriefIcon = (ImageView)tabIndicateBrief.findViewById(R.id.iv_tab_icon);
        ivBriefIcon.setImageResource(R.drawable.tab_brief);

        TextView tvBrief = (TextView)tabIndicateBrief.findViewById(R.id.tv_tabtile);
        tvBrief.setText(strTitleBrief);
        tvBrief.setTextSize(DefinitionAdv.iFontSmallButton);

        // The tab order set by these addTab calls fixes the indices 0 to 4 that onTabChanged and
        // SetMapReceiver rely on. Brief must stay first.
        TabHost.TabSpec tabSpecBrief = tabHost.newTabSpec(strTitleBrief)
                .setIndicator(tabIndicateBrief)

                .setContent(briefIntent);
        tabHost.addTab(tabSpecBrief);

		GenUtil.printTime("BrowserTabActivity started 1");

        /*
         * Add Landmark tab
         */
        Intent spotIntent = new Intent(this, SpotActivity.class);

        // The spot tab receives a one-entry filter keyed by the string form of the first spot
        // type's type value; for example, a type of 3 gives the key "3".
        Map<String, SpotType> spotTypeFilter = new HashMap<String, SpotType>();
        spotTypeFilter.put("" + AudioTourActivity.spotTypes[0].getType(), AudioTourActivity.spotTypes[0]);
        Bundle bundleLocal = new Bundle();
        // The cast works because HashMap implements Serializable; the receiving activity reads the
        // map back under the key spotFilter.
        bundleLocal.putSerializable("spotFilter", (Serializable)spotTypeFilter);
        // The title passed to the spot activity is the spot type's description, not the tab label.
        bundleLocal.putString("titleName", AudioTourActivity.spotTypes[0].getDesc());
        spotIntent.putExtras(bundleLocal);

        String strTitleSpot = getString(R.string.tab_spot);

        RelativeLayout tabIndicateSpot = (RelativeLayout)LayoutInflater.from(this).inflate
                (R.layout.tab_indicator, tabWidget, false);
        tabIndicateSpot.setBackgroundResource(R.drawable.tabbutton);
        ImageView ivSpotIcon = (ImageView)tabIndicateSpot.findViewById(R.id.iv_tab_icon);
        ivSpotIcon.setImageResource(R.drawable.tab_spot);

        TextView tvSpot = (TextView)tabIndicateSpot.findViewById(R.id.tv_tabtile);
        tvSpot.setText(strTitleSpot);
        tvSpot.setTextSize(DefinitionAdv.iFontSmallButton);

        // Each tab id is its localized title string, which onTabChanged compares against, so the
        // five title strings must differ, even ignoring case.
        TabHost.TabSpec tabSpecSpot = tabHost.newTabSpec(strTitleSpot)
                .setIndicator(tabIndicateSpot)
                .setContent(spotIntent);
        tabHost.addTab(tabSpecSpot);
		GenUtil.printTime("BrowserTabActivity started 2");

        /*
         * add Travel Guide tab
         */
        Intent guideIntent = new Intent(this, TravelGuideActivity.class);
        String strTitleGuide = getString(R.string.tab_guide);

        RelativeLayout tabIndicateGuide = (RelativeLayout)LayoutInflater.from(this).inflate
                (R.layout.tab_indicator, tabWidget, false);
        tabIndicateGuide.setBackgroundResource(R.drawable.tabbutton);
        ImageView ivGuideIcon = (ImageView)tabIndicateGuide.findViewById(R.id.iv_tab_icon);
        ivGuideIcon.setImageResource(R.drawable.tab_guide);

        TextView tvGuide = (TextView)tabIndicateGuide.findViewById(R.id.tv_tabtile);
        tvGuide.setText(strTitleGuide);
        tvGuide.setTextSize(DefinitionAdv.iFontSmallButton);
        TabHost.TabSpec tabSpecGuide = tabHost.newTabSpec(strTitleGuide)
                .setIndicator(tabIndicateGuide)
                .setContent(guideIntent);
        tabHost.addTab(tabSpecGuide);

        {
            /*
             * Add sprot around tab
		     */
            Intent aroundIntent = new Intent(this, SpotAroundActivity.class);
            String strTitleAround = getString(R.string.tab_around);

            RelativeLayout tabIndicateAround = (RelativeLayout)LayoutInflater.
                    from(this).inflate(R.layout.tab_indicator, tabWidget, false);
            tabIndicateAround.setBackgroundResource(R.drawable.tabbutton);
            ImageView ivAroundIcon = (ImageView)tabIndicateAround.findViewById(R.id.iv_tab_icon);
            ivAroundIcon.setImageResource(R.drawable.tab_around);

            TextView tvAround = (TextView)tabIndicateAround.findViewById(R.id.tv_tabtile);
            tvAround.setText(strTitleAround);
            tvAround.setTextSize(DefinitionAdv.iFontSmallButton);

            TabHost.TabSpec tabSpecAround = tabHost.newTabSpec(strTitleAround)
                    .setIndicator(tabIndicateAround)
                    .setContent(aroundIntent);

            // This is tab index 3, which sits between the guide tab and the map tab in the order
            // that the listener and receiver depend on.
            tabHost.addTab(tabSpecAround);
        }

		/*
		 * Map Tab
		 */
        Intent mapIntent = new Intent(this, SpotMapActivity.class);

        String strTitleMap = getString(R.string.tab_track);

        RelativeLayout tabIndicateMap = (RelativeLayout)LayoutInflater.from
                (this).inflate(R.layout.tab_indicator, tabWidget, false);
        tabIndicateMap.setBackgroundResource(R.drawable.tabbutton);
        ImageView ivMapIcon = (ImageView)tabIndicateMap.findViewById(R.id.iv_tab_icon);
        ivMapIcon.setImageResource(R.drawable.tab_track);

        TextView tvMap = (TextView)tabIndicateMap.findViewById(R.id.tv_tabtile);
        tvMap.setTextSize(DefinitionAdv.iFontSmallButton);
        tvMap.setText(strTitleMap);

        TabHost.TabSpec tabSpecMap = tabHost.newTabSpec(strTitleMap)
                .setIndicator(tabIndicateMap)
                .setContent(mapIntent);
        // The map tab is added last, giving it index 4, the index that SetMapReceiver selects.
        tabHost.addTab(tabSpecMap);

        // The receiver is registered only after all five tabs exist, so setCurrentTab(4) always
        // has a tab to select.
        intentReceiver = new SetMapReceiver();
        registerReceiver(intentReceiver, new IntentFilter(SetMapAction));

		GenUtil.printTime("BrowserTabActivity started 3");
        {
            // Highlight the indicator of the selected tab
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    // The id matched here is the title given to newTabSpec; an id matching none of
                    // the five titles leaves curTabIndex unchanged, and the loop then
                    // re-highlights the previous tab.
                    if (tabId
                            .equalsIgnoreCase(BrowserTabActivity.this
                                    .getString(R.string.tab_brief))) {
                        curTabIndex = 0;
                    } else if (tabId
                            .equalsIgnoreCase(BrowserTabActivity.this
                                    .getString(R.string.tab_spot))) {
                        curTabIndex = 1;
                    } else if (tabId
                            .equalsIgnoreCase(BrowserTabActivity.this
                                    .getString(R.string.tab_guide))) {
                        curTabIndex = 2;
                    } else if (tabId
                            .equalsIgnoreCase(BrowserTabActivity.this
                                    .getString(R.string.tab_around))) {
                        curTabIndex = 3;
                    } else if (tabId
                            .equalsIgnoreCase(BrowserTabActivity.this
                                    .getString(R.string.tab_track))) {
                        curTabIndex = 4;
                    }

                    System.out
                            .println("BrowserTabActivity: onTabChanged......");
                    // Every indicator is repainted on each change. For example, selecting the
                    // guide tab sets the index to 2, so child 2 gets tabbutton_s and children 0,
                    // 1, 3 and 4 get tabbutton.
                    for (int i = 0; i < tabWidget.getChildCount(); i++) {
                        View indicator = tabWidget.getChildTabViewAt(i);
                        if (i == curTabIndex) {
                            indicator
                                    .setBackgroundResource(R.drawable.tabbutton_s);
                        } else {
                            indicator
                                    .setBackgroundResource(R.drawable.tabbutton);

                        }
                    }
                }
            });
        }

    }
    /**
     * This returns the widget from this instance's onCreate.
     */
    public TabWidget getWidget(){
        // The widget is the field assigned in onCreate, so it is null if called before onCreate
        // has run.
        return tabWidget;
    }

    @Override
    protected void onDestroy(){
        // The receiver is null only if onCreate stopped before registering it, and unregistering a
        // receiver that was never registered would throw.
        if(intentReceiver != null)
            unregisterReceiver(intentReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes this activity and still passes the event to the superclass, whose
            // result is returned.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Senders broadcast an intent with this action string to switch the user to the map tab; it
     * must match the filter registered in onCreate.
     */
    public static String SetMapAction = "com.alnora.bwg.INTENTS.SETMAP";
    private SetMapReceiver intentReceiver;
    // Switches to the map tab when the set-map broadcast arrives
    public class SetMapReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "browser received......");

            // Index 4 is the track tab in the addTab order. Changing tabs fires onTabChanged,
            // which moves the highlight; if the map tab is already current, nothing changes.
            tabHost.setCurrentTab(4);
        }
    }
}

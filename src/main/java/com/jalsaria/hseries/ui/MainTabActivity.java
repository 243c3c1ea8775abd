package com.jalsaria.hseries.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.hseries.ui.controller.DeviceManager;
import com.jalsaria.hseries.ui.controller.ViewPagerController;
import com.jalsaria.hseries.ui.fragment.Tab_LiveFragment;
import com.jalsaria.hseries.ui.fragment.Tab_PlaybackFragment;
import com.jalsaria.system.DebugMessage;

import java.util.ArrayList;

public class MainTabActivity extends FragmentActivity implements TabHost.OnTabChangeListener {
	
	private FragmentTabHost tabHost;
	private TabWidget tabTitle;
	public final static String TAB_LIVE = "Live";
	public final static String TAB_PLAYBACK = "Playback";
	public final static String TAB_BOOKMARK = "Bookmark"; 
	
	/**
	 * Static so other classes can read the current mode without a reference to this activity; set
	 * in onTabChanged, true only while the playback tab is selected.
	 */
	public static boolean bIsPlayback = false;
	public static boolean bIsSingleModeBeforeChangeTab = false;
	public final static int RQC_EDIT = 0;
	public final static int RQC_CONNECT = 1;
	public final static int RQC_SHOW_LIST = 2;
	public final static int RQC_PlLAYBACK = 3;	
	
	/**
	 * Static flag survives activity recreation in the same process, so error messages are loaded
	 * once per process, not per onCreate.
	 */
	static boolean isLibInit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		
		//Let the screen do not sleep when the app is running.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initLib();
		initUI();
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		DebugMessage.getInstance().debug("Screen size: [Width]:"+String.valueOf(width)+"[Height]:"+String.valueOf(height));
											
		//Permit all operations, including network access, on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		StrictMode.setThreadPolicy(policy); 
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean orientation = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		ShowTabTitle(orientation);		
	}
	
	private void ShowTabTitle(boolean orientation)
	{
		if(orientation)
		{
			if(tabHost.getCurrentTabTag().equals(TAB_LIVE))
			{
				// The live tab hides the tab strip in landscape so its view can use the full
				// screen; every other tab keeps it.
				tabTitle.setVisibility(View.GONE);
			}
			else
			{
				tabTitle.setVisibility(View.VISIBLE);		// show tab title
			}
		}
		else
		{
			tabTitle.setVisibility(View.VISIBLE);		// show tab title
		}
	}
	private void initLib()
	{
		if(isLibInit)
		{
			return;
		}
		isLibInit = true;
		ErrorDefine.getInstance().initMsgs(this);
	}
	
	private void initUI() {		
		tabTitle = (TabWidget)findViewById(android.R.id.tabs);	// get tab title 
		// setup fragment tab
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);	
		tabHost.setOnTabChangedListener(this);	// set on tab change listener
		
		tabHost.addTab(tabHost.newTabSpec(TAB_LIVE).setIndicator(CreateCustomizeTab(R.string.Text_Live, R.drawable.tab_live_icon)), Tab_LiveFragment.class, null);								
		tabHost.addTab(tabHost.newTabSpec(TAB_PLAYBACK).setIndicator(CreateCustomizeTab(R.string.Text_Playback, R.drawable.tab_playkback_icon)), Tab_PlaybackFragment.class, null);
				
		// Applies the landscape rule at startup too, since onConfigurationChanged only fires on
		// later rotations.
		boolean orientation = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		ShowTabTitle(orientation);
		//init the site list
		DeviceManager.getInstance().readSiteListFromDB(this);
		DeviceManager.getInstance().readLiveViewInfoFromDB(this);
		DeviceManager.getInstance().readconnectDeviceMapFromDB(this);
		DeviceManager.getInstance().readBookmarkAccountInfoFromDB(this);
	}
	
	// create customize tab view 
	private View CreateCustomizeTab(int title_res_id, int icon_res_id) {
		// inflate layout for tab 
		View view = LayoutInflater.from(this).inflate(R.layout.tab_header_layout, null);
		// set icon 
		ImageView icon = (ImageView) view.findViewById(R.id.icon);		
		icon.setImageResource(icon_res_id);
		// set title 
		TextView title = (TextView) view.findViewById(R.id.text);
		title.setText(getString(title_res_id));		
		return view;
	}

	@Override
	public void onTabChanged(String tabId) {
		// The strip follows the same rule as on rotation: only the live tab hides it in landscape.
		ShowTabTitle(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		if(tabId.equals(TAB_LIVE))
		{
			bIsPlayback = false;
			// The fragment may not exist yet on the first tab change during setup, so RecoverPage
			// is only called when it is found.
			if(getSupportFragmentManager().findFragmentByTag(TAB_LIVE)!=null)
			((Tab_LiveFragment)getSupportFragmentManager().findFragmentByTag(TAB_LIVE)).RecoverPage();
		}
		if(tabId.equals(TAB_PLAYBACK))
		{
			bIsPlayback = true;
		}			
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		// Only RESULT_PLAYBACK_CHANGETIME from this request carries times; missing extras fall
		// back to -1.
		case RQC_PlLAYBACK:
		{
			// The playback fragment is cast directly, so this assumes the playback tab has already
			// been created.
			if(resultCode == PlaybackViewActivity.RESULT_PLAYBACK_CHANGETIME)
			{
				//RESULT_PLAYBACK_CHANGETIME present to select time in timer view
				Bundle bundle = data.getExtras();
				long lStartTime = bundle.getLong("PlaybackStartTime", -1);
		    	long lEndTime = bundle.getLong("PlaybackEndTime", -1);
		    	long lNowTime = bundle.getLong("PlaybackTime", -1);	   
		    	((Tab_PlaybackFragment)getSupportFragmentManager().findFragmentByTag(TAB_PLAYBACK)).updateSelectTime(lStartTime,lEndTime,lNowTime);
			}
		}
			break;
		case RQC_SHOW_LIST:
			// Result codes for the list screen: 0 site update succeeded, RESULT_SELECTED one channel
			// chosen, RESULT_SELECTALL all channels of a device, RESULT_CLEARALL remove a site's streams.
			if(resultCode == 0)
			{
				Toast.makeText(this, this.getString(R.string.Text_update_site_success), Toast.LENGTH_LONG).show();
			} 
			else if (resultCode == ChannelListActivity.RESULT_SELECTED)
			{	//view that user only select one channel from list
				Bundle bundle = data.getExtras();
				// The single-channel result reads the key "rID", while the other two read "RID";
				// the sender must use the matching key.
				Long rID = bundle.getLong("rID");
				int nChIdx = bundle.getInt("ChIdx");
				int nStreamType = bundle.getInt("StreamType");
				String strRealIP = bundle.getString("RealIP");
				String strChName = bundle.getString("ChName");
				int nRTSPPort = bundle.getInt("RTSPPORT");
				((Tab_LiveFragment)getSupportFragmentManager().findFragmentByTag(TAB_LIVE)).connectStreamer(rID,nChIdx,nStreamType,strChName,strRealIP,nRTSPPort);			
			}
			else if (resultCode == ChannelListActivity.RESULT_SELECTALL)
			{
				Bundle bundle = data.getExtras();
				// Raw list from the bundle; its element type is whatever the list screen put under
				// "ChannelList".
				ArrayList deviceChannelStructList = bundle.getParcelableArrayList("ChannelList");
				Long rID = bundle.getLong("RID");
				String strRealIP = bundle.getString("RealIP");
				int nRTSPPort = bundle.getInt("RTSPPORT");
				((Tab_LiveFragment)getSupportFragmentManager().findFragmentByTag(TAB_LIVE)).connectAllChannel(deviceChannelStructList,rID,strRealIP,nRTSPPort);
				((Tab_LiveFragment)getSupportFragmentManager().findFragmentByTag(TAB_LIVE)).UpdatePageInfo_SelectAll();
			}
			else if (resultCode == ChannelListActivity.RESULT_CLEARALL)
			{
				Bundle bundle = data.getExtras();
				Long rID = bundle.getLong("RID");
				ViewPagerController pageCtrl = ((Tab_LiveFragment)getSupportFragmentManager().findFragmentByTag(TAB_LIVE)).getPageController();
				DeviceManager.getInstance().removeSiteStream(pageCtrl,rID);
			}
			break;
		}
    }
}

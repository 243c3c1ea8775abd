/*
 * Runs the live-view tab: it ties a ViewPagerController to a custom view pager, a page spinner, a
 * page counter label, a bookmark button and an arc menu whose items depend on whether the pager is
 * in single-view or multi-view mode. The page position and count are read from the activity's
 * private preferences in readPageIndex and written back in savePageIndex. The controller reports
 * layout events through LayoutChanged, which posts a message to UIHandler, so the menu, counter or
 * site-list work runs as a handled message. Streams are resumed and paused with the fragment
 * lifecycle, and the dome control panel is added or popped as a back-stack fragment.
 */
package com.jalsaria.hseries.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsaria.hseries.ui.BookmarkListActivity;
import com.jalsaria.hseries.ui.HelpActivity;
import com.jalsaria.hseries.ui.MainTabActivity;
import com.jalsaria.hseries.ui.R;
import com.jalsaria.hseries.ui.UIComponents.CustomViewPager;
import com.jalsaria.hseries.ui.controller.DeviceManager;
import com.jalsaria.hseries.ui.controller.ViewPagerController;
import com.jalsaria.hseries.ui.model.ChannelInfo;
import com.jalsaria.model.AccountInfo;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.utils.arcmenu.ArcMenu;
import com.jalsaria.view.ChannelViewWithTitle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both controller callbacks: dome button presses go straight to the controller, while
 * layout events are routed through uiHandler.
 */
public class Tab_LiveFragment extends Fragment
		implements DomeControlFragment.OnDomeBtnClickListener,
		ViewPagerController.ILayoutChangedListener {

	private MainTabActivity parent;
	private ViewPagerController  pageController ;
	/**
	 * Multi-view menu positions: item i of ARC_MULTI_VIEW_DRAWABLES reports position i to
	 * onClickArcMenuInSixSplitMode.
	 */
	private final static int ARC_ADD_PAGE = 0;
	private final static int ARC_REMOVE_PAGE = 1;
	private final static int ARC_DISCONNECT = 2;
	private final static int ARC_HELP = 3;
	
	/**
	 * Single-view positions reuse the values 0 to 2, but each menu builder routes clicks to its
	 * own switch, so the two sets are never compared with each other.
	 */
	private final static int ARC_DOME_CONTROL = 0;
	private final static int ARC_STREAM_CHANGE = 1;
	private final static int ARC_SNAPSHOT = 2;

	private ArcMenu arcMenu;
	private TextView pageInfo;
	private Button bookmarkBtn;
	
	private DomeControlFragment domeControlFragment;
	private final static String FRAGMENT_DOME_CONTROL_TAG = "DOME_CONTROL_FRAGMENT"; 
	/**
	 * Order must match ARC_ADD_PAGE through ARC_HELP, because the array index becomes the click
	 * position.
	 */
	private final static int ARC_MULTI_VIEW_DRAWABLES[] = {
			R.drawable.arc_add,
			R.drawable.arc_remove,
			R.drawable.arc_disconnect,
			R.drawable.arc_help
	};

	private final static int ARC_SINGLE_VIEW_DRAWABLES[] = {
			R.drawable.arc_dome,
			R.drawable.arc_stream_m2s,
			R.drawable.arc_snapshot
	};
	/**
	 * Desired visibility of the dome panel; the dome menu item toggles it and a split-mode change
	 * forces it to false.
	 */
	private Boolean bShowDomeControl = false;

	private CustomViewPager customViewPager;
	private Spinner PageSpinner;
	List<String> pageStrings = new ArrayList<String>();

	/**
	 * A pageNum of 0 means nothing has been loaded yet, which makes readPageIndex go to
	 * preferences.
	 */
	int pageIdx = 0; 
	int pageNum = 0;


	/**
	 * Stays true past onAttach only when DeviceManager reports no device, so the bookmark list
	 * opens by itself once, on the first view creation.
	 */
	boolean bFirstShowBookmarkList = true;
	/**
	 * Created with the no-argument Handler constructor, so it posts to the looper of the thread
	 * that builds the fragment.
	 */
	Handler uiHandler = new UIHandler(this);

	public ViewPagerController getPageController() {
		return pageController;
	}

	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		
		// The host must be a MainTabActivity, or this cast throws ClassCastException.
		parent = (MainTabActivity) activity;
		// Once cleared, the flag is never set again, so later attaches do not reopen the list.
		if(bFirstShowBookmarkList)
		    bFirstShowBookmarkList = DeviceManager.getInstance()
				.isNoDevice();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_live, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupUI(view);
		// Must be assigned before ShowArcMenuAndBookmarkBtn below, which dereferences arcMenu.
		arcMenu = (ArcMenu) view.findViewById(R.id.arc_menu);
		initMultiViewArcMenu();
		
		// Landscape hides the arc menu and bookmark button; any other orientation shows them.
		ShowArcMenuAndBookmarkBtn(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		if(bFirstShowBookmarkList) {
			// Cleared before launching the list, so it opens at most once per fragment instance.
			bFirstShowBookmarkList = false;
			showBookmarkList();		
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		DeviceManager.getInstance().resumeAllStream();
	}
	@Override
	public void onPause() {
		super.onPause();
		DeviceManager.getInstance().pauseAllStream();
	}
	@Override
	public void onDestroy() { 	
		// pageController is created in setupUI, so this assumes a view was created at least once.
		pageController.destory();
		super.onDestroy();
	}

	private void setupUI(View view) {
		customViewPager = (CustomViewPager) view.findViewById(R.id.ViewPager);
		
		pageInfo = (TextView) view.findViewById(R.id.PageIdx);
		bookmarkBtn = (Button) view.findViewById(R.id.show_bookmark_Btn);
		// Must run before the controller is built, since its constructor takes pageIdx and
		// pageNum.
		readPageIndex();

		// When the view is created again for the same fragment instance, the existing controller
		// is kept and only rebound to the new pager, so its state carries over.
		if(pageController == null) {
			pageController = new ViewPagerController(parent, customViewPager, pageIdx, pageNum);
			pageController.setLayoutChangedListener(this);
		} else {
			pageController.bindViewPager(customViewPager );
		}

		bookmarkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showBookmarkList();
			}
		});

		InitPageSpinner();
	}

	private void InitPageSpinner() {
		pageStrings.clear();
		// pageNum is already stored as multi-view pages, six views to a page, in single mode too.
		int pageNums = pageNum ;
		// For example, a pageNum of 3 gives the entries "1 / 3", "2 / 3" and "3 / 3".
		for( int i=1; i<=pageNums; i++) {
			pageStrings.add(String.valueOf(i)+" / "+ String.valueOf(pageNums));
	    }
		// Looked up through the activity rather than the fragment view, so the spinner belongs to
		// the activity layout.
		PageSpinner = (Spinner)getActivity().findViewById(R.id.PageSpinner);
	    ArrayAdapter<String> pageAdapter = new ArrayAdapter<String> ( getActivity(),
	                 android.R.layout.simple_spinner_item, pageStrings);
	    pageAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
	    pageController.SetSpinner(PageSpinner,pageAdapter) ;
	}

	
	private void readPageIndex(){

		// A nonzero pageNum means the values were already loaded or saved in this instance, so
		// preferences are skipped and only the label is refreshed.
		if( pageNum != 0)
		{

			UpdatePageInfo(pageIdx, pageNum);
			return;
		}
		
		SharedPreferences settings = parent.getPreferences(Context.MODE_PRIVATE);
		pageIdx = settings.getInt("PageIndex", 0);
		// Defaults to index 0 of a single page.
		pageNum = settings.getInt("PageNum", 1);

		if( pageNum < 1)
			pageNum = 1;
		// Clamps a stale index: a stored index of 4 with pageNum 3 gives 4 + 1 > 3, so the index
		// resets to 0.
		if(pageIdx +1 >  pageNum)
			pageIdx = 0;
		UpdatePageInfo(pageIdx, pageNum);
	}

	/*
	 * save the last page index info 
	 */
	private void savePageIndex() {

		SharedPreferences.Editor settings = parent.getPreferences(Context.MODE_PRIVATE).edit();
		
		pageIdx = pageController.getPageIdx();
		pageNum = pageController.getPageNum();
		
		// Single mode counts single views, so both values are divided by SPLIT_MODE with integer
		// rounding down; were SPLIT_MODE 6, index 13 and count 18 would be stored as 2 and 3.
		if(ViewPagerController.isSingleMode()) {
			pageIdx = pageIdx/ViewPagerController.SPLIT_MODE;
			pageNum = pageNum/ViewPagerController.SPLIT_MODE;			
		}

		settings.putInt("PageIndex", pageIdx);
		settings.putInt("PageNum", pageNum);
		// apply writes to disk asynchronously and does not report failure.
		settings.apply();
		// The label shows the controller's unconverted values, not the divided ones just stored.
		UpdatePageInfo( pageController.getPageIdx(),  pageController.getPageNum() );
	}
	
	private void UpdatePageInfo(int pageIdx, int pageNum) {
		// Shows a one-based, zero-padded position; index 4 of 12 pages shows "005/012".
		pageInfo.setText(String.format("%03d/%03d", pageIdx + 1, pageNum));
		pageInfo.invalidate();
	}
	public void UpdatePageInfo_SelectAll() {
		int pageIdx = pageController.getPageIdx(); 
		int pageNum = pageController.getPageNum();
		pageInfo.setText(String.format("%03d/%03d", pageIdx == 0 ? 1 : pageIdx + 1, pageNum));		
		pageInfo.invalidate();
	}

	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Called only when the host handles the orientation change itself; on recreation,
		// onViewCreated applies the same rule.
		ShowArcMenuAndBookmarkBtn( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE );
	}


	/**
	 * add a channel into the currently selected stream view
	 * 
	 * @param serverId
	 * @param channelId
	 * @param streamType
	 * @param channelName
	 * @param streamURI
	 * @param rtspPort
	 */
	public void connectStreamer(Long serverId, int channelId, int streamType,
			String channelName, String streamURI, int rtspPort) {
		pageController.connectStreamer(serverId, channelId, streamType, channelName, streamURI, rtspPort, false);
	}
	
	/**
	 * add a number of channels into the currently selected stream view
	 * @param ch_list 
	 * @param deviceId
	 * @param streamURI
	 * @param rtspPort
	 */
	public void connectAllChannel(ArrayList<ChannelInfo> ch_list, Long deviceId,
			String streamURI, int rtspPort) {
		pageController.connectAllChannel(ch_list, deviceId, streamURI, rtspPort);
	}
	

	private void ShowArcMenuAndBookmarkBtn(boolean b) {
		if (b) {
			arcMenu.setVisibility(View.GONE);
			bookmarkBtn.setVisibility(View.GONE);
			bookmarkBtn.setVisibility(View.GONE);
		} else {
			arcMenu.setVisibility(View.VISIBLE);
			bookmarkBtn.setVisibility(View.VISIBLE);
			bookmarkBtn.setVisibility(View.VISIBLE);
		}
	}

	private void UpdateArcMenu(){
		// Open items are collapsed before the item set is swapped.
		arcMenu.CollapseAllItem();
		if( ViewPagerController.isSingleMode())
			initSingleViewArcMenu();
		else
			initMultiViewArcMenu();
		
	}
	private void initMultiViewArcMenu() {
		// Existing items are cleared first, so rebuilding the menu does not duplicate them.
		arcMenu.removeAllItem();
		int sum = ARC_MULTI_VIEW_DRAWABLES.length;
		
		for (int i = 0; i < sum; i++) {
			ImageView item = new ImageView(parent);
			item.setImageResource(ARC_MULTI_VIEW_DRAWABLES[i]);

			// Copied into a final local so each anonymous listener captures its own index.
			final int position = i;
			arcMenu.addItem(item, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickArcMenuInSixSplitMode(position);
				}
			});
		}
	
	}
	private void onClickArcMenuInSixSplitMode(int position) {
		switch (position) {
			case ARC_ADD_PAGE:{ 
				doAddPage() ;
				break;
			}
			case ARC_REMOVE_PAGE: {
				doRemovePage() ;
				break;
			}
			case ARC_DISCONNECT: {
				doDisconnectAll();
				break;
			}
			case ARC_HELP: {
				doShowHelpInfo();
				break;
			}
		}
		
	}


	private void initSingleViewArcMenu() {
		arcMenu.removeAllItem();
		int sum = ARC_SINGLE_VIEW_DRAWABLES.length;
		
		for (int i = 0; i < sum; i++) {
			ImageView item = new ImageView(parent);

			// The stream item shows the sub-to-main icon when the controller is not on the main
			// stream; otherwise it uses the main-to-sub icon from the array.
			if( i==ARC_STREAM_CHANGE && !pageController.IsMainStreamView())
				item.setImageResource(R.drawable.arc_stream_s2m);
			else
				item.setImageResource(ARC_SINGLE_VIEW_DRAWABLES[i]);
			
			final int position = i;
			arcMenu.addItem(item, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickArcMenuInSingleMode(position);
				}
			});
		}
	
	}
	private void onClickArcMenuInSingleMode(int position) {
		switch (position) {
			case ARC_DOME_CONTROL: { // Dome control
				ChannelViewWithTitle channelView = pageController.GetSelectedView();
				// Resolves the selected view's id to its bookmark, then the bookmark's name to
				// account info.
				BookmarkData deviceInfo = DeviceManager.getInstance().getBookmarkData(channelView.getChannelView()._viewInfo.id);
				AccountInfo accountInfo = DeviceManager.getInstance().GetAccountInfo(deviceInfo.getName());
				// Toggles the panel when the account allows PTZ or when no account info is found;
				// an account without PTZ leaves the panel unchanged.
				if( accountInfo !=null && accountInfo.GetPTZ() ) {
					ShowDomeControl(!bShowDomeControl);} 
				else if(accountInfo ==null) {
					ShowDomeControl(!bShowDomeControl);
				}
				break;
			}
			case ARC_STREAM_CHANGE: { // stream change
				StreamChange() ;
				break;
			}
			case ARC_SNAPSHOT: { // snapshot
				doSnapshot();
				break;
			}
			
		}
		
	}
	/************** Below are functions for multi-view mode ***********/
	private void doAddPage(){// add page
		// Saving after adding keeps the preferences and the counter in step with the new page
		// count.
		pageController.addPage();
		savePageIndex();
	}
	
	private void doRemovePage(){// remove page
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						
						// The index is saved only when removePage reports success.
						if(pageController.removePage()) 
							savePageIndex();
						
						break;
						}
					case DialogInterface.BUTTON_NEGATIVE: 			
						break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		// Removal happens only from the OK button; Cancel just dismisses the dialog.
		builder.setMessage(getString(R.string.Text_Remove_PAGE))
				.setNegativeButton("Cancel", null)
				.setPositiveButton("OK", dialogClickListener).show();
	}


	private void doDisconnectAll(){// disconnect all
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						pageController.removePageStream(false);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: 			
						break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		// The disconnect runs only after the user confirms with OK.
		builder.setMessage(getString(R.string.Text_Remove_ALL_IN_PAGE))
				.setNegativeButton("Cancel", null)
				.setPositiveButton("OK", dialogClickListener).show();
	}

	
	private void doShowHelpInfo(){
		Intent toHelpIntent = new Intent(parent, HelpActivity.class);
		startActivity(toHelpIntent);
	}
	
	
	/******** Below are functions for single-view mode *************/
	// dome control
	private void ShowDomeControl(Boolean show) {
		bShowDomeControl = show;
		// The panel fragment is created once and reused for later shows.
		if (domeControlFragment == null) {
			domeControlFragment = new DomeControlFragment();
			domeControlFragment.setDomeBtnListener(this);
		}
		// If the tagged panel is already present, hiding pops the back-stack entry added when it
		// was shown, and showing does nothing; if it is absent, hiding returns and showing adds
		// it.
		Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_DOME_CONTROL_TAG);
		if(fragment!=null){
			if(!show)
				getFragmentManager().popBackStack();	
			return;
		}
		
		if(!show) 
			return;
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.DomeLayout, domeControlFragment, FRAGMENT_DOME_CONTROL_TAG);
		// The back-stack entry lets both popBackStack above and the back key remove the panel.
		ft.addToBackStack(null);
		ft.commit();
	}

	
	private void StreamChange() { // stream change
		pageController.switchStream() ;
		// The menu is rebuilt so the stream item's icon reflects the newly selected stream.
		UpdateArcMenu() ;
	}

	
	private void doSnapshot() { // snapshot
		pageController.doSnapshot();
	}
	
	/*********** other event **************/
	
	public void callSelectSiteActivity() {
		Intent intent = new Intent(parent, BookmarkListActivity.class);
		// REORDER_TO_FRONT brings an existing list activity forward instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);				
		Bundle b = new Bundle();
		// The ConnectMode extra is what sets this launch apart from showBookmarkList, which sends
		// no extras.
		b.putBoolean("ConnectMode", true);
		intent.putExtras(b);
		// RQC_SHOW_LIST is shared with showBookmarkList, so the result arrives through the same
		// parent path for both.
		parent.startActivityForResult(intent, MainTabActivity.RQC_SHOW_LIST);
		// The zoom animation applies to the transition that startActivityForResult just began, so
		// it must follow that call.
		parent.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	// show bookmark list
	public void showBookmarkList() {
		Intent intent = new Intent(parent, BookmarkListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);				
		parent.startActivityForResult(intent, MainTabActivity.RQC_SHOW_LIST);
		parent.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}


	public void UpdateUIforSplitModeChanged(){
		UpdateArcMenu() ;
		// Any split-mode change hides the dome panel.
		ShowDomeControl(false) ;
	}
	public void UpdatePageInfo(){
		UpdateArcMenu();
		// The menu is rebuilt and the position saved, which also refreshes the counter label.
		savePageIndex();
	}
	

	public void RecoverPage(){
		pageController.ChangePageFromOtherActivityToMultiMode();
	}

	// dome control
	@Override
	public void onDomeControl(DomeControlFragment.OnDomeBtnClickListener.DOME_TYPE type) {
		pageController.sendDomeCommand(type);
	}
	
	@Override
	public void LayoutChanged(int event) {
		// An event other than these three still sends a message with what == 0, which matches no
		// handler case and is ignored.
		Message msg = new Message();
		
		switch(event) {
		   case PAGE_CHANGED:
			   msg.what = HANDLER_UPDATE_PAGE_INFO;
			   break;
			  case SPLIT_MODE_CHANGED:
				   msg.what = HANDLER_SPLIT_MODE_CHANGED;
				   break;
			  case MENU_SELECT_SITE:
				   msg.what = HANDLER_SELECTED_SITE;
				   break;
		}
		// Sending the message defers the UI work to uiHandler instead of running it inside the
		// controller's callback.
		uiHandler.sendMessage(msg);
	}


    /**
     * Handler codes are deliberately not the event numbers LayoutChanged receives: PAGE_CHANGED (1)
     * maps to HANDLER_UPDATE_PAGE_INFO (2) and SPLIT_MODE_CHANGED (2) to HANDLER_SPLIT_MODE_CHANGED
     * (1), so swapping either side changes which UI update runs.
     */
    private static final int HANDLER_SPLIT_MODE_CHANGED = 1;
    private static final int HANDLER_UPDATE_PAGE_INFO = 2;
    private static final int HANDLER_SELECTED_SITE = 3;

	private static class UIHandler extends Handler {

		/**
		 * Held weakly, so queued messages do not keep a destroyed fragment reachable.
		 */
		WeakReference<Tab_LiveFragment> mTarget;

		public UIHandler(Tab_LiveFragment target) {
			mTarget = new WeakReference<Tab_LiveFragment>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			// The fragment is fetched from the weak reference each time a message is handled.
			Tab_LiveFragment target = mTarget.get();
			switch (msg.what) {
				case HANDLER_SPLIT_MODE_CHANGED:
					target.UpdateUIforSplitModeChanged();
				  break;
				case HANDLER_UPDATE_PAGE_INFO:
					target.UpdatePageInfo();	
				  break;
				   case HANDLER_SELECTED_SITE:
					   target.callSelectSiteActivity(); 
				  break;
			}
		}
	}
}

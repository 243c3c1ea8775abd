/*
 * Lays out channel views for recorded playback on the pager and starts streams for the page in
 * view. initPagesAndViews builds the pages, selects the first view, refreshes the layout, tells
 * the layout listener the pages are ready, and then starts playback if startStream was called
 * before any views existed. livePageStream plays only the current page's views. The popup menu
 * switches between single and multi view by changing isSingleMode, pageIdx and pageNum before
 * calling UpdateLayout. Non-normal mode has one page with one view; startStream and the menu do
 * nothing in that mode.
 */
package com.jalsaria.hseries.ui.controller;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.jalsaria.hseries.ui.R;
import com.jalsaria.hseries.ui.UIComponents.CustomViewPager;
import com.jalsaria.hseries.ui.model.ViewInfo;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.view.ChannelView;
import com.jalsaria.view.ChannelViewWithTitle;

public class PlaybackViewPageContronller extends ViewPagerController {
	
	//user define listener interface
	public interface IPBLayoutChangeListener extends ILayoutChangedListener
	{
		public final int PAGE_INIT_OK = 4;
	}
	
	private boolean bNormal;
	private int channelCnt;
	private ChannelView.ITimeChangedCallback timeChangedCallback;
	private BookmarkData site;
	/**
	 * Set by startStream while no views exist; initPagesAndViews reads it once the pages are
	 * built.
	 */
	private boolean bStartWhenReady = false;
	
	public PlaybackViewPageContronller(Context parent, CustomViewPager pager, BookmarkData site, int channelCnt, boolean bNormal, ChannelView.ITimeChangedCallback callback) 
	{
		super(parent, pager);
		this.bNormal = bNormal;
		this.channelCnt = channelCnt;
		this.timeChangedCallback = callback;
		this.site = site;
	}	
	
	@Override
	protected void initPagesAndViews() 
	{	
		// Non-normal mode starts already in single view with one page holding a single view.
		if(!bNormal)
		{
			isSingleMode = true;
			splitChanged = true;
			
			pageNum = 1;
			createPage(0, pageNum);
		}
		else
		{
			// Normal mode puts six channels per page; for example 14 channels give 2 full pages
			// plus one page of 2 views, page index 2 with views 12 and 13.
			pageNum = channelCnt / SPLIT_MODE;		
			for(int i=0; i<pageNum; i++)
			{
				createPage(i, SPLIT_MODE);	
			}
		
			int left = channelCnt % SPLIT_MODE;
			if(left > 0)
			{
				createPage(pageNum, left);
				pageNum += 1;
			}				
		}

		pageIdx = 0;
		selectedView = viewList.get(0);
		
		UpdateLayout(MSG_SPLITMODE_CHANGE);

		// Listeners hear that the pages are ready before any stream is started below.
		layoutChangedCallback.LayoutChanged(IPBLayoutChangeListener.PAGE_INIT_OK);
		DebugMessage.getInstance().debug("page count is " + pageNum, DebugMessage.DEBUG_NORMAL);
		if (bStartWhenReady)
			startStream();
	}

	@Override
	public void startStream() 
	{
		if (bNormal) 
		{
			// Playback can start before the first layout has built the pages; they start then.
			bStartWhenReady = viewList.isEmpty();
			if (!bStartWhenReady)
				livePageStream();
		}
	}
	
	@Override
	protected void livePageStream() 
	{
		//play device stream
		int fromIdx, maxIdx, nChannelNo;
		boolean iFrameOnly = false;
		
		// The current page's view range. In multi view with six per page, page 2 starts at 12, and
		// its end of 18 is clipped to viewList.size(), so 14 views give indices 12 and 13. Single
		// view covers only index pageIdx.
		fromIdx = pageIdx*(isSingleMode ? 1 : SPLIT_MODE);									
		maxIdx = Math.min(fromIdx + (isSingleMode ? 1 : SPLIT_MODE), viewList.size());
		//Multi view shows I-frames only
		iFrameOnly = !isSingleMode;
		
		// Clears the flag on every view, including those on other pages, so only the page started
		// below can show I-frames only.
		for(int i = 0 ; i < viewList.size();  i++){//clean status
			viewList.get(i).setDisplayIFrameOnly(false);
		}		
		
		for(int index=fromIdx; index<maxIdx; index++)
		{
			ChannelViewWithTitle v = viewList.get(index);
			// The list index is the zero-based channel number; the title shows it one-based.
			nChannelNo = index;

			//First set current site info
			ViewInfo info = new ViewInfo(Long.valueOf(site.getRID()), nChannelNo, 0, null, null, site.getRtsp_port());
			v.getChannelView()._viewInfo = info;
			
			deviceManager.playbackStream(v, site, nChannelNo);
			
			v.setTitleText("CH " + (nChannelNo+1));
			v.setOnScaleListener(this);
			v.setTimeChangedCallback(this.timeChangedCallback);
			v.setDisplayIFrameOnly(iFrameOnly);						
			v.showDrawView();//display draw view
		}		
	}
	
	@Override
    protected void showPopMenu()
	{
		if (!bNormal) return;
        PopupMenu popFuncs = new PopupMenu(parent, selectedView.getChildAt(0));
        MenuInflater inflater = popFuncs.getMenuInflater();
        inflater.inflate(R.menu.popmenu, popFuncs.getMenu());
        popFuncs.getMenu().removeItem(R.id.remove);
        
        MenuItem item = popFuncs.getMenu().findItem(R.id.changeView);
        if(isSingleMode){
        	item.setTitle(parent.getResources().getString(R.string.Text_Multi_View));
        } 
        else {
        	item.setTitle(parent.getResources().getString(R.string.Text_Single_View));
        }

        popFuncs.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item) 
            {
            	boolean bStartStream = false;
            	
            	if (item.getItemId() == R.id.changeView) 
                {            		
                	isSingleMode = !isSingleMode;
                	splitChanged = !splitChanged;
                	//Check is single or split mode
                	if(isSingleMode)
                	{
                		//Stop stream
                		stopPageStream(selectedView.getIndex());                		
                		// In single view each page holds one view, so the selected view's index
                		// becomes the page index and the view count becomes the page count.
                		pageIdx = selectedView.getIndex();
                		pageNum = viewList.size();
                	}
                	else
                	{
                		// Returning to multi view, the page holding the selected view: view 13
                		// with six per page gives page 2. If that page is already current,
                		// bStartStream makes the stream start explicitly after UpdateLayout.
                		int index = selectedView.getIndex()/SPLIT_MODE;
                		if(pageIdx == index)
                		{
                			//Just start stream
                			bStartStream = true;
                		}
                		else
                		{
                			//Update pageIdx first
                			pageIdx = index;                			
                		}
                		// Rounds up for six per page: 14 views give (14 + 5) / 6 = 3 pages, the
                		// same count initPagesAndViews builds.
                		pageNum = (viewList.size() + 5)/SPLIT_MODE;
                	}
                	
                	//Change layout
                	UpdateLayout(MSG_SPLITMODE_CHANGE);
                	
            		if(bStartStream)
            		{
                		livePageStream();
            		}
            		
                	layoutChangedCallback.LayoutChanged(IPBLayoutChangeListener.SPLIT_MODE_CHANGED);
                	
                    return true;
                } 
                else 
                {
                	return false;
                }     
            }
        });

        popFuncs.setOnDismissListener(new PopupMenu.OnDismissListener()
        {
            public void onDismiss(PopupMenu menu) 
            {
            	setdismiss();
            }
        });

        popFuncs.show();
    }
	
	/**
	 * Plays channel nCh, given one-based, in the first view, and passes nCh - 1 to the stream.
	 * Does nothing when no views exist. Unlike livePageStream, it sets no ViewInfo and no I-frame
	 * flag.
	 */
	public void setEventCh(int nCh)
	{
		if(viewList.size() <= 0)
			return;
		ChannelViewWithTitle tmpView = viewList.get(0);
        deviceManager.playbackStream(tmpView, site, nCh-1);
        tmpView.setTitleText("CH" + nCh);
        tmpView.setOnScaleListener(this);
        tmpView.setTimeChangedCallback(this.timeChangedCallback);        
        tmpView.showDrawView();		
	}
}

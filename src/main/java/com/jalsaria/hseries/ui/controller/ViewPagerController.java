/*
 * Drives a paged grid of live channel views: each split page shows six ChannelViewWithTitle tiles
 * in two columns and three rows, and single mode gives every tile its own page. The pager's first
 * size report posts a message through UIHandler that loads the streamer library and builds the
 * pages, later size reports only reposition tiles, and mode switches, page adds and removals
 * rebuild the layout through UpdateLayout. viewList holds every tile in screen order and pageList
 * one RelativeLayout per tile, while DeviceManager owns the streams. When another page is
 * selected, the old page's streams stop at once and the new page goes live after a 2.2 second
 * debounce. Taps open a popup menu, long presses drag one tile onto another to swap them, and a
 * spinner follows the current page.
 */
package com.jalsaria.hseries.ui.controller;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalsaria.hseries.ui.MainTabActivity;
import com.jalsaria.hseries.ui.R;
import com.jalsaria.hseries.ui.UIComponents.CustomViewPager;
import com.jalsaria.hseries.ui.fragment.DomeControlFragment;
import com.jalsaria.hseries.ui.model.ChannelInfo;
import com.jalsaria.hseries.ui.model.ViewInfo;
import com.jalsaria.interfaces.IScaleViewListener;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.view.ChannelView;
import com.jalsaria.view.ChannelViewWithTitle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewPagerController implements CustomViewPager.OnSizeChangedListener, IScaleViewListener, OnDragListener  {
    
    /**
     * Message codes for uiHandler: INITIAL builds everything on the first size report, UPDATE
     * re-lays tiles with arg1 as the layout mode.
     */
    final static public int HANDLER_INITIAL_PAGER = 1;
    final static public int HANDLER_UPDATE_PAGER = 2;
    /**
     * Tiles per split page, so a tile's split page is its index divided by SPLIT_MODE; for
     * example, index 8 is on page 1.
     */
    final static public int SPLIT_MODE = 6;
    /**
     * Static, so every controller shares it: it blocks a second popup until the open one is
     * dismissed through setdismiss.
     */
    private static boolean ispopshow = false;
    /**
     * Layout mode for UpdateLayout: MSG_ORIENTATION_CHANGE only resets the tiles' layout params in
     * place, while any other value detaches every tile and re-adds it to its page.
     */
    private static final int MSG_ORIENTATION_CHANGE = 1;
    protected static final int MSG_SPLITMODE_CHANGE = 2;
    private static final String IMAGEVIEW_TAG = "View Shadow";

    // view pager
    protected CustomViewPager viewpager;
    protected ViewPagerAdapter pagerAdapter;
    /**
     * Cell sizes: the column width is the pager width over two and the row height is a third of
     * the pager height; childWidth and childHeight hold the pair for the current orientation.
     */
    private int horWidth;
    private int horHeight;
    private int verWidth;
    private int verHeight;
    private int childWidth;
    private int childHeight;
    private static final int SPILT_LANDSCAPE_COLUMN = 2;
    private static final int SPILT_PORTRAIT_COLUMN = 2;
    /**
     * Column count used to turn a slot number into margins; it is set on every size report.
     */
    int column;
    // UI element
    protected DeviceManager deviceManager;
    protected Bitmap defaultImage;
    protected Context parent;
    protected Handler uiHandler;
    /**
     * In split mode pageIdx and pageNum count pages of six tiles; in single mode they count
     * individual tiles, so the popup handler rescales them on every mode switch.
     */
    protected int pageIdx;
    protected int pageNum;
    protected Spinner pageSpinner;
    ArrayAdapter<String> SpinnerAdapter;
    /**
     * Tile last tapped, or the tile connectStreamer writes into; null when nothing is selected.
     */
    protected ChannelViewWithTitle selectedView;
    /**
     * Every tile in on-screen order; removePage and onDrag keep each tile's index equal to its
     * list position, which the page math (index / SPLIT_MODE) relies on.
     */
    protected ArrayList<ChannelViewWithTitle> viewList = new ArrayList<ChannelViewWithTitle>();
    /**
     * One layout per tile, filled by createPage, so single mode can put tile i into layout i while
     * split mode uses only the first pageNum entries.
     */
    protected ArrayList<RelativeLayout> pageList = new ArrayList<RelativeLayout>();
    protected boolean isPortrait;
    List<String> SpinnerSource = new ArrayList<String>();
    /**
     * No-op default so the code can call layoutChangedCallback before a real listener is set.
     */
    protected ILayoutChangedListener layoutChangedCallback = new ILayoutChangedListener() {
        @Override
        public void LayoutChanged(int flag) {
        }
    };
    
    /**
     * True only while addPage calls notifyDataSetChanged; getItemPosition reads it.
     */
    private boolean bAddpage = false;
    /**
     * Passed to DeviceManager as the live flag; drags can only start while it is true.
     */
    protected boolean bLive = true;
    public static boolean isSingleMode = false;
    /**
     * Flipped together with single mode by the popup; while it is true, onPageSelected starts the
     * new page at once instead of waiting for the debounce.
     */
    public static boolean splitChanged = false;

    /**
     * A long press starts a drag that carries the tile itself as local state, so onDrag can find
     * the source; the shadow shows the tile's current frame. In single mode or when bLive is false
     * it returns false, so the long press is not consumed.
     */
    private OnLongClickListener longclickOnChannel = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            DebugMessage.getInstance().debug("onLongClick", DebugMessage.DEBUG_NORMAL);
            if (!isSingleMode && bLive) {
                ClipData.Item shadowitem = new ClipData.Item("View Shadow");
                String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                ClipData shadowData = new ClipData(IMAGEVIEW_TAG, mimeTypes, shadowitem);
                ChannelViewWithTitle tempview = (ChannelViewWithTitle)(v);
                View.DragShadowBuilder shadowBuilder = new ImageShadowBuilder(tempview.getCurImag(),v);
                v.startDrag(shadowData, shadowBuilder, tempview, 0);
                return true;
            }
            return false;
        }
    };

    /**
     * Tap handler: selects the tapped tile, then either reports an idle tile to the listener or
     * opens the popup menu.
     */
    private OnClickListener clickOnChannel = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The previous selection is kept so that a tap made while the popup is open does not
            // change the tile the open menu acts on.
            ChannelViewWithTitle oridnalview = selectedView;
            selectedView = (ChannelViewWithTitle)v;
            // A tile with nothing playing fires MENU_SELECT_SITE instead of opening the menu, and
            // selectedView stays on that tile.
            if (!selectedView.isPlaying()) {
                layoutChangedCallback.LayoutChanged(ILayoutChangedListener.MENU_SELECT_SITE);
                return;
            }
            
            if(!ispopshow){
                ispopshow=true;
                showPopMenu();
            }
            else{
            	 selectedView = oridnalview;
            }
        }
    };

    /**
     * True while the pager settles after a swipe; stopPageStream resets tiles only during this
     * time.
     */
    private boolean bOnPageScroll = false;
    /**
     * Page chosen by the last onPageSelected; delayPageTimer reads it.
     */
    private int pagePos = -1;

    private Handler pageHandler = new Handler();
    /**
     * Delay in milliseconds before a newly selected page goes live.
     */
    private static final int pageWaitSeconds = 2200;

    /**
     * Runs once the pager has rested on one page for pageWaitSeconds: it starts that page's
     * streams and turns back on the taps that were switched off while settling.
     */
    private Runnable delayPageTimer = new Runnable() {
        public void run() {
            StopAndLivePage(pagePos);
            setPageOnClickListener(true);
        }
    };

    /**
     * Settling to another page means a swipe is committing. Taps on the current page are switched
     * off until the delayed timer, or a split change, switches them back on; a swipe that springs
     * back to the same page leaves them on.
     */
    private ViewPager.SimpleOnPageChangeListener pagerListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
            switch (state) {
                case ViewPager.SCROLL_STATE_SETTLING:
                    bOnPageScroll = true;
                    if (viewpager.getCurrentItem() != pageIdx)
                        setPageOnClickListener(false);
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                case ViewPager.SCROLL_STATE_IDLE:
                    bOnPageScroll = false;
                    break;
                default:
                    break;
            }    
        }

        @Override
        public void onPageSelected(int pageIdx) {
            super.onPageSelected(pageIdx);
            pagePos = pageIdx;
            // This runs before pageIdx is updated, so it stops the streams of the page being left;
            // -1 matches no tile index, so no tile is spared.
            stopPageStream(-1);
            ViewPagerController.this.pageIdx = pageIdx;            
            if (!MainTabActivity.bIsPlayback)
                pageSpinner.setSelection(ViewPagerController.this.pageIdx);
            layoutChangedCallback.LayoutChanged(ILayoutChangedListener.PAGE_CHANGED);
            
            // After a mode switch the new page goes live at once. Otherwise the timer restarts, so
            // swiping through several pages within 2.2 seconds starts streams only on the last
            // one.
            if (splitChanged) {
                StopAndLivePage(pagePos);
                setPageOnClickListener(true);
            }
            else {
                pageHandler.removeCallbacks(delayPageTimer);
                pageHandler.postDelayed(delayPageTimer, pageWaitSeconds);
            }
        }
    };

    /**
     * Builds a controller with bLive false and no placeholder image, which getDefaultImage decodes
     * on its first call; pageIdx and pageNum stay 0.
     */
    public ViewPagerController(Context par, CustomViewPager view) {
        isSingleMode = false;
        bLive = false;
        parent = par;
        uiHandler = new UIHandler(this);
        defaultImage = null;
        bindViewPager(view);
        deviceManager = DeviceManager.getInstance();
    }

    /**
     * Builds a live controller (bLive keeps its initial true) for the given page position and
     * count, and decodes the placeholder image in ARGB_8888 up front.
     */
    public ViewPagerController(Context par, CustomViewPager view, int pageIdx,
            int pageNum) {
        isSingleMode = false;
        parent = par;
        this.pageIdx = pageIdx;
        this.pageNum = pageNum;
        uiHandler = new UIHandler(this);
        bindViewPager(view);
        BitmapFactory.Options optionsBitmap = new BitmapFactory.Options();
        optionsBitmap.inPreferredConfig = Bitmap.Config.ARGB_8888;
        defaultImage = BitmapFactory.decodeResource(parent.getResources(),
                R.drawable.noimage, optionsBitmap);    
        deviceManager = DeviceManager.getInstance();
    }

    public ChannelViewWithTitle GetSelectedView() {
        return selectedView;
    }

    /**
     * Returns the placeholder bitmap, decoding and caching it on first use.
     */
    public Bitmap getDefaultImage() {
        if (defaultImage != null)
            return defaultImage;
        else {
            BitmapFactory.Options optionsBitmap = new BitmapFactory.Options();
            optionsBitmap.inPreferredConfig = Bitmap.Config.ARGB_8888;
            defaultImage =
                BitmapFactory.decodeResource(parent.getResources(), R.drawable.noimage,
                    optionsBitmap);
            return defaultImage;
        }
    }

    /**
     * Attaches the page spinner. Picking an entry moves the pager to that page, and onPageSelected
     * sets the spinner back to match.
     */
    public void SetSpinner(Spinner spinner, ArrayAdapter adapter) {
        pageSpinner = spinner;
        SpinnerAdapter = adapter;
        SpinnerAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pageSpinner.setAdapter(SpinnerAdapter);
        pageSpinner.setSelection(pageIdx);
        pageSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                viewpager.setCurrentItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * One adapter is reused across pagers. The old pager loses its adapter, size listener and page
     * listener first, so only the newest pager drives this controller.
     */
    public void bindViewPager(CustomViewPager view) {
        if (pagerAdapter == null)
            pagerAdapter = new ViewPagerAdapter();

        if (viewpager != null) {
            viewpager.setAdapter(null);
            viewpager.setListener(null);
            viewpager.removeOnPageChangeListener(pagerListener);
        }
        viewpager = view;
        viewpager.setListener(this);
        viewpager.setAdapter(pagerAdapter);
        viewpager.addOnPageChangeListener(pagerListener);
    }

    public void setLayoutChangedListener(ILayoutChangedListener listener) {
        layoutChangedCallback = listener;
    }

    /**
     * Tiles forward pinch-zoom start and end here, and the pager is told whether scaling is in
     * progress.
     */
    @Override
    public void onScaleStart() {
        viewpager.setScaling(true);
    }

    @Override
    public void onScaleEnd() {
        viewpager.setScaling(false);
    }

    @Override
    public void onPagerSizeChanged(int w,  int h) {
        // Orientation comes from the pager's shape: taller than wide is portrait. Either way the
        // grid is two columns by three rows; for example, a 1080x1500 pager gives 540x500 cells.
        if (w < h) {
            isPortrait = true;
            column = SPILT_PORTRAIT_COLUMN;
            calPortraitSize(w, h);
            childWidth = verWidth;
            childHeight = verHeight;
        } else {
            isPortrait = false;
            column = SPILT_LANDSCAPE_COLUMN;
            calLandscapeSize(w, h);
            childWidth = horWidth;
            childHeight = horHeight;
        }    
        // The first report, when no pages exist yet, triggers full setup; later reports only
        // reposition the existing tiles. Both run as posted messages on uiHandler rather than
        // inside the size callback.
        if(pageList.size() == 0)
            sendUIMessage(HANDLER_INITIAL_PAGER, 0);    
        else
            sendUIMessage(HANDLER_UPDATE_PAGER, MSG_ORIENTATION_CHANGE);
    }

    private void sendUIMessage(int cmd, int arg) {
        Message msg = new Message();
        msg.what = cmd;
        msg.arg1 = arg;    
        uiHandler.sendMessage(msg);
    }

    private void calPortraitSize(int w, int h) {
        verWidth = w/SPILT_PORTRAIT_COLUMN;
        verHeight = h/3;    
    }

    private void calLandscapeSize(int w, int h) {
        horWidth = w/SPILT_LANDSCAPE_COLUMN;
        horHeight = h/3;    
    }

    /**
     * Creates pageNum pages of six tiles, lays them out in split mode and starts streams if the
     * first page is current. It runs from the initial-pager message after the native library has
     * loaded.
     */
    protected void initPagesAndViews() {
        for (int p = 0; p < pageNum; p++)
            createPage(p, SPLIT_MODE);
        setSplitMode(MSG_SPLITMODE_CHANGE);
        startStream();        
        DebugMessage.getInstance().debug("page count is " + pageNum, DebugMessage.DEBUG_NORMAL);
    }

    public void startStream() {
        // Streams start here only when the first page is current; other positions wait for
        // onPageSelected.
        if (pageIdx == 0)
            livePageStream();
    }

    /**
     * Adds viewNum tiles with consecutive indices starting at pageIdx * SPLIT_MODE, plus one
     * layout per tile, and wires tap, long-press and drop handling to each. The tiles are created
     * but not attached to any layout here.
     */
    protected void createPage(int pageIdx, int viewNum) {
        int id = pageIdx * SPLIT_MODE;        
        for (int i = 0; i < viewNum; i++) {
            pageList.add((RelativeLayout) LayoutInflater.from(parent).inflate(R.layout.viewpage_content, null));
            ChannelViewWithTitle view = new ChannelViewWithTitle(parent);
            view.createChannelView(id);
            view.setOnClickListener(clickOnChannel);
            view.setOnLongClickListener(longclickOnChannel);
            view.setOnDragListener(this);
            view.setDefaultImage(defaultImage);
            viewList.add(view);
            ++id;
        }
    }

    /**
     * Appends six tiles, places them in a grid on the new page's layout, clears the selection and
     * moves the pager to the new page. bAddpage is set around notifyDataSetChanged so the existing
     * pages keep their positions.
     */
    public void addPage() {
        createPage(pageNum++, ViewPagerController.SPLIT_MODE);
        pageIdx = pageNum - 1;
        selectedView = null;               
        // pageList has one layout per tile, so entry pageIdx is an earlier-created layout, the
        // same one setSplitMode uses for this page.
        RelativeLayout page = pageList.get(pageIdx);
        int startId = pageIdx * SPLIT_MODE;
        for (int j = 0; j < SPLIT_MODE; ++j) {
            ChannelViewWithTitle viewWithTitle = viewList.get(startId);
            LayoutParams viewParam = new LayoutParams(childWidth, childHeight);
            // Slot j in the 2x3 grid: j=3 is column 1, row 1, so left is childWidth and top is
            // childHeight.
            viewParam.leftMargin = (j % column) * childWidth;
            viewParam.topMargin = (j / column) * childHeight;                 
            page.addView(viewWithTitle, viewParam);
            ++startId;
        }
        bAddpage = true;
        ChangeSpinnerSource();
        pagerAdapter.notifyDataSetChanged();
        bAddpage = false;
        viewpager.setCurrentItem(pageIdx);
    }

    /**
     * Deletes the current page and its six tiles, and returns false when only one page is left.
     * The page's streams are removed and its tiles reset before that check, so a refused removal
     * still clears them.
     */
    public boolean removePage() {
        boolean normalStream = true;
        bOnPageScroll = false;
        removePageStream();
        if (pageNum == 1)
            return false;

        int channelId = pageIdx * SPLIT_MODE;
        viewpager.removeAllViews();              
        RelativeLayout page = pageList.get(pageIdx);
        page.removeAllViews(); 
        // Drops six layouts so that pageList shrinks in step with viewList.
        pageList.subList(pageList.size() - SPLIT_MODE - 1, pageList.size() - 1).clear();
        // Tiles are removed from the highest index down, so the lower indices stay valid while the
        // list shrinks.
        for (int i = channelId + SPLIT_MODE - 1; i >= channelId; --i) {
            ChannelViewWithTitle view = viewList.remove(i);
            view.releasePixel();
        }
    
        int viewNum = viewList.size();
        // Tiles after the removed block move down six places; their indices are rewritten so each
        // index still equals its list position.
        for (int i = channelId; i < viewNum; ++i) {
            ChannelViewWithTitle view = viewList.get(i);
            view.setIndex(i);
            view.setOnClickListener(clickOnChannel);
        }
        --pageNum;
        // If the last page was removed, the current page moves back one and this method does not
        // start streams itself.
        if (pageIdx >= pageNum) {
            pageIdx--;
            normalStream = false;
        }
        UpdateLayout(MSG_SPLITMODE_CHANGE);
        if (normalStream) {
            livePageStream();
        }
        ChangeSpinnerSource();
        return true;
    }

    /**
     * Builds a label such as "2 / 5" from a position and a total.
     */
    public String getSpinnerPageString(int begin, int end) {
        return (String.valueOf(begin)).concat(" / ").concat(String.valueOf(end));
    }

    /**
     * Rebuilds the spinner labels as position over total; for example, three pages give 1 / 3, 2 /
     * 3 and 3 / 3.
     */
    public void ChangeSpinnerSource() {
        SpinnerSource.clear();
        for (int i = 0; i < pageNum; ++i) {
            SpinnerSource.add(getSpinnerPageString(i + 1, pageNum));
        }
        SpinnerAdapter.clear();
        SpinnerAdapter.addAll(SpinnerSource);
        SpinnerAdapter.notifyDataSetChanged();
    }

    /**
     * True only when the selected tile has stream info whose type is 0.
     */
    public boolean IsMainStreamView() {
        if (selectedView == null) 
            return false; 
        ViewInfo viewInfo = deviceManager.getViewInfo(selectedView.getIndex()); 
        if (viewInfo != null && viewInfo.type == 0) 
            return true;
        return false;    
    }

    public void switchStream() {
        if (selectedView == null) return; 
        deviceManager.switchStream(selectedView, bLive);
    }

    /**
     * Saves a JPEG of the selected tile, only in single mode, and shows a toast with the result.
     * The file name is the site name, "_ch", the tile index, "_" and the current time in
     * milliseconds, so tile 7 of site Lobby gives Lobby_ch7_<millis>.jpg.
     */
    public void doSnapshot() {
        if (isSingleMode) {
            if (selectedView == null) return;
            String dateString = String.valueOf(deviceManager.getSiteName(selectedView.getIndex()));  
            dateString = dateString.concat("_ch");   
            dateString = dateString.concat(String.valueOf(selectedView.getIndex()));
            dateString = dateString.concat("_");  
            dateString = dateString.concat(String.valueOf(System.currentTimeMillis()));
            dateString = dateString.concat(".jpg");
            DebugMessage.getInstance().debug(dateString, DebugMessage.DEBUG_IO);
            String strMsg = null;
            int result;    
            if (selectedView != null) {
                result = selectedView.getChannelView().saveSnapShot(dateString);    
                switch(result) {  
                case ChannelView.SNAPSHOT_FAIL:
                    strMsg = parent.getResources().getString(R.string.Text_Snapshot_Failed);
                    break;
                case ChannelView.SNAPSHOT_NO_IMAGE:
                    strMsg = parent.getResources().getString(R.string.Text_Snapshot_No_Image);
                    break;
                // default shares the branch with SNAPSHOT_SUCCESS, so any result code other than
                // the two failure codes shows the success message.
                default:
                case ChannelView.SNAPSHOT_SUCCESS:
                    strMsg = parent.getResources().getString(R.string.Text_Snapshot_Success);
                    break;  
                } 
                Toast.makeText(parent, strMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uses selectedView without a null check, so a tile must be selected before a dome command is
     * sent.
     */
    public void sendDomeCommand(DomeControlFragment.OnDomeBtnClickListener.DOME_TYPE command) {   
        deviceManager.sendDomeCommand(selectedView.getIndex(), command);
    }

    /**
     * Lays out the tiles for the current mode. Pass MSG_ORIENTATION_CHANGE to resize tiles in
     * place, or MSG_SPLITMODE_CHANGE to re-parent every tile.
     */
    protected void UpdateLayout(int mode) {
        if (isSingleMode)
            setSingleMode(mode);
        else
            setSplitMode(mode);    
    }

    /**
     * Puts each tile alone on page i, centred vertically and as wide as the pager. In portrait the
     * height is width*3/4 (1080 wide gives 810); in landscape it is the full pager height. For a
     * new layout the pager then jumps to the selected tile, or to pageIdx when none is selected.
     */
    private void setSingleMode(int mode) {
        boolean isNewVeiwList = (mode != MSG_ORIENTATION_CHANGE);
        int width = viewpager.getWidth();
        int height = (isPortrait) ? width*3/4 : viewpager.getHeight();
        int selectedViewIndex = -1;
        if (selectedView != null)
            selectedViewIndex = selectedView.getIndex();
        // Walks from the last tile down. Coming from split layout, tiles 0-5 share layout 0, so
        // visiting tile 5 first empties layout 0 before tile 0 is placed back into it; no layout
        // is emptied after its own tile has been added.
        for (int i = viewList.size() - 1; i >= 0; --i) {
            ChannelViewWithTitle channelViewWithTitle = viewList.get(i);
            LayoutParams chViewParam = new LayoutParams(width, height);
            chViewParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            channelViewWithTitle.setAutoSetScaleListener(true);
            if (isNewVeiwList) {
                RelativeLayout viewParent = (RelativeLayout) channelViewWithTitle.getParent();
                if (viewParent != null) {
                    viewParent.removeAllViews();
                }
                pageList.get(i).addView(channelViewWithTitle, chViewParam);
            } 
            else {         
                channelViewWithTitle.setLayoutParams(chViewParam);
            }
            if (selectedView != null && channelViewWithTitle == selectedView)
                selectedViewIndex = i;
            // Every tile starts as I-frame only; for a new layout the selected tile is switched to
            // full display below.
            channelViewWithTitle.setDisplayIFrameOnly(true);
        }
        if (isNewVeiwList) {
            pagerAdapter.notifyDataSetChanged();
            if (selectedView != null)  {
                viewpager.setCurrentItem(selectedViewIndex, false);
                selectedView.setDisplayIFrameOnly(false);
            } else {
                viewpager.setCurrentItem(pageIdx, false);
            }  
        }
    }

    /**
     * Fills pageNum grids of six, with page p taking indices 6p to 6p+5 at margins from their
     * slot, and turns off the tiles' auto scale-listener setting that single mode turns on. For a
     * new layout the pager then moves to the selected tile's page (index 8 gives page 1), or to
     * pageIdx when nothing is selected.
     */
    private void setSplitMode(int mode) {
        boolean isNewVeiwList = (mode != MSG_ORIENTATION_CHANGE);
        int totalViews = viewList.size();
        int idx = 0;
        int thisPageViews = SPLIT_MODE;
        for (int p = 0; p < pageNum; ++p) {
            int endIdx = idx + SPLIT_MODE;
            int viewIdx = 0;
            // The i < totalViews test stops the last page early when viewList holds fewer than
            // pageNum full pages.
            for (int i = idx; i < endIdx && i < totalViews; ++i) {
                ChannelViewWithTitle channelViewWithTitle = viewList.get(i);
                channelViewWithTitle.setAutoSetScaleListener(false);
                LayoutParams chViewParam = new LayoutParams(childWidth, childHeight);
                chViewParam.leftMargin = (viewIdx % column) * childWidth;
                chViewParam.topMargin = (viewIdx / column) * childHeight;            
                if (isNewVeiwList) {
                    RelativeLayout viewParent = (RelativeLayout) channelViewWithTitle.getParent();
                    if (viewParent != null) {
                        viewParent.removeAllViews();
                    }
                    pageList.get(p).addView(channelViewWithTitle, chViewParam);
                } 
                else {         
                    channelViewWithTitle.setLayoutParams(chViewParam);
                }
                ++viewIdx;
            }
            idx += thisPageViews;
        }    
        if (isNewVeiwList) {
            pagerAdapter.notifyDataSetChanged();
            if (selectedView == null)
                viewpager.setCurrentItem(pageIdx, false);
            else
                viewpager.setCurrentItem(selectedView.getIndex() / SPLIT_MODE, false);
        }
    }

    public int getPageIdx() {
        return pageIdx;
    }

    public int getPageNum() {
        return pageNum;
    }

    public static boolean isSingleMode() {
        return isSingleMode;
    }

    /**
     * Connects selectedView to a stream built from the given site and channel data. The tile gets
     * its title and this controller as scale listener only when DeviceManager reports the stream
     * running.
     */
    public void connectStreamer(Long site_id, int channel_id,int streamtype,String channel_name, String url,int tcp_port, boolean isSingleMode) {
        boolean run = deviceManager.connectStream(selectedView,
                new ViewInfo(site_id, channel_id, streamtype, channel_name, url, tcp_port),
                bLive, isSingleMode);
        if (selectedView != null && run) {
            selectedView.setTitleText(channel_name);
            selectedView.setOnScaleListener(this);
        }    
    }

    /**
     * Linear search for the first tile whose channel view index equals channelidx and whose view
     * info id matches siteId; returns null when no tile matches.
     */
    public ChannelViewWithTitle getViewWithTitleByChannelViewIdx(int channelidx, Long siteId){
        int i;
        for(i=0;i<viewList.size();i++){
            if(viewList.get(i).getChannelView().index==channelidx 
            && viewList.get(i).getChannelView()._viewInfo!=null   
            && viewList.get(i).getChannelView()._viewInfo.id==siteId)
                return viewList.get(i);
        }
        return null;
    }

    /**
     * Asks DeviceManager to stop all streams for this controller's live flag.
     */
    public void destory() {
        deviceManager.stopAllStream(bLive);
    }

    /**
     * Runs when the popup closes, so the next tap can open a new one.
     */
    public static void setdismiss() {
        ispopshow=false;
    }

    /**
     * Builds the tap menu anchored on the selected tile's first child, and titles the mode item
     * after the mode it switches to.
     */
    protected void showPopMenu(){
        PopupMenu popup = new PopupMenu(parent, selectedView.getChildAt(0));
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popmenu, popup.getMenu());
        MenuItem item = popup.getMenu().findItem(R.id.changeView);
        
        if(isSingleMode)
        {
            item.setTitle(parent.getResources().getString(R.string.Text_Multi_View));
        }
        else
            item.setTitle(parent.getResources().getString(R.string.Text_Single_View));
            
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                // Remove clears the tile's stream and the selection. From single mode it also
                // returns to split mode and converts the tile-based pageIdx and pageNum into page
                // units; for example, pageIdx 13 becomes 2 and pageNum 18 becomes 3.
                case R.id.remove:
                    bOnPageScroll = false;
                    deviceManager.removeStream(selectedView.getIndex());
                    selectedView.reset();
                    selectedView = null;
                    if(isSingleMode)
                    {
                        pageIdx = pageIdx / SPLIT_MODE;
                        pageNum = pageNum / SPLIT_MODE;
                        isSingleMode = false;
                        splitChanged = false;
                        UpdateLayout(MSG_SPLITMODE_CHANGE);
                        layoutChangedCallback.LayoutChanged(ILayoutChangedListener.SPLIT_MODE_CHANGED);
                    }
                    else
                    {
                        layoutChangedCallback.LayoutChanged(ILayoutChangedListener.PAGE_CHANGED);
                    }
                    return true;

                case R.id.changeView:
                    bOnPageScroll = false;
                    // Mode toggle: both static flags flip together.
                    isSingleMode = !isSingleMode; 
                    splitChanged = !splitChanged;
                    boolean normalStream = false;
                    // Entering single mode keeps the selected tile's stream while the rest of the
                    // current page stops, and makes that tile's index the current page so the
                    // pager lands on it.
                    if (isSingleMode) {
                        stopPageStream(selectedView.getIndex());
                        pageIdx = selectedView.getIndex();    
                        pageNum = viewList.size();
                    } 
                    else {
                        // Leaving single mode targets the split page that holds the selected tile;
                        // for example, index 7 is page 1. Streams start here only when pageIdx
                        // already equals that page number; otherwise pageIdx moves and this
                        // handler does not start them.
                        int tempIdx = (selectedView.getIndex()) / SPLIT_MODE;
                        if (pageIdx == tempIdx)
                            normalStream = true;
                        else
                            pageIdx = tempIdx;
                        pageNum = viewList.size() / SPLIT_MODE;
                    }
                    UpdateLayout(MSG_SPLITMODE_CHANGE);
                    if (normalStream) {
                        livePageStream();
                    } 
                    ChangeSpinnerSource();
                    layoutChangedCallback.LayoutChanged(ILayoutChangedListener.SPLIT_MODE_CHANGED);
                    return true;
                default:
                    return false;
                }
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
        @Override
        public void onDismiss(PopupMenu arg0) {
            setdismiss();
        }
    });
   
         popup.show();
    }

    public void ChangePageFromOtherActivityToMultiMode(){
        isSingleMode = false;
        splitChanged = true;
        // pageIdx is reset before the layout call, so a single-mode view index cannot position
        // the pager.
        pageNum = viewList.size() / SPLIT_MODE;
        pageIdx = 0;
        UpdateLayout(MSG_SPLITMODE_CHANGE);
        livePageStream();        
        ChangeSpinnerSource();
        layoutChangedCallback.LayoutChanged(ILayoutChangedListener.SPLIT_MODE_CHANGED);
        setPageOnClickListener(false);
        setPageOnClickListener(true);
    }

    /**
     * Attaches or removes the tap handler on the current page's tiles only: six tiles in split
     * mode, one in single mode, capped at the end of the list.
     */
    private void setPageOnClickListener(boolean bOn) {
        int viewNum = isSingleMode ? 1 : SPLIT_MODE;
        int endIdx = Math.min((pageIdx + 1) * viewNum, viewList.size());
        int idx = pageIdx * viewNum;
        while (idx < endIdx) {
            ChannelViewWithTitle view = viewList.get(idx++);
            if (bOn)
                view.setOnClickListener(clickOnChannel);
            else 
                view.setOnClickListener(null);
        }    
    }

    /**
     * In single mode each page is one tile, so the page index also names the tile to select before
     * going live.
     */
    private void StopAndLivePage(int index) {
        if (isSingleMode)
            selectedView = viewList.get(index);
        livePageStream();
    }

    /**
     * Puts every tile into I-frame-only display, then starts streams for the current page's tiles
     * that have stream info and sets their titles and scale listeners. Split tiles stay on
     * I-frames, while a single-mode tile shows the full stream; tiles without info are skipped.
     */
    protected void livePageStream() {
        int viewNum = isSingleMode ? 1 : SPLIT_MODE;
        int endIdx = Math.min((pageIdx + 1) * viewNum, viewList.size());
        for (int i = 0; i < viewList.size(); ++i) 
            viewList.get(i).setDisplayIFrameOnly(true);        
        int idx = pageIdx * viewNum;
        while (idx < endIdx) {
            ChannelViewWithTitle view = viewList.get(idx++);
            ViewInfo viewInfo = deviceManager.getViewInfo(view.getIndex());
            if (viewInfo == null)  {
                continue;
            }    
            deviceManager.liveStream(view, viewInfo, false);        
            view.setTitleText(viewInfo.name);
            view.setDisplayIFrameOnly(!isSingleMode);
            view.setOnScaleListener(this);
        }
    }

    /**
     * Connects every enabled channel of the site that is not already shown. It fills idle tiles in
     * list order, adds pages when there is not enough room, and then restarts streams for the
     * current page.
     */
    public void connectAllChannel(ArrayList<ChannelInfo> channelList,Long siteId,String streamURI, int TcpPort) {
        ArrayList<Integer> newList = new ArrayList<Integer>();
        for(int i=0;i<channelList.size();i++){
            if(channelList.get(i).isEnable()){
                if(!DeviceManager.getInstance().containsChannelInLiveView(channelList.get(i),siteId)){
                    newList.add(i);
                }
            }
        }
        int current = 0;
        int idle = 0;
        for (int i=0; i < viewList.size(); i++){
            if(DeviceManager.getInstance().getViewInfo(viewList.get(i).getIndex())!=null){
                current++;
            }else if(DeviceManager.getInstance().getViewInfo(viewList.get(i).getIndex())==null){
                idle++;
            }
        }
        // Pages are added only when new plus occupied tiles exceed pageNum * 6, then one page per
        // started block of six missing tiles. Example: with 12 tiles, 10 occupied and 2 idle, and
        // 9 new channels, 12 < 19, so the loop runs for 7 and 1, adding two pages and leaving 14
        // idle tiles.
        if(pageNum * SPLIT_MODE < newList.size() + current){
            for(int j = (newList.size() - idle); j > 0; j-=SPLIT_MODE){
                addPage();
            }
        }
        
        // Collects the first idle tiles in list order, one per new channel.
        ArrayList<Integer> ActiveviewIdx = new ArrayList<Integer>();
        for (int i=0; i < viewList.size(); i++){
            if(DeviceManager.getInstance().getViewInfo(viewList.get(i).getIndex())==null){
                ActiveviewIdx.add(i);
                if(ActiveviewIdx.size()==newList.size())
                    break;
            }
        }
        BookmarkData data =  DeviceManager.getInstance().getBookmarkData(siteId);
        for(int i = 0;i < newList.size();i++){
            ChannelInfo channel = channelList.get(newList.get(i));
            // Each connection goes through selectedView, so after the loop the last connected tile
            // stays selected.
            selectedView = viewList.get(ActiveviewIdx.get(i));
            if(selectedView != null){
                String checkURL= data.getStreamURI();
                // Either branch leaves checkURL holding the streamURI argument; the port still
                // comes from the bookmark data.
                if(checkURL!=streamURI) checkURL=streamURI;
                connectStreamer(siteId, channel.getchIdx(), channel.getStreamType(), channel.getName(), checkURL, data.getRtsp_port(),true);
            }
        }
        livePageStream();
    }

    /**
     * Stops streams on the current page's tiles except the one at selectedIndex (-1 spares none),
     * and clears their titles and scale listeners. Tiles are reset only while the pager is
     * settling.
     */
    public void stopPageStream(int selectedIndex) {
        int viewNum = isSingleMode ? 1 : SPLIT_MODE;
        int endIdx = Math.min((pageIdx + 1) * viewNum, viewList.size());
        int idx = pageIdx * viewNum;
        while (idx < endIdx) {
            ChannelViewWithTitle view = viewList.get(idx);
            if (view != null && idx != selectedIndex) {
                deviceManager.stopStream(idx, bLive);
                view.setTitleText("");
                view.setOnScaleListener(null);
                view.setDisplayIFrameOnly(true);    
                if (bOnPageScroll)
                    view.reset(); // reset live view
            }
            ++idx;
        }
    }

    public void removePageStream() {
        removePageStream(true);
    }    

    /**
     * Removes the streams of the current page and resets its views.
     */
    public void removePageStream(boolean stopByForce) {
        // Always works in pages of six tiles, whatever the current mode.
        deviceManager.removeStreambyPage(pageIdx, stopByForce);
        int endIdx = Math.min((pageIdx + 1) * SPLIT_MODE, viewList.size());
        int idx = pageIdx * SPLIT_MODE;
        while (idx < endIdx) {
            ChannelViewWithTitle view = viewList.get(idx);
            if (view != null) {
                view.reset();
            }
            ++idx;
        }
    }

    // 交換splitView的layout
    public void SwapSplitViewsLayout(int source, int target){

        // Swapping LayoutParams swaps the grid margins, so the two tiles trade cells on screen
        // without being re-parented.
        ChannelViewWithTitle sourceview = viewList.get(source);
        ChannelViewWithTitle targetview = viewList.get(target);

        LayoutParams tempLayoutparams = (LayoutParams)sourceview.getLayoutParams();    
        sourceview.setLayoutParams(targetview.getLayoutParams());    
        targetview.setLayoutParams(tempLayoutparams);
    }

    /**
     * Accepts drags between tiles: a tile under the drag turns red, and on drop the source and
     * target swap indices, streams, cells and list slots, so list order keeps matching the screen.
     * For example, dropping tile 1 onto tile 4 gives the source index 4 and the target index 1,
     * and viewList positions 1 and 4 trade. Colours go back to light grey when the drag exits or
     * ends.
     */
    @Override
    public boolean onDrag(View v, DragEvent event)
    {
        int action = event.getAction();
        switch (action) {
         case DragEvent.ACTION_DRAG_STARTED:
                return true;
                    
         case DragEvent.ACTION_DRAG_ENTERED:
                // The source tile is not highlighted when the drag passes back over it.
                if (v != (View)event.getLocalState())
                    v.setBackgroundColor(Color.RED);
                return true;
                
         case DragEvent.ACTION_DRAG_LOCATION:
            return true;
                
         case DragEvent.ACTION_DRAG_EXITED:    
              v.setBackgroundColor(Color.LTGRAY);
              ((View)event.getLocalState()).setBackgroundColor(Color.LTGRAY);
              return true;
                
         case DragEvent.ACTION_DROP:
             ChannelViewWithTitle sourceImageView = (ChannelViewWithTitle) event.getLocalState();
             ChannelViewWithTitle targetImageView = (ChannelViewWithTitle) v;
                    
                    int sourceindex = viewList.indexOf(sourceImageView);
                    int targetindex = viewList.indexOf(targetImageView);

                    sourceImageView.setIndex(targetindex);
                    targetImageView.setIndex(sourceindex);

                // Swap the streams between two index
                    deviceManager.switchView(sourceindex,targetindex);
                    SwapSplitViewsLayout(sourceindex,targetindex);        
                    Collections.swap(viewList, sourceindex, targetindex);
                    
                // Restore the background colors
                    v.setBackgroundColor(Color.LTGRAY);
                    ((View)event.getLocalState()).setBackgroundColor(Color.LTGRAY);
                                        
                    return true;
                    
         case DragEvent.ACTION_DRAG_ENDED:

              v.setBackgroundColor(Color.LTGRAY);
              ((View)event.getLocalState()).setBackgroundColor(Color.LTGRAY);
                    return true;

         default: //unknown case
         return true;        
        }
    }

    /**
     * Adapter whose pages are the layouts in pageList: one page per six tiles in split mode, one
     * per tile in single mode.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The split count rounds up: 12 tiles give 2 pages and 13 give 3.
            if (isSingleMode) 
                return viewList.size();
            else 
                return (viewList.size() + 5) / SPLIT_MODE;    
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Positions past the end of the layout list produce no page.
            if (position >= pageList.size())
                return null;
            RelativeLayout pageView = pageList.get(position);
            container.addView(pageView, 0);
            return pageView;
        }

        /**
         * Detaching a page calls releasePixel on the tiles it shows: tile `position` in single
         * mode, or tiles 6p to 6p+5 (capped at the list end) in split mode.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageList.get(position));
            
            if (isSingleMode) {
                ChannelViewWithTitle view = viewList.get(position);
                view.releasePixel();
            } else {
                int beginIdx = position * SPLIT_MODE;
                int endIdx = beginIdx + SPLIT_MODE;  
                if (endIdx > viewList.size())  
                    endIdx = viewList.size();             
                ChannelViewWithTitle view = null;
                int idx = beginIdx;
                while (idx < endIdx) {
                    view = viewList.get(idx++);
                    view.releasePixel();
                }
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // addPage sets this flag around its notifyDataSetChanged. After an append, the pages that
            // already exist stay where they are. Any other notifyDataSetChanged returns
            // POSITION_NONE, so every page is re-instantiated after the split and single layouts
            // rebuild their contents.
            if (bAddpage) {
                return POSITION_UNCHANGED;
            }        
            else
                return POSITION_NONE;   
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }
    }

    /**
     * Holds the controller through a weak reference, so queued messages do not keep it reachable.
     */
    private static class UIHandler extends Handler {
        WeakReference<ViewPagerController> mTarget;      
        public UIHandler(ViewPagerController pager) {
            mTarget = new WeakReference<ViewPagerController>(pager);
        }

        public void handleMessage(Message msg) {
            ViewPagerController pager = mTarget.get();
            switch (msg.what) {
            case HANDLER_UPDATE_PAGER:
                pager.UpdateLayout(msg.arg1);
                break;
            case HANDLER_INITIAL_PAGER:
                // The streamer native library is loaded just before the first pages are built.
                System.loadLibrary("streamer");
                pager.initPagesAndViews();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Flags passed to LayoutChanged: PAGE_CHANGED after a page selection or a split-mode remove,
     * SPLIT_MODE_CHANGED after mode switches, and MENU_SELECT_SITE when an idle tile is tapped.
     */
    public interface ILayoutChangedListener {
        final public static int PAGE_CHANGED = 1;
        final public static int SPLIT_MODE_CHANGED = 2;
        final public static int MENU_SELECT_SITE = 3;
        void LayoutChanged(int flag);
    }

   /**
    * Drag shadow the size of the dragged tile, showing a frame image with a 2-pixel black outline
    * and held at its centre.
    */
   public class ImageShadowBuilder extends View.DragShadowBuilder {
        private Bitmap image;     
        private Paint paint = new Paint();
        private int Height;
        private int Width;
        private final float EDGE_WIDTH = 2;
        
        public ImageShadowBuilder(Bitmap image,View wordview) {
            this.image=image;
            Height = wordview.getHeight();
            Width = wordview.getWidth();
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(EDGE_WIDTH);
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            // Images larger than the tile on either side are stretched to exactly the tile size;
            // smaller ones are centred, so a 320x240 image in a 540x500 tile is drawn at (110,
            // 130).
            if(image.getWidth() > Width || image.getHeight() > Height)
            {
                Bitmap mScaleBitmap = Bitmap.createScaledBitmap(image,Width,Height, false);
                canvas.drawBitmap(mScaleBitmap, 0, 0, null); 
            }
            else{
                canvas.drawBitmap(image, (Width - image.getWidth())/2, (Height - image.getHeight())/2,  null);
            }
            
            canvas.drawRect(0, 0, Width, Height, paint);
        }

        /**
         * The shadow matches the tile's size, and the touch point sits at its centre.
         */
        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            size.x = Width;
            size.y = Height;
            touch.x = size.x/2;
            touch.y = size.y/2;
        }        
    }
}

/*
 * Shows recorded video from a bookmarked site's channels in a swipeable pager, in one of two modes
 * chosen by the launching intent. In normal mode the user picks a time on a time selector panel;
 * in event mode the user picks an entry from an event list, and playback starts shortly before it.
 * Commands go to the DeviceManager singleton. Its results arrive in onCmdSuccess and onCmdFail,
 * layout events from the page controller arrive in LayoutChanged, and playing times from the
 * channel views arrive in updateTime; most of these become messages that UIHandler applies to the
 * activity. Playback needs authority first, and the callback that grants it starts playback at
 * pbSelectTime. Pausing stops playback, releases the authority and finishes the activity.
 */
package com.jalsaria.hseries.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.hseries.ui.UIComponents.CustomViewPager;
import com.jalsaria.hseries.ui.controller.DeviceManager;
import com.jalsaria.hseries.ui.controller.PlaybackViewPageContronller;
import com.jalsaria.hseries.ui.fragment.SlidingPBEventListFragment;
import com.jalsaria.hseries.ui.fragment.SlidingPBTimeSelectorFragment;
import com.jalsaria.interfaces.IListViewOperationCallback;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.view.ChannelView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackViewActivity extends AppCompatActivity implements
        DeviceManager.IPBCmdCallback,
        IListViewOperationCallback,
        SlidingPBTimeSelectorFragment.OnFragmentInteractionListener,
        PlaybackViewPageContronller.IPBLayoutChangeListener,
        ChannelView.ITimeChangedCallback {

    /**
     * Tag of the sliding operation panel fragment; IsShowOperationPanel and ToggleOperationView
     * look it up to tell whether the panel is open.
     */
    final static private String FRAGMENT_TAG = "PB_Operator_fragment";

    private TextView pageIdxView = null;
    private TextView pbTimeView = null;
    private CustomViewPager mViewPager = null;
    private PlaybackViewPageContronller pageController = null;
    /**
     * Site to play back, read from the intent extras as a serialized BookmarkData.
     */
    private BookmarkData site = null;
    private DeviceManager deviceManager;
    /**
     * Panel created in onCreate: a time selector in normal mode, an event list in event mode.
     * ToggleOperationView adds this same instance each time the panel opens.
     */
    private Fragment opetationFragment = null;
    /**
     * Kept from onCreateOptionsMenu so ShowSnapshotBtn can change the snapshot item later; it is
     * null until the menu has been created.
     */
    private Menu optionMenu = null;
    private ProgressDialog loadingDialog;

    /**
     * Last time shown on the playback clock, in milliseconds. UpdatePBTimeInfo compares each new
     * time with it, and resetting it to 0 makes the next positive time always show.
     */
    private Date dateForText =  new java.util.Date();
    /**
     * Its time zone is set to UTC at the end of onCreate, so the clock is formatted in UTC rather
     * than in the phone's zone.
     */
    private java.text.SimpleDateFormat postFormater = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Start time passed to startPlayback. onListItemClick fills it in seconds since the epoch, and
     * SetPbTimeInfo clamps it into the range the device reports.
     */
    private Long pbSelectTime;
    /**
     * Search time for the event list request; it is read only in event mode.
     */
    private Long pbEventSearchTime;
    /**
     * True for time selector mode and false for event mode, taken from the "IsNormalMode" extra.
     */
    private boolean bPBnormalMode = true;
    /**
     * Channel count. A value of -1 from DeviceManager means the site is not logged in, and event
     * mode always uses 1.
     */
    private int channelNumber = 0;
    /**
     * Last event list received; onListItemClick reads its entries by index.
     */
    private JSONArray eventList = null;
    private Handler uiHandler;

    /**
     * Channel whose time updates drive the clock, or -1 while no channel has claimed it. Because
     * the field is static, every instance of this activity shares it.
     */
    private static int gettimech = -1;
    /**
     * Seconds subtracted from an event's time, so playback starts a little before the event.
     */
    private static final int EVENT_PRE_TIME = 30;

    /**
     * Result code set when a new playback time is chosen; the returned intent carries that time
     * under "PlaybackTime".
     */
    public static final int RESULT_PLAYBACK_CHANGETIME = 11;

    /**
     * Set after a first successful event pick. Until then, ToggleOperationView never closes the
     * panel in event mode, so the list stays open.
     */
    private Boolean bEverClick = false;

    /**
     * What codes for UIHandler messages; the negative codes are the failure paths.
     */
    public static final int HANDLER_SHOW_FAILED_MESSAGE = 0;
    public static final int HANDLER_INIT_PAGE_CONTENTS = 1;
    public static final int HANDLER_GET_PB_TIME = 2;
    public static final int HANDLER_OPERATION_FAILED = -1;  //non-success
    public static final int HANDLER_REG_AUTH_FAILED = -2;
    public static final int HANDLER_GET_PB_TIME_FAILED = -3;
    public static final int HANDLER_UPDATE_PAGE_INFO = 4;
    public static final int HANDLER_UPDATE_PAGE_UI = 5;
    public static final int HANDLER_UPDATE_EVENT_LIST = 6;
    public static final int HANDLER_UPDATE_PB_PLAYING_TIME = 7;

    /**
     * Java's weak reference mechanism <br>
     * to avoid activity not be recycled issue (memory leak)
     */
    private static class UIHandler extends Handler {
        WeakReference<PlaybackViewActivity> mTarget;

        public UIHandler(PlaybackViewActivity ref) {
            mTarget = new WeakReference<PlaybackViewActivity>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message still queued after the activity has been collected is dropped.
            PlaybackViewActivity ref = mTarget.get();
            if (ref == null) return;
            switch (msg.what) {
                case HANDLER_SHOW_FAILED_MESSAGE:
                    ref.ShowAlertDialog((String)msg.obj, false);
                    break;
                case HANDLER_INIT_PAGE_CONTENTS:
                    ref.initPageContent();
                    break;
                case HANDLER_OPERATION_FAILED:
                    ref.showFailedMessageDialog();
                    break;
                case HANDLER_REG_AUTH_FAILED:
                    ref.showFailRegAuthDialog();
                    break;
                case HANDLER_UPDATE_PAGE_INFO:
                    ref.UpdatePageInfo();
                    break;
                case HANDLER_UPDATE_PAGE_UI:
                    ref.UpdatePageUI();
                    break;
                case HANDLER_GET_PB_TIME:
                    // For this code, obj holds the raw JSON response of the time range request.
                    ref.onGetPbTime(msg.obj.toString());
                    break;
                case HANDLER_GET_PB_TIME_FAILED:
                    ref.onGetPBTimeFailedMessage();
                    break;
                case HANDLER_UPDATE_EVENT_LIST:
                    // For this code, obj holds the JSONArray parsed in onGetEventlist.
                    ref.ShowEvenList(msg.obj);
                    break;
                case HANDLER_UPDATE_PB_PLAYING_TIME:
                    // Only one channel drives the clock, otherwise updates from several channels
                    // would make the label jump between times. UpdatePageInfo, onClickPlayBtn and
                    // onListItemClick reset or move the owner.
                    if(PlaybackViewActivity.gettimech == -1 )
                        PlaybackViewActivity.gettimech = msg.arg1;

                    if(PlaybackViewActivity.gettimech == msg.arg1)
                        ref.UpdatePBTimeInfo(msg.arg1 , (Long) msg.obj);

                    break;
            }
        }
    }

    /**
     * Shows the page as one-based current/total with three digits; for example, page index 0 of 4
     * gives "001/004". In single mode the visible page index becomes the clock owner, so the clock
     * follows that channel. In split mode the owner is cleared, and the first channel to report
     * claims it again.
     */
    public void UpdatePageInfo(){
        int pageIdx = pageController.getPageIdx();
        int pageNum = pageController.getPageNum();
        pageIdxView.setText(String.format("%03d/%03d", pageIdx+1, pageNum));
        pageIdxView.invalidate();
        if(PlaybackViewPageContronller.isSingleMode()){
            PlaybackViewActivity.gettimech = pageIdx;
        }else{
            PlaybackViewActivity.gettimech = -1;
        }

    }

    /**
     * Runs on SPLIT_MODE_CHANGED: it refreshes the counter and shows the snapshot action only in
     * single mode.
     */
    public void UpdatePageUI(){
        UpdatePageInfo();
        ShowSnapshotBtn(PlaybackViewPageContronller.isSingleMode() ? View.VISIBLE : View.GONE);
    }

    /**
     * The difference is in whole seconds, and integer division drops any fraction. The clock
     * changes when time moves forward by at least one second or back by more than ten. For
     * example, with 00:00:10 shown, a time of 00:00:05 gives -5 and is skipped, while 23:59:55 of
     * the day before gives -15 and is shown.
     */
    private void UpdatePBTimeInfo(int channelIdx, long time){
        long timediff = (time - this.dateForText.getTime())/1000;// ms --> s
        if(timediff > 0 || -timediff > 10){
            this.dateForText.setTime(time);
            pbTimeView.setText(this.postFormater.format(this.dateForText));
            pbTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playback_view_activity);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DebugMessage.getInstance().debug(this.getClass().getName() + " : onCreate()" , DebugMessage.DEBUG_ACTIVITY);
        Intent intent = getIntent();
        Bundle pbBundle = intent.getExtras();
        site = (BookmarkData)pbBundle.getSerializable("serializeBookmark");
        this.bPBnormalMode = pbBundle.getBoolean("IsNormalMode");

        if(this.bPBnormalMode){//normal mode
            channelNumber = DeviceManager.getInstance().getChannelNumber(site);
            DebugMessage.getInstance().debug("[PPPPPPPPPPPPPPPPPPPPPPPPBBBBBBBBBBBBBBBBBBBBBBBB] PB Channels: " + Integer.toString(channelNumber));
            if(channelNumber == -1){
                DebugMessage.getInstance().debug_EXCEPTION("site should be logined first!");
                finish();
                return;
            }
            this.pbSelectTime = pbBundle.getLong("PlaybackTime");
            opetationFragment = new SlidingPBTimeSelectorFragment();
        }else{
            channelNumber = 1;
            this.pbEventSearchTime = pbBundle.getLong("SearchTime");
            this.setTitle(getResources().getString(R.string.Text_playback_EVENT));
            opetationFragment = new SlidingPBEventListFragment();
        }

        deviceManager = DeviceManager.getInstance();
        // Created before initViewPage, because the commands sent there report back through this
        // handler.
        this.uiHandler = new UIHandler(this);

        BindingUI();
        initViewPage();

        postFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private void BindingUI(){
        this.pageIdxView = (TextView) this.findViewById(R.id.PageIdx);
        this.pbTimeView  = (TextView) this.findViewById(R.id.PBtime);
        this.mViewPager = (CustomViewPager) this.findViewById(R.id.viewpager);
    }

    /**
     * Builds the page controller, then sends the mode's first command. Normal mode registers
     * playback authority, and the grant starts playback. Event mode opens the panel behind a
     * loading dialog and requests the events for pbEventSearchTime.
     */
    private void initViewPage(){
        this.pageController = new PlaybackViewPageContronller(this,
                this.mViewPager, this.site, this.channelNumber, this.bPBnormalMode, this);
        pageController.setLayoutChangedListener(this);

        if(this.bPBnormalMode){
            deviceManager.registerPlaybackAuthority(this.site, this);
        }else{
            showLoading();
            ToggleOperationView();
            deviceManager.getEventListInfo(this.site, this.pbEventSearchTime, this);
        }
    }

    /**
     * Runs on PAGE_INIT_OK, and only from then on does orientation follow the sensor. With zero
     * channels it does nothing. In normal mode it also fills in and shows the page counter.
     */
    public void initPageContent(){
        if(this.channelNumber == 0) return;

        //handle orientation
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        if(this.bPBnormalMode){
            UpdatePageInfo();
            this.pageIdxView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        deviceManager.stopPlayback();
        deviceManager.unRegisterPlaybackAuthority();
        super.onPause();
        DebugMessage.getInstance().debug(this.getClass().getName() + " : onPause()" , DebugMessage.DEBUG_ACTIVITY);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        if(this.pageController != null)
            this.pageController.destory();
        super.onDestroy();
        DebugMessage.getInstance().debug(this.getClass().getName() + " : onDestroy()" , DebugMessage.DEBUG_ACTIVITY);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playback_view, menu);
        this.optionMenu = menu;

        if(bPBnormalMode) {
            MenuItem item = menu.findItem(R.id.action_snapshot);
            item.setVisible(false);
        }
        else{
            MenuItem item = menu.findItem(R.id.action_Playback);
            item.setIcon(R.drawable.event_list);
            item.setTitle(R.string.Text_playback_EVENT);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_Playback) {
            this.ToggleOperationView();
            return true;
        }else if(id == R.id.action_snapshot){
            this.pageController.doSnapshot();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * If the panel is absent, it is added with slide animations and a back stack entry. If it is
     * present, popping that entry closes it; in event mode this happens only once bEverClick is
     * set.
     */
    private void ToggleOperationView(){
        android.app.Fragment fragment = getFragmentManager().findFragmentByTag(this.FRAGMENT_TAG);
        if (fragment != null) {
            if(this.bPBnormalMode || this.bEverClick)
                getFragmentManager().popBackStack();
        } else {
            android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down,
                    R.anim.slide_up, R.anim.slide_down);
            transaction.add(R.id.list_fragment, this.opetationFragment, this.FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * The answer arrives as GET_PB_TIME in onCmdSuccess and reaches onGetPbTime through the
     * handler.
     */
    public void GetPBTimeRange(){
        DeviceManager.getInstance().getPBtime(this.site.getRID(), this);
    }

    /**
     * Acts only in normal mode with the time selector panel. It stores the range in the intent
     * extras and clamps the selected time into it before passing all three values to the panel.
     */
    public void SetPbTimeInfo(Long timeStart, Long timeEnd){
        if(this.bPBnormalMode){
            if(this.opetationFragment instanceof SlidingPBTimeSelectorFragment) {
                Intent intent = getIntent();
                Bundle pbBundle  = intent.getExtras();
                pbBundle.putLong("PlaybackStartTime", timeStart);
                pbBundle.putLong("PlaybackEndTime", timeEnd);
                intent.putExtras(pbBundle);

                // For example, with a range of 1000 to 2000, a selected time of 2500 becomes 2000
                // and a selected time of 900 becomes 1000.
                if(this.pbSelectTime < timeStart) this.pbSelectTime = timeStart;
                if(this.pbSelectTime > timeEnd) this.pbSelectTime = timeEnd;
                ((SlidingPBTimeSelectorFragment) this.opetationFragment).setPbTimeRange(
                        timeStart , timeEnd , this.pbSelectTime);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Relative functions about EventListFragment
    // Part1: interface to work with fragment
    @Override
    public void onListItemClick(View itemView, int index){
        // Each entry is a JSON array: item 0 is a UTC time string in "yyyy/MM/dd HH:mm:ss" form,
        // and item 2 is the channel.
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ROOT);
            JSONArray item = this.eventList.getJSONArray(index);
            String timeStr = item.getString(0);
            int eventCh = item.getInt(2);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Milliseconds become seconds, and the start moves back by EVENT_PRE_TIME; an event at
            // second 1000 starts playback at 970.
            Long newPBtime = simpleDateFormat.parse(timeStr).getTime() / 1000;
            newPBtime -= EVENT_PRE_TIME;
            //invoke playback
            this.dateForText.setTime(0);
            // The time source is static; as in onClickPlayBtn, the picked channel claims it again.
            PlaybackViewActivity.gettimech = -1;
            this.pageController.setEventCh(eventCh);
            // If authority is already held, playback restarts at the new time. Otherwise authority
            // is registered, and once it is granted onGetPBAuthority starts playback at the
            // chosen event time, kept in pbSelectTime.
            this.pbSelectTime = newPBtime;
            if(deviceManager.IsGetAuthKey()) {
                deviceManager.stopPlayback();
                deviceManager.startPlayback(newPBtime);
            }else{
                deviceManager.registerPlaybackAuthority(this.site, this);
            }
            this.bEverClick = true;
        }catch (Exception e){
            e.printStackTrace();
        }

        // After a successful pick bEverClick is true, so this closes the panel.
        this.ToggleOperationView();
    }

    @Override
    public void onPreButtonClick(View itemView){
        this.deviceManager.getEventListPrePage();
    }

    @Override
    public void onNextButtonClick(View itemView){
        this.deviceManager.getEventListNextPage();
    }
    // end of Part1
    //////////////////////////////////////////////////////////////////////////

    public void ShowEvenList(Object eventList){
        // Opens the panel if it is closed. Only the event panel receives the data; with a time
        // selector panel the list is only stored.
        this.eventList = (JSONArray) eventList;

        if(!this.IsShowOperationPanel())
            this.ToggleOperationView();

        if(this.opetationFragment instanceof SlidingPBEventListFragment) {
            ((SlidingPBEventListFragment)this.opetationFragment).updateData(this.eventList);
        }
    }
    //////////////////////////////////////////////////////////////////////////
    // Relative functions about TimeSelectorFragment
    // Part1: interface to work with fragment
    public void SetSelectPBTime(Long pbTime){
        // Stores the time in the intent and sets RESULT_PLAYBACK_CHANGETIME, so the calling screen
        // gets the chosen time back.
        this.pbSelectTime = pbTime;

        Intent intent = getIntent();
        Bundle pbBundle  = intent.getExtras();
        pbBundle.putLong("PlaybackTime", pbTime);
        intent.putExtras(pbBundle);

        setResult(RESULT_PLAYBACK_CHANGETIME, this.getIntent());
    }

    @Override
    public void onClickPlayBtn(Long pbTime){
        // Stops before starting again. The clock value is reset so the first new time shows, and
        // the owner is cleared so the next channel to report claims the clock.
        deviceManager.stopPlayback();
        dateForText.setTime(0);
        SetSelectPBTime(pbTime);
        deviceManager.startPlayback(this.pbSelectTime);
        ToggleOperationView();
        PlaybackViewActivity.gettimech = -1;
    }

    // end of Part1
    //////////////////////////////////////////////////////////////////////////

    private void onGetPBAuthority(){
        // Runs when authority is granted. Playback starts at the stored time, and the panel closes
        // if it is still open.
        deviceManager.startPlayback(this.pbSelectTime);
        if(this.IsShowOperationPanel())
            ToggleOperationView();
    }

    /**
     * Only logs the returned Code, or the raw response if it is not valid JSON.
     */
    public void onUnregsiterPBkAuthority(String response){
        try {
            JSONObject json = new JSONObject(response);
            DebugMessage.getInstance().debug("Unregister PB Key : " + json.getString("Code"), DebugMessage.DEBUG_HTTP_CMD);
        }catch(JSONException e){
            DebugMessage.getInstance().debug("Unregister PB Key : " + response, DebugMessage.DEBUG_HTTP_CMD);
        }
    }

    /**
     * A response whose Code is not "Success" is ignored. Start_Time and End_Time are read as
     * strings and parsed as longs. A range whose end is not after its start shows the panel's no
     * data message instead.
     */
    private void onGetPbTime(String response){
        try {
            JSONObject json = new JSONObject(response);
            if(!json.getString("Code").equals("Success")) return;

            long tStart = Long.parseLong(json.getString("Start_Time"));
            long tEnd = Long.parseLong(json.getString("End_Time"));
            if(tEnd > tStart)
                SetPbTimeInfo(tStart, tEnd);
            else if(this.opetationFragment instanceof SlidingPBTimeSelectorFragment){
                ((SlidingPBTimeSelectorFragment)this.opetationFragment).showPBNoDataMessage();
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On "Success" the page controller starts the streams. Any other code shows the response's Msg
     * in an alert through the handler.
     */
    public void onGetStartPb(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.getString("Code").equals("Success")) {
                DebugMessage.getInstance().debug("Play PB success", DebugMessage.DEBUG_HTTP_CMD);
                pageController.startStream();
            } else {
                sendFailMessageToUI(json.getString("Msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the loading dialog first. EventList is read as a string and parsed into a JSONArray.
     * An empty list becomes an alert with the no data text; otherwise the list goes to
     * ShowEvenList through the handler.
     */
    public void onGetEventlist(String response) {
        closeLoading();
        try {
            JSONObject json = new JSONObject(response);
            if (json.getString("Code").equals("Success")) {
                DebugMessage.getInstance().debug(json.getString("Msg"), DebugMessage.DEBUG_HTTP_CMD);
                JSONArray eventlist = new JSONArray(json.getString("EventList"));
                if (eventlist.length() == 0) {
                    sendFailMessageToUI(getResources().getString(R.string.Text_No_EventList_Data));
                } else {
                    Message m = new Message();
                    m.what = PlaybackViewActivity.HANDLER_UPDATE_EVENT_LIST;
                    m.obj = eventlist;
                    uiHandler.sendMessage(m);
                }
            } else {
                sendFailMessageToUI(json.getString("Msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before the options menu exists.
     */
    public void ShowSnapshotBtn(int visible){
        if(optionMenu != null) {
            MenuItem item = optionMenu.findItem(R.id.action_snapshot);
            item.setVisible(visible == View.VISIBLE);
        }
    }

    public Boolean IsShowOperationPanel(){
        Fragment fragment = this.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        return fragment != null;
    }

    //callback from device manager-------------------------------------------------------------
    @Override
    public void onCmdSuccess(int cmdName, String response) {
        // Called by DeviceManager. The playback time and the event list pass their results
        // through the handler, because the UI may only be changed on the main thread.
        closeLoading();
        // REG_AUTH and START_PB are handled at once on the calling thread. GET_PB_TIME is posted
        // to the handler, and GET_EVENT_LIST is posted inside onGetEventlist.
        switch (cmdName){
            case UNREG_AUTH:
                onUnregsiterPBkAuthority(response);
                break;
            case REG_AUTH:
                this.onGetPBAuthority();
                break;
            case GET_PB_TIME:
                Message m = new Message();
                m.what = PlaybackViewActivity.HANDLER_GET_PB_TIME;
                m.obj = response;
                uiHandler.sendMessage(m);
                break;
            case START_PB:
                onGetStartPb(response);
                break;
            case GET_EVENT_LIST:
                onGetEventlist(response);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCmdFail(int cmdName) {
        closeLoading();
        if(cmdName == GET_PB_TIME)
            uiHandler.sendEmptyMessage(PlaybackViewActivity.HANDLER_GET_PB_TIME_FAILED);
        else if(cmdName == REG_AUTH)
            uiHandler.sendEmptyMessage(PlaybackViewActivity.HANDLER_REG_AUTH_FAILED);
        else
            uiHandler.sendEmptyMessage(PlaybackViewActivity.HANDLER_OPERATION_FAILED);
    }

    /**
     * Acts only in normal mode with the time selector panel.
     */
    private void onGetPBTimeFailedMessage(){
        if(this.bPBnormalMode){
            if(this.opetationFragment instanceof SlidingPBTimeSelectorFragment){
                ((SlidingPBTimeSelectorFragment)this.opetationFragment).showGetPBtimeFailedMessage();
            }
        }
    }

    //end of callback--------------------------------------------------------------------------

    //UI Hanlder
    private void sendFailMessageToUI(String msg){
        Message m = new Message();
        m.what = PlaybackViewActivity.HANDLER_SHOW_FAILED_MESSAGE;
        m.obj = msg;
        uiHandler.sendMessage(m);
    }

    private void showFailedMessageDialog() {
        this.ShowAlertDialog(ErrorDefine.getInstance().getErrorMsg(ErrorDefine.ErrorEnum.ERROR_NON_SUCCESS.ordinal()), false);
    }

    private void showFailRegAuthDialog() {
        this.ShowAlertDialog(getResources().getString(R.string.Text_Fail_Register_PB), true);
    }

    /**
     * When bExit is true, OK also finishes the activity. An exception thrown while showing the
     * dialog is logged and ignored.
     */
    private void ShowAlertDialog(String msg, final boolean bExit) {
        AlertDialog.Builder altdg = new AlertDialog.Builder(this);
        altdg.setTitle(getResources().getString(R.string.app_name));
        altdg.setMessage(msg);
        altdg.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(bExit) {
                    PlaybackViewActivity.this.finish();
                }
            }
        });
        try {
            altdg.show();
        }catch (Exception e){
            DebugMessage.getInstance().debug(e.toString(), DebugMessage.DEBUG_EXCEPTION);
        }
    }
    //end of UI handler

    public void showLoading(){
        // The dialog is built once, indeterminate and cancelable, and later calls show that same
        // dialog again.
        if(this.loadingDialog == null)
            this.loadingDialog = android.app.ProgressDialog.show(this,"",
                    this.getResources().getText(R.string.Text_Loading),true,true);

        this.loadingDialog.show();
    }

    public void closeLoading(){
        // Does nothing if loading was never shown; errors while dismissing are logged.
        if(this.loadingDialog == null) return;
        try {
            if(this.loadingDialog.isShowing())
                this.loadingDialog.dismiss();
        }catch (Exception e) {
            DebugMessage.getInstance().debug(e.toString(), DebugMessage.DEBUG_EXCEPTION);
        }
    }

    @Override
    public void LayoutChanged(int mode) {
        Message message = new Message();
        switch(mode){
            case PAGE_INIT_OK:
                message.what = PlaybackViewActivity.HANDLER_INIT_PAGE_CONTENTS;
                break;
            case SPLIT_MODE_CHANGED:
                message.what = PlaybackViewActivity.HANDLER_UPDATE_PAGE_UI;
                break;
            default:
                message.what = PlaybackViewActivity.HANDLER_UPDATE_PAGE_INFO;
                break;
        }

        this.uiHandler.sendMessage(message);
    }

    @Override
    public void updateTime(int channelIdx, long time) {
        Message m = new Message();
        m.what = PlaybackViewActivity.HANDLER_UPDATE_PB_PLAYING_TIME;
        m.obj = time;
        m.arg1 = channelIdx;
        this.uiHandler.sendMessage(m);
    }
}

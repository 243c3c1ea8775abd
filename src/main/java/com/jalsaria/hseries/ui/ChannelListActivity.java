/*
 * Lists the channels of one bookmarked site and hands the user's choice back to the activity that
 * started it. onCreate looks up the bookmark and starts a login through DeviceManager, and this
 * activity receives the callbacks: login, then account authority, then camera info, then stream
 * info. Failures are posted to ChannelListUIHandler, which shows an exit dialog. When stream info
 * arrives, initUI parses the two JSON responses, using one of two layouts, into chList and the
 * adapter, which hold one entry per channel in index order. Row taps, Select All and Clear All
 * each put extras on the launching intent, set a result code and finish.
 */
package com.jalsaria.hseries.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.hseries.ui.controller.DeviceManager;
import com.jalsaria.hseries.ui.model.ChannelInfo;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.DynaLoginInfo;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.BookmarkHelper;
import com.jalsaria.utils.SegmentedButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelListActivity extends Activity implements DeviceManager.IDeviceLoginCallback
{
	/**
	 * Result codes sent back with setResult; the values 1 to 4 stay clear of RESULT_CANCELED (0)
	 * and RESULT_OK (-1), so the caller can tell them apart.
	 */
	public final static int RESULT_BACKED = 1;
	public final static int RESULT_SELECTED = 2;
	public final static int RESULT_SELECTALL = 3;
	public final static int RESULT_CLEARALL = 4;	//clear all this site channels
	
	/**
	 * Message codes for ChannelListUIHandler; LOGIN_FAILED and OPERATION_FAILED both lead to the
	 * exit dialog, with the error code carried in arg1.
	 */
	public static final int HANDLER_LOGIN_FAILED = 1;
	public static final int HANDLER_INIT_CONTENTS = 2;
	public static final int HANDLER_OPERATION_FAILED = -1;
	
	private ListView chListView;
	private ChannelAdapter listAdapter;
	private Handler uiHandler;
	private DynaLoginInfo loginInfo;
	/**
	 * Filled in the same order as listAdapter, so a row position, a segmented button tag and a
	 * chList index all name the same channel.
	 */
	private ArrayList<ChannelInfo> chList = new ArrayList<ChannelInfo>();
	private JSONObject jsCameraInfo;
	private JSONObject jsStreamInfo;
	private JSONObject jsAccountAuthorityInfo;
	private BookmarkHelper bh = null;
	private int chIdx = -1;
	private BookmarkData siteInfo;
	private ProgressDialog loadingDialog = null;
	/**
	 * Assigned in initUI after parsing; every row's segmented button shares this one listener and
	 * finds its row from the button tag.
	 */
	private SegmentedButton.OnClickListenerSegmentedButton OnSegmentedBtnClick = null;
	/**
	 * Alpha for dimmed rows, meaning disabled channels or channels already in live view, and for
	 * selectable rows.
	 */
	private float disableTransparency = 0.6f;
	private float enableTransparency = 1.0f;
	
	private Button SelectAllBtn;
	private Button ClearAllBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_list_activity);
		chListView = (ListView)findViewById(R.id.channel_list);
		
		// Shown before the extras check, so even the early finish for missing extras passes
		// through onDestroy, which dismisses it.
		showLoading();
	
		Bundle b = getIntent().getExtras();
		if (b == null)
		{			
			finish();
			return;
		}
		
		// getLong returns 0 when the key is absent, and that value is still used to look up the
		// bookmark.
		Long rid = b.getLong("rID");
		bh = new BookmarkHelper(ChannelListActivity.this);
		siteInfo = bh.getBookmark(rid);
		uiHandler = new ChannelListUIHandler(this);
		// Starts the callback chain that ends in initUI or in the exit dialog; uiHandler is
		// created first because the failure callbacks post to it.
		DeviceManager.getInstance().loginDevice(siteInfo, this);
		
		SelectAllBtn = (Button)findViewById(R.id.select_all_btn);	
		SelectAllBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				selectAllChannel(siteInfo.getRID());
			}		
		});
		
		ClearAllBtn = (Button)findViewById(R.id.clear_all_btn);	
		ClearAllBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				clearAllThisSite(siteInfo.getRID());
			}		
		});
		// Starts empty; the parse methods add to it, and initUI attaches it to the list view.
		listAdapter = new ChannelAdapter(this, android.R.layout.simple_list_item_1);
	}
	
	@Override
	protected void onDestroy()
	{
		closeLoading();
		// bh is still null when onCreate returned early for missing extras.
		if (bh != null)
			bh.close();
		
		super.onDestroy();
	}
	
	/**
	 * Builds one ChannelInfo per channel from a camera list plus main and sub stream arrays
	 * indexed by channel. Channel i matches a camera whose Channel equals "CH" + i, ignoring case,
	 * and the camera cursor moves only after a match, so cameras are found only when listed in
	 * ascending channel order. Returns false when either response has Code "Error"; missing keys
	 * throw JSONException instead.
	 */
	private boolean parseCameraInfo() throws JSONException
	{
		JSONObject jsCamera = null;
		String strCameraCH = "";
		int jsCameraIdx = 0;
		
		if (jsCameraInfo.getString("Code").equals("Error") || jsStreamInfo.getString("Code").equals("Error"))
			return false;
		
		JSONArray jsArrayCamera = jsCameraInfo.getJSONArray("camera");
		JSONArray jsArrayMainStream = jsStreamInfo.getJSONArray("Main_Stream");
		JSONArray jsArraySubStream = jsStreamInfo.getJSONArray("Sub_Stream");
		
		// check if first index has camera information
		if (jsArrayCamera.length() > 0)
		{
			// Primes the cursor with the first camera; with an empty array strCameraCH stays empty
			// and every channel gets a placeholder.
			jsCamera = jsArrayCamera.getJSONObject(0);
			strCameraCH = jsCamera.getString("Channel");
			jsCameraIdx++;
		}

		for (int i = 0; i < loginInfo.getChannelNum(); i++)
		{
			ChannelInfo channelInfo = null;
			
			if (strCameraCH.equalsIgnoreCase("CH" + i))
			{
				// The stream arrays are read by channel number, not by camera position.
				JSONObject jsStreamMain = jsArrayMainStream.getJSONObject(i);
				JSONObject jsStreamSub = jsArraySubStream.getJSONObject(i);
				int streamType = 0;
	
				double mainBPS = Double.parseDouble(jsStreamMain.getString("BITRATE"));
				double subBPS = Double.parseDouble(jsStreamSub.getString("BITRATE"));

				// Example: main BITRATE 4096 and sub 0 give stream type 0; both nonzero give 2. A
				// non-numeric BITRATE throws NumberFormatException, which the catch in initUI
				// treats as failure.
				if (mainBPS != 0 && subBPS != 0)
					streamType = 2;
				else if (subBPS != 0)
					streamType = 1;
				else if (mainBPS != 0)
					streamType = 0;
				else
					// none of stream is available
					streamType = 3;

				// State "Y" marks the channel enabled, which decides whether its row can be
				// tapped.
				channelInfo = new ChannelInfo(i, jsCamera.getString("Name"),
						jsCamera.getString("IP"), (jsCamera.getString("State").equals("Y") ? true : false),
						jsCamera.getString("StreamPort"), jsCamera.getString("Model"),
						jsCamera.getString("Account"), jsCamera.getString("Password"),
						jsCamera.getString("ManaPort"), jsCamera.getString("NVR_CH"), streamType);
				
				// With no cameras left, strCameraCH keeps the value just matched, which cannot
				// equal "CH" + i for any later i.
				if (jsArrayCamera.length() > jsCameraIdx)
				{
					jsCamera = jsArrayCamera.getJSONObject(jsCameraIdx);
					strCameraCH = jsCamera.getString("Channel");
					jsCameraIdx++;
				}
			}
			else
			{
				// Placeholder for a channel without a camera; the name counts from 1, so index 0
				// shows CH1, and enable false with type 3 keeps the row dimmed and untappable.
				channelInfo = new ChannelInfo(i, "CH" + (i + 1), "Not Set", false,
						"null", "null", "null", "null", "null", "null", 3);
			}

			chList.add(channelInfo);
			listAdapter.add(channelInfo);
		}
		
		return true;
	}
	
	/**
	 * Reads a layout where settings are keyed per channel as "CH<i>-Main" and "CH<i>-Dual" and
	 * alive channels are listed by index. Always returns true; a malformed response surfaces as
	 * JSONException.
	 */
	private boolean parseVMSCameraInfo() throws JSONException
	{
		JSONObject jsCameraConnectInfo = jsCameraInfo.getJSONObject("Camera_Connect_Setting").getJSONObject("Camera_Connect_Info");
		JSONArray jsAliveChInfo = jsStreamInfo.getJSONArray("Alive_Channel");

		for (int i = 0; i < loginInfo.getChannelNum(); i++)
		{
			ChannelInfo channelInfo = null;
			boolean main = false, dual = false, isAlive = false;
			int streamType = 0;
			// This local jsStreamInfo hides the field of the same name inside the loop and holds
			// whichever per-channel object supplies the channel's details.
			JSONObject jsObjMain = null, jsObjDual = null, jsStreamInfo = null;

			if (jsCameraConnectInfo.has("CH" + i +"-Main"))
				jsObjMain = jsCameraConnectInfo.getJSONObject("CH" + i + "-Main");
			
			jsStreamInfo = jsObjMain;

			// the dual stream settings take precedence when present
			if (jsCameraConnectInfo.has("CH" + i +"-Dual"))
			{
				jsObjDual = jsCameraConnectInfo.getJSONObject("CH" + i + "-Dual");
				jsStreamInfo = jsObjDual;
			}
			
			// Example: CH2-Main with Activated 1 and CH2-Dual with Activated 0 give main only,
			// stream type 0, yet the title, host and ports still come from the Dual object.
			main = (jsObjMain != null && jsObjMain.getInt("Activated") != 0) ? true : false;
			dual = (jsObjDual != null && jsObjDual.getInt("Activated") != 0) ? true : false;
			
			if (main && dual)
				streamType = 2;
			else if (dual)
				streamType = 1;
			else if (main)
				streamType = 0;
			else
				// none of stream is available
				streamType = 3;
			
			// Example: Alive_Channel [0, 2] marks channels 0 and 2 enabled, provided each has an
			// activated stream.
			if (streamType != 3)
			{
				for (int j = 0; j < jsAliveChInfo.length(); j++)
					if (jsAliveChInfo.getInt(j) == i)
					{
						isAlive = true;
						break;
					}

				channelInfo = new ChannelInfo(
						i, 
						jsStreamInfo.getString("Title"),
						jsStreamInfo.getString("Host"), 				// IP
						isAlive,
						jsStreamInfo.getString("Rtsp_Port"),
						jsStreamInfo.getString("Model"), 
						jsStreamInfo.getString("Account"),
						jsStreamInfo.getString("Password"),
						jsStreamInfo.getString("Mge_Port"),
						jsStreamInfo.getString("Nvrch"),
						streamType					// stream type
					);
			}
			else
			{
				// Same placeholder as in parseCameraInfo, used when neither stream is activated.
				channelInfo = new ChannelInfo(i, "CH" + (i + 1), "Not Set", false, "null",
						"null", "null", "null", "null", "null", 3);
			}

			chList.add(channelInfo);
			listAdapter.add(channelInfo);
		}
		
		return true;
	}
	
	/**
	 * Runs on the handler after stream info arrives. It picks the parser by whether camera info
	 * has Camera_Connect_Setting, and on failure shows a toast and finishes with RESULT_BACKED.
	 */
	public void initUI()
	{
		boolean backToPrevActivity = false;
		
		// The loading dialog is closed on both outcomes.
		closeLoading();
		
		try
		{
			// A parse exception, or a response that could not be read, counts as a failure too.
			if (jsCameraInfo.has("Camera_Connect_Setting"))
				backToPrevActivity = !parseVMSCameraInfo();
			else
				backToPrevActivity = !parseCameraInfo();
		}
		catch (Exception e)
		{
			DebugMessage.getInstance().debug("exception happens = " + e, DebugMessage.DEBUG_EXCEPTION);
			backToPrevActivity = true;
		}
		
		if (backToPrevActivity)
		{
			Toast.makeText(ChannelListActivity.this, getResources().getText(R.string.Text_err_msg_4), Toast.LENGTH_LONG).show();
			setResult(RESULT_BACKED);
			finish();
			return;
		}

		// Comes after parsing, because the adapter is filled by the parse methods.
		refreshListView();
		
		/**initialize the segmented button listener */
		OnSegmentedBtnClick = new SegmentedButton.OnClickListenerSegmentedButton()
		{
			@Override
			public void onClick(View view, int which)
			{
				// The tag holds the row position set in getView; the range check keeps a bad tag
				// from indexing past chList.
				int idx = (Integer)view.getTag();

				if (idx >= 0 && idx < chList.size())
				{
					// The left segment selects main only; any other segment stores 2, so sub selection
					// keeps both streams rather than sub only.
					chList.get(idx).setStreamType((SegmentedButton.LEFT_ON == which) ? 0 : 2);
				}
			}
		};
	}
	
	private void clearAllThisSite(Long rid)
	{
		Intent i = getIntent();
		Bundle b = i.getExtras();
		// Extras are non-null here because onCreate finishes when they are missing. getExtras
		// returns a copy, so the edited bundle must be put back with putExtras.
		b.putLong("RID", rid);
		i.putExtras(b);
		
		setResult(RESULT_CLEARALL, i);
		finish();
		
	}
	
	/**
	 * Returns every channel so the caller can open all of them, unless none is left to add.
	 * Example: with 4 channels, 1 disabled and 3 enabled already in live view, 1 + 3 equals 4, so
	 * the method returns and the activity stays open.
	 */
	private void selectAllChannel(Long rid)
	{
		int disabledCH = 0;
		int inLiveViewCH = 0;

		for (int i = 0; i < chList.size(); i++)
		{
			ChannelInfo chInfo = chList.get(i);
			if (chInfo.isEnable() && DeviceManager.getInstance().containsChannelInLiveView(chInfo, siteInfo.getRID()))
			{
				inLiveViewCH++;
			}
			else if (!chInfo.isEnable())
				disabledCH++;
		}
				
		if ((inLiveViewCH + disabledCH) == chList.size())
			return;
		
		Intent i = getIntent();
		Bundle b = i.getExtras();
		b.putLong("RID", rid);
		b.putString("RealIP", siteInfo.getStreamURI());
		b.putInt("RTSPPORT", siteInfo.getRtsp_port());
		
		// The whole list is sent, including disabled channels and those already shown; ChannelInfo
		// has to be Parcelable for this call.
		i.putParcelableArrayListExtra("ChannelList", chList);
		i.putExtras(b);
		
		setResult(RESULT_SELECTALL, i);
		finish();
		
	}
	
	/**
	 * index must be a valid chList index; getView passes the row position, and streamType is the
	 * segmented button's selection at tap time.
	 */
	private void startLive(int index, int streamType)
	{
		Intent i = getIntent();
		Bundle b = i.getExtras();
		b.putInt("ChIdx", index);
		b.putString("ChName", chList.get(index).getName());
		b.putInt("StreamType", streamType);
		b.putString("RealIP", siteInfo.getStreamURI());
		b.putInt("RTSPPORT", siteInfo.getRtsp_port());
		i.putExtras(b);
		setResult(RESULT_SELECTED, i);
		finish();
		
	}
	
	/**
	 * Back reports RESULT_BACKED and cancel reports the platform RESULT_CANCELED; neither adds
	 * extras.
	 */
	public void onClickBackBtn(View view)
	{
		setResult(RESULT_BACKED);
		finish();
	}
	
	public void  onClickCancelBtn(View view)
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * The adapter is attached only here, once parsing has filled it, and the rows are then redrawn
	 * from its items.
	 */
	private void refreshListView()
	{
		chListView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The dialog is created once, indeterminate and cancelable, and reused on later calls;
	 * closeLoading resets the grey background.
	 */
	public void showLoading()
	{
		chListView.setBackgroundResource(R.color.gray);
		
		if (loadingDialog == null)
			loadingDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Loading), true, true);
		
		loadingDialog.show();
	}
	
	/**
	 * Does nothing if the dialog was never created; any exception while dismissing is logged
	 * instead of reaching the caller, which includes onDestroy.
	 */
	public void closeLoading()
	{
		if (loadingDialog == null)
			return;
		
		try
		{
			chListView.setBackgroundResource(R.color.transparent);
			
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();
		}
		catch (Exception e)
		{
			DebugMessage.getInstance().debug(e.toString(), DebugMessage.DEBUG_EXCEPTION);
		}
	}

	/**
	 * Once the account authority is stored, asks DeviceManager for the site's camera information.
	 */
	@Override
	public void onLoginAccountSuccess(BookmarkData bData, DynaLoginInfo drInfo)
	{
		DeviceManager.getInstance().getCameraInfo(bData);
	}

	/**
	 * Reported as a login failure with the generic ERROR_NON_SUCCESS ordinal, which ErrorDefine
	 * turns into a message.
	 */
	@Override
	public void onLoginAccountFailed(BookmarkData bData, DynaLoginInfo drInfo)
	{
		Message msg = new Message();
		msg.what = HANDLER_LOGIN_FAILED;
		msg.arg1 = ErrorDefine.ErrorEnum.ERROR_NON_SUCCESS.ordinal();
		
		uiHandler.sendMessage(msg);
	}
	
	/**
	 * Keeps the login info, whose channel count sets how many rows the parse methods build, then
	 * requests account authority.
	 */
	@Override
	public void onLoginSuccess(BookmarkData data, DynaLoginInfo info)
	{
		setLoginInfo(info);
		DeviceManager.getInstance().getAccountAuthorityInfo(data);
	}

	/**
	 * Failure callbacks post through uiHandler instead of touching views, so the dialog is shown
	 * on the thread that created the handler in onCreate.
	 */
	@Override
	public void onLoginFail(int errorCode)
	{
		Message msg = new Message();
		msg.what = HANDLER_LOGIN_FAILED;
		msg.arg1 = errorCode;
		
		uiHandler.sendMessage(msg);
	}

	/**
	 * Command failures share the login-failure message and dialog.
	 */
	@Override
	public void onCmdFail(int errorCode)
	{
		Message msg = new Message();
		msg.what = HANDLER_LOGIN_FAILED;
		msg.arg1 = errorCode;
		uiHandler.sendMessage(msg);
	}
	
	@Override
	public void onCmdFail()
	{
		Message msg = new Message();
		msg.what = HANDLER_LOGIN_FAILED;
		msg.arg1 = ErrorDefine.ErrorEnum.ERROR_NON_SUCCESS.ordinal();
		uiHandler.sendMessage(msg);
	}
	
	/**
	 * Only stores the response; nothing is drawn until stream info arrives.
	 */
	@Override
	public void onGetCameraInfo(String info)
	{
		setJsCameraInfo(info);
	}

	@Override
	public void onGetStreamInfo(String info)
	{
		setJsStreamInfo(info);
		// Camera info must already be set here, because initUI reads both responses; a failed
		// parse leaves null, which initUI reports.
		uiHandler.sendEmptyMessage(HANDLER_INIT_CONTENTS);
	}
	
	public void setLoginInfo(DynaLoginInfo info)
	{
		loginInfo = info;
	}
	
	public void setJsCameraInfo(String js)
	{
		try
		{
			jsCameraInfo = new JSONObject(js);
		}
		catch (Exception e)
		{
			jsCameraInfo = null;
			DebugMessage.getInstance().debug("exception happens = " + e, DebugMessage.DEBUG_EXCEPTION);
		}
	}
	
	public void setJsStreamInfo(String js)
	{
		try
		{
			jsStreamInfo = new JSONObject(js);
		}
		catch (Exception e)
		{
			jsStreamInfo = null;
			DebugMessage.getInstance().debug("exception happens = " + e, DebugMessage.DEBUG_EXCEPTION);
		}
	}

	/**
	 * The login info argument is passed as null because neither account path reads it.
	 */
	@Override
	public void onGetAccountAuthorityInfo(String js, BookmarkData bData)
	{
		if (setJsAccountAuthorityInfo(js))
			onLoginAccountSuccess(bData, null);
		else
			onLoginAccountFailed(bData, null);
	}
	
	/**
	 * Parses the authority response into the bookmark's account info, creating it on first use,
	 * registers it with DeviceManager under the site name and saves it to the database. Any
	 * exception from parsing or storing returns false.
	 */
	public boolean setJsAccountAuthorityInfo(String js)
	{
		try
		{
			jsAccountAuthorityInfo = new JSONObject(js);
			if(siteInfo.GetAccountInfo() == null)
				siteInfo.CreateAccountInfo();
			
			siteInfo.GetAccountInfo().parsingAccountJson(jsAccountAuthorityInfo, siteInfo);			
			DeviceManager.getInstance().PushAccountInfo(siteInfo.getName(), siteInfo.GetAccountInfo());
			DeviceManager.getInstance().saveBookmarkAccountInfoToDB();
			return true;
		}
		catch (Exception e)
		{
			DebugMessage.getInstance().debug("exception happens = " + e, DebugMessage.DEBUG_EXCEPTION);
			return false;
		}
	}
	
	/**
	 * Closes the loading dialog first so it does not sit over the error dialog.
	 */
	private void showLoginFailedMsg(int errorCode)
	{
		closeLoading();
		ShowExitAlertDialog(ErrorDefine.getInstance().getErrorMsg(errorCode));
	}
	
	/**
	 * No dialog is built for an activity that is already finishing; the OK button ends the
	 * activity with RESULT_BACKED.
	 */
	private void ShowExitAlertDialog(String message) 
    {
		if(this.isFinishing())
			return;
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {  
            public void onClick(DialogInterface dialog, int which) 
            {
               setResult(RESULT_BACKED);
               finish();
            }  
        }).show();
    }  
	
	/**
	 * Built in onCreate with no Looper argument, so it runs messages on the main thread; the weak
	 * reference means a queued message does not keep a finished activity alive.
	 */
	private static class ChannelListUIHandler extends Handler
	{
		WeakReference<ChannelListActivity> mTarget;
		
		public ChannelListUIHandler(ChannelListActivity target)
		{
			mTarget = new WeakReference<ChannelListActivity>(target);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			// The reference is cleared once the activity is collected; its messages are dropped then.
			ChannelListActivity mActivity = mTarget.get();
			if (mActivity == null)
				return;
			
			// Unknown message codes are ignored.
			switch (msg.what)
			{
				case HANDLER_LOGIN_FAILED:
				case HANDLER_OPERATION_FAILED:
					mActivity.showLoginFailedMsg(msg.arg1);
					break;
				case HANDLER_INIT_CONTENTS:
					mActivity.initUI();
					break;
			}
		}
	}
	
	///////////////////////////
	///////// List View
	///////////////////////////
	private class ChannelAdapter extends ArrayAdapter<ChannelInfo>
	{
		
		/**
		 * Rows use channel_list_item through a ViewHolder; the layout id passed to super is never
		 * inflated, because getView here does its own inflating.
		 */
		public ChannelAdapter(Context context, int textViewRsorceID)
		{
			super(context, textViewRsorceID);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			
			// A row view is inflated only when none is recycled, and its holder is stored as the
			// view tag for reuse.
			if (convertView == null)
			{
				LayoutInflater li = LayoutInflater.from(getContext());
				convertView = li.inflate(R.layout.channel_list_item, parent, false);
				
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView)convertView.findViewById(R.id.disable_ch_img);
				viewHolder.name = (TextView)convertView.findViewById(R.id.ch_name);
				viewHolder.addr = (TextView)convertView.findViewById(R.id.ch_address);
				viewHolder.segmentedBtn = (SegmentedButton)convertView.findViewById(R.id.stream_type);
				convertView.setTag(viewHolder);
			}
			
			else
			{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			// Set on every bind because it captures position, which changes when a view is
			// recycled for another row.
			convertView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					ViewHolder item = (ViewHolder)view.getTag();
					ChannelListActivity.this.startLive(position, item.segmentedBtn.getSelection());
				}
			});

			ChannelInfo chInfo = super.getItem(position);
			
			//set texts to the views
			viewHolder.name.setText(chInfo.getName());
			viewHolder.addr.setText(chInfo.getAddress());
			// The button tag carries the position read by OnSegmentedBtnClick.
			viewHolder.segmentedBtn.setTag(position);
			viewHolder.segmentedBtn.setOnClickListener(OnSegmentedBtnClick);
			viewHolder.segmentedBtn.setText(getString(R.string.Text_Main), getString(R.string.Text_Sub));
			
			if (chInfo.isEnable())
			{
				viewHolder.icon.setImageResource(R.drawable.channel_state_y);
				// Only stream type 0 selects the left, main, segment; types 1 and 2 both show the
				// right one.
				viewHolder.segmentedBtn.setSelection((chInfo.getStreamType() == 0) ? SegmentedButton.LEFT_ON
						: SegmentedButton.RIGHT_ON);
				viewHolder.segmentedBtn.setVisibility(View.VISIBLE);
				
				// A channel already in this site's live view is dimmed and its row disabled so it
				// cannot be picked again.
				if (DeviceManager.getInstance().containsChannelInLiveView(chInfo, siteInfo.getRID()))
				{
					convertView.setEnabled(false);
					
					/* change the transparency if the item is disabled */
					viewHolder.icon.setAlpha(disableTransparency);
					viewHolder.segmentedBtn.setAlpha(disableTransparency);
					convertView.setAlpha(disableTransparency);
				}
				else
				{
					convertView.setEnabled(true);
					
					/* full opacity for a selectable item */
					viewHolder.icon.setAlpha(enableTransparency);
					viewHolder.segmentedBtn.setAlpha(enableTransparency);
					convertView.setAlpha(enableTransparency);
				}
					

			}
			else
			{
				// INVISIBLE hides the stream selector of a disabled channel but keeps its space in
				// the row layout.
				viewHolder.icon.setImageResource(R.drawable.channel_state_n);
				convertView.setEnabled(false);
				viewHolder.segmentedBtn.setVisibility(View.INVISIBLE);
				
				/* change the transparency if the item is disabled */
				viewHolder.icon.setAlpha(disableTransparency);
				viewHolder.segmentedBtn.setAlpha(disableTransparency);
				convertView.setAlpha(disableTransparency);
			}
			
			return convertView;
		}
		
		public class ViewHolder
		{
			ImageView icon;
			TextView name;
			TextView addr;
			SegmentedButton segmentedBtn;
		}
 	}

}

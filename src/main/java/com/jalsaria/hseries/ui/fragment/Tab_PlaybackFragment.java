/*
 * Lets the user pick a recording site and a playback time, then starts PlaybackViewActivity for
 * it. initUI fills the site wheel from DeviceManager, sets up the PB/EVENT segmented button and
 * calls getPbWheelInfo, which logs in to the chosen site or asks it directly for its recorded time
 * range. Replies come through the DeviceManager callbacks, are posted to PBUIHandler and reach
 * onGetPbTime, which calls setPbTimeRange to store the UTC range and build or move the wheels.
 * Wheel scrolls return through onScrollFinish, update selectPbTime or selectPbEventTime and are
 * pulled back into the range, and the play or search button sends the chosen time in seconds.
 */
package com.jalsaria.hseries.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.hseries.ui.MainTabActivity;
import com.jalsaria.hseries.ui.PlaybackViewActivity;
import com.jalsaria.hseries.ui.R;
import com.jalsaria.hseries.ui.controller.DeviceManager;
import com.jalsaria.interfaces.IWheelViewCallback;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.DynaLoginInfo;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.SegmentedButton;
import com.jalsaria.utils.wheel.AbstractWheelTextAdapter;
import com.jalsaria.utils.wheel.ArrayWheelAdapter;
import com.jalsaria.utils.wheel.NumericWheelAdapter;
import com.jalsaria.utils.wheel.OnWheelChangedListener;
import com.jalsaria.view.WheelView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the wheel scroll callback and the DeviceManager command and login callbacks, so it is
 * the listener passed to each wheel and to both kinds of DeviceManager request it makes.
 */
public class Tab_PlaybackFragment extends Fragment implements
		IWheelViewCallback, DeviceManager.IPBCmdCallback, DeviceManager.IDeviceLoginCallback {
	/**
	 * Set in onAttach; used as the Context for adapters and intents and as the activity that
	 * receives the playback result.
	 */
	private MainTabActivity parent;
	private LinearLayout loadingView;
	private TextView alertMsgView;
	/**
	 * RID of the selected site; it starts at the Java default of 0 and is replaced by the first
	 * site's RID in initSiteWheel when no listed site has it.
	 */
	private long curPbSiteRID;

	private WheelView siteWheel;
	private TextView pbTimeRangeStartView;
	private TextView pbTimeRangeEndView;
	private WheelView pbDayWheel;
	private WheelView pbHourWheel;
	private WheelView pbMinWheel;
	private WheelView pbAmPmWheel;
	private WheelView eventYearWheel;
	private WheelView eventMonthWheel;
	private WheelView eventDayWheel;

	private Button playBtn;
	private Button searchBtn;
	private SegmentedButton pbSegmentBtn;
	private LinearLayout eventTimeSelector;
	private LinearLayout pbTimeSelector;
	private ProgressDialog loadingDialog = null;

	// real time date
	private Calendar pbCalendar;
	/**
	 * Bounds of the site's recorded range in UTC, set by setPbTimeRange; selections on both wheel
	 * sets are clamped back between them.
	 */
	private Calendar startWheelDate;
	private Calendar endWheelDate;
	/**
	 * Time chosen on the PB wheels, sent as PlaybackTime.
	 */
	private Calendar selectPbTime;
	/**
	 * Date chosen on the EVENT wheels at 00:00:00, sent as SearchTime.
	 */
	private Calendar selectPbEventTime;

	/**
	 * RIDs in the same order as the site wheel items, so a wheel index maps straight to a site.
	 */
	private ArrayList<Long> rIDs = new ArrayList<Long>();
	/**
	 * False until a time range has been shown, so the first roll to the end time jumps and later
	 * ones animate; reset in onDestroyView.
	 */
	private Boolean bEverShowPBWheel = false;

	private DeviceManager deviceManager = DeviceManager.getInstance();
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * callback results posted here are handled on that thread.
	 */
	private Handler uiHandler = new PBUIHandler(this);
	/**
	 * Message codes for uiHandler; HANDLER_ACCOUNT_AUTHORITY and HANDLER_OPERATION_FAILED both end
	 * in an alert through onGetOperationFailedMessage.
	 */
	public final static int HANDLER_GET_PB_TIME = 1;
	public final static int HANDLER_ACCOUNT_AUTHORITY = 2;
	public static final int HANDLER_OPERATION_FAILED = -1;

	/**
	 * Switched to UTC in initUI, so range text and log lines show the device times without a local
	 * offset.
	 */
	DateFormat debugTextUTC_DateFormat = DateFormat.getDateTimeInstance();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be MainTabActivity; any other activity throws
		// ClassCastException here.
		parent = (MainTabActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_playback, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initUI(view);

	}

	@Override
	public void onDestroyView() {
		// Cleared so the next view starts like a fresh one: a null pbCalendar makes
		// setPbWheelInfoState build the PB wheels again, and the first roll is not animated.
		bEverShowPBWheel = false;
		pbCalendar = null;
		super.onDestroyView();
	}

	private void initUI(View view) {
		siteWheel = (WheelView) view.findViewById(R.id.siteWheel);
		pbTimeRangeStartView = (TextView) view
				.findViewById(R.id.PBTimeRangeStart);
		pbTimeRangeEndView = (TextView) view.findViewById(R.id.PBTimeRangeEnd);
		pbDayWheel = (WheelView) view.findViewById(R.id.pbDay);
		pbHourWheel = (WheelView) view.findViewById(R.id.pbHour);
		pbMinWheel = (WheelView) view.findViewById(R.id.pbMin);
		pbAmPmWheel = (WheelView) view.findViewById(R.id.pbAmPm);

		eventYearWheel = (WheelView) view.findViewById(R.id.eventYear);
		eventMonthWheel = (WheelView) view.findViewById(R.id.eventMonth);
		eventDayWheel = (WheelView) view.findViewById(R.id.eventDay);

		pbTimeSelector = (LinearLayout) view.findViewById(R.id.pbTimeSelector);
		playBtn = (Button) view.findViewById(R.id.playBtn);

		eventTimeSelector = (LinearLayout) view
				.findViewById(R.id.eventTimeSelector);
		searchBtn = (Button) view.findViewById(R.id.searchBtn);

		loadingView = (LinearLayout) view.findViewById(R.id.loadingView);
		alertMsgView = (TextView) view.findViewById(R.id.alertMsg);

		playBtn.setOnClickListener(BtnClick);
		searchBtn.setOnClickListener(BtnClick);

		debugTextUTC_DateFormat.setTimeZone(java.util.TimeZone
				.getTimeZone("UTC"));

		// Order matters: the site wheel fills rIDs and curPbSiteRID, and pbSegmentBtn must exist,
		// before getPbWheelInfo reads both.
		initSiteWheel();
		initSegmentBtn();

		getPbWheelInfo();
	}

	private void initSiteWheel() {
		rIDs.clear();
		// With no devices rIDs stays empty, so getPbWheelInfo finds no site and only hides the
		// selectors.
		if (deviceManager.isNoDevice())
			return;

		Collection<BookmarkData> allDevices = deviceManager.getAllDevices();
		ArrayList<String> nameList = new ArrayList<String>();
		for (BookmarkData data : allDevices) {
			rIDs.add(data.getRID());
			nameList.add(data.getName());
		}

		// Shows as many rows as there are sites.
		siteWheel.setVisibleItems(rIDs.size());
		siteWheel.setWheelBackground(R.drawable.wheel_bg_holo);
		siteWheel.setWheelForeground(R.drawable.wheel_val_holo);
		SiteWheelAdapter adapter = new SiteWheelAdapter(parent,
				nameList.toArray());
		siteWheel.setViewAdapter(adapter);

		if (!rIDs.contains(curPbSiteRID)) {
			// Fall back to the first site when the current one is gone
			curPbSiteRID = rIDs.get(0);
			siteWheel.setCurrentItem(0);
		} else {
			int cur_pos = rIDs.indexOf((Long)curPbSiteRID);
			if (cur_pos != -1)
				siteWheel.setCurrentItem(cur_pos);
		}

		// Key 0 routes this wheel's scroll ends to onScrollSite through onScrollFinish.
		siteWheel.setScrollCallback(this, 0);
	}

	private void initSegmentBtn() {
		// Looked up in the activity's view rather than the fragment's, so the control lives in the
		// host layout.
		pbSegmentBtn = (SegmentedButton) parent.findViewById(R.id.segmented);
		pbSegmentBtn.setText(getString(R.string.Text_playback_PB),
				getString(R.string.Text_playback_EVENT));
		// PB mode is selected at start.
		pbSegmentBtn.setSelection(SegmentedButton.LEFT_ON);
		pbSegmentBtn
				.setOnClickListener(new SegmentedButton.OnClickListenerSegmentedButton() {
					public void onClick(View v, int position) {
						// The range views become visible only in setPbTimeRange, so before a range
						// is loaded a tap hides both selectors instead of showing empty wheels.
						Boolean bShowTimePallet = true;
						int visibility = pbTimeRangeStartView.getVisibility();
						if (visibility != View.VISIBLE) {
							bShowTimePallet = false;
						}
						int pbTimeSeltorVisibility;
						int eventTimeSeltorVisibility;

						if (bShowTimePallet) {
							switch (position) {
							// PB
							case SegmentedButton.LEFT_ON:
								pbTimeSeltorVisibility = View.VISIBLE;
								eventTimeSeltorVisibility = View.GONE;
								break;
							// EVENT
							default:
								pbTimeSeltorVisibility = View.GONE;
								eventTimeSeltorVisibility = View.VISIBLE;
								break;
							}
						} else {
							pbTimeSeltorVisibility = View.GONE;
							eventTimeSeltorVisibility = View.GONE;
						}
						// Each button follows its selector: play goes with PB, search with EVENT.
						pbTimeSelector.setVisibility(pbTimeSeltorVisibility);
						playBtn.setVisibility(pbTimeSeltorVisibility);
						eventTimeSelector
								.setVisibility(eventTimeSeltorVisibility);
						searchBtn.setVisibility(eventTimeSeltorVisibility);
					}
				});
		// Hidden until setPbTimeRange shows it once a range arrives.
		pbSegmentBtn.setVisibility(View.INVISIBLE);
	}

	/**
	 * Supplies site names to siteWheel; item i is the name of the site whose RID is rIDs.get(i).
	 */
	private class SiteWheelAdapter extends AbstractWheelTextAdapter {
		String[] sites;

		protected SiteWheelAdapter(Context context, Object[] objects) {
			super(context, R.layout.site_wheel_holo_layout, 0);
			// Copies into a String[]; an element that is not a String makes Arrays.copyOf throw
			// ArrayStoreException.
			this.sites = Arrays
					.copyOf(objects, objects.length, String[].class);
			setItemTextResource(R.id.site_wheel_name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return sites.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return sites[index];
		}
	}

	/**
	 * Shared by playBtn and searchBtn; the clicked view's id decides which time goes into the
	 * bundle.
	 */
	public View.OnClickListener BtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Looks up the site selected now, whose stream address and RTSP port are passed along.
			BookmarkData data = deviceManager.getBookmarkData(curPbSiteRID);
			Intent intent = new Intent(parent, PlaybackViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("serializeBookmark", data);
			// The left segment is PB (normal playback) and any other value is EVENT mode.
			bundle.putBoolean("IsNormalMode",
					pbSegmentBtn.getSelection() == SegmentedButton.LEFT_ON ? true : false);

			bundle.putString("RealIP", data.getStreamURI());
			bundle.putInt("RTSPPORT", data.getRtsp_port());

			// Calendar times are milliseconds, and dividing by 1000 sends whole seconds, the unit
			// of the device range; for example 90500 ms becomes 90.
			if (view.getId() == R.id.playBtn)
				bundle.putLong("PlaybackTime",
						selectPbTime.getTime().getTime() / 1000);
			else
				bundle.putLong("SearchTime",
						selectPbEventTime.getTime().getTime() / 1000);

			intent.putExtras(bundle);
			// The request code tells the parent activity which result is arriving.
			parent.startActivityForResult(intent, MainTabActivity.RQC_PlLAYBACK);
		}
	};

	/**
	 * Static with a weak reference so queued messages do not keep a destroyed fragment alive; once
	 * it is collected, messages are dropped.
	 */
	private static class PBUIHandler extends Handler {
		WeakReference<Tab_PlaybackFragment> mTarget;

		PBUIHandler(Tab_PlaybackFragment tg) {
			mTarget = new WeakReference<Tab_PlaybackFragment>(tg);
		}

		@Override
		public void handleMessage(Message msg) {
			Tab_PlaybackFragment theFrag = mTarget.get();
			if (theFrag == null)
				return;

			switch (msg.what) {
			case HANDLER_GET_PB_TIME:
				// msg.obj holds the raw JSON reply set in onCmdSuccess.
				theFrag.onGetPbTime(msg.obj.toString());
				break;
			case HANDLER_OPERATION_FAILED:
				theFrag.onGetOperationFailedMessage(HANDLER_OPERATION_FAILED);
				break;
			case HANDLER_ACCOUNT_AUTHORITY:
				theFrag.onGetOperationFailedMessage(HANDLER_ACCOUNT_AUTHORITY);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * index comes from the site wheel and matches rIDs; scrolling back to the same site does
	 * nothing, while any other site hides the selectors and fetches its range.
	 */
	private void onScrollSite(int index) {
		long index_rid = rIDs.get(index);
		if (index_rid == curPbSiteRID)
			return;
		curPbSiteRID = index_rid;
		getPbWheelInfo();
	}

	/**
	 * Times are seconds since the epoch and become UTC calendars; roll_to_end moves both wheel
	 * sets to the end time, as for a fresh range, while updateSelectTime passes false to keep its
	 * own selection.
	 */
	private void setPbTimeRange(long start_time, long end_time,
			Boolean roll_to_end) {
		loadingView.setVisibility(View.GONE);

		startWheelDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		endWheelDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		startWheelDate.setTimeInMillis(start_time * 1000);
		endWheelDate.setTimeInMillis(end_time * 1000);

		String startStr = String.format("%s ~",
				debugTextUTC_DateFormat.format(startWheelDate.getTime()));
		String endStr = String.format("%s",
				debugTextUTC_DateFormat.format(endWheelDate.getTime()));

		Log.d("1212", "PB Time range = " + startStr + endStr);

		pbTimeRangeStartView.setText(startStr);
		pbTimeRangeStartView.setVisibility(View.VISIBLE);

		pbTimeRangeEndView.setText(endStr);
		pbTimeRangeEndView.setVisibility(View.VISIBLE);

		if (roll_to_end) {
			// Animated only when a range has been shown before.
			setPBTimeSelect(endWheelDate, bEverShowPBWheel);
		}

		pbSegmentBtn.setVisibility(View.VISIBLE);
		// Only the selector of the selected mode is shown.
		if (pbSegmentBtn.getSelection() == SegmentedButton.LEFT_ON) {
			pbTimeSelector.setVisibility(View.VISIBLE);
			playBtn.setVisibility(View.VISIBLE);
		} else {
			eventTimeSelector.setVisibility(View.VISIBLE);
			searchBtn.setVisibility(View.VISIBLE);
		}
		bEverShowPBWheel = true;
	}

	/**
	 * PB wheels first: setPbWheelInfoState sets pbCalendar, which initEventWheel reads when the
	 * EVENT wheels are built on first use.
	 */
	private void setPBTimeSelect(Calendar selectTime, boolean smooth) {
		setPbWheelInfoState(selectTime, smooth);
		setPbEventWheelInfo(selectTime, smooth);
	}

	/**
	 * Public entry with times in seconds; -1 for start or end leaves the range as it is, and -1
	 * for select_time leaves the wheels as they are. For example (-1, -1, t) only animates both
	 * wheel sets to t.
	 */
	public void updateSelectTime(long start_time, long end_time,
			long select_time) {

		if ((start_time != -1) && (end_time != -1)) {
			setPbTimeRange(start_time, end_time, false);
		}

		if (select_time == -1)
			return;

		Calendar selectDate = Calendar.getInstance(TimeZone
				.getTimeZone("UTC"));

		selectDate.setTimeInMillis(select_time * 1000);

		setPBTimeSelect(selectDate, true);
	}

	/**
	 * Uses ERROR_NO_PB_DATA when the site reports an empty span.
	 */
	private void showPBNoDataMessage() {
		String alertMsg = ErrorDefine.getInstance().getErrorMsg(
				ErrorDefine.ErrorEnum.ERROR_NO_PB_DATA.ordinal());
		ShowAlertMsg(alertMsg);
	}

	/**
	 * Maps a handler code to an error text; any other code leaves the text null.
	 */
	private void onGetOperationFailedMessage(int msg) {
		String alertMsg = null;
		switch (msg) {
		case HANDLER_OPERATION_FAILED:
			alertMsg = ErrorDefine.getInstance().getErrorMsg(
					ErrorDefine.ErrorEnum.ERROR_NON_SUCCESS.ordinal());
			break;
		case HANDLER_ACCOUNT_AUTHORITY:
			alertMsg = ErrorDefine.getInstance().getErrorMsg(
					ErrorDefine.ErrorEnum.ERROR_NO_SUCH_AUTHORITY.ordinal());
			break;
		default:
			break;
		}

		ShowAlertMsg(alertMsg);
	}

	/**
	 * Replaces the loading indicator with the alert text.
	 */
	private void ShowAlertMsg(String alert) {
		loadingView.setVisibility(View.GONE);

		alertMsgView.setText(alert);
		alertMsgView.setVisibility(View.VISIBLE);
	}

	/**
	 * Expects a JSON object with Code, plus Start_Time and End_Time as strings of seconds. A Code
	 * other than Success returns without touching the views; malformed JSON shows the failure
	 * alert.
	 */
	public void onGetPbTime(String response_body) {
		JSONObject jsonRtpsObject;
		String code;
		long start_time;
		long end_time;
		try {
			jsonRtpsObject = new JSONObject(response_body);
			code = jsonRtpsObject.getString("Code");
			if (!code.equals("Success"))
				return;

			start_time = Long.parseLong(jsonRtpsObject.getString("Start_Time"));
			end_time = Long.parseLong(jsonRtpsObject.getString("End_Time"));

			// A span of zero or negative length counts as no data; for example Start_Time 100 and
			// End_Time 100 show the no-data alert.
			if (end_time > start_time) {
				setPbTimeRange(start_time, end_time, true);
			} else {
				showPBNoDataMessage();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onGetOperationFailedMessage(HANDLER_OPERATION_FAILED);
		}
	}

	/**
	 * Numeric wheel adapter that labels items with two digits and colors the item equal to
	 * currentValue blue; used for the event year and day wheels.
	 */
	public class DateNumericAdapter extends NumericWheelAdapter {
		int currentItem;
		int currentValue;
		int maxValue = 0;
		int minValue = 0;

		public DateNumericAdapter(Context context, int minValue, int maxValue,
				int current) {
			super(context, minValue, maxValue);
			this.setTextSize(26);

			setRange(minValue, maxValue, current);
		}

		/**
		 * Stores the range used for labels and the highlight, then clamps current into it.
		 */
		public void setRange(int minValue, int maxValue, int current) {
			this.currentValue = current;
			this.minValue = minValue;
			this.maxValue = maxValue;
			verifyCurValue();
		}

		/**
		 * Example: min 1, max 30, current 31 gives 30; current 0 gives 1.
		 */
		private void verifyCurValue() {
			if (this.currentValue > this.maxValue) {
				this.currentValue = this.maxValue;
				return;
			} else if (this.currentValue < this.minValue)
				this.currentValue = this.minValue;
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);

			if (currentItem == currentValue) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Records the value being built before delegating, so configureTextView, when called
			// for this view, compares that value with currentValue.
			currentItem = minValue + index;
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public CharSequence getItemText(int index) {
			if (index >= 0 && index < getItemsCount()) {
				// Example: minValue 1 and index 4 give 05.
				return String.format(Locale.getDefault(), "%02d", minValue + index);
			}
			return super.getItemText(index);
		}
	}

	/**
	 * Text adapter for the month names that colors the item whose index equals currentValue blue.
	 */
	public class DateArrayAdapter extends ArrayWheelAdapter<String> {
		int currentItem;
		int currentValue;

		public DateArrayAdapter(Context context, String[] monthList,
				int current) {
			super(context, monthList);
			currentValue = current;
			this.setTextSize(26);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);

			if (currentItem == currentValue) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Anchors the day wheel on now in UTC, clamped into [d1, d2], so item 365 is that day; hour
	 * items count 1 to 12 and AM/PM items 0 and 1 match Calendar.AM and Calendar.PM.
	 */
	private void initPbTimeWheel(Calendar d1, Calendar d2) {
		pbCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		// Set pb wheel range
		if (pbCalendar.before(d1)) {
			pbCalendar = (Calendar) d1.clone();
		}
		if (pbCalendar.after(d2)) {
			pbCalendar = (Calendar) d2.clone();
		}

		// Day
		pbDayWheel.setViewAdapter(new DayArrayAdapter(parent, pbCalendar));

		// Am-pm
		ArrayWheelAdapter<String> aMPMWheelAdapter = new ArrayWheelAdapter<String>(
				parent, new String[] { "AM", "PM" });
		aMPMWheelAdapter.setItemResource(R.layout.wheel_text_item);
		aMPMWheelAdapter.setItemTextResource(R.id.text);
		pbAmPmWheel.setViewAdapter(aMPMWheelAdapter);

		// Hour
		NumericWheelAdapter hFormatWheelAdapter = new NumericWheelAdapter(
				parent, 1, 12, "%02d");
		hFormatWheelAdapter.setItemResource(R.layout.wheel_text_item);
		hFormatWheelAdapter.setItemTextResource(R.id.text);
		pbHourWheel.setViewAdapter(hFormatWheelAdapter);
		pbHourWheel.setCyclic(true);

		// Min
		NumericWheelAdapter minuteWheelAdapter = new NumericWheelAdapter(parent,
				0, 59, "%02d");
		minuteWheelAdapter.setItemResource(R.layout.wheel_text_item);
		minuteWheelAdapter.setItemTextResource(R.id.text);
		pbMinWheel.setViewAdapter(minuteWheelAdapter);
		pbMinWheel.setCyclic(true);

		// Hour item i shows i + 1, so hour 3 sits at item 2; minute items equal the minute.
		pbHourWheel.setCurrentItem(pbCalendar.get(Calendar.HOUR) - 1);
		pbMinWheel.setCurrentItem(pbCalendar.get(Calendar.MINUTE));
		pbAmPmWheel.setCurrentItem(pbCalendar.get(Calendar.AM_PM));

		// Keys 1 to 4 route these wheels to onScrollPbDay, onScrollPbHour, onScrollPbMin and
		// onScrollPbAmPm through onScrollFinish.
		pbDayWheel.setScrollCallback(this, 1);
		pbHourWheel.setScrollCallback(this, 2);
		pbMinWheel.setScrollCallback(this, 3);
		pbAmPmWheel.setScrollCallback(this, 4);
	}

	/**
	 * Resets the view for the site in curPbSiteRID and starts its range request; the outcome
	 * arrives later in onGetPbTime or as an alert through uiHandler.
	 */
	private void getPbWheelInfo() {
		pbTimeSelector.setVisibility(View.GONE);
		pbTimeRangeStartView.setVisibility(View.GONE);
		pbTimeRangeEndView.setVisibility(View.GONE);
		playBtn.setVisibility(View.GONE);

		eventTimeSelector.setVisibility(View.GONE);
		searchBtn.setVisibility(View.GONE);

		// No request is made when the site is not listed, as with no devices.
		if (!rIDs.contains((Long)curPbSiteRID))
			return;

		// Check account authority information
		BookmarkData temBookmark =  DeviceManager.getInstance().getBookmarkData(
				curPbSiteRID);
		// An account entry without playback rights stops here with an alert; a site with no
		// account entry goes ahead.
		if (DeviceManager.getInstance().GetAccountInfo(temBookmark.getName()) != null) {
			if (!DeviceManager.getInstance().GetAccountInfo(temBookmark.getName()).GetPlayback()) {
				Message msg = new Message();
				msg.what = HANDLER_ACCOUNT_AUTHORITY;
				uiHandler.sendMessage(msg);
				return;
			}
		}

		// Since the wheel not show yet, we clear the old info
		if (pbSegmentBtn.getSelection() == SegmentedButton.LEFT_ON) {
			// INVISIBLE keeps the selector's layout space while the range loads, unlike GONE.
			pbTimeSelector.setVisibility(View.INVISIBLE);
			playBtn.setVisibility(View.INVISIBLE);
		} else {
			eventTimeSelector.setVisibility(View.INVISIBLE);
			searchBtn.setVisibility(View.INVISIBLE);
		}

		// An unconnected site is logged in first, and onLoginSuccess then requests its range.
		if (!deviceManager.isConnected(curPbSiteRID)) {
			// We not connect yet
			deviceManager.loginDevice(curPbSiteRID, this);
		} else {
			deviceManager.getPBtime(curPbSiteRID, this);
		}

		alertMsgView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds 366 day items ending at the anchor calendar, each labeled with weekday and month-day,
	 * with the anchor itself shown as Today.
	 */
	public class DayArrayAdapter extends AbstractWheelTextAdapter {
		/**
		 * Days shown before the anchor; the item count is this plus one.
		 */
		private int daysCount = 365;
		Calendar calendar;

		public DayArrayAdapter(Context context, Calendar cc) {
			super(context, R.layout.time_day, 0);
			this.calendar = cc;
			setItemTextResource(R.id.time_monthday);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Items run from 0 to daysCount. Item daysCount (365) is pbCalendar's own day (offset
			// 0) and item 0 is 365 days before it, in the year before when it crosses January 1.
			int offset = -daysCount + index;
			// Clones so stepping by offset leaves the shared anchor unchanged.
			Calendar curCalendar = (Calendar) calendar.clone();
			curCalendar.add(Calendar.DAY_OF_YEAR, offset);

			View view = super.getItem(index, cachedView, parent);

			TextView weekday = (TextView) view.findViewById(R.id.time_weekday);
			// The anchor day gets no weekday; every other item shows its short weekday name in the
			// default locale.
			if (offset == 0) {
				weekday.setText("");
			} else if (offset == 1) {
				SimpleDateFormat weekFormat = new SimpleDateFormat("EEE",
						Locale.getDefault());
				String weekDay = weekFormat.format(curCalendar.getTime());
				weekday.setText(weekDay);
			} else {
				SimpleDateFormat weekFormat = new SimpleDateFormat("EEE",
						Locale.getDefault());
				String weekDay = weekFormat.format(curCalendar.getTime());
				weekday.setText(weekDay);
			}

			TextView monthday = (TextView) view
					.findViewById(R.id.time_monthday);
			if (offset == 0) {
				monthday.setText(getResources().getString(
						R.string.Text_playback_Today));
				monthday.setTextColor(0xFF0000F0);
			} else {
				SimpleDateFormat monthFormat = new SimpleDateFormat("MMM ",
						Locale.getDefault());
				// Example: the 5th of a month shows the month's short name followed by 05.
				String monthDay = monthFormat.format(curCalendar.getTime())
						+ String.format("%02d", curCalendar.get(Calendar.DATE));
				monthday.setText(monthDay);
				monthday.setTextColor(0xFF111111);
			}
			return view;
		}

		@Override
		public int getItemsCount() {
			return daysCount + 1;
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Labels are set in getItem, so the base text is empty.
			return "";
		}
	}

	/**
	 * Rebuilds the date from the anchor and steps index - 365 days, keeping the time of day; for
	 * example index 363 selects two days before pbCalendar.
	 */
	private void onScrollPbDay(int index) {
		selectPbTime.set(Calendar.YEAR, pbCalendar.get(Calendar.YEAR));
		selectPbTime.set(Calendar.MONTH, pbCalendar.get(Calendar.MONTH));
		selectPbTime.set(Calendar.DAY_OF_MONTH, pbCalendar.get(Calendar.DAY_OF_MONTH));
		selectPbTime.set(Calendar.DAY_OF_YEAR, pbCalendar.get(Calendar.DAY_OF_YEAR));
		selectPbTime.add(Calendar.DAY_OF_YEAR, index - 365);
		
		String pbTimeString = String.format("%s",
			debugTextUTC_DateFormat.format(selectPbTime.getTime()));
		Log.d("1212", "PbDay = " + pbTimeString);
		
		CheckPBvalidTime();
	}

	private void onScrollPbHour(int index) {
		// Item i means hour i + 1, with 12 becoming 0 for Calendar. Example: item 2 on a PM time
		// gives hour 3 and HOUR_OF_DAY 15; item 11 gives 0, so 12 AM is midnight and 12 PM noon.
		int hour = (pbHourWheel.getCurrentItem() + 1) % 12;
		selectPbTime.set(Calendar.HOUR, hour);
		int aM_PM = selectPbTime.get(Calendar.AM_PM);
		if (aM_PM == Calendar.PM) {
			selectPbTime.set(Calendar.HOUR_OF_DAY, hour + 12);
		} else {
			selectPbTime.set(Calendar.HOUR_OF_DAY, hour);
		}
		Log.d("1212", "Hour = " + (pbHourWheel.getCurrentItem() + 1));
		CheckPBvalidTime();
	}

	private void onScrollPbMin(int index) {
		selectPbTime.set(Calendar.MINUTE, pbMinWheel.getCurrentItem());
		Log.d("1212", "Min = " + pbMinWheel.getCurrentItem());
		CheckPBvalidTime();
	}

	private void onScrollPbAmPm(int index) {
		// Item 0 is AM and 1 is PM, matching Calendar.AM and Calendar.PM.
		selectPbTime.set(Calendar.AM_PM, pbAmPmWheel.getCurrentItem());
		Log.d("1212", "AmPm = " + pbAmPmWheel.getCurrentItem());
		CheckPBvalidTime();
	}

	/**
	 * Pulls a selection outside the range back to the nearest bound and animates the wheels there;
	 * the bound itself passes this check, which ends the recursion through setPbWheelInfoState.
	 */
	private void CheckPBvalidTime() {
		if (selectPbTime.before(startWheelDate)) {
			setPbWheelInfoState(startWheelDate, true);
		} else if (selectPbTime.after(endWheelDate)) {
			setPbWheelInfoState(endWheelDate, true);
		}
	}

	/**
	 * Moves the four PB wheels to select_time, building them first when pbCalendar is null, and
	 * makes that time the new selectPbTime.
	 */
	private void setPbWheelInfoState(Calendar select_time, Boolean smooth) {
		if (pbCalendar == null)
			initPbTimeWheel(startWheelDate, endWheelDate);

		// Day
		int dayOfYear = pbCalendar.get(Calendar.DAY_OF_YEAR)
				- select_time.get(Calendar.DAY_OF_YEAR);
		if (select_time.get(Calendar.YEAR) < pbCalendar.get(Calendar.YEAR))
			dayOfYear += select_time.getActualMaximum(Calendar.DAY_OF_YEAR);
		// Day wheel item 365 is the day of pbCalendar and each step back is one earlier day. For
		// example, pbCalendar on day 100 and a selection on day 98 give dayOfYear 2 and item 363;
		// a selection in the year before also counts that year's days.
		pbDayWheel.setCurrentItem(365 - dayOfYear, smooth);

		// am/pm
		int ampm = select_time.get(Calendar.HOUR_OF_DAY);
		// HOUR_OF_DAY 12 to 23 selects PM.
		if (ampm >= 12) {
			pbAmPmWheel.setCurrentItem(1, smooth);
		} else {
			pbAmPmWheel.setCurrentItem(0, smooth);
		}

		// Hour
		pbHourWheel.setCurrentItem((ampm - 1) % 12, smooth);

		// Min
		pbMinWheel.setCurrentItem(select_time.get(Calendar.MINUTE), smooth);

		// Cloned so later wheel edits do not change the caller's calendar, such as startWheelDate
		// or endWheelDate.
		selectPbTime = (Calendar) select_time.clone();

		// for debug
		 String pb_debugtext = String.format("Set selectPbTime %s",
				 debugTextUTC_DateFormat.format(selectPbTime.getTime()));
		 Log.d("1212", pb_debugtext);
		
		CheckPBvalidTime();
	}

	/**
	 * Builds the year, month and day wheels from pbCalendar's date, with years from d1 to d2; a
	 * change on the year or month wheel rebuilds the day wheel.
	 */
	private void initEventWheel(Calendar d1, Calendar d2) {
		// add listeners
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		
		// Year
		int startYear = d1.get(Calendar.YEAR);
		int curYear = pbCalendar.get(Calendar.YEAR);
		if (startYear > curYear)
			curYear = startYear;
		eventYearWheel.setViewAdapter(new DateNumericAdapter(parent, startYear,
				d2.get(Calendar.YEAR), curYear));
		// The year item is the offset from startYear; for example start year Y and current year Y
		// + 2 select item 2.
		eventYearWheel.setCurrentItem(curYear - startYear);
		eventYearWheel.addChangingListener(listener);

		// month
		int curMonth = pbCalendar.get(Calendar.MONTH);
		int curDay = pbCalendar.get(Calendar.DAY_OF_MONTH);
		String months[] = new String[] { "January", "February", "March",
				"April", "May", "June", "July", "August", "September",
				"October", "November", "December" };
		eventMonthWheel.setViewAdapter(new DateArrayAdapter(parent, months, curMonth));
		// Month items use Calendar.MONTH numbering, 0 for January.
		eventMonthWheel.setCurrentItem(curMonth);
		eventMonthWheel.addChangingListener(listener);
		eventMonthWheel.setCyclic(true);

		// day
		updateDays();
		// Day item i means day i + 1.
		eventDayWheel.setCurrentItem(curDay - 1);
		eventDayWheel.setCyclic(true);

		// Keys 5 to 7 route these wheels to onScrollEventYear, onScrollEventMonth and
		// onScrollEventDay.
		eventYearWheel.setScrollCallback(this, 5);
		eventMonthWheel.setScrollCallback(this, 6);
		eventDayWheel.setScrollCallback(this, 7);
	}

	private void onScrollEventYear(int index) {
		// Item 0 is the start year of the range.
		int year = startWheelDate.get(Calendar.YEAR) + index;
		selectPbEventTime.set(Calendar.YEAR, year);
		Log.d("1212", "ScrollEventYear = " + year);
		CheckEventPBvalidTime();
	}

	private void onScrollEventMonth(int index) {
		selectPbEventTime.set(Calendar.MONTH, index);
		Log.d("1212", "ScrollEventMonth = " + index);
		CheckEventPBvalidTime();
	}

	private void onScrollEventDay(int index) {
		selectPbEventTime.set(Calendar.DAY_OF_MONTH, 1 + index);
		Log.d("1212", "ScrollEventDay = " + (1 + index));
		CheckEventPBvalidTime();
	}

	/**
	 * Same clamp as CheckPBvalidTime, applied to the EVENT wheels.
	 */
	private void CheckEventPBvalidTime() {
		if (selectPbEventTime.before(startWheelDate)) {
			setPbEventWheelInfo(startWheelDate, true);
		} else if (selectPbEventTime.after(endWheelDate)) {
			setPbEventWheelInfo(endWheelDate, true);
		}
	}

	/**
	 * Rebuilds the day wheel for the selected year and month and keeps the chosen day while it
	 * still exists; for example day 31 followed by a switch to a 30-day month moves to day 30.
	 */
	private void updateDays() {
		Calendar rightNow = Calendar.getInstance(TimeZone
				.getTimeZone("UTC"));
		int today = rightNow.get(Calendar.DAY_OF_MONTH);
		// The first of the month, so a shorter month is not overflowed into the next one.
		rightNow.set(Calendar.DAY_OF_MONTH, 1);
		rightNow.set(Calendar.YEAR,
				startWheelDate.get(Calendar.YEAR)
						+ eventYearWheel.getCurrentItem());
		rightNow.set(Calendar.MONTH, eventMonthWheel.getCurrentItem());
		// Example: February in a leap year gives 29.
		int maxDays = rightNow.getActualMaximum(Calendar.DAY_OF_MONTH);

		eventDayWheel.setViewAdapter(new DateNumericAdapter(parent,
				1, maxDays, today));

		int curDay = Math.min(maxDays, eventDayWheel.getCurrentItem() + 1);
		eventDayWheel.setCurrentItem(curDay - 1, true);
	}

	/**
	 * On first use builds the EVENT wheels, which start on pbCalendar's date; later calls refresh
	 * the year range and move the wheels to select_time. Either way selectPbEventTime becomes
	 * select_time at midnight.
	 */
	private void setPbEventWheelInfo(Calendar select_time, Boolean smooth) {
		if (eventYearWheel.getViewAdapter() == null)
		{
			initEventWheel(startWheelDate, endWheelDate);
		} else {
			((DateNumericAdapter) eventYearWheel.getViewAdapter()).setRange(startWheelDate.get(Calendar.YEAR),
					endWheelDate.get(Calendar.YEAR), select_time.get(Calendar.YEAR));

			int startYear = startWheelDate.get(Calendar.YEAR);
			int curYear = select_time.get(Calendar.YEAR);
			// A year before the range start selects the first year.
			if (startYear > curYear)
				curYear = startYear;

			eventYearWheel.setCurrentItem(curYear - startYear, smooth);

			// Month
			eventMonthWheel.setCurrentItem(select_time.get(Calendar.MONTH), smooth);

			// Day
			eventDayWheel.setCurrentItem(select_time.get(Calendar.DAY_OF_MONTH) - 1, smooth);
		}


		selectPbEventTime = (Calendar) select_time.clone();
		// Both hour fields are cleared so the hour is 0 whatever AM/PM the time had.
		selectPbEventTime.set(Calendar.HOUR, 0);
		selectPbEventTime.set(Calendar.HOUR_OF_DAY, 0);
		selectPbEventTime.set(Calendar.MINUTE, 0);
		selectPbEventTime.set(Calendar.SECOND, 0);

		// for debug
		String pb_debugtext = String.format("selectPbEventTime %s",
				debugTextUTC_DateFormat.format(selectPbEventTime.getTime()));
		Log.d("1212", pb_debugtext);
	}

	@Override
	public void onScrollFinish(int newValue, int callback_key) {
		switch (callback_key) {
		case 0:
			onScrollSite(newValue);
			break;
		case 1:
			onScrollPbDay(newValue);
			break;
		case 2:
			onScrollPbHour(newValue);
			break;
		case 3:
			onScrollPbMin(newValue);
			break;
		case 4:
			onScrollPbAmPm(newValue);
			break;
		case 5:
			onScrollEventYear(newValue);
			break;
		case 6:
			onScrollEventMonth(newValue);
			break;
		case 7:
			onScrollEventDay(newValue);
			break;

		default:
			DebugMessage.getInstance().debug("Suck Scroll", DebugMessage.DEBUG_NORMAL);
			break;
		}
	}

	@Override
	public void onCmdSuccess(int cmd, String response_body) {
		Message msg = new Message();
		// Only GET_PB_TIME is tagged as a playback time reply. Other commands leave what at 0, which
		// handleMessage ignores.
		if (cmd == GET_PB_TIME) {
			msg.what = HANDLER_GET_PB_TIME;
		}
		msg.obj = response_body;
		uiHandler.sendMessage(msg);
	}

	@Override
	public void onCmdFail(int cmd) {
		// Any failed command shows the generic failure alert.
		uiHandler.sendEmptyMessage(HANDLER_OPERATION_FAILED);
	}

	/**
	 * Nothing to do for a failure reported without a command.
	 */
	@Override
	public void onCmdFail() {

	}

	@Override
	public void onLoginSuccess(BookmarkData jdata, DynaLoginInfo dLoginInfop) {
		long rid = jdata.getRID();
		// Continues the flow begun in getPbWheelInfo: the range request goes to the RID that just
		// logged in.
		deviceManager.getPBtime(rid, this);
	}

	@Override
	public void onLoginFail(int errorCode) {
		// A failed login shows the generic failure alert.
		uiHandler.sendEmptyMessage(HANDLER_OPERATION_FAILED);
	}
	@Override
	public void onLoginAccountSuccess(BookmarkData jdata, DynaLoginInfo dLoginInfop) {
		
	}
	
	@Override
	public void onLoginAccountFailed(BookmarkData jdata, DynaLoginInfo dLoginInfop) {
		
	}
	@Override
	public void onGetCameraInfo(String response_body) {
		
	}
	
	@Override
	public void onGetStreamInfo(String response_body) {
		
	}
	
	@Override
	public void onGetAccountAuthorityInfo(String response, BookmarkData bookmarkdata) {
		
	}
}

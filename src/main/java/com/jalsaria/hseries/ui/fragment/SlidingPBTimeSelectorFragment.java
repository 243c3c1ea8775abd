/*
 * Lets the user pick a playback moment in UTC with four wheels (day, hour, minute, AM/PM) and
 * reports it as epoch seconds. onCreateView binds the views, and initPbTimeWheel builds the wheels
 * from the current time, shows the loading view and asks the hosting PlaybackViewActivity for the
 * playback range. setPbTimeRange then stores that range, shows it and places the wheels. Each
 * finished scroll edits the shared selectPbTime calendar, clamps it to the range and passes it to
 * the activity, and the play button hands it to the listener. selectPbTime and the range calendars
 * are assigned only through setPbTimeRange, so the scroll handlers and the play button rely on it
 * having run.
 */
package com.jalsaria.hseries.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.hseries.ui.PlaybackViewActivity;
import com.jalsaria.hseries.ui.R;
import com.jalsaria.interfaces.IWheelViewCallback;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.wheel.AbstractWheelTextAdapter;
import com.jalsaria.utils.wheel.ArrayWheelAdapter;
import com.jalsaria.utils.wheel.NumericWheelAdapter;
import com.jalsaria.view.WheelView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SlidingPBTimeSelectorFragment extends Fragment implements IWheelViewCallback{
	private TextView alertMsgView;
	private TextView pbTimeRangeStartView;
	private TextView pbTimeRangeEndView;
	private WheelView pbDayWheel;
	private WheelView pbHourWheel;
	private WheelView pbMinWheel;
	private WheelView pbAmPmWheel;
	/**
	 * The UTC moment when initPbTimeWheel ran. It anchors the day wheel, where index 365 stands
	 * for it, and afterwards the code here only reads it.
	 */
	private Calendar pbCalendar;
	/**
	 * The selected playback moment in UTC with seconds zeroed. setPbWheelInfoState replaces it
	 * with a clone, and the scroll handlers edit it in place.
	 */
	private Calendar selectPbTime;
	/**
	 * The bounds of the playback range from setPbTimeRange. CheckPBvalidTime snaps the selection
	 * back inside them.
	 */
	private Calendar startWheelDate;
	private Calendar endWheelDate;
	private OnFragmentInteractionListener mListener;
	private RelativeLayout layoutContnet;
	private LinearLayout loadingView;
	
	/**
	 * Formats the range labels and log lines. initPbTimeWheel switches it to UTC, so its text
	 * matches the UTC calendars only after that call.
	 */
	DateFormat debugTextUTC_DateFormat = DateFormat.getDateTimeInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		rootView = inflater.inflate(R.layout.slidingfragment_pbtime_selector, container, false);
		Button btn = ((Button) rootView.findViewById(R.id.playBtn));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes whole epoch seconds, dropping milliseconds in the division; for example,
				// 1,500,999 ms gives 1500 s.
				mListener.onClickPlayBtn(selectPbTime.getTime().getTime() / 1000L);
			}
		});
        pbTimeRangeStartView = (TextView) rootView.findViewById(R.id.PBTimeRangeStart);
        pbTimeRangeEndView = (TextView) rootView.findViewById(R.id.PBTimeRangeEnd);
		pbDayWheel = (WheelView) rootView.findViewById(R.id.pbDay);
		pbHourWheel = (WheelView) rootView.findViewById(R.id.pbHour);
		pbMinWheel = (WheelView) rootView.findViewById(R.id.pbMin);
		pbAmPmWheel = (WheelView) rootView.findViewById(R.id.pbAmPm);
        layoutContnet = (RelativeLayout) rootView.findViewById(R.id.pbTimeSelectorContent);
        loadingView = (LinearLayout) rootView.findViewById(R.id.loadingView);
        alertMsgView = (TextView) rootView.findViewById(R.id.alertMsg);

        initPbTimeWheel();

        DebugMessage.getInstance().debug(this.getClass().getName() + " : onCreateView()",
                DebugMessage.DEBUG_ACTIVITY);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host activity must implement the listener. A failed cast is rethrown with a
			// message naming the activity.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onAttach()",
				DebugMessage.DEBUG_ACTIVITY);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		// Cleared so the detached fragment holds no reference to the activity.
		mListener = null;
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onDetach()",
				DebugMessage.DEBUG_ACTIVITY);
	}

	private void initPbTimeWheel() {
		PlaybackViewActivity activity = (PlaybackViewActivity) getActivity();

		// The wheels start at the current UTC time, and the same calendar anchors the day wheel.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		this.pbCalendar = cal;

		// Pb Day
		pbDayWheel.setViewAdapter(new DayArrayAdapter(activity, cal));

		// AM/PM
		ArrayWheelAdapter<String> AmPmAdapter = new ArrayWheelAdapter<String>(activity, new String[] {"AM", "PM"});
		AmPmAdapter.setItemResource(R.layout.wheel_text_item);
		AmPmAdapter.setItemTextResource(R.id.text);
		pbAmPmWheel.setViewAdapter(AmPmAdapter);

		// Hours
		NumericWheelAdapter hourAdapter = new NumericWheelAdapter(activity, 1, 12, "%02d");
		hourAdapter.setItemResource(R.layout.wheel_text_item);
		hourAdapter.setItemTextResource(R.id.text);
		pbHourWheel.setViewAdapter(hourAdapter);
		pbHourWheel.setCyclic(true);

		// Minutes
		NumericWheelAdapter minAdapter = new NumericWheelAdapter(activity, 0, 59, "%02d");
		minAdapter.setItemResource(R.layout.wheel_text_item);
		minAdapter.setItemTextResource(R.id.text);
		pbMinWheel.setViewAdapter(minAdapter);
		pbMinWheel.setCyclic(true);

		// set current time
		pbHourWheel.setCurrentItem(cal.get(Calendar.HOUR)-1);
		pbMinWheel.setCurrentItem(cal.get(Calendar.MINUTE));
		pbAmPmWheel.setCurrentItem(cal.get(Calendar.AM_PM));

		// The second argument is the wheel ID that onScrollFinish switches on, so these numbers
		// and its cases must stay in step.
		pbDayWheel.setScrollCallback(this, 1);
		pbHourWheel.setScrollCallback(this, 2);
		pbMinWheel.setScrollCallback(this, 3);
		pbAmPmWheel.setScrollCallback(this, 4);

		debugTextUTC_DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The content stays hidden until setPbTimeRange shows it; the alert methods only replace
        // the loading view with a message.
        loadingView.setVisibility(View.VISIBLE);

		// The fragment receives the range through its public setPbTimeRange.
		activity.GetPBTimeRange();
	}

	@Override
	public void onScrollFinish(int index, int wheelID) {
		// Routes by the ID given to setScrollCallback. Only the day handler uses index; the other
		// handlers read their wheel's current item instead.
		switch (wheelID) {
		case 1:
			onScrollPbDay(index);
			break;
		case 2:
			onScrollPbHour(index);
			break;
		case 3:
			onScrollPbMin(index);
			break;
		case 4:
			onScrollPbAmPm(index);
			break;
		default:
			DebugMessage.getInstance().debug("Suck Scroll",
					DebugMessage.DEBUG_NORMAL);
		}
	}

	private void onScrollPbDay(int index) {
		// Rebuilds the date from today, then offsets it by the wheel index. Index 365 is today;
		// index 363 is two days earlier, in the year before when it crosses January 1.
		selectPbTime.set(Calendar.YEAR, pbCalendar.get(Calendar.YEAR));
		selectPbTime.set(Calendar.MONTH, pbCalendar.get(Calendar.MONTH));
		selectPbTime.set(Calendar.DAY_OF_MONTH, pbCalendar.get(Calendar.DAY_OF_MONTH));
		selectPbTime.set(Calendar.DAY_OF_YEAR, pbCalendar.get(Calendar.DAY_OF_YEAR));
		selectPbTime.add(Calendar.DAY_OF_YEAR, index-365);
		Log.d("1212", String.format("PbDay = %s", debugTextUTC_DateFormat.format(selectPbTime.getTime()) ));

		CheckPBvalidTime();
	}

	private void onScrollPbHour(int index) {
		// The wheel shows 01..12 at index 0..11, and the modulo turns 12 into 0, so "03" gives 3
		// and "12" gives 0. In PM, HOUR_OF_DAY is then set to hour plus 12: "03" PM becomes 15,
		// and "12" PM becomes 12.
		int hour = (pbHourWheel.getCurrentItem() + 1) % 12;
		selectPbTime.set(Calendar.HOUR, hour);
		
		if (selectPbTime.get(Calendar.AM_PM) == Calendar.PM)
			selectPbTime.set(Calendar.HOUR_OF_DAY, hour+12);
		else 
			selectPbTime.set(Calendar.HOUR_OF_DAY, hour);

		Log.d("1212", String.format("Hour = %d", (pbHourWheel.getCurrentItem() + 1)));

		CheckPBvalidTime();
	}

	private void onScrollPbMin(int index) {
		selectPbTime.set(Calendar.MINUTE, pbMinWheel.getCurrentItem());
		Log.d("1212", String.format("Min = %d", pbMinWheel.getCurrentItem()));
		CheckPBvalidTime();
	}

	private void onScrollPbAmPm(int index) {
		// Index 0 is AM and 1 is PM. Calendar combines this with the 12-hour HOUR field, so the
		// hour shown on the wheel is kept and only the half of the day changes.
		selectPbTime.set(Calendar.AM_PM, pbAmPmWheel.getCurrentItem());
		Log.d("1212", String.format("AmPm = %d", pbAmPmWheel.getCurrentItem()));
		CheckPBvalidTime();
	}

	/**
	 * Clamps the selection. A moment before the start is replaced by the start, and one after the
	 * end by the end, with the wheels animated to the new value; for example, choosing 09:00 in a
	 * range that starts at 10:00 moves the wheels to 10:00. The possibly clamped moment is then
	 * sent to the activity in epoch seconds.
	 */
	private void CheckPBvalidTime() {
		if(selectPbTime.before(startWheelDate)) {
			setPbWheelInfoState(startWheelDate, true);
		}
		else if(selectPbTime.after(endWheelDate)) {
			setPbWheelInfoState(endWheelDate, true);
		}

		PlaybackViewActivity activity = (PlaybackViewActivity) getActivity();
		activity.SetSelectPBTime(selectPbTime.getTime().getTime() / 1000L);
	}

	/**
	 * Takes the range and the initial moment in epoch seconds, multiplying them by 1000 for
	 * Calendar. It hides the loading view, shows the content and the range labels, and moves the
	 * wheels to pbTime without animation. It also creates the range calendars and, through
	 * setPbWheelInfoState, selectPbTime.
	 */
	public void setPbTimeRange(long startTime, long endTime, long pbTime) {
        loadingView.setVisibility(View.GONE);
        layoutContnet.setVisibility(View.VISIBLE);

		Calendar pbTimeCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		startWheelDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		endWheelDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		pbTimeCalendar.setTimeInMillis(pbTime*1000L);
		startWheelDate.setTimeInMillis(startTime*1000L);
		endWheelDate.setTimeInMillis(endTime*1000L);

		//debug
        String startTimeString = String.format("%s ~", debugTextUTC_DateFormat.format(startWheelDate.getTime()));
        String endTimeString = String.format("%s", debugTextUTC_DateFormat.format(endWheelDate.getTime()));
		Log.d("1212", String.format("PB Time range = %s%s", startTimeString, endTimeString));
        pbTimeRangeStartView.setText(startTimeString);
        pbTimeRangeStartView.setVisibility(View.VISIBLE);
        pbTimeRangeEndView.setText(endTimeString);
        pbTimeRangeEndView.setVisibility(View.VISIBLE);

		setPbWheelInfoState(pbTimeCalendar, false);
	}

    public void showPBNoDataMessage() {
        ShowAlertMsg(ErrorDefine.getInstance().getErrorMsg(ErrorDefine.ErrorEnum.ERROR_NO_PB_DATA.ordinal()));
    }
    public void showGetPBtimeFailedMessage() {
        ShowAlertMsg(ErrorDefine.getInstance().getErrorMsg(ErrorDefine.ErrorEnum.ERROR_NON_SUCCESS.ordinal()));
    }

    /**
     * Only the loading view is hidden here; the wheel content remains hidden because only
     * setPbTimeRange shows it.
     */
    private void ShowAlertMsg(String msg) {
        loadingView.setVisibility(View.GONE);
        alertMsgView.setText(msg);
        alertMsgView.setVisibility(View.VISIBLE);
    }

    private void setPbWheelInfoState(Calendar newDate, Boolean isAnimate) {
		// The day index counts back from today at 365. Today at DAY_OF_YEAR 100 and newDate at 98
		// give diff 2, so index 363. A date in the year before also counts that year's days.
		int diff = pbCalendar.get(Calendar.DAY_OF_YEAR) - newDate.get(Calendar.DAY_OF_YEAR);
		if (newDate.get(Calendar.YEAR) < pbCalendar.get(Calendar.YEAR))
			diff += newDate.getActualMaximum(Calendar.DAY_OF_YEAR);
		pbDayWheel.setCurrentItem(365 - diff, isAnimate);

		// Hour 15 selects PM and hour wheel index 2, which shows "03". Hour 12 selects PM and
		// index 11, which shows "12".
		int hour = newDate.get(Calendar.HOUR_OF_DAY);
		if(hour >= 12)
			pbAmPmWheel.setCurrentItem(1, isAnimate);
		else 
			pbAmPmWheel.setCurrentItem(0, isAnimate);

		pbHourWheel.setCurrentItem((hour - 1) % 12, isAnimate);
		pbMinWheel.setCurrentItem(newDate.get(Calendar.MINUTE), isAnimate);

		// Cloned so that later wheel edits do not move the caller's calendar, such as
		// startWheelDate after a clamp. Seconds are zeroed because no wheel sets them.
		selectPbTime = (Calendar) newDate.clone();
		selectPbTime.set(Calendar.SECOND, 0);

        Log.d("1212", String.format("Set selectPbTime %s", debugTextUTC_DateFormat.format(selectPbTime.getTime())));
	}

	public interface OnFragmentInteractionListener
	{
		public void onClickPlayBtn(Long pbTime);
	}

	/**
	 * Labels the day wheel. Index 0 is 365 days before the anchor calendar, and index 365 is the
	 * anchor itself, shown as the Today string in blue with no weekday.
	 */
	public class DayArrayAdapter extends AbstractWheelTextAdapter {
		// Count of days to be shown
		private int daysCount = 365;

		Calendar calendar;

		public DayArrayAdapter(Context context, Calendar calendar) {
			super(context, R.layout.time_day, 0);
			this.calendar = calendar;

			setItemTextResource(R.id.time_monthday);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Offset in days from the anchor; for example, index 360 gives -5. The anchor is
			// cloned so the shared calendar does not move.
			int day = -daysCount + index;
			Calendar calendar = (Calendar) this.calendar.clone();
			calendar.add(Calendar.DAY_OF_YEAR, day);

			View view = super.getItem(index, cachedView, parent);
			TextView weekday = (TextView) view.findViewById(R.id.time_weekday);
			if (day == 0) {
				weekday.setText("");
			} else {
				weekday.setText(new SimpleDateFormat("EEE", Locale.getDefault()).format(calendar.getTime()));				
			}

			TextView monthday = (TextView) view.findViewById(R.id.time_monthday);
			if (day == 0) {
				monthday.setText(getResources().getString(R.string.Text_playback_Today));
				monthday.setTextColor(0xFF0000F0);
			} else {
				monthday.setText(new SimpleDateFormat("MMM ", Locale.getDefault()).format(calendar.getTime()) + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)));
				monthday.setTextColor(0xFF111111);
			}

			return view;
		}

		@Override
		public int getItemsCount() {
			// One more than daysCount, so both the anchor day and the day 365 days before it are
			// included.
			return (daysCount + 1);
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Empty because getItem fills both text fields itself.
			return "";
		}
	}
}

/*
 * Turns press and release on the dome control buttons into pan, tilt, zoom and autofocus commands
 * for a listener. Each button's tag is its index in DOME_BUTTON_ID, and onTouch uses it as a
 * DOME_TYPE ordinal; the background images get tag -1 and swallow touches. A press sends the
 * button's command and the release sends the matching stop, while isPressing and pressedView allow
 * only one command at a time. setDomeBtnListener must be called before any touch, because
 * mListener is used without a null check.
 */
package com.jalsaria.hseries.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalsaria.hseries.ui.R;

public class DomeControlFragment extends Fragment implements View.OnTouchListener {
	private static final float TRANS_VALUE = 0.6f;
	/**
	 * Indices 0 to 5 match DOME_UP to DOME_ZOOM_OUT by ordinal. Index 6 would match
	 * DOME_MOVE_STOP, so onTouch maps it to DOME_AUTOFOCUS instead.
	 */
	private static final int[] DOME_BUTTON_ID = { R.id.dome_up_btn,
			R.id.dome_left_btn, R.id.dome_right_btn, R.id.dome_down_btn,
			R.id.zoom_in_btn, R.id.zoom_out_btn, R.id.zoom_autofocus };

	public interface OnDomeBtnClickListener {
		public enum DOME_TYPE {
			DOME_UP, DOME_LEFT, DOME_RIGHT, DOME_DOWN, DOME_ZOOM_IN, DOME_ZOOM_OUT, DOME_MOVE_STOP, DOME_ZOOM_STOP, DOME_AUTOFOCUS
		};

		public void onDomeControl(DOME_TYPE action);
	}

	private OnDomeBtnClickListener mListener;
	private Boolean isPressing = false;
	private View pressedView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		RelativeLayout rl = (RelativeLayout) inflater.inflate(
				R.layout.fragment_dome_control, container, false);
		int id_length = DOME_BUTTON_ID.length;
		for (int i = 0; i < id_length; i++) {
			Button button = (Button) rl.findViewById(DOME_BUTTON_ID[i]);
			// Buttons rest at 0.6 alpha and turn fully opaque while held.
			button.setAlpha(TRANS_VALUE);
			button.setTag(i);
			button.setOnTouchListener(this);
		}
		
		ImageView iv_bg = (ImageView) rl.findViewById(R.id.dome_bg1);
		iv_bg.setTag(-1);
		iv_bg.setOnTouchListener(this);
		
		//protection：each button pressing,self will be locked by receiving ACTION_UP 
		iv_bg = (ImageView) rl.findViewById(R.id.dome_bg2);
		iv_bg.setTag(-1);
		iv_bg.setOnTouchListener(this);
		
		iv_bg = (ImageView) rl.findViewById(R.id.dome_bg3);
		iv_bg.setTag(-1);
		iv_bg.setOnTouchListener(this);
		
		return rl;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touched view got an Integer tag in onCreateView.
		int id = (Integer) v.getTag();
		// protection
		if (id == -1)
			return true;

		OnDomeBtnClickListener.DOME_TYPE btn_type = OnDomeBtnClickListener.DOME_TYPE
				.values()[id];
		if(btn_type != OnDomeBtnClickListener.DOME_TYPE.DOME_AUTOFOCUS)
		{
			// The autofocus button, index 6, would otherwise send DOME_MOVE_STOP.
			if(id == 6)
				btn_type = OnDomeBtnClickListener.DOME_TYPE.DOME_AUTOFOCUS;
		}
				
		//do protection for single button
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.setAlpha(1.0f);
			// Only one command is sent until release; pressing another button meanwhile sends
			// nothing, and only the pressed button's release sends the stop.
			if (!isPressing) {
				isPressing = true;
				pressedView = v;
				mListener.onDomeControl(btn_type);
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			v.setAlpha(TRANS_VALUE);
			if (isPressing && v == pressedView) {
				isPressing = false;
				OnDomeBtnClickListener.DOME_TYPE stop_btn_type;
				// Indices below DOME_ZOOM_IN's ordinal, 4, are the four direction buttons and stop
				// movement. The zoom buttons and autofocus, indices 4 to 6, send DOME_ZOOM_STOP.
				if (id < OnDomeBtnClickListener.DOME_TYPE.DOME_ZOOM_IN
						.ordinal())
					stop_btn_type = OnDomeBtnClickListener.DOME_TYPE.DOME_MOVE_STOP;
				else
					stop_btn_type = OnDomeBtnClickListener.DOME_TYPE.DOME_ZOOM_STOP;
				mListener.onDomeControl(stop_btn_type);
			}
		}

		return true;
	}

	public void setDomeBtnListener(OnDomeBtnClickListener listener) {
		mListener = listener;
	}
}

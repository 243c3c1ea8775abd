/*
 * A two-option toggle built from an inflated layout whose radio group holds a left and a right
 * button. Each constructor calls init, which wires the group's check-change listener. That
 * listener turns each change into LEFT_ON or RIGHT_ON and passes it to the one external listener.
 * setSelection and getSelection map the same constants to and from checked state, using ALL_OFF
 * when neither button is checked.
 */
package com.jalsaria.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalsaria.hseries.ui.R;

public class SegmentedButton extends LinearLayout {
	
	public static final int LEFT_ON = 0;
	public static final int RIGHT_ON = 1;
	public static final int ALL_OFF = -1;
	RadioButton leftBtn, rightBtn;
	private OnClickListenerSegmentedButton mOnClickListenerExternal;
	
	public static interface OnClickListenerSegmentedButton {
	  	void onClick(View v, int side);
	}
	
	/**
	 * It watches the group's checked state, so checks made through setSelection are reported as
	 * well as user taps. Any checked id other than the left button's is reported as RIGHT_ON.
	 */
	private RadioGroup.OnCheckedChangeListener mOnClickListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(mOnClickListenerExternal!=null) {
				int side = (checkedId==R.id.button_left)?LEFT_ON:RIGHT_ON;
				mOnClickListenerExternal.onClick(SegmentedButton.this, side);
			} 
		}
  	};
	
	
	public SegmentedButton(Context context) {
		super(context);
		init();
	}
	
	public SegmentedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SegmentedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout params are supplied in addView instead.
		View rootView = inflater.inflate(R.layout.segment_button, null);
		this.addView(rootView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));		
		// These lookups only succeed after the inflated tree has been added to this layout.
		leftBtn = (RadioButton)this.findViewById(R.id.button_left);
		rightBtn = (RadioButton)this.findViewById(R.id.button_right);
		RadioGroup radioGroup = (RadioGroup)this.findViewById(R.id.Radio_Group);
		radioGroup.setOnCheckedChangeListener(mOnClickListener);
	}
	
	public void setText(String leftButtonText, String rightButtonText) {
		leftBtn.setText(leftButtonText);
		rightBtn.setText(rightButtonText);
	}
	
	public void setSelection(int side) {
		if(side==LEFT_ON)
			leftBtn.setChecked(true);
		else if(side==RIGHT_ON)
			rightBtn.setChecked(true);
		else {
			// Any value other than LEFT_ON or RIGHT_ON unchecks both buttons.
			leftBtn.setChecked(false);
			rightBtn.setChecked(false);
		}
	}
	
	public int getSelection(){
		// The left button is tested first, so it wins if both are somehow checked.
		if(leftBtn.isChecked())
			return LEFT_ON;
		else if(rightBtn.isChecked())
			return RIGHT_ON;
		else
			return ALL_OFF;
	}
	
	/**
	 * This takes a different parameter type, so it overloads View.setOnClickListener rather than
	 * overriding it. A new call replaces the earlier listener, and null stops the forwarding.
	 */
	public void setOnClickListener(OnClickListenerSegmentedButton setOnClickListener) {
		this.mOnClickListenerExternal = setOnClickListener;    
	}
	
}

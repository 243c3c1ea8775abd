/*
 * Wraps a ChannelView in a vertical layout: a translucent title strip sits on top, and a frame
 * below stacks the channel view, a placeholder image and a loading spinner. setLoading(true) shows
 * the spinner and registers this object for the channel view's first-frame event. onGetFirstImage
 * forwards that event once to an outside callback and posts to the handler. The handler's
 * showDrawView then hides the spinner and placeholder and shows the channel view, unless GetCovert
 * on the channel's account is true. Clicks from the channel view are relayed as this layout's own
 * clicks while bClickable holds, and getCurImag snapshots whichever layer is showing.
 */
package com.jalsaria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsaria.hseries.ui.R;
import com.jalsaria.hseries.ui.controller.DeviceManager;
import com.jalsaria.interfaces.IChannelViewListener;
import com.jalsaria.interfaces.IClickViewListener;
import com.jalsaria.interfaces.IScaleViewListener;
import com.jalsaria.model.AccountInfo;
import com.jalsaria.model.BookmarkData;

import java.lang.ref.WeakReference;

public class ChannelViewWithTitle extends LinearLayout implements IClickViewListener, IChannelViewListener {
	private TextView chTitle;
	private ProgressBar chLoading;
	/**
	 * Measured by getTextHeight before the title is added, so the title row fits one line of text.
	 */
	private int titleHeight = 0;
	private ImageView imageView;
	private FrameLayout frameLayout;
	private ChannelView channelView;
	private boolean bClickable = true;

	public ChannelViewWithTitle(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.linearlayout_border);
		frameLayout = new FrameLayout(context);
		frameLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		chTitle = new TextView(context);
		chTitle.setBackgroundColor(Color.BLUE);
		chTitle.setAlpha(0.5f);
		chTitle.setTextColor(Color.WHITE);
		chTitle.setGravity(Gravity.CENTER);

		// Must run before textViewParams is built, because it fills titleHeight.
		getTextHeight();

		LayoutParams textViewParams = new LayoutParams(
				LayoutParams.FILL_PARENT, titleHeight);

		addView(chTitle, textViewParams);

		channelView = new ChannelView(context);
		channelView.setOnClickCallback(this);
		
		LayoutParams channelParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		frameLayout.addView(channelView, channelParams);

		imageView = new ImageView(context);
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setBackgroundColor(Color.WHITE);

		// Frame children added later draw on top, so the spinner covers the placeholder, which
		// covers the channel view.
		frameLayout.addView(imageView, viewParams);
		chLoading = new ProgressBar(context);

		chLoading.setBackgroundColor(Color.GRAY);
		chLoading.setVisibility(ProgressBar.GONE);
		frameLayout.addView(chLoading, viewParams);

		addView(frameLayout, channelParams);

		// This constructor binds the handler to the looper of the thread that builds the view.
		uiHandler = new ViewHandler(this);
	}

	// 偵測文字高度
	public void getTextHeight() {
		TextPaint tp = new TextPaint();
		tp.setTextAlign(Paint.Align.CENTER);
		tp.setTextSize(chTitle.getTextSize());
		Rect rect = new Rect();
		tp.getTextBounds("CH", 0, 2, rect);
		// Example: if the bounds of "CH" run from top -20 to bottom 0, titleHeight is 24 px,
		// giving 4 px of padding.
		titleHeight = rect.bottom - rect.top + 4;
	}

	public void setTitleText(String text) {
		chTitle.setText(text);
		chTitle.setVisibility(VISIBLE);
	}

	public void hideTitleText(){
		chTitle.setVisibility(GONE);
	}

	public void hideTime(boolean hid){
		channelView.setHideTime(hid);
	}

	public void createChannelView(int index) {
		setID(index);
		// The same number becomes both the channel view's view id and its index.
		setIndex(index);
	}

	public void setIndex(int index) {
		channelView.index = index;
	}

	public int getIndex() {
		return channelView.index;
	}

	public ChannelView getChannelView(){
		return channelView;
	}

	public void setOnScaleListener(IScaleViewListener listener) {
		channelView.setOnScaleListener(listener);
	}

	/**
	 * One-shot: it is cleared after the first image is passed on.
	 */
	IChannelViewListener firstFrameCallback = null;
	public void setFirstFrameCallback(IChannelViewListener cb){
		firstFrameCallback = cb;
	}

	private Handler uiHandler;
	public static final int SHOW_DRAW_VIEW = 1;

	static class ViewHandler extends Handler{
		WeakReference<ChannelViewWithTitle> mTarget;
		ViewHandler( Looper looper, ChannelViewWithTitle cvt){
			super(looper);
			mTarget = new WeakReference<ChannelViewWithTitle>(cvt);
		}

		/**
		 * Without a looper argument, the Handler attaches to the calling thread's looper.
		 */
		ViewHandler( ChannelViewWithTitle cvt){
			mTarget = new WeakReference<ChannelViewWithTitle>(cvt);
		}

		public void handleMessage(Message msg) {
			ChannelViewWithTitle evt = mTarget.get();
			if (evt == null)
				return;
			switch (msg.what) {
				case SHOW_DRAW_VIEW: {
					evt.showDrawView();
				}
				break;
			}
		}
	};

	@Override
	public void onGetFirstImage(int ch,Bitmap bmp) {
	    if(firstFrameCallback!=null){
			firstFrameCallback.onGetFirstImage(ch,bmp);
			firstFrameCallback = null;
	    }
		// Posted on every call, even after the outside callback is cleared, so showDrawView runs
		// on the handler's thread each time.
		uiHandler.sendEmptyMessage(SHOW_DRAW_VIEW);
	}

	public void showDrawView(){
		chLoading.setVisibility(ProgressBar.GONE);
		imageView.setVisibility(View.GONE);
		// Without _viewInfo there is no account to check, and the channel view is shown.
		if(channelView._viewInfo != null) {
			BookmarkData tmp = DeviceManager.getInstance().getBookmarkData(channelView._viewInfo.id);
			AccountInfo info = DeviceManager.getInstance().GetAccountInfo(tmp.getName());
			if (info != null && info.GetCovert(channelView._viewInfo.ch)) {
				channelView.setVisibility(GONE);
			} else {
				channelView.setVisibility(View.VISIBLE);
			}
		}else{
			channelView.setVisibility(View.VISIBLE);
		}
	}

	private void setID(int index) {
		channelView.setId(index);
	}

	private int getID() {
		return channelView.getId();
	}

	@Override
	public void onClick(View v) {
		// Relays from the channel view are dropped while this layout is not clickable.
		if (!bClickable) return;
		performClick();
	}

	@Override
	public void onLongClick(View v) {
		if (!bClickable) return;
		performLongClick();
	}

	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		// Mirrors the flag that gates relays and touch handling.
		bClickable = clickable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bClickable) {
			return super.onTouchEvent(event);
		} else {
			// Returning false leaves the event unconsumed, so it passes to the parent.
			return false;
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Only the two direct children, the title and the frame, are changed; the frame's own
		// children keep their state, and a hidden title becomes visible again.
		for (int i = 0; i<getChildCount(); i++) 
			getChildAt(i).setVisibility(visibility);
	}

	public boolean isPlaying() {
		return channelView.isLoading();
	}

	public void setLoading(boolean play) {
		channelView.setPlaying(play);
		if(play){
			chLoading.setVisibility(ProgressBar.VISIBLE);
			imageView.setVisibility(View.GONE);
			// Registers this object so that the first decoded frame ends the loading state through
			// onGetFirstImage.
			channelView.setFirstFrameCallback(this);
		}else{
			chLoading.setVisibility(ProgressBar.GONE);
			imageView.setVisibility(View.VISIBLE);
		}

	}

	public void reset(){
		setTitleText("");
		setLoading(false);
		channelView.reset();
		// Ends by detaching any scale listener from the channel view.
		setOnScaleListener(null);
	}

	public Bitmap getCurImag(){
		// Order: a showing spinner yields a grey bitmap of this view's size; a showing placeholder
		// yields its own bitmap; otherwise the channel view's current image is used.
		if(chLoading!=null && chLoading.getVisibility()==View.VISIBLE){
			Bitmap bitmap = Bitmap.createBitmap(getWidth(),getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.GRAY); 

			return bitmap;
		}else if(imageView.getVisibility()==View.VISIBLE){
			BitmapDrawable draw = (BitmapDrawable)imageView.getDrawable();
            return draw.getBitmap();
		}
		Bitmap bitmap = channelView.getCurImg();
		if(bitmap==null){
			// The channel view had no image, so a grey bitmap of this view's size is returned
			// instead.
			bitmap = Bitmap.createBitmap(getWidth(),getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.GRAY); 
		}

		return bitmap;          
	}

	public void setDefaultImage(Bitmap display){
		imageView.setImageBitmap(display);
	}

	public void releasePixel(){
		channelView.releasePixel();
	}

	public void setAutoSetScaleListener(boolean auto){
		channelView.setAutoSetScaleListener(auto);
	}

	public void setTimeChangedCallback(ChannelView.ITimeChangedCallback timeCallback){
		channelView.setTimeChangedCallback(timeCallback);
	}

	public void setDisplayIFrameOnly(boolean bDisplayIFrameOnly) {
		channelView.setDisplayIFrameOnly(bDisplayIFrameOnly);
	}
}

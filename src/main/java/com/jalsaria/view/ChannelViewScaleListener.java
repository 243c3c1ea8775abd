/*
 * Turns touch events on a ChannelView into tap, long-press, drag and pinch-zoom calls on that
 * view. onTouch routes each action. A down starts a 500 ms timer whose task posts a message to a
 * main-looper handler, which calls onLongClick. A release within 300 ms of the down calls onClick.
 * Two-finger moves rescale from the change in finger distance, clamped to minScale..maxScale.
 * One-finger moves shift a pivot kept inside the display edges and pass it on only when the scaled
 * image is wider or taller than the display. The handlers share last, pivot, the scale pair,
 * timeForTouchDown and longPressTimer.
 */
package com.jalsaria.view;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.jalsaria.utils.MathUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ChannelViewScaleListener implements View.OnTouchListener {
	/**
	 * Finger distance when the current pinch began; 0 means no pinch is under way, and up or
	 * cancel resets it to 0.
	 */
	private float initialDistance;
	private final PointF pivot = new PointF();
	boolean touched = false;
	private float currentScale = 1f;
	private final PointF current = new PointF();
	private final PointF last    = new PointF();
	/**
	 * Scale left by the previous pinch; each new pinch ratio multiplies this value, so zoom
	 * carries over between gestures.
	 */
	private float tempScale = 1f;

	//image
	private ChannelView image;
	private int displayWidth;
	private int displayHeight;

	//hand boundary
	private float boundaryLeft   = 0f;
	/**
	 * The pivot is clamped to these; only the constructor assigns them, to the display edges.
	 */
	private float boundaryTop    = 0f;
	private float boundaryRight  = 0f;
	private float boundaryBottom = 0f;

	private float  maxScale = 5f;
	private float  minScale = 0.8f;
	private float centerX     = 0;
	private float centerY     = 0;
	private float startingScale   = 0;

	private int imageWidth;
	private int imageHeight;

	private boolean canDragX = false;
	private boolean canDragY = false;

	private boolean multiTouch = false;

	/**
	 * Zero means no tap is pending; a drag past 10 px or a second finger clears it.
	 */
	private long timeForTouchDown = 0;
	private Timer longPressTimer =  null;

	public ChannelViewScaleListener(ChannelView image, int displayWidth, int displayHeight){
		this.image = image;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		imageWidth = image.getDecodedWidth();
		imageHeight = image.getDecodedHeight();

		// reset() returns to this scale.
		startingScale = image.getScale();

		currentScale = startingScale;
		tempScale = startingScale;

		boundaryRight = displayWidth;
		boundaryBottom = displayHeight;
		boundaryLeft = 0;
		boundaryTop = 0;
		centerX = displayWidth / 2f;
		centerY = displayHeight / 2f;
		// Runs after the boundaries are set, since setPivot clamps to them.
		setPivot(image.getImgX(), image.getImgY());
		calculateBoundaries();

		msgHandler = new EventHandler(Looper.getMainLooper(), this);
	}
	@Override
	public boolean onTouch(View v,MotionEvent ev) {
		boolean handled = true;

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				handleActionDownForImage(ev);
				if (ev.getPointerCount() == 1){
					timeForTouchDown = System.currentTimeMillis();
					final Timer timer = new Timer();
					longPressTimer = timer;
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							Message message = new Message();
							message.what = EVENT_LONG_CLICK;
							msgHandler.sendMessage(message);
							// Ends the fired timer's thread. The field is left to the UI thread,
							// whose cancel calls that follow do nothing to a fired timer.
							timer.cancel();
						}
					}, 500 ); // 500 ms
				}
				break;
			case MotionEvent.ACTION_UP:
				multiTouch = false;
				image.onScaleEnd();
				checkCancelLongPress();
				if (ev.getPointerCount() == 1) {
					long timeDiff = System.currentTimeMillis() - timeForTouchDown;
					timeForTouchDown = 0;

					// Example: down at t and up at t+250 gives 250 < 300, so onClick fires; if
					// timeForTouchDown was cleared, the difference is the whole clock value and no
					// click fires.
					if (timeDiff < 300){
						image.onClick();
					}
				}
				// Stores currentScale as the base for the next pinch.
				handleActionUpForImage(ev);
				break;
			case MotionEvent.ACTION_CANCEL:
				// An aborted gesture ends like a release, without the click.
				multiTouch = false;
				image.onScaleEnd();
				checkCancelLongPress();
				handleActionUpForImage(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				if (ev.getPointerCount() > 1){
					if (timeForTouchDown > 0) {
						timeForTouchDown = 0;
					}
					checkCancelLongPress();
					handleMoveTwoFingerForImage(ev);
					// Returning false lets the view's own onTouchEvent receive two-finger moves as
					// well.
					handled = false;
				}else{
					handleMoveOneFingerForImage(ev);
				}

				break;
			default:
				break;
		}
		return handled;
	}

	protected void checkCancelLongPress(){
		if (longPressTimer != null){
			longPressTimer.cancel();
			longPressTimer = null;
		}
	}

	protected void handleActionDownForImage(MotionEvent ev) {
		last.x = ev.getX();
		last.y = ev.getY();
		touched = true;
	}

	protected void handleActionUpForImage(MotionEvent ev) {
		initialDistance = 0;
		tempScale = currentScale;
	}

	/**
	 * A move that arrives with no prior down sets the anchors and pivot and does not drag.
	 */
	protected void handleMoveOneFingerForImage(MotionEvent ev){
		if (!touched){
			touched = true;
			last.x = ev.getX();
			last.y = ev.getY();
			setPivot(image.getImgX(), image.getImgY());
			return;
		}
		if (!multiTouch){
			handleDragForImage(ev.getX(), ev.getY());
		}
	}

	protected void handleMoveTwoFingerForImage(MotionEvent ev){
		multiTouch = true;
		image.onScaleStart();
		// Example: the pinch starts 200 px apart with tempScale 1; at 300 px the scale is 1.5, and
		// at 1200 px it is 6, which is clamped to 5.
		if (initialDistance > 0) {
			float distance = MathUtils.distance(ev);
			if (initialDistance != distance) {
				currentScale = distance / initialDistance * tempScale;
				if (currentScale > maxScale) {
					currentScale = maxScale;
				} else if (currentScale < minScale) {
					currentScale = minScale;
				}

				// Refreshes the drag flags for the new scale before the view is updated.
				calculateBoundaries();
				image.setScale(currentScale, pivot.x, pivot.y);
			}
		} else {
			initialDistance = MathUtils.distance(ev);
		}
	}

	protected boolean handleDragForImage(float x, float y) {
		current.x = x;
		current.y = y;
		// The delta is last minus current, so a finger moving from x=100 to x=130 gives deltaX -30
		// and the pivot moves 30 left.
		float deltaX = last.x - current.x;
		float deltaY = last.y - current.y;

		// Movement over 10 px on either axis cancels both the pending tap and the long press.
		if (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10) {
			if (timeForTouchDown > 0){
				timeForTouchDown = 0;
			}
			if (longPressTimer != null){
				checkCancelLongPress();
			}
		}

		if (!image.isScaled()){
			image.onScaleStart();
		}

		if (deltaX != 0 || deltaY != 0){
			if (canDragX || canDragY){
				// When the pivot sits on the left or right edge, onScaleEnd is sent before the
				// move.
				if ((pivot.x == boundaryLeft || pivot.x == boundaryRight)){
					image.onScaleEnd();
				}
			}

			// The pivot and anchors advance even when neither axis can drag; movePivot decides
			// whether the view hears of it.
			setPivot(pivot.x + deltaX, pivot.y + deltaY);

			last.x = current.x;
			last.y = current.y;
			return movePivot(pivot.x, pivot.y);
		}else{
			return false;
		}
	}

	private boolean movePivot(float px, float py){
		if (canDragX || canDragY){
			image.setScale(px,py);
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Restores the starting scale and moves the pivot back to the center.
	 */
	public void reset() {
		currentScale = startingScale;
		tempScale = currentScale;
		pivot.x = centerX;
		pivot.y = centerY;
		calculateBoundaries();

		image.setScale(currentScale, pivot.x, pivot.y);
	}

	/**
	 * Sets the maximum amount of scaling that a user can zoom in to on the image. This value is a percentage of original size. The default is 5.0 (500%)
	 *
	 * @param maxZoom
	 *            Maximum Zoom
	 */
	public void setMaxScale(float maxZoom) {
		this.maxScale = maxZoom;
	}

	/**
	 * Sets the minimum amount of scaling that a user can zoom out to on the image. The default is 0.8 (80%)
	 *
	 * @param minZoom
	 *            Minimum Zoom
	 */
	public void setMinScale(float minZoom) {
		this.minScale = minZoom;
	}

	/**
	 * Moves the pivot, clamped to the boundaries.
	 *
	 * @param x
	 *            x location of the pivot
	 * @param y
	 *            y location of the pivot
	 */
	private void setPivot(float x, float y) {
		pivot.x = x;
		if (pivot.x < boundaryLeft) {
			pivot.x = boundaryLeft;
		} else if (pivot.x > boundaryRight) {
			pivot.x = boundaryRight;
		}

		pivot.y = y;
		if (pivot.y < boundaryTop) {
			pivot.y = boundaryTop;
		} else if (pivot.y > boundaryBottom) {
			pivot.y = boundaryBottom;
		}
	}

	//Determine for which direction the image can be dragged.
	protected void calculateBoundaries() {
		// Example: a 640-px-wide image at scale 1.5 is 960 px; on a 720-px display, canDragX
		// becomes true.
		int bitmapCurrentWidth = Math.round(imageWidth * currentScale);
		int bitmapCurrentHeight = Math.round(imageHeight * currentScale);
		canDragX = bitmapCurrentWidth > displayWidth;
		canDragY = bitmapCurrentHeight > displayHeight;
	}

	Handler msgHandler;
	public static final int EVENT_LONG_CLICK = 0;

	static class EventHandler extends Handler{
		/**
		 * The reference is weak, so a queued long-press message does not keep the listener alive.
		 */
		WeakReference<ChannelViewScaleListener> mTarget;

		EventHandler( Looper looper, ChannelViewScaleListener evt){
			super(looper);
			mTarget = new WeakReference<ChannelViewScaleListener>(evt);
		}

		/**
		 * Failures while handling a message are printed and swallowed.
		 */
		public void handleMessage(Message msg) {
			try {
				ChannelViewScaleListener evt = mTarget.get();
				switch (msg.what) {
					case EVENT_LONG_CLICK: {
						evt.image.onLongClick();
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does the same thing as checkCancelLongPress but is public, so outside code can drop a
	 * pending long press.
	 */
	public void setStopEvent(){
		if (longPressTimer != null){
			longPressTimer.cancel();
			longPressTimer = null;
		}
	}
}

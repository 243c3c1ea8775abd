/*
 * Shows one decoded video channel on a TextureView. The surface lifecycle callbacks wrap each new
 * SurfaceTexture in a Surface and hand it to an attached RTSPClient, which renders into it and is
 * told to start or stop preview. initSize takes the frame size and codec, and setTimeText takes
 * the frame timestamps; a known non-zero size (hasVideo) gates zoom setup, snapshots and frame
 * capture. Zoom and pan live in scaleAdjust, x and y and are applied as a transform matrix, which
 * a ChannelViewScaleListener drives when it is installed as the touch listener.
 */
package com.jalsaria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.jalsaria.hseries.ui.R;
import com.jalsaria.hseries.ui.model.ViewInfo;
import com.jalsaria.interfaces.IChannelViewListener;
import com.jalsaria.interfaces.IClickViewListener;
import com.jalsaria.interfaces.IScaleViewListener;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.RTSPClient;
import com.jalsaria.utils.SnapshotIO;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChannelView extends TextureView implements TextureView.SurfaceTextureListener {

    public static final int CODEC_MJPEG = 0;

    public static final int CODEC_H264 = 1;

    public static final float MAX_SCALE = 5.0f;

    public static final float MIN_SCALE = 1.0f;

    public ViewInfo _viewInfo;

    private boolean bHideTimeDisplay = false;

    private Paint mPaintTimeText = new Paint();

    public int index = 0;

    static {
        // Runs the native class setup once, when the class loads. The library that holds
        // nativeClassInit must already be loaded, or class loading fails with
        // UnsatisfiedLinkError.
        nativeClassInit();
    }

    private static native void nativeClassInit();

    private boolean bPlaying = false;

    private Surface surface = null;

    private SurfaceTexture surfaceTexture = null;

    /**
     * Pivot point of the zoom transform, set together with scaleAdjust by setScale.
     */
    private float x = 0;

    private float y = 0;

    private int videoWidth = 0, videoHeight = 0;

    private int viewWidth = 0, viewHeight = 0;

    /**
     * Current zoom factor, where 1 means unzoomed. setScaleListener also multiplies the listener's
     * min and max limits by it.
     */
    private float scaleAdjust = 1;

    boolean bSetScaleListener = false;

    private ChannelViewScaleListener scaleListener = null;


    /**
     * -1 is written on surface creation so that the next initSize sees a codec change.
     */
    private int codecType = CODEC_H264;

    /**
     * White placeholder that getCurImg returns before any video size is known. It is created once,
     * on the first size change with positive dimensions.
     */
    private Bitmap canvasBG;

    private long lastFrameTime = 0L;

    private long timeZoneOffset = 0;

    private boolean bAutoSetScaleListener = false;

    /**
     * Turning this on installs a scale listener at once, but only if the video size is known.
     * Turning it off stops the current listener and removes touch handling.
     */
    public void setAutoSetScaleListener(boolean bOn) {
        bAutoSetScaleListener = bOn;
        if (bAutoSetScaleListener) {//open event
            setScaleListener();
        } else {//close event
            if (scaleListener != null) {
                scaleListener.setStopEvent();
                this.setOnTouchListener(null);
                scaleListener = null;
            }
        }
    }

    /**
     * Acts only when a Surface exists and the video size is known. It resets the fields alone, and
     * the view transform changes on the next setScale call.
     */
    private void setNormalScale() {
        if (surface != null) {
            if (hasVideo()) {
                bSetNormalScale = true;
                y = 0;
                x = 0;
                scaleAdjust = MIN_SCALE;
            }
        }
    }

    private boolean bSetNormalScale = false;

    private boolean bStopDraw = false;

    private RTSPClient mRTSPClient = null;

    private boolean displayIFrameOnly = true;

    public ChannelView(Context context) {
        super(context);
        init();
    }

    public ChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Registering this view as its own surface texture listener makes the lifecycle callbacks
     * below drive Surface creation and release.
     */
    private void init() {
        bPlaying = false;
        setSurfaceTextureListener(this);
        mPaintTimeText.setColor(Color.YELLOW);
        mPaintTimeText.setAntiAlias(true);
        mPaintTimeText.setTextSize(getResources().getDimension(R.dimen.channelview_fontsize));
        mPaintTimeText.setTextAlign(Paint.Align.LEFT);
        lastFrameTime = System.currentTimeMillis();
    }

    IChannelViewListener firstFrameCallback = null;

    public void setFirstFrameCallback(IChannelViewListener cb) {
        firstFrameCallback = cb;
    }

    /**
     * The first call fires the first-frame callback once and then clears it. Scale state is
     * rebuilt only on a change: repeated 1920x1080 H264 frames do nothing more, but a switch to
     * 1280x720 resets the flags and reinstalls the listener or resets pan and zoom.
     */
    public void initSize(int width, int height, int codeC) {
        if (firstFrameCallback != null) {
            firstFrameCallback.onGetFirstImage(index, null);
            firstFrameCallback = null;
        }
        if (codecType != codeC || width != videoWidth || height != videoHeight) {
            codecType = codeC;
            bSetScaleListener = false;
            bSetNormalScale = false;
            videoWidth = width;
            videoHeight = height;
            if (bAutoSetScaleListener) {
                setScaleListener();
            } else
                setNormalScale();
        }
    }

    /**
     * Clearing the size makes hasVideo false, which blocks snapshots and zoom setup until the next
     * initSize.
     */
    public void releasePixel() {
        videoWidth = 0;
        videoHeight = 0;
    }

    private ITimeChangedCallback iTimeChangedCallback;

    public interface ITimeChangedCallback {
        public void updateTime(int index, long millTime);
    }

    private Date dateForText = new Date();
    private SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            java.util.Locale.getDefault());

    private String mNewTimeText = null;

    /**
     * A zero time is ignored. A registered callback takes precedence, and the text is then not
     * updated. Otherwise a non-zero offset shows the device clock plus that offset and ignores the
     * frame time, while a zero offset formats the frame time in UTC.
     */
    public void setTimeText(long time) {
        if (time == 0)
            return;
        if (iTimeChangedCallback != null) {
            iTimeChangedCallback.updateTime(index, time);
        } else {
            if (timeZoneOffset != 0) {
                dateForText.setTime(System.currentTimeMillis() + timeZoneOffset);
            } else {
                dateForText.setTime(time);
                postFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            mNewTimeText = postFormater.format(dateForText);
            lastFrameTime = System.currentTimeMillis();
        }
    }

    public boolean hasVideo() {
        return videoWidth != 0 && videoHeight != 0;
    }

    /**
     * Records the pause state and stops or starts preview on the client; nothing is sent if no
     * client is attached.
     */
    public void setPause(boolean bPause) {
        bStopDraw = bPause;
        if (bPause) {
            stopPreview();
        } else {
            startPreview();
        }
    }

    public boolean isPause() {
        return bStopDraw;
    }

    public void setTimeChangedCallback(ITimeChangedCallback cb) {
        iTimeChangedCallback = cb;
    }

    /**
     * Swaps any previous listener, stopped first, for one sized to the current view. Since
     * setNormalScale has just reset scaleAdjust to 1, the limits become 1 to 5. Without a Surface,
     * scaleAdjust keeps its old value, so 2 gives limits of 2 to 10.
     */
    private void setScaleListener() {
        if (!hasVideo()) {
            return;
        }
        bSetScaleListener = true;
        setNormalScale();
        if (scaleListener != null) {
            scaleListener.setStopEvent();
            scaleListener = null;
        }
        scaleListener = new ChannelViewScaleListener(this, viewWidth, viewHeight);
        scaleListener.setMinScale(MIN_SCALE * scaleAdjust);
        scaleListener.setMaxScale(MAX_SCALE * scaleAdjust);
        this.setOnTouchListener(scaleListener);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The capture uses the decoded resolution, not the view size. With external storage,
     * SnapshotIO writes the file and the media scanner is given DCIM/Camera/picName.jpg, a path
     * built here that must match where saveExternal writes. Otherwise the JPEG, at quality 80,
     * goes to app-private storage under exactly picName.
     */
    public int saveSnapShot(String picName) {
        if (!hasVideo())
            return SNAPSHOT_NO_IMAGE;
        Bitmap bitmap = getBitmap(videoWidth, videoHeight);

        SnapshotIO snapshotIO = new SnapshotIO();
        boolean success = true;
        if (snapshotIO.checkExternalStorage()) {
            success = snapshotIO.saveExternal(bitmap, picName);
            String dirPath = Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + picName + ".jpg";
            MediaScannerConnection.scanFile(getContext(), new String[]{dirPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // uri is null when the scan failed
                    Log.d("record", String.format("Scanned path %s -> URI = %s", path, uri));
                }
            });
        } else {
            // try-with-resources closes the stream, and any exception counts as a failure.
            try (OutputStream fos = getContext().openFileOutput(picName, Context.MODE_PRIVATE)) {
                success = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        }
        bitmap.recycle();
        if (!success)
            return SNAPSHOT_FAIL;
        return SNAPSHOT_SUCCESS;
    }

    public void reset() {
        // Pan and zoom are reset while the video size is still known.
        if (codecType != CODEC_MJPEG) {
            setNormalScale();
        }
        // With the size cleared, hasVideo is false until initSize reports a size again.
        videoHeight = videoWidth = 0;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        DebugMessage.getInstance().debug("---[" + this.index + "] onSurfaceTextureAvailable---" + width + ", " + height);
        updateSurface(surfaceTexture);
        // The Surface is attached to the client before preview starts, so the client has a target
        // to render into.
        startPreview();
        viewWidth = width;
        viewHeight = height;
        // An impossible codec value makes the next initSize count as a change even for the same
        // size, so scale state is rebuilt for this surface.
        codecType = -1;
        if (hasVideo()) {
            reset();
            if (bAutoSetScaleListener)
                setScaleListener();
        }
    }

    /**
     * Stores the new view size and rewraps the texture. For MJPEG with auto-scale off, only the
     * normal-scale flag is cleared; other codecs reset the pan and zoom fields.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        DebugMessage.getInstance().debug("---[" + this.index + "]onSurfaceTextureSizeChanged---"
                + width + ", " + height + ", " + surfaceTexture);
        viewWidth = width;
        viewHeight = height;
        updateSurface(surfaceTexture);
        if (canvasBG == null && viewWidth > 0 && viewHeight > 0) {
            canvasBG = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
            canvasBG.eraseColor(Color.WHITE);
        }
        if (hasVideo()) {
            if (bAutoSetScaleListener)
                setScaleListener();
            else {
                if (codecType == CODEC_MJPEG) {
                    bSetNormalScale = false;
                } else {
                    setNormalScale();
                }
            }
        } else {
            isLoading();
        }
    }

    /**
     * updateSurface(null) stops preview, detaches the client and releases the Surface. Returning
     * true tells TextureView that the texture may now be released.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        DebugMessage.getInstance().debug("---[" + this.index + "]onSurfaceTextureDestroyed---");
        updateSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    public int getDecodedWidth() {
        return videoWidth;
    }

    public int getDecodedHeight() {
        return videoHeight;
    }

    public float getImgX() {
        return x;
    }

    public float getImgY() {
        return y;
    }

    public float getScale() {
        return scaleAdjust;
    }

    public void setScale(float x, float y) {
        this.x = x;
        this.y = y;
        recomputeImgMatrix();
    }

    /**
     * The scale and pivot are replaced together, and the matrix is rebuilt from scratch.
     */
    public void setScale(float newScale, float x, float y) {
        scaleAdjust = newScale;
        this.x = x;
        this.y = y;
        recomputeImgMatrix();
    }

    /**
     * Scales uniformly about (x, y). With scale 2 and pivot (100, 50), the pivot stays fixed and
     * (200, 50) maps to (300, 50).
     */
    private void recomputeImgMatrix() {
        Matrix matrix = new Matrix();
        matrix.setScale(scaleAdjust, scaleAdjust, x, y);
        this.setTransform(matrix);
    }

    public void setHideTime(boolean bOn) {
        bHideTimeDisplay = bOn;
    }

    public static final int SNAPSHOT_NO_IMAGE = 0;

    public static final int SNAPSHOT_FAIL = -1;

    public static final int SNAPSHOT_SUCCESS = 1;

    public boolean isScaled() {
        return scaleAdjust == MIN_SCALE;
    }

    private IClickViewListener onClickCb = null;

    public void setOnClickCallback(IClickViewListener onClickCb) {
        this.onClickCb = onClickCb;
    }

    public void onClick() {
        DebugMessage.getInstance().debug_ACTIVITY("onClick");
        if (onClickCb != null) {
            onClickCb.onClick(this);
        }
    }

    public void onLongClick() {
        if (onClickCb != null) {
            onClickCb.onLongClick(this);
        }
    }

    private IScaleViewListener onScaleCb = null;

    public void setOnScaleListener(IScaleViewListener onScaleCb) {
        this.onScaleCb = onScaleCb;
    }

    public void onScaleStart() {
        if (onScaleCb != null) {
            onScaleCb.onScaleStart();
        }
    }

    public void onScaleEnd() {
        if (onScaleCb != null) {
            onScaleCb.onScaleEnd();
        }
    }

    public boolean isLoading() {
        return bPlaying;
    }

    public void setPlaying(boolean bOn) {
        bPlaying = bOn;
    }

    /**
     * Gives the placeholder when no size is known; otherwise getBitmap captures the frame at view
     * size.
     */
    public Bitmap getCurImg() {
        if (!hasVideo())
            return canvasBG;//default bg bitmap
        return getBitmap();
    }

    /**
     * Passing the texture already held does nothing. For a new one, the old Surface is torn down
     * first (preview stopped, client detached, released), then the new texture is wrapped and
     * passed on. Passing null leaves the client with no Surface.
     */
    public void updateSurface(SurfaceTexture st) {
        if (mRTSPClient != null) {
            DebugMessage.d("[" + mRTSPClient.getUID() + "] setSurface() " +
                    "old:" + surfaceTexture + ", new:" + st);
        }
        if (surfaceTexture == st)
            return;
        DebugMessage.d("yeah a new surfacetexture\n");
        surfaceTexture = st;
        if (surface != null) {
            destorySurface();
        }
        if (surfaceTexture != null)
            surface = new Surface(surfaceTexture);
        setSurfaceForRTSP(surface);
    }

    /**
     * Wraps the current texture in a fresh Surface and hands it to the client, without the
     * teardown steps of updateSurface.
     */
    public void setNewSurface() {
        surface = new Surface(surfaceTexture);
        setSurfaceForRTSP(surface);
    }

    /**
     * Preview stops and the client is detached before release, so the client no longer holds the
     * Surface when it is freed.
     */
    public void destorySurface() {
        stopPreview();
        setSurfaceForRTSP(null);
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public Surface getSurface() {
        return surface;
    }

    public void setRTSPClient(RTSPClient client) {
        mRTSPClient = client;
    }

    public void setDisplayIFrameOnly(boolean bOn) {
        displayIFrameOnly = bOn;
    }

    protected void setSurfaceForRTSP(Surface surface) {
        if (mRTSPClient != null) {
            mRTSPClient.setSurface(surface);
        }
    }

    /**
     * Passes the negation of displayIFrameOnly, so with the default of true it passes false.
     */
    protected void startPreview() {
        if (mRTSPClient != null)
            mRTSPClient.startPreview(!displayIFrameOnly);
    }

    protected void stopPreview() {
        if (mRTSPClient != null)
            mRTSPClient.stopPreview();
    }
}

/*
 * Runs one RTSP stream per thread for a bound channel view. setView links this client to the view
 * and audio player. initWithInfo queues a request under the object lock. run turns each request
 * into an RTSP URL and makes native create, connect and destroy calls. After each session, run
 * takes whatever request was queued meanwhile and exits when none is. setView must come before
 * initWithInfo, run or stop, because they use the views it stores.
 */
package com.jalsaria.utils;

import android.view.Surface;

import com.jalsaria.hseries.ui.model.ViewInfo;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.wheel.RTSPConnectionRequest;
import com.jalsaria.view.ChannelView;
import com.jalsaria.view.ChannelViewWithTitle;

public class RTSPClient
implements Runnable{
	
	private ChannelViewWithTitle chViewWithTitle = null;
	private ChannelView chView = null;
	private AudioPlayer audioPlayer = null;
	
	private int UID = 0;
	
	private long nClient = 0;
    
    private RTSPConnectionRequest currentRequest = null;
    /**
     * Pending request, written by initWithInfo and moved into currentRequest by run; both sides
     * hold the object lock.
     */
    private RTSPConnectionRequest newRequest = null;
  //--------------------------------------------------------------------------------------------------------------
	static {
		nativeClassInit();
	}
	public RTSPClient(){
		
	}
	public void setView(ChannelViewWithTitle chView,AudioPlayer audioPlayer,int UID,ViewInfo info){
		// Detaches the previously bound view so it no longer points at this client.
		if(this.chView!=null)
			this.chView.setRTSPClient(null);
		chViewWithTitle = chView;
		this.chView = chViewWithTitle.getChannelView();
	    this.chView.setRTSPClient(this);
	    this.chView._viewInfo = info;
	    this.audioPlayer = audioPlayer;
	    this.UID = UID;
	}
	public void initWithInfo(RTSPConnectionRequest request){
		boolean differentRequest = false;
		
		// run swaps these fields on the streaming thread, so the hand-off is guarded by the same
		// lock.
		synchronized (this){
			this.newRequest = request;
			if(currentRequest!=null){
				// Any running request is restarted, regardless of the comparison result
				currentRequest.equals(request);
				differentRequest = true;
			}
		}
		
		if(differentRequest){
			//Stop current connection
			
			DebugMessage.d("RTSP Thread"+UID+": different request");
			
			// Called outside the lock. Ending the running connection lets run's loop pick up
			// newRequest.
			nStop(true);	//Trigger disconnect process
		}
		
		chViewWithTitle.setLoading(true);	
	}
	
	public void run(){
		DebugMessage.d("RTSP Thread"+UID+": start");
		synchronized (this){
			// Takes the queued request. If initWithInfo was never called, currentRequest is null
			// and the loop below never runs.
			this.currentRequest = this.newRequest;
			this.newRequest = null;
		}
		while(currentRequest!=null){
			nCreateClient(String.format("rtsp://%s:%d/CH%02d%s%s", currentRequest.getURI()
					, currentRequest.getmRTSP_port()
					, currentRequest.getChannel()
					, currentRequest.isMainStream()?"M":"D"
					, currentRequest.isLive()?"":"PB")
					, currentRequest.getAccount()
					, currentRequest.getPassword());	
			
			// The third argument is true for playback requests and false for live ones. The loop
			// treats the return of nConnect as the end of the session.
			nConnect(chView,chView.getSurface(),!currentRequest.isLive());
			nDestoryClient();
			// If no request arrived during the session, currentRequest becomes null and the thread
			// exits.
			synchronized (this){
				this.currentRequest = this.newRequest;
				this.newRequest = null;
			}
		}
		DebugMessage.d("RTSP Thread"+UID+": exit");
	}
	
	public void stop() {
        if(currentRequest!=null)
            DebugMessage.rtsp(((currentRequest.isLive())?"[Live]":"[PB  ]")+" ["+UID+"]: stop(), loading:" + chView.isLoading());
		// Requests a disconnect and clears the loading indicator. Once the session ends with
		// nothing queued, the run loop exits.
		nStop(true);
        if(chViewWithTitle!=null)
        	chViewWithTitle.setLoading(false);
    }
	
	public void resume(){
        if(currentRequest!=null)
            DebugMessage.rtsp(((currentRequest.isLive())?"[Live]":"[PB  ]")+" ["+this.UID+"]: resume(), loading:" + chView.isLoading()
                + ", pause:" + chView.isPause());
		// Pausing and resuming only flip the view's flag; the connection itself is left running.
		if(chView!=null)
			chView.setPause(false);
    }
	
	public void  pause(){
        if(currentRequest!=null)
            DebugMessage.rtsp(((currentRequest.isLive())?"[Live]":"[PB  ]")+" ["+UID+"]: pause(), loading:" + chView.isLoading()
                + ", pause:" + chView.isPause());
		if(chView!=null)
			chView.setPause(true);
    }
	
	protected native void nativaStopPreview();
	protected native void nativeSetPreviewSurface(Surface surface);
	protected native void nativeStartPreview(boolean preview);
	private native void nCreateClient(String URI,String account, String password);
	private native void nConnect(ChannelView view,Surface surface,boolean recordStream);
	private static native void nativeClassInit();
	private native void nDestoryClient();
	private native void nNeedRefreshSurface(boolean isNeed);
	private native void nStop(boolean disconnect);
	
	public int getUID(){
		return this.UID;
	}
	
	public void setSurface(Surface surface){
		nativeSetPreviewSurface(surface);
	}
	
	public void startPreview(boolean isMainStream){
		nativeStartPreview(isMainStream);
	}
	public void stopPreview(){
		nativaStopPreview();
	}

	
	
}

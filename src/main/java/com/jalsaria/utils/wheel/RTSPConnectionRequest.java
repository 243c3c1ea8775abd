/*
 * Carries what is needed to open one RTSP stream: address, channel, main or sub stream, live flag,
 * credentials and RTSP port. The values come either from a BookmarkData or from a ViewInfo plus
 * the bookmark that DeviceManager holds for that view's id. No setters exist, so a request keeps
 * its values, and equals and hashCode compare them field by field so that two requests for the
 * same stream can be matched.
 */
package com.jalsaria.utils.wheel;

import com.jalsaria.hseries.ui.controller.DeviceManager;
import com.jalsaria.hseries.ui.model.ViewInfo;
import com.jalsaria.model.BookmarkData;

public class RTSPConnectionRequest {
    private String mURI;
    private int mChannel;
    private boolean mMainStream;
    private boolean mLive;
    private String mAccount;
    private String mPassword;
    private int mRTSP_port;

    public RTSPConnectionRequest(BookmarkData bookmark, int channel, boolean mainStream, boolean live) {
        mURI = bookmark.getStreamURI();
        mChannel = channel;
        mMainStream = mainStream;
        mLive = live;
        mAccount = bookmark.getUsername();
        mPassword = bookmark.getPassword();
        mRTSP_port = bookmark.getRtsp_port();
    }

    /**
     * Builds a live request for a view. The address is vi.RealIP rather than the bookmark's stream
     * URI, and type 0 selects the main stream while any other type selects the sub stream.
     * Credentials and port come from the bookmark stored under vi.id; if getBookmarkData returns
     * null, the getter calls throw NullPointerException.
     */
    public RTSPConnectionRequest(ViewInfo vi) {
        BookmarkData bookmarkData = DeviceManager.getInstance().getBookmarkData(vi.id);
        mURI = vi.RealIP;
        mChannel = vi.ch;
        mMainStream = vi.type == 0;
        mLive = true;
        mAccount = bookmarkData.getUsername();
        mPassword = bookmarkData.getPassword();
        mRTSP_port = bookmarkData.getRtsp_port();
    }

    /**
     * Shorthand for a non-live sub-stream request: mainStream and live are both false.
     */
    public RTSPConnectionRequest(BookmarkData bData, int c) {
        this(bData, c, false, false);
    }

    public String getURI() {
        return mURI;
    }

    public int getChannel() {
        return mChannel;
    }

    public boolean isMainStream() {
        return mMainStream;
    }

    public boolean isLive() {
        return mLive;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getAccount() {
        return mAccount;
    }

    public int getmRTSP_port() {
        return mRTSP_port;
    }


    /**
     * Compares all seven fields, with null-safe checks on the three strings. hashCode leaves the
     * port out, so requests that differ only in port get the same hash, which is still consistent
     * with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RTSPConnectionRequest)) return false;

        RTSPConnectionRequest request = (RTSPConnectionRequest) o;

        if (mChannel != request.mChannel) return false;
        if (mMainStream != request.mMainStream) return false;
        if (mLive != request.mLive) return false;
        if (mURI != null ? !mURI.equals(request.mURI) : request.mURI != null) return false;
        if (mAccount != null ? !mAccount.equals(request.mAccount) : request.mAccount != null)
            return false;
        if (mRTSP_port != request.mRTSP_port) return false;
        return mPassword != null ? mPassword.equals(request.mPassword) : request.mPassword == null;

    }

    @Override
    public int hashCode() {
        int result = mURI != null ? mURI.hashCode() : 0;
        result = 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
        result = 31 * result + (mPassword != null ? mPassword.hashCode() : 0);
        result = 31 * result + mChannel;
        result = 31 * result + (mMainStream ? 1 : 0);
        result = 31 * result + (mLive ? 1 : 0);
        return result;
    }
}

/*
 * Holds the fields of one recorder channel and flattens them into an Android Parcel so the channel
 * can pass between components. writeToParcel and CREATOR.createFromParcel are the two halves of
 * one format: every field is written and read back in the same fixed order. Only the stream type
 * can change after construction.
 */
package com.jalsaria.hseries.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One channel of a recorder as the channel list shows it. Stream type: 0 main, 1 sub, 2 both,
 * 3 none.
 */
public class ChannelInfo implements Parcelable {
	private int chIdx;
	private String name;
	private String address;
	private boolean enable;
	private String streamPort;
	private String model;
	private String account;
	private String password;
	private String manaPort;
	private String nvrCh;
	private int streamType;

	public ChannelInfo(int chIdx, String name, String address, boolean enable, String streamPort,
			String model, String account, String password, String manaPort, String nvrCh,
			int streamType) {
		this.chIdx = chIdx;
		this.name = name;
		this.address = address;
		this.enable = enable;
		this.streamPort = streamPort;
		this.model = model;
		this.account = account;
		this.password = password;
		this.manaPort = manaPort;
		this.nvrCh = nvrCh;
		this.streamType = streamType;
	}

	public int getchIdx() { return chIdx; }
	public String getName() { return name; }
	public String getAddress() { return address; }
	public boolean isEnable() { return enable; }
	public int getStreamType() { return streamType; }
	/**
	 * No range check: any int is stored, and the codes 0 to 3 in the class comment are the values
	 * it is meant to take.
	 */
	public void setStreamType(int streamType) { this.streamType = streamType; }

	@Override
	public int describeContents() {
		// 0 tells Android that the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(chIdx);
		out.writeString(name);
		out.writeString(address);
		// A Parcel has no plain boolean slot here, so it travels as 1 or 0 and comes back true for
		// any nonzero int.
		out.writeInt(enable ? 1 : 0);
		out.writeString(streamPort);
		out.writeString(model);
		out.writeString(account);
		out.writeString(password);
		out.writeString(manaPort);
		out.writeString(nvrCh);
		out.writeInt(streamType);
	}

	public static final Parcelable.Creator<ChannelInfo> CREATOR = new Parcelable.Creator<ChannelInfo>() {
		@Override
		public ChannelInfo createFromParcel(Parcel in) {
			// Arguments are read in exactly the order writeToParcel wrote them. Adding or moving a
			// field on one side only would shift every later value into the wrong argument.
			return new ChannelInfo(in.readInt(), in.readString(), in.readString(), in.readInt() != 0,
					in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readInt());
		}

		@Override
		public ChannelInfo[] newArray(int size) {
			return new ChannelInfo[size];
		}
	};
}

/*
 * Holds one entry's connection details, channel alias, audio and facing flags, and front and back
 * camera id, size and bitrate, and passes them between Android components as a Parcelable. The
 * full constructor derives each camera's bitrate from its resolution, while the Parcel path
 * restores every field exactly as it was written. writeToParcel and readFromParcel must keep the
 * same field order and types, because a Parcel stores values by position and not by name.
 */
package com.velrotec.androidvms.main;

import android.os.Parcel;
import android.os.Parcelable;

public class VMSCamItem implements Parcelable {
	public int _id;
	public String title;
	public String address;
	public int port;
	public String userID;
	public String userPW;

	/**
	 * Every constructor sets this to -1 first; the Parcel constructor then replaces it with the
	 * stored value.
	 */
	public int userIdIdx;

	public String vmsChannelAlias;
	public boolean vmsCamAudioIncluded;
	public boolean vmsCamFacingBack;

	public int camFrontId;
	public int camFrontWidth;
	public int camFrontHeight;
	public int camFrontBitrate;

	public int camBackId;
	public int camBackWidth;
	public int camBackHeight;
	public int camBackBitrate;

	public VMSCamItem() {
		userIdIdx = -1;
	}

	public VMSCamItem(Parcel in) {
		userIdIdx = -1;
		readFromParcel(in);
	}

	/**
	 * The bitrate fields are worked out from width and height rather than passed in, and
	 * vmsCamFacingBack always starts true whatever the arguments are.
	 */
	public VMSCamItem(String t, String addr, int p, String usr, String pw,
					  int id, String channelName, boolean audioIncluded,
			int camId, int camWidth, int camHeight,
					  int camBackCamId, int camBackCamWidth, int camBackCamHeight
	) {
		userIdIdx = -1;
		_id = id;
		title = t;
		address = addr;
		port = p;
		userID = usr;
		userPW = pw;

		vmsChannelAlias = channelName;
		vmsCamAudioIncluded = audioIncluded;
		vmsCamFacingBack = true;

		camFrontId = camId;
		camFrontWidth = camWidth;
		camFrontHeight = camHeight;
		// This must come after the width and height assignments above, because the getter reads
		// them.
		camFrontBitrate = getStandardBitrateFront();

		camBackId = camBackCamId;
		camBackWidth = camBackCamWidth;
		camBackHeight = camBackCamHeight;
		camBackBitrate = getStandardBitrateBack();
	}

	final String getResolutionFront() {
		return ( camFrontWidth + "x" + camFrontHeight );
	}

	final String getResolutionBack() {
		return ( camBackWidth + "x" + camBackHeight );
	}

	final int getStandardBitrateFront() {
		// Pixels times 30 times 0.1, which is three per pixel; for 640x480 that is 307200 * 3 =
		// 921600.
		return (int)(camFrontWidth * camFrontHeight * 30 * 0.1);
	}

	final int getStandardBitrateBack() {
		return (int)(camBackWidth * camBackHeight * 30 * 0.1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(_id);
		out.writeString(title);
		out.writeString(address);
		out.writeInt(port);
		out.writeString(userID);
		out.writeString(userPW);

		out.writeInt(userIdIdx);

		out.writeString(vmsChannelAlias);
		// Booleans are written as 1 or 0; readFromParcel treats only 1 as true.
		out.writeInt(vmsCamAudioIncluded ? 1 : 0);
		out.writeInt(vmsCamFacingBack ? 1 : 0);
		out.writeInt(camFrontId);
		out.writeInt(camFrontWidth);
		out.writeInt(camFrontHeight);
		out.writeInt(camFrontBitrate);
		out.writeInt(camBackId);
		out.writeInt(camBackWidth);
		out.writeInt(camBackHeight);
		out.writeInt(camBackBitrate);
	}

	/**
	 * Reads in exactly the order writeToParcel writes; adding or moving a field on only one side
	 * shifts every later value into the wrong field.
	 */
	private void readFromParcel(Parcel in) {
		_id = in.readInt();
		title = in.readString();
		address = in.readString();
		port = in.readInt();
		userID = in.readString();
		userPW = in.readString();

		userIdIdx = in.readInt();

		vmsChannelAlias = in.readString();
		vmsCamAudioIncluded = (in.readInt() == 1);
		vmsCamFacingBack = (in.readInt() == 1);
		camFrontId = in.readInt();
		camFrontWidth = in.readInt();
		camFrontHeight = in.readInt();
		camFrontBitrate = in.readInt();
		camBackId = in.readInt();
		camBackWidth = in.readInt();
		camBackHeight = in.readInt();
		camBackBitrate = in.readInt();
	}

	/**
	 * Android looks up this static CREATOR field to rebuild single items and arrays from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public VMSCamItem createFromParcel(Parcel in) {
			return new VMSCamItem(in);
		}

		@Override
		public VMSCamItem[] newArray(int size) {
			return new VMSCamItem[size];
		}
	};
}

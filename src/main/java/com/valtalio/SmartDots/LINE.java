/*
 * Represents one drawn line at (x, y) with a type string and the player who drew it, and can be
 * carried in a Parcel.
 */
package com.valtalio.SmartDots;

import android.os.Parcel;
import android.os.Parcelable;

public class LINE implements Parcelable {

	protected int x;
	protected int y;
	protected String type;
	protected int player;

	protected LINE(int x, int y, String type, int player) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.player = player;
	}

	/**
	 * Reachable only through CREATOR. It reads fields in the same order writeToParcel writes them:
	 * x, y, type, player.
	 */
	private LINE(Parcel parcel) {
		x = parcel.readInt();
		y = parcel.readInt();
		type = parcel.readString();
		player = parcel.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(x);
		dest.writeInt(y);
		dest.writeString(type);
		dest.writeInt(player);
	}

	public static final Parcelable.Creator<LINE> CREATOR = new Parcelable.Creator() {
		public LINE createFromParcel(Parcel in) {
			return new LINE(in);
		}

		public LINE[] newArray(int size) {
			return new LINE[size];
		}
	};
}

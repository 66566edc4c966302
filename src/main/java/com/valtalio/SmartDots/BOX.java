/*
 * Represents one box of the board at (x, y). It answers which of its four sides are drawn by
 * querying GameBoard.hasLine, and it can travel in a Parcel.
 */
package com.valtalio.SmartDots;

import android.os.Parcel;
import android.os.Parcelable;

class BOX implements Parcelable {

	protected int x;
	protected int y;
	protected int clickedLinesCount = 0;
	protected int player;

	public BOX(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public BOX(Parcel parcel) {
		x = parcel.readInt();
		y = parcel.readInt();
		clickedLinesCount = parcel.readInt();
		player = parcel.readInt();
	}

	/**
	 * Returns 0 to 4 and does not update clickedLinesCount. Horizontal lines are indexed by row,
	 * so for box (2,3) the top is he(2,3), the bottom he(3,3), the left ve(2,3) and the right
	 * ve(2,4).
	 */
	public int countLines(GameBoard gameBoard) {
		int clickedLines = 0;
		if (gameBoard.hasLine(x, y, "he")) { // top line
			clickedLines++;
		}
		if (gameBoard.hasLine(x, y, "ve")) { // left line
			clickedLines++;
		}
		if (gameBoard.hasLine(x + 1, y, "he")) { // bottom line
			clickedLines++;
		}
		if (gameBoard.hasLine(x, y + 1, "ve")) { // right line
			clickedLines++;
		}
		return clickedLines;
	}

	public boolean hasTopLine(GameBoard gameBoard) {
		return gameBoard.hasLine(x, y, "he");
	}

	public boolean hasLeftLine(GameBoard gameBoard) {
		return gameBoard.hasLine(x, y, "ve");
	}

	public boolean hasBottomLine(GameBoard gameBoard) {
		return gameBoard.hasLine(x + 1, y, "he");
	}

	public boolean hasRightLine(GameBoard gameBoard) {
		return gameBoard.hasLine(x, y + 1, "ve");
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order x, y, clickedLinesCount, player must match the read order in the Parcel
	 * constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(x);
		dest.writeInt(y);
		dest.writeInt(clickedLinesCount);
		dest.writeInt(player);
	}

	public static final Parcelable.Creator<BOX> CREATOR = new Parcelable.Creator() {
		public BOX createFromParcel(Parcel in) {
			return new BOX(in);
		}

		public BOX[] newArray(int size) {
			return new BOX[size];
		}
	};
}

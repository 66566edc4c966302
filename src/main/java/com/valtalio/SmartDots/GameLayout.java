/*
 * Root layout of the game screen. On every layout pass it measures the two player pictures and the
 * board on screen. It then places movingFrame over the left picture, shifting it to the right one
 * on player 1's turn, and makes gameOverLayout a board-sized square. Finally it asks ActivityGame
 * to restore the board and re-check game over.
 */
package com.valtalio.SmartDots;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

public class GameLayout extends RelativeLayout {

	public int leftPictureX = 0;
	public int leftPictureY;
	public int rightPictureX = 0;
	public int rightPictureY;
	public int movingFrameWidth;
	public int movingFrameHeight;
	private ActivityGame activity;
	public int boardSize;
	public int boardX;
	public int boardY;

	public GameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The hosting context must be an ActivityGame, or this cast throws when the layout is
		// inflated.
		activity = ((ActivityGame) context);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int translateToX = 0;
		int translateToY = 0;

		LinearLayout movingFrame = (LinearLayout) findViewById(R.id.movingFrame);
		ImageView leftPicture = (ImageView) findViewById(R.id.leftPicture);
		ImageView rightPicture = (ImageView) findViewById(R.id.rightPicture);
		LinearLayout gameOverLayout = (LinearLayout) findViewById(R.id.gameOverLayout);

		int pictureLoc[] = new int[2];
		leftPicture.getLocationOnScreen(pictureLoc);
		leftPictureX = pictureLoc[0];
		leftPictureY = pictureLoc[1];
		rightPicture.getLocationOnScreen(pictureLoc);

		rightPictureX = pictureLoc[0];
		rightPictureY = pictureLoc[1];
		movingFrameWidth = movingFrame.getWidth();
		movingFrameHeight = movingFrame.getHeight();

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(movingFrameWidth, movingFrameHeight);
		layoutParams.setMargins(leftPictureX, leftPictureY, 0, 0);
		// New params request another layout, so they are set only when they change.
		RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) movingFrame.getLayoutParams();
		if (frameParams.width != movingFrameWidth || frameParams.height != movingFrameHeight || frameParams.leftMargin != leftPictureX || frameParams.topMargin != leftPictureY) {
			movingFrame.setLayoutParams(layoutParams);
		}

		// In portrait the frame slides horizontally, so with left x 20 and right x 300 it moves
		// 280 px. In landscape it slides vertically instead. On a square screen both offsets stay
		// 0.
		if (activity.gameLogic.currentPlayer == 1) {
			if (activity.screenWidth < activity.screenHeight) {
				translateToX = rightPictureX - leftPictureX;
			} else if (activity.screenWidth > activity.screenHeight) {
				translateToY = rightPictureY - leftPictureY;
			}
			TranslateAnimation trans = new TranslateAnimation(0, translateToX, 0, translateToY);
			// Zero duration with fillAfter jumps the frame straight to the end position and keeps
			// it there.
			trans.setDuration(0);
			trans.setFillAfter(true);
			movingFrame.startAnimation(trans);
		}

		TableLayout gameBoardTable = (TableLayout) findViewById(R.id.gameBoardTable);

		int boardLoc[] = new int[2];
		gameBoardTable.getLocationOnScreen(boardLoc);
		boardX = boardLoc[0];
		boardY = boardLoc[1];
		boardSize = gameBoardTable.getWidth();

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(boardSize, boardSize);
		// As with movingFrame, the params are replaced only on a size change so the layout pass
		// does not trigger itself again.
		if (gameOverLayout.getLayoutParams().width != boardSize || gameOverLayout.getLayoutParams().height != boardSize) {
			gameOverLayout.setLayoutParams(lp);
		}

		// These run only after the board's size and position are known, on every layout pass.
		activity.restoreBoard();
		activity.checkGameOver(false);

		if (activity.gameOver == true) {

			activity.showGameOver(false);
		}
	}

}

/*
 * Sets up small positions on a 3x3 board by drawing lines with GamePlay's helpers, then checks
 * scoring, turn passing, chain building and the computer's choice of move. A horizontal line is he
 * followed by its row (0 to 3) and column (0 to 2), and a vertical line is ve followed by its row
 * (0 to 2) and column (0 to 3). Box sqRC thus has the sides heRC, he(R+1)C, veRC and veR(C+1).
 * Player 0 is the person and player 1 is the computer. The computer's move is only queued, and it
 * runs when idle(0) lets queued work run.
 */
package com.valtalio.SmartDots;

import static com.valtalio.SmartDots.GamePlay.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GameBoard's rules on small hand-made 3x3 boards of a game against the computer. */
@RunWith(RobolectricTestRunner.class)
public class GameBoardTest {

	/** The computer to move on the board: its move is played. */
	private static void computerMoves(GameBoard board) {
		// Makes it the computer's turn whatever turn the drawn lines left.
		board.currentPlayer = 1;
		board.scheduleComputerMove(false);
		idle(0);
	}

	// A line that completes no box passes the turn; one that completes a box scores it, colours
	// it for its player and keeps the turn; one between two three-sided boxes scores both.
	@Test
	public void linesScoreAndPassTheTurn() {
		ActivityGame game = open().get();
		GameBoard board = game.gameLogic;
		// None of these three lines closes a box, so the turn flips each time: 0 to 1 to 0 to 1.
		draw(board, "he00", "he10", "ve00");
		assertEquals(1, board.currentPlayer);
		// ve01 is the fourth side of sq00 (he00, he10, ve00, ve01), so player 1 scores and keeps
		// the turn.
		draw(board, "ve01");
		assertArrayEquals(new int[] {0, 1}, board.playerScores);
		assertEquals(1, board.currentPlayer);
		// The colour level is the player index plus one: 2 for player 1, 1 for player 0.
		assertEquals(2, level(game, "sq00"));
		// None of these five lines completes a box (sq01 and sq02 both still lack ve02), so the
		// turn flips five times, from 1 to 0.
		draw(board, "he01", "he11", "he02", "he12", "ve03");
		assertEquals(0, board.currentPlayer);
		// ve02 is the last side of both sq01 and sq02, so player 0 scores 2 with one line.
		draw(board, "ve02");
		assertArrayEquals(new int[] {2, 1}, board.playerScores);
		assertEquals(0, board.currentPlayer);
		assertEquals(1, level(game, "sq01"));
		assertEquals(1, level(game, "sq02"));
		assertEquals("2", ((TextView) game.findViewById(R.id.leftScoreCount)).getText().toString());
	}

	// While free lines are left (lines giving no box a third side), the computer plays one of
	// them: here he00 is the only one.
	@Test
	public void computerPlaysTheOnlyFreeLine() {
		GameBoard board = open().get().gameLogic;
		draw(board, "he01", "he11", "he21", "he31", "he02", "he12", "he22", "he32", "he20", "he30", "ve10", "ve00");
		computerMoves(board);
		// Twelve lines drawn plus the computer's one.
		assertEquals(13, board.clickedLines.size());
		assertTrue(board.hasLine(0, 0, "he"));
		assertEquals(0, board.currentPlayer);
	}

	// No free line left, every box two-sided: the chains are a two-box one and a seven-box one,
	// and from rank 3 up the computer gives away the shortest with the line between its boxes.
	@Test
	public void chainsAndTheSacrifice() {
		GameBoard board = open().get().gameLogic;
		draw(board, "ve00", "he10", "he11", "ve02", "ve03", "ve10", "he21", "he22", "ve13", "ve20", "he30", "he31", "ve23");
		// Groups the two-sided boxes into chains; here they come out shortest first, 2 then 7.
		board.buildChains(true);
		List<Integer> sizes = new ArrayList<>();
		for (ArrayList<BOX> chain : board.chains) {
			sizes.add(chain.size());
		}
		assertEquals(Arrays.asList(2, 7), sizes);
		// The sacrifice needs level 3 or more.
		board.difficultyLevel = 3;
		computerMoves(board);
		assertEquals(14, board.clickedLines.size());
		// ve01 is the side shared by sq00 and sq01, the two boxes of the short chain.
		assertTrue(board.hasLine(0, 1, "ve"));
		assertEquals(0, board.currentPlayer);
	}

	// No free line, a five-box chain, and a T of four boxes: three ends at three lines round a
	// centre at one (ten in all). The T has no two two-line boxes to split; the computer takes it.
	@Test
	public void computerTakesTheTShapedChain() {
		GameBoard board = open().get().gameLogic;
		draw(board, "he00", "he01", "he02", "he10", "he12", "he21", "he30", "he31", "he32", "ve00", "ve03", "ve11", "ve12", "ve20", "ve23");
		board.difficultyLevel = 4;
		computerMoves(board);
		// All four boxes of the T go to the computer. The turn then ends with the person, so the
		// computer also drew a line that closed no box.
		assertArrayEquals(new int[] {0, 4}, board.playerScores);
		assertEquals(0, board.currentPlayer);
	}

	// The same with an L of four boxes whose middle pair (2,2), (2,1) is chained in that order:
	// the computer plays the side they share, ve22, takes no box and passes the turn.
	@Test
	public void computerSplitsTheLShapedChainBetweenItsMiddleBoxes() {
		GameBoard board = open().get().gameLogic;
		draw(board, "he00", "he01", "he12", "he20", "he21", "he30", "he31", "he32", "ve01", "ve03", "ve10", "ve12", "ve13", "ve20", "ve23");
		board.difficultyLevel = 4;
		computerMoves(board);
		assertTrue(board.hasLine(2, 2, "ve"));
		// Fifteen lines plus one: the split closed no box.
		assertEquals(16, board.clickedLines.size());
		assertEquals(0, board.currentPlayer);
	}

	// The game ends when the two scores add up to all the boxes: the computer taking the last box
	// ends it, and the player has lost.
	@Test
	public void computerTakingTheLastBoxEndsTheGame() {
		ActivityGame game = open().get();
		GameBoard board = game.gameLogic;
		// Drawing every line but he00 scores boxes along the way, so the scores are overwritten
		// afterwards.
		for (String line : lines(board)) {
			if (!line.equals("he00")) {
				draw(board, line);
			}
		}
		// 3 + 5 = 8 of the 9 boxes; he00 closes sq00, the last one.
		board.playerScores = new int[] {3, 5};
		board.currentPlayer = 1;
		board.scheduleComputerMove(false);
		// Not over yet, because the computer's move is only queued until idle runs it.
		assertFalse(game.gameOver);
		idle(0);
		assertArrayEquals(new int[] {3, 6}, board.playerScores);
		assertTrue(game.gameOver);
		assertEquals(View.VISIBLE, game.findViewById(R.id.gameOverLayout).getVisibility());
		// The person's lost count rises to 1.
		assertEquals(1, stats().getInt("com.valtalio.SmartDots.lost", 0));
	}

	// The computer's strength is the player's rank: every level up to GameBoard's top one (5) is
	// reached at its threshold, and each rank has a name, a small icon and (above 0) a promotion icon.
	@Test
	public void strengthFollowsTheRank() {
		// Stored before the game opens, since the difficulty is read from the stars when the game
		// starts.
		stats().setInt("com.valtalio.SmartDots.stars", 500);
		ActivityGame game = open().get();
		assertEquals(5, game.gameLogic.difficultyLevel);
		for (int rank = 1; rank < game.rankStars.length; rank++) {
			// rankStars[rank] is the least number of stars of that rank; one star fewer falls back
			// to the rank below.
			assertEquals(rank, game.rankForStars(game.rankStars[rank]));
			assertEquals(rank - 1, game.rankForStars(game.rankStars[rank] - 1));
		}
		assertEquals(game.rankStars.length, game.rankNames.length);
		assertEquals(game.rankStars.length, game.rankSmallIcons.length);
		// One icon fewer, because rank 0 has no promotion icon.
		assertEquals(game.rankStars.length - 1, game.rankIcons.length);
	}
}

package com.valtalio.SmartDots;

import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class GameBoard {

    protected TableLayout boardTable;

    /**
     * Image level of a completed square, indexed by currentPlayer.
     */
    protected int[] playerImageLevels = {1, 2};
    /**
     * Always 0 or 1 and flipped with 1 - currentPlayer. In single mode player 1 is the computer.
     */
    protected int currentPlayer;
    protected int[] playerScores = {0, 0};
    public TextView leftScoreView;
    public TextView rightScoreView;

    private int moveDuration;

    /**
     * Every played line. The analysis code appends trial lines and restores by replacing the list,
     * so no reference to it should be kept across calls.
     */
    protected ArrayList<LINE> clickedLines = new ArrayList<>();
    /**
     * Each BOX's clickedLinesCount runs from 0 to 4, and player records the player who
     * completed it.
     */
    protected ArrayList<BOX> boxes;

    public int columnCount;
    public int rowCount;

    protected String gameMode;
    protected int difficultyLevel;

    protected int orientation;
    protected int lastMoveX = -1;
    protected int lastMoveY = -1;
    protected String lastMoveType = null;

    private LinearLayout movingFrame;

    /**
     * Set by whichever strategy plays a line in the current computer turn.
     */
    protected boolean moveMade;

    // chains of free boxes found on the board
    protected ArrayList<ArrayList<BOX>> chains = new ArrayList<>();

    protected boolean soundEnabled;
    protected boolean vibrationEnabled;

    private ActivityGame activity;

    /**
     * The board is square: columnCount and rowCount both take boardSize. boxes is filled column by
     * column, which is the scan order the chain code relies on. Player 0 moves first.
     */
    public GameBoard(ActivityGame activity, int boardSize, String theGameMode) {
        this.activity = activity;
        currentPlayer = 0;
        boxes = new ArrayList<>();
        boardTable = (TableLayout) activity.findViewById(R.id.gameBoardTable);
        columnCount = boardSize;
        rowCount = boardSize;
        gameMode = theGameMode;
        int i, j;
        for (i = 0; i < columnCount; ++i) {
            for (j = 0; j < rowCount; ++j) {
                boxes.add(new BOX(i, j));
            }
        }

        leftScoreView = (TextView) activity.findViewById(R.id.leftScoreCount);
        rightScoreView = (TextView) activity.findViewById(R.id.rightScoreCount);

        movingFrame = (LinearLayout) activity.findViewById(R.id.movingFrame);

        // disable moving frame on ldpi devices
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
            movingFrame.setVisibility(View.GONE);
        }

        // Integer.parseInt throws NumberFormatException if the resource isn't a decimal integer.
        moveDuration = Integer.parseInt(activity.getString(R.string.android_move_duration));
    }

    /**
     * Matches position and type only; the player who played the line is ignored.
     */
    public boolean hasLine(int x, int y, String type) {
        LINE line;
        int total = clickedLines.size();
        boolean found = false;
        for (int k = 0; k < total; ++k) {
            line = clickedLines.get(k);
            if (line.x == x && line.y == y && line.type.equals(type)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Linear search that returns null for coordinates off the board. Callers avoid that with their
     * range checks.
     */
    public BOX getBox(int x, int y) {
        BOX box = null;
        int total = boxes.size();
        for (int k = 0; k < total; ++k) {
            if (boxes.get(k).x == x && boxes.get(k).y == y) {
                box = boxes.get(k);
                break;
            }
        }
        return box;
    }

    /**
     * Plays a "he" line at (x, y) for currentPlayer. It touches box (x-1, y) when x > 0 and box
     * (x, y) when x < columnCount. clickedLinesCount must be raised before claimHorizontalBoxes, which reads
     * clickedLinesCount 4 as just completed. A box next to an unplayed line has at most three, so only this
     * line can bring it to four.
     */
    public void playHorizontalLine(int x, int y) {
        // Sound and vibration are skipped for the computer's own moves in single mode.
        // currentPlayer still names the mover here and in the vibration check, since the switch
        // comes after them.
        if (soundEnabled && !(gameMode.equals("single") && currentPlayer==1)) {
            BaseActivity.playSound(3);
        }

        setLastMove(x, y, "he");

        // collect every clicked line for a future reference
        clickedLines.add(new LINE(x, y, "he", currentPlayer));

        // update the clicked line count of the adjacent boxes (note that this box ISN'T colored yet)
        if (x > 0) {
            BOX box = getBox(x - 1, y);
            ++box.clickedLinesCount;
        }
        if (x < columnCount) {
            BOX box = getBox(x, y);
            ++box.clickedLinesCount;
        }

        // color the box/boxes and adjust the score
        boolean hit = claimHorizontalBoxes(x, y);
        if (vibrationEnabled && hit && !(gameMode.equals("single") && currentPlayer==1)) {
            BaseActivity.vibrator.vibrate(40L);
        }

        // if the player didn't complete a box, then it's the other player's turn
        if (!hit) {
            currentPlayer = 1 - currentPlayer;
        }

        // Runs after the switch, so animateMove sees the player who moves next.
        animateMove(hit);
    }


    /**
     * Same steps as playHorizontalLine along y: a "ve" line at (x, y) touches box (x, y-1) when y
     * > 0 and box (x, y) when y < rowCount.
     */
    public void playVerticalLine(int x, int y) {
        if (soundEnabled && !(gameMode.equals("single") && currentPlayer==1)) {
            BaseActivity.playSound(3);
        }

        setLastMove(x, y, "ve");

        // collect every clicked line for a future reference
        clickedLines.add(new LINE(x, y, "ve", currentPlayer));

        // update the clicked line count of the adjacent boxes (note that this box ISN'T colored yet)
        if (y > 0) {
            BOX box = getBox(x, y - 1);
            ++box.clickedLinesCount;
        }
        if (y < rowCount) {
            BOX box = getBox(x, y);
            ++box.clickedLinesCount;
        }

        // color the box/boxes and adjust the score
        boolean hit = claimVerticalBoxes(x, y);
        if (vibrationEnabled && hit && !(gameMode.equals("single") && currentPlayer==1)) {
            BaseActivity.vibrator.vibrate(40L);
        }

        // if the player didn't complete a box, then it's the other player's turn
        if (!hit) {
            currentPlayer = 1 - currentPlayer;
        }

        animateMove(hit);
    }

    /**
     * Highlights the new line at image level 2 and returns the previous one to level 1; a view
     * that isn't found is skipped. A tag is the type followed by x and y as decimal text, e.g.
     * "he" at (3, 1) is "he31".
     */
    protected void setLastMove(int x, int y, String type) {
        ImageView img;
        img = (ImageView) boardTable.findViewWithTag(type + x + y);
        if (img != null) {
            img.setImageLevel(2);
        }
        if (lastMoveType != null) {
            img = (ImageView) boardTable.findViewWithTag(lastMoveType + lastMoveX + lastMoveY);
            if (img != null) {
                img.setImageLevel(1);
            }
        }
        lastMoveType = type;
        lastMoveX = x;
        lastMoveY = y;
    }

    Handler handler = new Handler();

    /**
     * Posts one computer turn to handler, delayed by moveDuration when useDelay is set; the
     * Handler belongs to the thread that built this board. The task reposts itself while player 1
     * keeps the turn in single mode, so a run of completed boxes becomes a series of posts. Each
     * post first checks for the end of the game.
     */
    protected void scheduleComputerMove(final boolean useDelay) {
        // Reset before posting so that each strategy in the task sees only the move made in this
        // run. Once set, it stops every later strategy.
        moveMade = false;

        Runnable task = new Runnable() {
            public void run() {
                ArrayList<LINE> availableLines;

                // chains must be current before any strategy reads it, because
                // breakChainWithClickedLine and playBestLine leave it altered.
                buildChains(true);

                // get the available free lines
                ArrayList<LINE> availableFreeLines = getFreeLines();

                if (availableFreeLines.size() > 0) {
                    // easy part: complete any box with three clicked lines
                    completeAnyBox();

                    if (!moveMade) {
                        // play a random allowed line unless a smart choice is available
                        playBestLine(availableFreeLines);
                    }

                } else if (availableFreeLines.size() == 0) {
                    // no free lines are left, we may have to sacrifice/share a chain by now

                    // first, check if we may break any long chain with a clicked line
                    breakChainWithClickedLine();

                    // easy part: complete any box (only if there is just one chain or difficulty level <=3)
                    if (chains.size() == 1 || difficultyLevel <= 3) {
                        // With several chains at difficulty 4 and up, taking boxes is left to the
                        // chain-aware steps below instead of grabbing the first three-line box.
                        completeAnyBox();
                    }

                    // Every step below reads chains as reshaped by breakChainWithClickedLine, not
                    // as it stands on the board.
                    if (!moveMade) {
                        completeSingleBox();
                    }

                    if (!moveMade) {
                        completeTwoBoxChain();
                    }

                    if (!moveMade) {
                        completeLongChain();
                    }

                    if (!moveMade) {
                        completeFourBoxLoop();
                    }

                    if (!moveMade) {
                        // decide how to sacrifice a two-box chain
                        chooseMove();
                    }

                    if (!moveMade) {
                        // sacrifice the smallest chain
                        if (difficultyLevel >= 3) {
                            sacrificeShortestChain();
                        } else {
                            // play everything randomly
                            availableLines = getAllLines();
                            if (!moveMade) {
                                playBestLine(availableLines);
                            }
                        }
                    }
                }

                // if it's still the AI's turn, play another turn
                if (currentPlayer == 1 && gameMode.equals("single")) {
                    // A player who completes a box keeps the turn, so player 1 moves again. The
                    // call rechecks for the end of the game before posting.
                    scheduleComputerMove(useDelay);
                }
            }
        };

        // check if the game has ended
        if (playerScores[0] + playerScores[1] == columnCount * rowCount) {
            // The game ends once both scores add up to columnCount * rowCount boxes.
            activity.endGame(true);
        } else {
            if (useDelay) {
                handler.postDelayed(task, moveDuration);
            } else {
                handler.post(task);
            }
        }
    }

    /**
     * Takes a one-box chain whose box has three clicked lines, at most one per run.
     */
    private void completeSingleBox() {
        ArrayList<BOX> chain;
        int chainSize, chainsListSize;
        chainsListSize = chains.size();
        for (int i = 0; i < chainsListSize; ++i) {
            chain = chains.get(i);
            chainSize = chain.size();
            if (chainSize == 1) {
                // check if this single box has three clicked lines
                if (countClickedLines(chain) == 3) {
                    BOX box = chain.get(0);
                    completeBox(box.x, box.y);
                    moveMade = true;
                    break;
                }
            }
        }
    }

    /**
     * Six lines over two chained boxes means 3 + 3, and each box's single open side is the shared
     * one, so one line takes both boxes. There is no break: every such chain gets a line in this
     * run.
     */
    private void completeTwoBoxChain() {
        ArrayList<BOX> chain;
        int chainsListSize = chains.size();
        for (int i = 0; i < chainsListSize; ++i) {
            chain = chains.get(i);
            if (chain.size() == 2) {
                // both boxes have three clicked lines
                if (countClickedLines(chain) == 6) {
                    BOX box = chain.get(0);
                    completeBox(box.x, box.y);
                    moveMade = true;
                }
            }
        }
    }

    /**
     * Takes the first three-line box in the first chain of three or more boxes. Chains summing to
     * ten clicked lines are passed over; for a four-box chain that case belongs to
     * completeFourBoxLoop.
     */
    private void completeLongChain() {
        int chainSize, chainsListSize;
        BOX box;
        ArrayList<BOX> chain;
        chainsListSize = chains.size();
        for (int i = 0; i < chainsListSize; ++i) {
            chain = chains.get(i);
            chainSize = chain.size();
            if (chainSize > 2) {
                // skip chains with exactly 10 clicked lines
                if (countClickedLines(chain) != 10) {
                    for (int j = 0; j < chainSize; ++j) {
                        box = chain.get(j);
                        if (box.clickedLinesCount == 3) {
                            completeBox(box.x, box.y);
                            moveMade = true;
                            break;
                        }
                    }
                    // EXIT as soon as completeBox has been called
                    if (moveMade) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Groups every box with fewer than four clicked lines into chains, where two boxes join when
     * the side between them is open in clickedLines. A chain starts from the first unchained box
     * in scan order (column by column) and grows in repeated passes until a pass adds nothing, so
     * chain.get(0) is always its earliest box in that order. With clearChainList false the
     * existing chains are kept and only boxes outside them are grouped; no box joins an existing
     * chain. clickedLinesCount is read only to skip completed boxes, so trial lines in clickedLines reshape
     * chains without changing clickedLinesCount.
     */
    protected void buildChains(boolean clearChainList) {
        ArrayList<BOX> chain;
        BOX box;

        // init board analysis list
        if (clearChainList) {
            chains.clear();
        }

        // count the free boxes that aren't in a chain yet
        int i, j;
        int emptyBoxesCount = 0;
        for (i = 0; i < columnCount; ++i) {
            for (j = 0; j < rowCount; ++j) {
                box = getBox(i, j);
                if (box.clickedLinesCount < 4) {
                    if (!isBoxInChains(box, null)) {
                        ++emptyBoxesCount;
                    }
                }
            }
        }

        // search for chain & update chain list
        int k = 0;
        // k counts the boxes placed so far. Every outer pass places at least its seed, so the loop
        // ends after at most emptyBoxesCount chains.
        while (k < emptyBoxesCount) {
            // this chain will collect all the boxes in a single chain
            chain = new ArrayList<>();

            // search the board for a chain
            boolean newBoxAdded = true;
            while (newBoxAdded) {
                // search for connections
                newBoxAdded = false;

                // search the board for empty boxes and append them to a chain
                for (i = 0; i < columnCount; ++i) {
                    for (j = 0; j < rowCount; ++j) {
                        box = getBox(i, j);
                        if (box.clickedLinesCount < 4) {
                            if (!isBoxInChains(box, chain)) {
                                if (chain.size() == 0) {
                                    chain.add(box);
                                    ++k;
                                } else {
                                    // ensure this empty box is really connected to a box in chain
                                    if (canExtendChain(box, chain)) {
                                        chain.add(box);
                                        ++k;
                                        newBoxAdded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // add the chain to the list
            if (chain.size() > 0) {
                chains.add(chain);
            }

            // update chain list
            if (!clearChainList) {
                ArrayList<ArrayList<BOX>> chainsListBackup = new ArrayList<>(chains);
                chains.clear();
                int chainsListSize = chainsListBackup.size();
                for (i = 0; i < chainsListSize; ++i) {
                    chains.add(chainsListBackup.get(i));
                }
            }
        }
    }

    /**
     * For analysis only, reshapes every chain longer than four boxes. For an unchecked box with
     * one clicked line it tries two ways of closing that box in and keeps the one with the smaller
     * shortest chain. No move is played and clickedLines is restored each time, but chains keeps
     * the reshaped form for the move pickers that follow.
     */
    private void breakChainWithClickedLine() {
        ArrayList<BOX> checkedBoxes = new ArrayList<>();
        boolean boxWithOneClickedLineExists = true;
        // checkedBoxes gains one box each round, which bounds this loop. After a chain is
        // reshaped, the for loop is left because indices have shifted, and the search starts over
        // on the rebuilt list.
        while (boxWithOneClickedLineExists) {
            boxWithOneClickedLineExists = false;

            // iterate through each chain
            int chainsListSize = chains.size();
            for (int i = 0; i < chainsListSize; ++i) {
                ArrayList<BOX> chain = chains.get(i);
                // if the chain is longer than 4 boxes, find a box with one clicked line
                int chainSize = chain.size();
                if (chainSize > 4) {
                    // iterate through each box of the chain
                    BOX box;
                    int lineX = -1;
                    int lineY = -1;
                    String lineType = null;
                    String lookIn = null;
                    for (int j = 0; j < chainSize; ++j) {
                        box = chain.get(j);
                        if (box.clickedLinesCount == 1) {
                            if (!containsBox(box, checkedBoxes)) {
                                checkedBoxes.add(box);
                                boxWithOneClickedLineExists = true;

                                // find the clicked line of this box
                                if (hasLine(box.x, box.y, "he")) {
                                    lineX = box.x;
                                    lineY = box.y;
                                    lineType = "he";
                                    lookIn = "bottom";
                                } else if (hasLine(box.x, box.y, "ve")) {
                                    lineX = box.x;
                                    lineY = box.y;
                                    lineType = "ve";
                                    lookIn = "right";
                                } else if (hasLine(box.x + 1, box.y, "he")) {
                                    lineX = box.x + 1;
                                    lineY = box.y;
                                    lineType = "he";
                                    lookIn = "top";
                                } else if (hasLine(box.x, box.y + 1, "ve")) {
                                    lineX = box.x;
                                    lineY = box.y + 1;
                                    lineType = "ve";
                                    lookIn = "left";
                                }
                                break;
                            }
                        }
                    }

                    // skip the chain if no unchecked box with one clicked line was found
                    if (!boxWithOneClickedLineExists) {
                        continue;
                    }

                    // save existing clickedLines collection
                    ArrayList<LINE> clickedLinesArrayListBackup = new ArrayList<>(clickedLines);

                    LINE line1 = null;
                    LINE line2 = null;
                    LINE line3 = null;

                    // Example: a box at (2, 3) whose only line is "he" (2, 3). line1 and line2 are
                    // its "ve" sides (2, 3) and (2, 4), and line3 is the opposite "he" side (3,
                    // 3). So k = 0 gives the box three lines and k = 1 gives it two opposite
                    // lines.
                    if (lineType.equals("he")) {
                        if (lookIn.equals("bottom")) {
                            line1 = new LINE(lineX, lineY, "ve", currentPlayer);
                            line2 = new LINE(lineX, lineY + 1, "ve", currentPlayer);
                            line3 = new LINE(lineX + 1, lineY, "he", currentPlayer);
                        } else if (lookIn.equals("top")) {
                            line1 = new LINE(lineX - 1, lineY, "ve", currentPlayer);
                            line2 = new LINE(lineX - 1, lineY + 1, "ve", currentPlayer);
                            line3 = new LINE(lineX - 1, lineY, "he", currentPlayer);
                        }
                    } else if (lineType.equals("ve")) {
                        if (lookIn.equals("right")) {
                            line1 = new LINE(lineX, lineY, "he", currentPlayer);
                            line2 = new LINE(lineX + 1, lineY, "he", currentPlayer);
                            line3 = new LINE(lineX, lineY + 1, "ve", currentPlayer);
                        } else if (lookIn.equals("left")) {
                            line1 = new LINE(lineX, lineY - 1, "he", currentPlayer);
                            line2 = new LINE(lineX + 1, lineY - 1, "he", currentPlayer);
                            line3 = new LINE(lineX, lineY - 1, "ve", currentPlayer);
                        }
                    }

                    int bestSplitIndex = 0;
                    int minimalShortestChainSize = columnCount * rowCount;
                    // chains.remove(i) names the analysed chain in both rounds only because chains
                    // is restored from the backup at the end of each round. Rebuilt chains are
                    // appended at the end of the list.
                    for (int k = 0; k < 2; ++k) {
                        // save existing chains collection
                        ArrayList<ArrayList<BOX>> chainsListBackup = new ArrayList<>(chains);

                        // remove the currently analyzed chain from chains collection
                        chains.remove(i);

                        // add k=0 lines into the game, k=1 line into the game
                        if (k == 0) {
                            clickedLines.add(line1);
                            clickedLines.add(line2);
                        } else {
                            clickedLines.add(line3);
                        }

                        // rebuild chains collection to see what would happen for k=0 and k=1
                        buildChains(false);

                        // find the shortest chain length
                        int minSize = getShortestChainSize(-1);

                        // remember split with with minimal shortest chain length
                        if (minSize < minimalShortestChainSize) {
                            // this is currently the best configuration
                            minimalShortestChainSize = minSize;
                            // Only a strictly smaller value wins, so ties keep k = 0. The value
                            // tracked is the shortest chain length.
                            bestSplitIndex = k;
                        }
                        // restore chains collection
                        chains = new ArrayList<>(chainsListBackup);

                        // restore clickedLines collection
                        clickedLines = new ArrayList<>(clickedLinesArrayListBackup);
                    }

                    // remove the currently analyzed chain from chains collection
                    chains.remove(i);

                    // add best solution
                    if (bestSplitIndex == 0) {
                        clickedLines.add(line1);
                        clickedLines.add(line2);
                    } else {
                        clickedLines.add(line3);
                    }

                    // rebuild chains collection
                    buildChains(false);

                    // restore clickedLines collection
                    clickedLines = new ArrayList<>(clickedLinesArrayListBackup);

                    // restart the search on the rebuilt chains
                    break;
                }
            }
        }
    }

    /**
     * Compares coordinates, not object identity.
     */
    private boolean containsBox(BOX box, ArrayList<BOX> chain) {
        boolean found = false;
        BOX chainBox;
        int total = chain.size();
        for (int i = 0; i < total; ++i) {
            chainBox = chain.get(i);
            if (box.x == chainBox.x && box.y == chainBox.y) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * This applies when there is exactly one controlled chain and some chain is longer than two
     * boxes. Then the parity of countChainsChangingParity decides: odd takes the three-line box,
     * even hands both boxes over. Any other count above zero takes; zero leaves moveMade false.
     */
    private void chooseMove() {
        // count the two-box chains with 5 clicked lines and the four-box chains with 10 clicked lines
        int possibleToTakeOrBlockChainsCount = countControlledChains();

        // count the short chains that change the turn
        int chainsThatChangeMoveCount = countChainsChangingParity();

        // find the longest chain
        int longestChainSize = getLongestChainSize(-1);

        if (possibleToTakeOrBlockChainsCount > 0) {
            if (longestChainSize > 2 && possibleToTakeOrBlockChainsCount == 1) {
                int delta = chainsThatChangeMoveCount % 2;
                if (delta == 1) {
                    // start sacrificing chain
                    sacrificeTwoBoxChain();
                } else if (delta == 0) {
                    // start sacrificing chain
                    sacrificeTwoBoxChainAlt();
                }
            } else {
                // start sacrificing chain
                sacrificeTwoBoxChain();
            }
        }
    }

    /**
     * Plays the one open side of the three-line box in a 3 + 2 two-box chain. That side is the
     * shared one, so the box is taken and its partner rises to three lines. No move is made if no
     * two-box chain has five lines, which chooseMove reaches when its only controlled chain is a
     * four-box one.
     */
    private void sacrificeTwoBoxChain() {
        int chainsListSize = chains.size();
        for (int i = 0; i < chainsListSize; ++i) {
            ArrayList<BOX> chain = chains.get(i);
            if (chain.size() == 2) {
                if (countClickedLines(chain) == 5) {
                    if (chain.get(0).clickedLinesCount == 3) {
                        completeBox(chain.get(0).x, chain.get(0).y);
                    } else {
                        completeBox(chain.get(1).x, chain.get(1).y);
                    }
                    moveMade = true;
                    break;
                }
            }
        }
    }

    // plays a line of a two-box chain other than the free line of its box with three clicked lines
    private void sacrificeTwoBoxChainAlt() {
        int chainsListSize = chains.size();
        for (int i = 0; i < chainsListSize; ++i) {
            ArrayList<BOX> chain = chains.get(i);
            if (chain.size() == 2) {
                if (countClickedLines(chain) == 5) {
                    BOX box1 = chain.get(0);
                    BOX box2 = chain.get(1);

                    // box1 has three clicked lines
                    if (box1.clickedLinesCount == 3) {
                        int x = -1;
                        int y = -1;
                        String type = "";

                        // find the free line of box1
                        if (!hasLine(box1.x, box1.y, "he")) {
                            x = box1.x;
                            y = box1.y;
                            type = "he";
                        } else if (!hasLine(box1.x, box1.y, "ve")) {
                            x = box1.x;
                            y = box1.y;
                            type = "ve";
                        } else if (!hasLine(box1.x + 1, box1.y, "he")) {
                            x = box1.x + 1;
                            y = box1.y;
                            type = "he";
                        } else if (!hasLine(box1.x, box1.y + 1, "ve")) {
                            x = box1.x;
                            y = box1.y + 1;
                            type = "ve";
                        }

                        // open a line at box2 (except the free line of box1)
                        if (!hasLine(box2.x, box2.y, "he") && !(box2.x == x && box2.y == y && type.equals("he"))) {
                            // The line played is the partner's other open side. No box of this
                            // chain is completed and both boxes are left at three lines, so the
                            // turn passes.
                            playHorizontalLine(box2.x, box2.y);
                        } else if (!hasLine(box2.x, box2.y, "ve") && !(box2.x == x && box2.y == y && type.equals("ve"))) {
                            playVerticalLine(box2.x, box2.y);
                        } else if (!hasLine(box2.x + 1, box2.y, "he") && !(box2.x + 1 == x && box2.y == y && type.equals("he"))) {
                            playHorizontalLine(box2.x + 1, box2.y);
                        } else if (!hasLine(box2.x, box2.y + 1, "ve") && !(box2.x == x && box2.y + 1 == y && type.equals("ve"))) {
                            playVerticalLine(box2.x, box2.y + 1);
                        }
                    } else if (box2.clickedLinesCount == 3) {
                        int x = -1;
                        int y = -1;
                        String type = "";

                        // find the free line of box2
                        if (!hasLine(box2.x, box2.y, "he")) {
                            x = box2.x;
                            y = box2.y;
                            type = "he";
                        } else if (!hasLine(box2.x, box2.y, "ve")) {
                            x = box2.x;
                            y = box2.y;
                            type = "ve";
                        } else if (!hasLine(box2.x + 1, box2.y, "he")) {
                            x = box2.x + 1;
                            y = box2.y;
                            type = "he";
                        } else if (!hasLine(box2.x, box2.y + 1, "ve")) {
                            x = box2.x;
                            y = box2.y + 1;
                            type = "ve";
                        }

                        // open a line at box1 (except the free line of box2)
                        if (!hasLine(box1.x, box1.y, "he") && !(box1.x == x && box1.y == y && type.equals("he"))) {
                            playHorizontalLine(box1.x, box1.y);
                        } else if (!hasLine(box1.x, box1.y, "ve") && !(box1.x == x && box1.y == y && type.equals("ve"))) {
                            playVerticalLine(box1.x, box1.y);
                        } else if (!hasLine(box1.x + 1, box1.y, "he") && !(box1.x + 1 == x && box1.y == y && type.equals("he"))) {
                            playHorizontalLine(box1.x + 1, box1.y);
                        } else if (!hasLine(box1.x, box1.y + 1, "ve") && !(box1.x == x && box1.y + 1 == y && type.equals("ve"))) {
                            playVerticalLine(box1.x, box1.y + 1);
                        }
                    }
                    moveMade = true;
                    break;
                }
            }
        }
    }

    /**
     * An empty chains list makes getShortestChainSize return columnCount * rowCount. Then no chain
     * matches and no line is played.
     */
    private void sacrificeShortestChain() {
        ArrayList<BOX> chain;
        BOX randomBox, box1, box2;
        ArrayList<ArrayList<BOX>> shortestChainsList = new ArrayList<>();

        int minSize = getShortestChainSize(-1);

        int randomChainIndex, randomBoxIndex;
        int total = chains.size();
        for (int i = 0; i < total; ++i) {
            if (chains.get(i).size() == minSize) {
                shortestChainsList.add(chains.get(i));
            }
        }

        // get a random chain and a random box from that chain
        if (shortestChainsList.size() > 0) {
            Random myRandom = new Random();
            randomChainIndex = myRandom.nextInt(shortestChainsList.size());

            // simple decision for two-box chains
            if (minSize == 2) {
                // take a random chain from the list
                chain = shortestChainsList.get(randomChainIndex);

                box1 = chain.get(0);
                box2 = chain.get(1);
                // chain.get(0) is the first box in scan order, so box2 lies one step further in y
                // (same x) or in x (same y). The line at box2's own coordinates is then the side
                // the two boxes share.
                if (box1.x == box2.x) {
                    playVerticalLine(box2.x, box2.y);
                } else if (box1.y == box2.y) {
                    playHorizontalLine(box2.x, box2.y);
                }
            } else {
                // select a random box from a random chain
                randomBoxIndex = myRandom.nextInt(shortestChainsList.get(randomChainIndex).size());
                randomBox = shortestChainsList.get(randomChainIndex).get(randomBoxIndex);

                // build array of free lines of this box
                ArrayList<LINE> availableLines = new ArrayList<>();

                if (!hasLine(randomBox.x, randomBox.y, "he")) {
                    availableLines.add(new LINE(randomBox.x, randomBox.y, "he", currentPlayer));
                }

                if (!hasLine(randomBox.x, randomBox.y, "ve")) {
                    availableLines.add(new LINE(randomBox.x, randomBox.y, "ve", currentPlayer));
                }

                if (!hasLine(randomBox.x + 1, randomBox.y, "he")) {
                    availableLines.add(new LINE(randomBox.x + 1, randomBox.y, "he", currentPlayer));
                }

                if (!hasLine(randomBox.x, randomBox.y + 1, "ve")) {
                    availableLines.add(new LINE(randomBox.x, randomBox.y + 1, "ve", currentPlayer));
                }

                // decide what is the best line (it won't change stuff since we have already selected the chain)
                playBestLine(availableLines);
            }
        }
    }

    /**
     * Takes the first three-line box in scan order; moveMade breaks both loops.
     */
    protected void completeAnyBox() {
        int j;
        for (int i = 0; i < columnCount; ++i) {
            for (j = 0; j < rowCount; ++j) {
                if (getBox(i, j).clickedLinesCount == 3) {
                    completeBox(i, j);
                    moveMade = true;
                    break;
                }
            }
            if (moveMade) {
                break;
            }
        }
    }

    /**
     * Handles a four-box chain at 10 clicked lines. If it is the only controlled chain, no short
     * chain changes parity and another chain exceeds four boxes, a line is played between its
     * two-line boxes, if it has them. Otherwise one of its three-line boxes is taken.
     * getLongestChainSize(i) leaves this chain out.
     */
    private void completeFourBoxLoop() {
        int possibleToTakeOrBlockChainsCount = countControlledChains();
        int chainsThatChangeMoveCount = countChainsChangingParity();
        ArrayList<BOX> chain;
        int chainSize, chainsListSize = chains.size();
        for (int i = 0; i < chainsListSize; i++) {
            chain = chains.get(i);
            chainSize = chain.size();
            if (chainSize == 4) {
                if (countClickedLines(chain) == 10) {
                    int longestChainSize = getLongestChainSize(i);

                    // check if there is one chain to take or block and another chain longer than 4 boxes
                    if (possibleToTakeOrBlockChainsCount == 1 && chainsThatChangeMoveCount == 0 && longestChainSize > 4) {
                        int j;
                        BOX box;
                        ArrayList<BOX> boxesWith2ClickedLines = new ArrayList<>();
                        for (j = 0; j < chainSize; j++) {
                            box = chain.get(j);
                            if (box.clickedLinesCount == 2) {
                                boxesWith2ClickedLines.add(box);
                            }
                        }

                        // A straight or bent chain has two neighbouring two-line boxes; a T has
                        // none and is taken below. Their shared side is indexed by the larger
                        // coordinate, whichever of them comes first in the chain.
                        if (boxesWith2ClickedLines.size() > 1) {
                            box = boxesWith2ClickedLines.get(0);
                            BOX box2 = boxesWith2ClickedLines.get(1);
                            if (box.x == box2.x) {
                                playVerticalLine(box2.x, Math.max(box.y, box2.y));
                            } else if (box.y == box2.y) {
                                playHorizontalLine(Math.max(box.x, box2.x), box2.y);
                            }
                            moveMade = true;
                        }
                    }
                    if (!moveMade) {
                        for (int j = 0; j < chainSize; j++) {
                            BOX box = chain.get(j);
                            if (box.clickedLinesCount == 3) {
                                completeBox(box.x, box.y);
                                moveMade = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (moveMade) {
                break;
            }
        }
    }

    /**
     * dontLook is a chain index to skip, -1 for none. Returns columnCount * rowCount when no chain
     * is counted.
     */
    private int getShortestChainSize(int dontLook) {
        // find the shortest chain
        int total;
        int shortestChainSize = columnCount * rowCount;
        ArrayList<BOX> chain;
        int chainSize;
        total = chains.size();
        for (int i = 0; i < total; ++i) {
            if (i == dontLook)
                continue;
            chain = chains.get(i);
            chainSize = chain.size();
            if (chainSize < shortestChainSize) {
                shortestChainSize = chainSize;
            }
        }
        return shortestChainSize;
    }

    /**
     * dontLook is a chain index to skip, -1 for none. Returns 0 when no chain is counted.
     */
    private int getLongestChainSize(int dontLook) {
        // find the longest chain
        int total;
        int longestChainSize = 0;
        ArrayList<BOX> chain;
        int chainSize;
        total = chains.size();
        for (int i = 0; i < total; ++i) {
            if (i == dontLook)
                continue;
            chain = chains.get(i);
            chainSize = chain.size();
            if (chainSize > longestChainSize) {
                longestChainSize = chainSize;
            }
        }
        return longestChainSize;
    }

    /**
     * Counts two-box chains at 5 clicked lines (3 + 2, since a chained box has at most three) and
     * four-box chains at 10.
     */
    private int countControlledChains() {
        int chainSize, chainsListSize, possibleToTakeOrBlockChainsCount;
        ArrayList<BOX> chain;
        possibleToTakeOrBlockChainsCount = 0;
        chainsListSize = chains.size();
        for (int i = 0; i < chainsListSize; ++i) {
            chain = chains.get(i);
            chainSize = chain.size();
            if (chainSize == 2) {
                if (countClickedLines(chain) == 5) {
                    possibleToTakeOrBlockChainsCount += 1;
                }
            } else if (chainSize == 4) {
                if (countClickedLines(chain) == 10) {
                    possibleToTakeOrBlockChainsCount += 1;
                }
            }
        }
        return possibleToTakeOrBlockChainsCount;
    }

    /**
     * Counts one-box chains whose two clicked lines are on adjacent sides. It also counts two-box
     * chains with four lines whose boxes don't both carry the same opposite pair. Chains of any
     * other size never count.
     */
    private int countChainsChangingParity() {
        int chainSize, chainsListSize, chainsThatChangeMoveCount;
        ArrayList<BOX> chain;
        BOX box1, box2;

        chainsThatChangeMoveCount = 0;
        chainsListSize = chains.size();
        for (int i = 0; i < chainsListSize; ++i) {
            chain = chains.get(i);
            chainSize = chain.size();

            // single box chain
            if (chainSize == 1) {
                // check if there are already two lines
                if (countClickedLines(chain) == 2) {
                    box1 = chain.get(0);

                    // check if the two lines are opposite
                    if ((box1.hasTopLine(this) && box1.hasBottomLine(this)) || (box1.hasLeftLine(this) && box1.hasRightLine(this))) {
                        // do nothing we have two opposite lines
                    } else {
                        chainsThatChangeMoveCount += 1;
                    }
                }
            }
            // two-box chain
            else if (chainSize == 2) {
                if (countClickedLines(chain) == 4) {
                    box1 = chain.get(0);
                    box2 = chain.get(1);

                    // check if both boxes have the same pair of opposite lines
                    if (box1.hasTopLine(this) && box1.hasBottomLine(this) && box2.hasTopLine(this) && box2.hasBottomLine(this)) {
                        // do nothing we have two opposite lines
                    } else if (box1.hasLeftLine(this) && box1.hasRightLine(this) && box2.hasLeftLine(this) && box2.hasRightLine(this)) {
                        // do nothing we have two opposite lines
                    } else {
                        chainsThatChangeMoveCount += 1;
                    }
                }
            }
        }
        return chainsThatChangeMoveCount;
    }

    /**
     * Sums clickedLinesCount over the chain's boxes; each box counts its own clicked sides.
     */
    private int countClickedLines(ArrayList<BOX> chain) {
        int chainSize;
        BOX box;
        int clickedLines = 0;
        chainSize = chain.size();
        for (int j = 0; j < chainSize; ++j) {
            box = chain.get(j);

            // sum up all the clickedLines in that chain
            clickedLines += box.clickedLinesCount;
        }
        return clickedLines;
    }

    /**
     * Matches by coordinates, first in chain (which may be null) and then in every list in chains.
     */
    private boolean isBoxInChains(BOX box, ArrayList<BOX> chain) {
        boolean found;
        int total, chainSize;
        ArrayList<BOX> listedChain;
        found = false;
        if (chain != null) {
            total = chain.size();
            for (int i = 0; i < total; ++i) {
                if (chain.get(i).x == box.x && chain.get(i).y == box.y) {
                    found = true;
                    break;
                }
            }
            if (found)
                return true;
        }
        int chainsListSize = chains.size();
        for (int i = 0; i < chainsListSize; ++i) {
            listedChain = chains.get(i);
            chainSize = listedChain.size();
            for (int j = 0; j < chainSize; ++j) {
                if (listedChain.get(j).x == box.x && listedChain.get(j).y == box.y) {
                    found = true;
                    break;
                }
            }
            if (found)
                break;
        }
        return found;
    }

    /**
     * A line is indexed by the larger coordinate of the two boxes it separates: "he" at (x, y)
     * lies between boxes (x-1, y) and (x, y), and "ve" at (x, y) between (x, y-1) and (x, y). Each
     * branch tests one neighbour position and the line between the two boxes.
     */
    private boolean canExtendChain(BOX box, ArrayList<BOX> chain) {
        int tx, ty;
        int x = box.x;
        int y = box.y;
        boolean connected;
        int total;
        total = chain.size();
        connected = false;
        for (int i = 0; i < total; ++i) {
            tx = chain.get(i).x;
            ty = chain.get(i).y;

            // check if there's a box that shares an open side with this existing box
            if (((x - tx) == 1 && (y == ty) && !hasLine(x, y, "he"))) {
                connected = true;
                break;
            } else if ((x == tx && (ty - y) == 1 && !hasLine(tx, ty, "ve"))) {
                connected = true;
                break;
            } else if (((tx - x) == 1 && (y == ty) && !hasLine(tx, ty, "he"))) {
                connected = true;
                break;
            } else if ((x == tx && (y - ty) == 1 && !hasLine(x, y, "ve"))) {
                connected = true;
                break;
            }
        }
        return connected;
    }

    private void completeBox(int x, int y) {
        // play the first free line at a side of this box
        if (!hasLine(x, y, "he")) {
            playHorizontalLine(x, y);
        } else if (!hasLine(x, y, "ve")) {
            playVerticalLine(x, y);
        } else if (!hasLine(x + 1, y, "he")) {
            playHorizontalLine(x + 1, y);
        } else if (!hasLine(x, y + 1, "ve")) {
            playVerticalLine(x, y + 1);
        }
    }

    // select a suitable line to click
    private void playBestLine(ArrayList<LINE> availableLines) {
        // Plays one random line from availableLines and does nothing on an empty list. Below
        // difficulty 5 every line is equally likely. If no candidate gives the needed parity, all
        // of them stay eligible.
        ArrayList<LINE> bestAvailableLines;
        LINE randomLine;
        Random myRandom = new Random();

        bestAvailableLines = new ArrayList<LINE>();

        int total = availableLines.size();
        if (total > 0) {

            if (difficultyLevel >= 5) {
                // determines whether we require an even or odd number of long chains
                int neededDelta = 0;
                // neededDelta is 1 for player 1 on an odd column count and for player 0 on an even
                // one. For example, on a 5 x 5 board the computer as player 1 prefers lines that
                // leave an odd number of chains longer than two boxes.
                if ((columnCount % 2 == 1 && currentPlayer == 1) || (columnCount % 2 == 0 && currentPlayer == 0)) {
                    neededDelta = 1;
                }

                LINE line;
                // Each candidate is added to clickedLines on trial and chains is rebuilt from
                // scratch; clickedLinesCount stays untouched. chains is left describing the last candidate,
                // and every run of the computer's task rebuilds it first.
                for (int i = 0; i < total; ++i) {
                    // save existing clickedLines collection
                    ArrayList<LINE> clickedLinesArrayListBackup = new ArrayList<LINE>(clickedLines);

                    // add line to clickedLines collection
                    line = availableLines.get(i);
                    clickedLines.add(new LINE(line.x, line.y, line.type, currentPlayer));

                    // update local chains collection
                    buildChains(true);

                    // look at long chains only (chains.size>2)
                    if (countLongChains() % 2 == neededDelta) {
                        bestAvailableLines.add(line);
                    }

                    // restore clickedLines collection
                    clickedLines = new ArrayList<LINE>(clickedLinesArrayListBackup);
                }

                // keep all lines if none gives the needed parity
                if (bestAvailableLines.size() > 0) {
                    availableLines = new ArrayList<LINE>(bestAvailableLines);
                }
            }

            // get and open a random good line
            randomLine = availableLines.get(myRandom.nextInt(availableLines.size()));

            if (randomLine.type.equals("he")) {
                playHorizontalLine(randomLine.x, randomLine.y);
            } else {
                playVerticalLine(randomLine.x, randomLine.y);
            }
        }
    }

    private int countLongChains()
    {
        int longChainsCount = 0;
        int chainsListSize = chains.size();
        for (int i = 0; i < chainsListSize; ++i) {
            if (chains.get(i).size() > 2) {
                longChainsCount++;
            }
        }
        return longChainsCount;
    }

    /**
     * Lists every unplayed line. A board has (columnCount + 1) * rowCount "he" lines and
     * columnCount * (rowCount + 1) "ve" lines; 3 x 3 gives 12 + 12 = 24.
     */
    private ArrayList<LINE> getAllLines() {
        ArrayList<LINE> availableLines = new ArrayList<>();
        int i, j;
        for (i = 0; i <= columnCount; ++i) {
            for (j = 0; j < rowCount; ++j) {
                if (!hasLine(i, j, "he")) {
                    availableLines.add(new LINE(i, j, "he", currentPlayer));
                }
            }
        }
        for (i = 0; i < columnCount; ++i) {
            for (j = 0; j <= rowCount; ++j) {
                if (!hasLine(i, j, "ve")) {
                    availableLines.add(new LINE(i, j, "ve", currentPlayer));
                }
            }
        }
        return availableLines;
    }

    private ArrayList<LINE> getFreeLines() {
        ArrayList<LINE> availableFreeLines = new ArrayList<>();
        int i, j;

        // populate the list with free lines only (lines whose adjacent boxes have fewer than 2 clicked lines)
        for (i = 0; i <= columnCount; ++i) {
            for (j = 0; j < rowCount; ++j) {
                if (!hasLine(i, j, "he")) {
                    // A line is free when every box it borders has fewer than two clicked lines,
                    // so playing it brings no box to three. Edge lines (i == 0 or i ==
                    // columnCount, j == 0 or j == rowCount) border a single box.
                    if ((i == 0 && getBox(i, j).clickedLinesCount < 2) || (i > 0 && i < columnCount && getBox(i, j).clickedLinesCount < 2 && getBox(i - 1, j).clickedLinesCount < 2) || (i == columnCount && getBox(i - 1, j).clickedLinesCount < 2)) {
                        availableFreeLines.add(new LINE(i, j, "he", currentPlayer));
                    }
                }
            }
        }
        for (i = 0; i < columnCount; ++i) {
            for (j = 0; j <= rowCount; ++j) {
                if (!hasLine(i, j, "ve")) {
                    if ((j == 0 && getBox(i, j).clickedLinesCount < 2) || (j > 0 && j < rowCount && getBox(i, j).clickedLinesCount < 2 && getBox(i, j - 1).clickedLinesCount < 2) || (j == rowCount && getBox(i, j - 1).clickedLinesCount < 2)) {
                        availableFreeLines.add(new LINE(i, j, "ve", currentPlayer));
                    }
                }
            }
        }
        return availableFreeLines;
    }

    /**
     * One line can complete two boxes, each worth one point, and hit is true if either was
     * completed. A square's tag is "sq" followed by both coordinates, e.g. box (1, 2) is "sq12".
     */
    private boolean claimHorizontalBoxes(int x, int y) {
        ImageView img;
        boolean hit = false;

        // if the box on one side of the line is now complete
        if (x > 0) {
            if (getBox(x - 1, y).clickedLinesCount == 4) {
                img = (ImageView) boardTable.findViewWithTag("sq" + (x - 1) + y);
                img.setImageLevel(playerImageLevels[currentPlayer]);
                getBox(x - 1, y).player = currentPlayer;
                playerScores[currentPlayer]++;
                hit = true;
            }
        }

        // if the box on the other side of the line is now complete
        if (x < columnCount) {
            if (getBox(x, y).clickedLinesCount == 4) {
                img = (ImageView) boardTable.findViewWithTag("sq" + x + y);
                img.setImageLevel(playerImageLevels[currentPlayer]);
                getBox(x, y).player = currentPlayer;
                playerScores[currentPlayer]++;
                hit = true;
            }
        }
        updateScores();
        return hit;
    }

    private boolean claimVerticalBoxes(int x, int y) {
        ImageView img;
        boolean hit = false;

        // if the box on one side of the line is now complete
        if (y > 0) {
            if (getBox(x, y - 1).clickedLinesCount == 4) {
                img = (ImageView) boardTable.findViewWithTag("sq" + x + (y - 1));
                img.setImageLevel(playerImageLevels[currentPlayer]);
                getBox(x, y - 1).player = currentPlayer;
                playerScores[currentPlayer]++;
                hit = true;
            }
        }

        // if the box on the other side of the line is now complete
        if (y < rowCount) {
            if (getBox(x, y).clickedLinesCount == 4) {
                img = (ImageView) boardTable.findViewWithTag("sq" + x + y);
                img.setImageLevel(playerImageLevels[currentPlayer]);
                getBox(x, y).player = currentPlayer;
                playerScores[currentPlayer]++;
                hit = true;

            }
        }
        updateScores();
        return hit;
    }

    protected void updateScores() {
        leftScoreView.setText(String.valueOf(playerScores[0]));
        rightScoreView.setText(String.valueOf(playerScores[1]));
    }

    /**
     * Slides movingFrame toward the player who now has the turn: along X in portrait, along Y
     * otherwise. The distance is the gap between gameLayout's two picture positions. It only
     * animates when the turn passed, and fillAfter keeps the frame at its end point.
     */
    protected void animateMove(boolean hit) {
        int translateFromX = 0, translateToX = 0, translateFromY = 0, translateToY = 0;

        GameLayout gameLayout = (GameLayout) activity.findViewById(R.id.gameLayout);

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (currentPlayer == 0) {
                if (lastMoveType==null) {
                    translateFromX = 0;
                } else {
                    translateFromX = gameLayout.rightPictureX - gameLayout.leftPictureX;
                }
                translateToX = 0;
            } else if (currentPlayer == 1) {
                translateFromX = 0;
                translateToX = gameLayout.rightPictureX - gameLayout.leftPictureX;
            }
        } else { // landscape
            if (currentPlayer == 0) {
                if (lastMoveType==null) {
                    translateFromY = 0;
                } else {
                    translateFromY = gameLayout.rightPictureY - gameLayout.leftPictureY;
                }
                translateToY = 0;
            } else if (currentPlayer == 1) {
                translateFromY = 0;
                translateToY = gameLayout.rightPictureY - gameLayout.leftPictureY;
            }
        }

        if (!hit) {
            TranslateAnimation trans = new TranslateAnimation(translateFromX, translateToX, translateFromY, translateToY);
            trans.setDuration(100);
            trans.setFillAfter(true);
            movingFrame.startAnimation(trans);
        }
    }
}

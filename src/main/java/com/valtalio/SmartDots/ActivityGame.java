/*
 * Runs one dots-and-boxes game on a grid of ImageViews, against the computer, as pass-and-play on
 * one device, or online against another player. onCreate reads the mode and rules from
 * preferences, intent extras and saved state, then buildBoard creates the GameBoard and the cell
 * views. Taps on lines, gaps and boxes all go through playHorizontalLine or playVerticalLine,
 * which check the turn before passing the move to GameBoard. In multiplayer, gameStateRunnable
 * starts a GameStateTask that posts this player's newest move and chat and applies the opponent's
 * reply, then reschedules itself. endGame stops the timers and shows the result panel, where
 * setGameOverText awards or deducts stars once, guarded by gameOver.
 */
package com.valtalio.SmartDots;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valtalio.SmartDots.libraries.HttpRequestHelper;
import com.valtalio.SmartDots.multiplayer.ActivityMultiplayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGame extends BaseActivity implements View.OnClickListener {

    /**
     * Compared against "single", "passplay" and "multiplayer". The preference value is read first,
     * then replaced by a non-null intent extra, then by the saved-state value.
     */
    private String gameMode;
    /**
     * Selects the board size in buildBoard: 1, 2 and 3 give 4, 5 and 6, and any other value gives
     * 3.
     */
    private int rules;
    /**
     * Replaced by each buildBoard call, so it exists only after onCreate has built the board. The
     * lifecycle methods then switch its sound and vibration flags.
     */
    protected GameBoard gameLogic;
    private TableLayout gameBoardTable;
    private ViewGroup chatContainer;
    public TextView toastText;
    public TextView modeLabel;
    /**
     * Set true only after the first showGameOver has run, so the one-time work in showGameOver and
     * setGameOverText (sounds, stats, star changes, animation) happens on the first display only.
     * It is saved and restored, so a recreated screen redraws the result without counting it
     * again.
     */
    protected boolean gameOver = false;
    /**
     * Set when the server answers "not_found". setGameOverText then treats the game as a win for
     * this player.
     */
    private boolean opponentExited = false;
    /**
     * Set when the turn countdown or the no-connection countdown reaches zero. In multiplayer it
     * sends setGameOverText to the losing branch with the time-up text.
     */
    private boolean timeIsUp = false;
    /**
     * Pixel sizes from computeSizes. Dots and blank cells are lineSize square, horizontal lines
     * are boxSize wide and lineSize tall, vertical lines are the reverse, and boxes are boxSize
     * square.
     */
    int lineSize, boxSize;
    /**
     * The opponent's latest line as reported by the server. jsonToLine builds it with player -1,
     * so isSameLine compares it only by position and type.
     */
    private LINE lastOpponentMove = null;
    /**
     * The newest of this player's lines that the server reports having. findNewPlayerMove sends
     * the first own line after it.
     */
    private LINE lastPlayerMove = null;
    /**
     * Server timestamp of the newest own chat message it holds. serializeMyMessages sends only
     * messages newer than this, and the starting value -1 lets every own message through.
     */
    private long lastPlayerMessageTime = -1;
    private String opponentUsername, opponentCountry;
    private TextView leftUsername, rightUsername;
    private TextView leftCountry, rightCountry;
    private TextView leftStars, rightStars;
    private int opponentStars;
    private ImageView leftPicture, rightPicture;
    private TextView leftTimer, rightTimer;
    private TextView largeTimer;
    private Button newGameButton;
    private TextView gameOverText;
    private ImageView gameOverImage;
    /**
     * At most one poll is in flight. The runnable below starts a new task only when there is none,
     * or when the previous one has finished or been cancelled.
     */
    private GameStateTask gameStateTask;
    /**
     * Posted once from onCreate and then again by handleResult after each poll, which makes a
     * repeating poll loop on the shared handler.
     */
    Runnable gameStateRunnable = new Runnable() {
        @Override
        public void run() {
            if (gameStateTask == null || gameStateTask.getStatus() == AsyncTask.Status.FINISHED
                    || gameStateTask.isCancelled()) {
                gameStateTask = new GameStateTask();
                gameStateTask.execute();
            }
        }
    };
    /**
     * Backs ChatAdapter. loadChat replaces the list object, so it has to run before openChat
     * builds the adapter, as it does in onCreate.
     */
    private ArrayList<UpdateMessage> chatMessages;
    /**
     * Seconds left in the current turn, counted down by timerRunnable and reset by setTimer.
     */
    private int seconds = 45;
    private boolean chatOpen = false;
    /**
     * While true, the turn countdown ticks and the poll loop reposts itself. It is cleared in
     * onDestroy and when the opponent has left.
     */
    private boolean refreshing = true;
    private EditText messageField;
    /**
     * Set in onStop. From then on handleResult no longer shows connection error toasts.
     */
    private boolean stopped = false;
    /**
     * True while the no-connection countdown is running, so a second failed poll does not post
     * another copy of it.
     */
    private boolean retrying;
    /**
     * Starts at 45, and each successful poll resets it to 25.
     */
    private int noConnectionSeconds = 45;
    /**
     * In onCreate this holds the milliseconds that passed since the state was saved. In
     * onSaveInstanceState it holds the wall-clock time of the save.
     */
    private long savedAtMillis;
    private String savedChatJson = "";
    private ChatAdapter chatAdapter;
    private ListView chatList;
    /**
     * Restored into the message field when the chat opens, and cleared when a message is sent.
     */
    private String chatDraft = "";

    // counts down while the server can't be reached and ends the game at zero
    Runnable noConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Zero is tested before the decrement below, so starting from 25 the runnable reposts
            // 25 times, reaches 0, and ends the game on the next run, about 25 seconds later. At
            // zero nothing is reposted, so the countdown stops.
            if (noConnectionSeconds == 0) {
                timeIsUp = true;
                endGame(true);
                handler.post(exitMultiplayerRunnable);
            }
            if (noConnectionSeconds > 0) {
                handler.postDelayed(this, 1000);
                noConnectionSeconds--;
            }
        }
    };

    /**
     * Ticks once a second on the handler while refreshing is true, showing the count on this
     * player's own side. At zero it ends the game as time up and posts the multiplayer exit.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (refreshing) {
                // The inviter sits on the left and the invitee on the right, so the invitee's
                // count goes to rightTimer.
                TextView timerView = leftTimer;
                if (multiplayerStarted && !multiplayerInviter) {
                    timerView = rightTimer;
                }
                timerView.setText("" + seconds);
                // The large timer shows only the last 15 seconds. setTimer clears it on each
                // reset.
                if (seconds <= 15) {
                    largeTimer.setText("" + seconds);
                }
                if (seconds > 0) {
                    handler.postDelayed(this, 1000);
                    seconds--;
                } else if (seconds == 0) {
                    timeIsUp = true;
                    endGame(true);
                    handler.post(exitMultiplayerRunnable);
                }
            }
        }
    };

    /**
     * Builds the whole screen. The order matters: extras and saved state must be read before the
     * player panels are filled, and buildBoard must run before anything touches gameLogic, such as
     * the computer-move check, the timer restore, and onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The game layout is inflated into the "inside" container of the base activity's layout.
        LinearLayout inside = (LinearLayout) findViewById(R.id.inside);
        getLayoutInflater().inflate(R.layout.game, inside);

        gameMode = preferences.getString("com.valtalio.SmartDots.game_mode", "single");
        rules = preferences.getInt("com.valtalio.SmartDots.rules", 0);

        adsManager = new AdManager(this);
        adsManager.loadInterstitial();

        toggleAds(this);

        final LinearLayout LL_container = (LinearLayout) findViewById(R.id.LL_container);
        // When ads have been removed, the padding kept for the ad area is dropped.
        if (settings.getBoolean("com.valtalio.SmartDots.ads_removed", false)) {
            LL_container.setPadding(0, 0, 0, 0);
        }

        chatMessages = new ArrayList<UpdateMessage>();
        gameBoardTable = (TableLayout) findViewById(R.id.gameBoardTable);

        chatContainer = (ViewGroup) findViewById(R.id.multiplayerGameChat);
        messageField = (EditText) findViewById(R.id.messageField);

        // The toast view is inflated once. showToast uses toastText, and onCreate and the move
        // handlers set its text before each toast.
        toastView = getLayoutInflater().inflate(R.layout.toast_layout,
                (LinearLayout) findViewById(R.id.toast_layout_root));
        toastText = (TextView) toastView.findViewById(R.id.toastText);

        // get the player picture UI component
        leftUsername = (TextView) findViewById(R.id.leftUsername);
        leftPicture = (ImageView) findViewById(R.id.leftPicture);
        leftCountry = (TextView) findViewById(R.id.leftCountry);
        leftStars = (TextView) findViewById(R.id.leftStars);
        leftTimer = (TextView) findViewById(R.id.leftTimer);
        rightUsername = (TextView) findViewById(R.id.rightUsername);
        rightPicture = (ImageView) findViewById(R.id.rightPicture);
        rightCountry = (TextView) findViewById(R.id.rightCountry);
        rightStars = (TextView) findViewById(R.id.rightStars);
        rightTimer = (TextView) findViewById(R.id.rightTimer);

        Bundle extras = this.getIntent().getExtras();
        // For the inviter, profilePlayer is the opponent. For the invitee, lastProfilePlayer is
        // the opponent. A profile whose JSON cannot be parsed is left null.
        if (extras != null) {
            opponentUsername = extras.getString("MULTIPLAYER_TO_PLAYER_USERNAME");
            String toPlayerJson = extras.getString("MULTIPLAYER_INVITE_USER_JSON");
            try {
                profilePlayer = new PlayerInfo(new JSONObject(toPlayerJson));
            } catch (Exception e) {
                profilePlayer = null;
            }
            String fromPlayerJson = extras.getString("MULTIPLAYER_FROM_PLAYER_PROFILE");
            try {
                lastProfilePlayer = new PlayerInfo(new JSONObject(fromPlayerJson));
            } catch (Exception e) {
                lastProfilePlayer = null;
            }
            multiplayerRunning = extras.getBoolean("MULTIPLAYER_SINGLEPLAYER_ONLINE");
            multiplayerStarted = extras.getBoolean("MULTIPLAYER_MULTIPLAYER");
            multiplayerInviter = extras.getBoolean("MULTIPLAYER_INVITER");
            // The mode from the extras is used only when the extra is present and non-null.
            // Otherwise the preference value stays.
            if (extras.containsKey("MULTIPLAYER_GAME_MODE")) {
                if (extras.getString("MULTIPLAYER_GAME_MODE") != null) {
                    gameMode = extras.getString("MULTIPLAYER_GAME_MODE");
                }
            }
            if (extras.containsKey("MULTIPLAYER_GAME_RULES")) {
                // The extra rules also set the multiplayer rules field that onSaveInstanceState
                // stores.
                rules = multiplayerGameRules = extras.getInt("MULTIPLAYER_GAME_RULES");
            }
            if (extras.containsKey("MULTIPLAYER_GAME_STARS")) {
                multiplayerGameStars = extras.getInt("MULTIPLAYER_GAME_STARS");
            }
        }

        // The countdowns continue across recreation. For example, with 30 seconds saved and the
        // screen rebuilt 4,500 ms later, savedAtMillis is 4500, the division gives 4, and seconds
        // becomes 26. The cast applies to savedAtMillis before the division.
        if (savedInstanceState != null) {
            savedAtMillis = System.currentTimeMillis() - savedInstanceState
                    .getLong("INSTANCE_GAME_CURRENT_TIME_MILLIS");
            seconds = savedInstanceState.getInt("INSTANCE_GAME_SECONDS")
                    - (int) savedAtMillis / 1000;
            refreshing = savedInstanceState.getBoolean("INSTANCE_GAME_REFRESH");
            chatOpen = savedInstanceState
                    .getBoolean("INSTANCE_GAME_CHAT_OPEN");
            lastUpdateTime = savedInstanceState.getLong("INSTANCE_GAME_CHAT_MESSAGES_TIMESTAMP");
            invitesOpen = savedInstanceState
                    .getBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN");
            newMessagesCount = savedInstanceState
                    .getInt("INSTANCE_GAME_NEW_MESSAGES");
            savedChatJson = savedInstanceState.getString("INSTANCE_GAME_CHAT_MESSAGES");
            // The saved mode overrides both the preference and the extras, so a recreated screen
            // keeps the mode it started with.
            gameMode = savedInstanceState.getString("INSTANCE_GAME_LOGIC_GAME_MODE");
            showAds = savedInstanceState.getBoolean("INSTANCE_GAME_SHOW_FULL_ADS");
            gameOver = savedInstanceState.getBoolean("INSTANCE_GAME_OVER");
            timeIsUp = savedInstanceState.getBoolean("INSTANCE_GAME_TIME_IS_UP");
            opponentExited = savedInstanceState.getBoolean("INSTANCE_GAME_OPPONENT_EXITED");
            noConnectionSeconds = savedInstanceState.getInt("INSTANCE_GAME_NO_CONNECTION_SECONDS") - (int) savedAtMillis / 1000;
            multiplayerGameRules = savedInstanceState.getInt("MULTIPLAYER_GAME_RULES");
            multiplayerGameStars = savedInstanceState.getInt("MULTIPLAYER_GAME_STARS");

            // Replaces chatMessages with the saved messages. An empty saved string gives an empty
            // list.
            loadChat(savedChatJson);
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // On low-density landscape screens, the pictures and the moving frame are hidden to make
        // room for the board.
        if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW && screenWidth > screenHeight) {
            leftPicture.setVisibility(View.GONE);
            rightPicture.setVisibility(View.GONE);
            View movingFrame = findViewById(R.id.movingFrame);
            movingFrame.setVisibility(View.GONE);
            View leftScoreCount = findViewById(R.id.leftScoreCount);
            leftScoreCount.setPadding(0, 20, 0, 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lp.setMargins(0, 10, 0, 0);
            rightUsername.setLayoutParams(lp);
        }

        modeLabel = (TextView) findViewById(R.id.paperGame);

        facebookUid = settings.getString("com.valtalio.SmartDots.facebook_uid", null);

        // single player username and picture
        if (!multiplayerStarted) {
            // In offline modes the local player is always on the left, and the computer or the
            // friend is on the right.
            leftUsername.setText(settings.getString("com.valtalio.SmartDots.username", getString(R.string.you)));

            // The profile picture URL is built from the stored uid. There is no picture when no
            // uid is stored.
            if (facebookUid != null) {
                // load profile picture
                String picture_url = "https://graph.facebook.com/" + facebookUid + "/picture";

                loadPicture(picture_url, leftPicture);
            }

            if (gameMode.equals("single")) {
                modeLabel.setText(getString(R.string.mode_singleplayer));
                toastText.setText(getString(R.string.youStart));
                rightUsername.setText(getString(R.string.android));
                rightPicture.setImageResource(R.drawable.android_sm);
            } else if (gameMode.equals("passplay")) {
                modeLabel.setText(getString(R.string.mode_passplay));
                toastText.setText(getString(R.string.firstPlayerStarts));
                String friendName = preferences.getString("com.valtalio.SmartDots.friend_name", "");
                // An empty stored friend name falls back to the generic friend label.
                if (friendName.equals("")) {
                    friendName = getString(R.string.friend);
                }
                rightUsername.setText(friendName);
            }
        } else {
            // The inviter plays as index 0 on the left and the invitee as index 1 on the right.
            // playerIndex and opponentIndex decide whose turn allows taps, which moves are sent,
            // and which score counts as a win.
            if (multiplayerInviter) {
                // inviter
                playerIndex = 0;
                opponentIndex = 1;

                leftUsername.setText(settings.getString("com.valtalio.SmartDots.username", getString(R.string.you)));

                if (facebookUid != null) {
                    // load profile picture
                    String picture_url = "https://graph.facebook.com/" + facebookUid + "/picture";

                    loadPicture(picture_url, leftPicture);
                }

                rightUsername.setText(profilePlayer.username);
                opponentCountry = profilePlayer.countryIso;
                if (!(opponentCountry == null || opponentCountry.equals("") || opponentCountry.equals("null"))) {
                    rightCountry.setText(opponentCountry);
                    rightCountry.setVisibility(View.VISIBLE);
                }
                // The opponent's shown stars exclude the stake. A profile with 120 stars and a
                // 10-star stake shows 110. setGameOverText later adds the stake back on a tie,
                // showing 120, or twice the stake on the opponent's win, showing 130.
                opponentStars = Integer.parseInt(profilePlayer.starsCount) - multiplayerGameStars;
                rightStars.setText(String.valueOf(opponentStars));
                rightStars.setVisibility(View.VISIBLE);
                if (profilePlayer.facebookUid != null) {
                    // load profile picture
                    String picture_url = "https://graph.facebook.com/" + profilePlayer.facebookUid + "/picture";
                    loadPicture(picture_url, rightPicture);
                }
                toastText.setText(getString(R.string.youStart));
            } else {
                // invitee
                playerIndex = 1;
                opponentIndex = 0;
                opponentCountry = lastProfilePlayer.countryIso;
                // Only the empty string and the literal "null" hide the invitee's view of the
                // opponent's country.
                if (!(opponentCountry.equals("") || opponentCountry.equals("null") )) {
                    leftCountry.setText(opponentCountry);
                    leftCountry.setVisibility(View.VISIBLE);
                }

                opponentStars = Integer.parseInt(lastProfilePlayer.starsCount) - multiplayerGameStars;
                leftStars.setText(String.valueOf(opponentStars));
                leftStars.setVisibility(View.VISIBLE);
                leftUsername.setText(lastProfilePlayer.username);
                if (lastProfilePlayer.facebookUid != null) {
                    // load profile picture
                    String picture_url = "https://graph.facebook.com/" + lastProfilePlayer.facebookUid + "/picture";
                    loadPicture(picture_url, leftPicture);
                }
                rightUsername.setText(settings.getString("com.valtalio.SmartDots.username", getString(R.string.you)));
                if (facebookUid != null) {
                    // load profile picture
                    String picture_url = "https://graph.facebook.com/" + facebookUid + "/picture";
                    loadPicture(picture_url, rightPicture);
                }
                toastText.setText(getString(R.string.opponentStarts));
            }
        }

        // Creates gameLogic and the cell views. With saved state it also restores the board data
        // into gameLogic.
        buildBoard(gameBoardTable, savedInstanceState);
        // A computer that was to move when the screen was recreated moves on the new board.
        if (gameMode.equals("single") && gameLogic.currentPlayer == 1 && !gameOver) {
            gameLogic.scheduleComputerMove(true);
        }

        ViewGroup paper = (ViewGroup) findViewById(R.id.paper);
        Animation slideAnim = AnimationUtils.loadAnimation(this, R.anim.slide_from_top);
        paper.startAnimation(slideAnim);

        setupBuyButton(false);

        chatButton = (Button) findViewById(R.id.buttonChatNotification);

        if (multiplayerStarted) {
            // In multiplayer the mode label shows the stake instead of the mode name.
            modeLabel.setText(getString(R.string.columnGameStars) + ": " + formatGameStars(String.valueOf(multiplayerGameStars), true));
            // post the gameStateRunnable method
            handler.post(gameStateRunnable);
            largeTimer = (TextView) findViewById(R.id.largeTimer);
            // new game: the inviter's timer starts running
            if (savedInstanceState == null) {
                // The invitee's call with false only clears its timer text. No countdown runs
                // until the opponent's first move comes back from a poll.
                if (multiplayerInviter) {
                    setTimer(true, seconds);
                } else {
                    setTimer(false, seconds);
                }
            } else {
                // restored game: restart the timer if it is the player's turn
                if (playerIndex == gameLogic.currentPlayer) {
                    // After recreation, a turn that belonged to the opponent gets no countdown
                    // here. A poll that applies the opponent's move restarts it.
                    setTimer(true, seconds);
                }
            }
            // setup chat button
            chatButton.setVisibility(View.VISIBLE);
            chatButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openChat();
                }
            });
        }

        // An open chat is reopened after recreation, with the messages restored by loadChat.
        if (chatOpen) {
            openChat();
        }

        // setup received invites button
        if (multiplayerRunning) {
            setupInvitesButton();
        }
    }

    //opens up a chatroom and send messages using sendButton
    private void openChat() {
        // A new adapter is built on each open, over the current chatMessages list. Sent messages
        // are only added locally here. The next poll picks them up through serializeMyMessages.
        chatList = (ListView) findViewById(R.id.inGameChatList);
        chatAdapter = new ChatAdapter(this, R.layout.multiplayer_ingame_chat_row, chatMessages);
        try {
            // If sorting fails, the error is ignored and the list is shown in its current order.
            Collections.sort(chatMessages, new UpdateComparator());
        } catch (Exception e) {
        }

        chatList.setAdapter(chatAdapter);
        chatButton.setBackgroundResource(R.drawable.button_black);
        chatButton.setTextColor(getResources().getColor(R.color.gray));
        chatButton.setText(getString(R.string.closeChat));
        // The chat button now closes the chat. closeChat rebinds it to open again.
        chatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeChat();
            }
        });
        if (!chatDraft.equals("")) messageField.setText(chatDraft);
        // Ads are stopped while the chat covers the screen. closeChat turns them back on with
        // toggleAds.
        stopAds();

        final Button ButtonSend = (Button) findViewById(R.id.ButtonSend);
        chatContainer.setVisibility(View.VISIBLE);
        ButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String message = messageField.getText().toString();
                // Empty messages are ignored, so pressing send with a blank field does nothing.
                if (!message.equals("")) {
                    messageField.setText("");
                    chatDraft = "";
                    UpdateMessage chatMessage = new UpdateMessage(username, message);
                    chatMessages.add(chatMessage);
                    Collections.sort(chatMessages, new UpdateComparator());
                    chatAdapter.notifyDataSetChanged();
                }
            }
        });
        messageField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action clicks the send button. Every editor action is
                // reported as handled because the method returns true.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    ButtonSend.performClick();
                }
                return true;
            }
        });
        LinearLayout enterMessage = (LinearLayout) findViewById(R.id.enterMessage);
        applyTypeface(enterMessage);
        chatOpen = true;
        // Opening the chat counts as reading everything, so the unread count restarts at zero.
        newMessagesCount = 0;
    }

    // closes the chat room
    private void closeChat() {
        // Hides the keyboard first, so it does not stay up over the board once the chat panel is
        // gone.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
        chatContainer.setVisibility(View.GONE);
        chatButton.setText(getString(R.string.chat));
        chatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openChat();
            }
        });
        toggleAds(this);
        chatOpen = false;
    }

    /**
     * Registers the local broadcast receiver, which is unregistered in onStop. It also restores
     * the sound and vibration that onStop muted on the board, and resumes sync for an online
     * session.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(
                getApplicationContext()).registerReceiver(
                commandReceiver, new IntentFilter("BROADCAST_SMARTDOTS"));

        // enable sounds if set in options
        gameLogic.soundEnabled = soundEnabled;
        gameLogic.vibrationEnabled = vibrationEnabled;

        if (multiplayerRunning) {
            startSync();
        }
        launchingActivity = false;
    }

    /**
     * Cancels any toast still showing, so it does not linger over the next screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (toast != null) toast.cancel();
    }

    /**
     * Mutes the board while the screen is hidden, stops sync, and unregisters the receiver that
     * onStart registered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        gameLogic.soundEnabled = false;
        gameLogic.vibrationEnabled = false;
        stopSync();
        LocalBroadcastManager.getInstance(
                getApplicationContext()).unregisterReceiver(commandReceiver);
    }

    /**
     * Pressing home or switching apps during an online session stops sync and exits multiplayer,
     * unless launchingActivity is set.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (multiplayerRunning && !launchingActivity) {
            logDebug("userleft: ActivityGame");
            stopSync();
            handler.post(exitMultiplayerRunnable);
        }
    }

    /**
     * Removes every runnable this screen posted, so no timer tick, poll or countdown runs against
     * a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        refreshing = false;
        handler.removeCallbacks(gameStateRunnable);
        handler.removeCallbacks(timerRunnable);
        handler.removeCallbacks(noConnectionRunnable);
        // A computer move still waiting would play on this closed screen's board.
        gameLogic.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Saves the board data, the flags, both countdowns and the chat under the keys that onCreate
     * and buildBoard read back. The time is stored last so onCreate can subtract the seconds that
     * passed.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putIntArray("INSTANCE_GAME_LOGIC_FLAG", gameLogic.playerImageLevels);
        outState.putInt("INSTANCE_GAME_LOGIC_PLAYER", gameLogic.currentPlayer);
        outState.putIntArray("INSTANCE_GAME_LOGIC_SCORE", gameLogic.playerScores);
        outState.putParcelableArrayList("INSTANCE_GAME_LOGIC_CLICKED_LINES", gameLogic.clickedLines);
        outState.putParcelableArrayList("INSTANCE_GAME_LOGIC_BOXES", gameLogic.boxes);
        outState.putString("INSTANCE_GAME_LOGIC_GAME_MODE", gameMode);
        outState.putInt("MULTIPLAYER_GAME_RULES", multiplayerGameRules);
        outState.putInt("MULTIPLAYER_GAME_STARS", multiplayerGameStars);
        outState.putBoolean("INSTANCE_GAME_LOGIC_MOVEMADE", gameLogic.moveMade);
        outState.putInt("INSTANCE_GAME_LOGIC_PLAYERRANK", gameLogic.difficultyLevel);
        outState.putInt("INSTANCE_GAME_LOGIC_LAST_MOVE_X", gameLogic.lastMoveX);
        outState.putInt("INSTANCE_GAME_LOGIC_LAST_MOVE_Y", gameLogic.lastMoveY);
        outState.putString("INSTANCE_GAME_LOGIC_LAST_MOVE_TYPE", gameLogic.lastMoveType);
        outState.putBoolean("INSTANCE_GAME_SHOW_FULL_ADS", showAds);
        outState.putBoolean("INSTANCE_GAME_OVER", gameOver);
        outState.putBoolean("INSTANCE_GAME_TIME_IS_UP", timeIsUp);
        outState.putBoolean("INSTANCE_GAME_OPPONENT_EXITED", opponentExited);
        outState.putInt("INSTANCE_GAME_SECONDS", seconds);
        outState.putBoolean("INSTANCE_GAME_REFRESH", refreshing);
        outState.putBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN", invitesOpen);
        outState.putInt("INSTANCE_GAME_NO_CONNECTION_SECONDS", noConnectionSeconds);
        outState.putBoolean("INSTANCE_GAME_CHAT_OPEN", chatOpen);
        outState.putInt("INSTANCE_GAME_NEW_MESSAGES", newMessagesCount);
        outState.putLong("INSTANCE_GAME_CHAT_MESSAGES_TIMESTAMP", lastUpdateTime);
        outState.putString("INSTANCE_GAME_CHAT_MESSAGES", serializeChat());
        savedAtMillis = System.currentTimeMillis();
        outState.putLong("INSTANCE_GAME_CURRENT_TIME_MILLIS", savedAtMillis);
    }

    /**
     * Handles the back key in a fixed order: a finished game closes, then an open chat closes,
     * then a multiplayer game asks through showExitDialog, and any other game asks for
     * confirmation. Menu and search keys are consumed and do nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH: // search key ignored
                break;

            // back button
            case KeyEvent.KEYCODE_BACK: {
                if (gameOver) {
                    finish();

                    // After an online game, back returns to the multiplayer lobby instead of the
                    // previous screen.
                    if (multiplayerStarted || multiplayerRunning) {
                        startActivity(new Intent(getApplicationContext(), ActivityMultiplayer.class));
                    }
                } else if (chatOpen) {
                    closeChat();
                } else {
                    if (multiplayerStarted) {
                        showExitDialog();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.alertTitle))
                                .setNegativeButton(getString(R.string.alertBackToGame),
                                                   new DialogInterface.OnClickListener() {
                                                       public void onClick(DialogInterface dialog, int id) {
                                                           dialog.dismiss();
                                                       }
                                                   })
                                .setPositiveButton(getString(R.string.alertExitToMenu),
                                                   new DialogInterface.OnClickListener() {
                                                       public void onClick(DialogInterface dialog, int id) {
                                                           // add it to lost list
                                                           settings.setInt("com.valtalio.SmartDots.lost",
                                                                   settings.getInt("com.valtalio.SmartDots.lost", 0) + 1);
                                                           ActivityGame.this.finish();
                                                           handler.post(exitMultiplayerRunnable);
                                                           // go to ActivityMultiplayer
                                                           if (multiplayerRunning) {
                                                               startActivity(new Intent(getApplicationContext(), ActivityMultiplayer.class));
                                                           }
                                                       }
                                                   })
                                .show();
                    }
                }
                break;
            }

            default: {
                return super.onKeyDown(keyCode, event);
            }
        }

        return true;
    }

    /**
     * Returns the density scale. computeSizes tests it against 1.0 to pick a wider margin on
     * baseline-density screens.
     */
    protected float displayDensity() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (metrics.density);
    }

    // gets timestamp, message and player
    protected void loadChat(String chatJson) {
        // A literal "null" gives an empty list. Other unparseable input, including the empty
        // string that serializeChat returns for no messages, throws inside the try and leaves
        // whatever was read before the error.
        chatMessages = new ArrayList<UpdateMessage>();
        if (!chatJson.equals("null")) {
            try {
                JSONArray jsonArrayChat = new JSONArray(chatJson);
                for (int i = 0; i < jsonArrayChat.length(); i++) {
                    JSONObject jo = (JSONObject) jsonArrayChat.get(i);
                    long timestamp = Long.parseLong(jo.getString("TIMESTAMP"));
                    String message = jo.getString("MESSAGE");
                    String username = jo.getString("USERNAME");
                    UpdateMessage chatMessage = new UpdateMessage(username, message);
                    chatMessage.timestamp = timestamp;
                    chatMessages.add(chatMessage);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * A dot is a lineSize square at each grid corner.
     */
    private void addDot(TableRow row) {
        ImageView img = new ImageView(this);
        img.setImageResource(R.drawable.dot);
        row.addView(img, lineSize, lineSize);
    }

    /**
     * A transparent lineSize square that pads the board's outer rows and columns.
     */
    private void addBlankCell(TableRow row) {
        ImageView img = new ImageView(this);
        img.setImageResource(android.R.color.transparent);
        row.addView(img, lineSize, lineSize);
    }

    /**
     * A drawable line cell. Image level 0 means not drawn. restoreBoard sets level 1 for drawn
     * lines and level 2 for the last move.
     */
    private void addHorizontalLine(TableRow row, final int rowIndex, final int colIndex) {
        ImageView img = new ImageView(this);
        img.setImageResource(R.drawable.line_h_levels);
        img.setImageLevel(0);
        img.setScaleType(ImageView.ScaleType.FIT_XY);

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playHorizontalLine(rowIndex, colIndex);
            }
        });

        // The tag is the prefix followed by row and column, so "he" + 2 + 3 gives "he23".
        // restoreBoard finds restored lines by this string. Gap cells reuse the prefix with row -1
        // or columnCount + 1, outside the line rows 0..columnCount.
        img.setTag("he" + rowIndex + colIndex);

        row.addView(img, boxSize, lineSize);
    }

    /**
     * A transparent cell outside the board's top or bottom line row that widens the tap target.
     * Row -1 plays line row 0. Any other row plays rowIndex - 1, so the bottom gap row,
     * columnCount + 1, plays the bottom line row, columnCount.
     */
    private void addHorizontalGap(TableRow row, final int rowIndex, final int colIndex) {
        ImageView img = new ImageView(this);
        img.setImageResource(android.R.color.transparent);

        if (rowIndex == -1) {
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playHorizontalLine(0, colIndex);
                }
            });
        } else {
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playHorizontalLine(rowIndex - 1, colIndex);
                }
            });
        }

        img.setTag("he" + rowIndex + colIndex);

        row.addView(img, boxSize, lineSize);
    }

    // Creates an imageView of a vertical game line and adds it to the given row
    private void addVerticalLine(TableRow row, final int rowIndex, final int colIndex) {
        // Vertical lines are lineSize wide and boxSize tall, so they sit between the boxes of a
        // box row.
        ImageView img = new ImageView(this);
        img.setImageResource(R.drawable.line_v_levels);
        img.setImageLevel(0);
        img.setScaleType(ImageView.ScaleType.FIT_XY);

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVerticalLine(rowIndex, colIndex);
            }
        });

        img.setTag("ve" + rowIndex + colIndex);

        row.addView(img, lineSize, boxSize);
    }

    /**
     * A transparent cell beside the outer vertical lines. Column -1 plays column 0, and column
     * rowCount + 1 plays column rowCount, the right edge.
     */
    private void addVerticalGap(TableRow row, final int rowIndex, final int colIndex) {
        ImageView img = new ImageView(this);
        img.setImageResource(android.R.color.transparent);

        if (colIndex == -1) {
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVerticalLine(rowIndex, 0);
                }
            });
        } else {
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVerticalLine(rowIndex, colIndex - 1);
                }
            });
        }

        img.setTag("ve" + rowIndex + colIndex);

        row.addView(img, lineSize, boxSize);
    }

    /**
     * A tap inside a box plays the edge nearest the touch. The top and left edges carry the box's
     * own indices, while the right and bottom edges use the next column or row. The listener
     * returns false, so the touch is not consumed.
     */
    private void addBox(TableRow row, final int rowIndex, final int colIndex) {
        ImageView box = new ImageView(this);
        box.setImageResource(R.drawable.box_levels);
        box.setImageLevel(0);

        box.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                int[] boxLoc = new int[2];
                v.getLocationOnScreen(boxLoc);
                int boxX = boxLoc[0];
                int boxY = boxLoc[1];

                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    int rawX = (int) me.getRawX();
                    int rawY = (int) me.getRawY();
                    // Raw screen coordinates minus the box's screen position give the touch
                    // position inside the box.
                    int x = rawX - boxX;
                    int y = rawY - boxY;
                    String triangle = findTriangle(x, y, v.getWidth());

                    if (triangle.equals("top")) {
                        playHorizontalLine(rowIndex, colIndex);
                    } else if (triangle.equals("right")) {
                        playVerticalLine(rowIndex, colIndex + 1);
                    } else if (triangle.equals("bottom")) {
                        playHorizontalLine(rowIndex + 1, colIndex);
                    } else if (triangle.equals("left")) {
                        playVerticalLine(rowIndex, colIndex);
                    }
                }

                return false;
            }
        });

        // restoreBoard finds claimed boxes by this "sq" tag to color them.
        box.setTag("sq" + rowIndex + colIndex);

        row.addView(box, boxSize, boxSize);
    }

    /**
     * The diagonals split the square into four triangles, and each triangle is limited to the
     * outer third of the box on its side. For a 90-pixel box, delta is 30. A touch at (45, 10) has
     * y < 30, x > y and x < 80, so it is "top". A touch at (45, 45) matches no band and gives
     * "unknown", which plays nothing.
     */
    private String findTriangle(int x, int y, int size) {
        String triangle = "unknown";
        int delta = (int) Math.floor(size / 3);

        if ((y < delta) && (x > y) && (x < (size - y))) {
            triangle = "top";

        } else if ((x > (size - delta)) && (y > (size - x)) && (y < x)) {
            triangle = "right";

        } else if ((y > (size - delta)) && (x > (size - y)) && (x < y)) {
            triangle = "bottom";

        } else if ((x < delta) && (y > x) && (y < (size - x))) {
            triangle = "left";
        }

        return triangle;
    }

    // Creates the board of dots, boxes, and fill ups
    private void buildBoard(TableLayout table, Bundle saveInstance) {

        // Clears the table first because the board is rebuilt from scratch, also after recreation.
        table.removeAllViews();
        table.setPadding(1, 1, 1, 1);

        int size = 3;
        if (rules == 1) {
            size = 4;
        } else if (rules == 2) {
            size = 5;
        } else if (rules == 3) {
            size = 6;
        }

        // A new GameBoard is created on every build. Saved data is copied into it further down.
        gameLogic = new GameBoard(this, size, gameMode);
        gameLogic.orientation = getResources().getConfiguration().orientation;
        // computeSizes must run before any cell is added, because every add method reads lineSize
        // and boxSize.
        computeSizes(gameLogic.columnCount);

        TableRow row;

        // 1st row
        row = new TableRow(this);
        addBlankCell(row);

        for (int i = 0; i < gameLogic.rowCount; i++) {
            addBlankCell(row);
            addHorizontalGap(row, -1, i);
        }

        addBlankCell(row);
        addBlankCell(row);

        table.addView(row, new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));

        for (int i = 0; i < gameLogic.columnCount; i++) {
            row = new TableRow(this);
            addBlankCell(row);

            for (int j = 0; j < gameLogic.rowCount; j++) {
                addDot(row);
                addHorizontalLine(row, i, j);
            }

            addDot(row);
            addBlankCell(row);

            TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);

            table.addView(row, params);

            row = new TableRow(this);
            addVerticalGap(row, i, -1);

            for (int j = 0; j < gameLogic.rowCount; j++) {
                addVerticalLine(row, i, j);
                addBox(row, i, j);
            }

            // The trailing vertical line closes the right side of box row i, so each box row has
            // rowCount + 1 vertical lines.
            addVerticalLine(row, i, gameLogic.rowCount);
            addVerticalGap(row, i, gameLogic.rowCount + 1);

            table.addView(row, new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
        }

        row = new TableRow(this);
        addBlankCell(row);

        for (int j = 0; j < gameLogic.rowCount; j++) {
            addDot(row);
            addHorizontalLine(row, gameLogic.columnCount, j);
        }

        addDot(row);
        addBlankCell(row);

        table.addView(row, new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));

        // last row
        row = new TableRow(this);
        addBlankCell(row);

        for (int i = 0; i < gameLogic.rowCount; i++) {
            addBlankCell(row);
            addHorizontalGap(row, gameLogic.columnCount + 1, i);
        }

        addBlankCell(row);
        addBlankCell(row);

        table.addView(row, new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));

        // With saved state, the board data is copied into gameLogic. Otherwise the opening toast
        // is shown, with the text onCreate set for the mode.
        if (saveInstance != null) {
            gameLogic.playerImageLevels = saveInstance.getIntArray("INSTANCE_GAME_LOGIC_FLAG");
            gameLogic.currentPlayer = saveInstance.getInt("INSTANCE_GAME_LOGIC_PLAYER");
            gameLogic.playerScores = saveInstance.getIntArray("INSTANCE_GAME_LOGIC_SCORE");
            gameLogic.clickedLines = saveInstance.getParcelableArrayList("INSTANCE_GAME_LOGIC_CLICKED_LINES");
            gameLogic.boxes = saveInstance.getParcelableArrayList("INSTANCE_GAME_LOGIC_BOXES");
            gameLogic.gameMode = saveInstance.getString("INSTANCE_GAME_LOGIC_GAME_MODE");
            gameLogic.moveMade = saveInstance.getBoolean("INSTANCE_GAME_LOGIC_MOVEMADE");
            gameLogic.difficultyLevel = saveInstance.getInt("INSTANCE_GAME_LOGIC_PLAYERRANK");
            gameLogic.lastMoveX = saveInstance.getInt("INSTANCE_GAME_LOGIC_LAST_MOVE_X");
            gameLogic.lastMoveY = saveInstance.getInt("INSTANCE_GAME_LOGIC_LAST_MOVE_Y");
            gameLogic.lastMoveType = saveInstance.getString("INSTANCE_GAME_LOGIC_LAST_MOVE_TYPE");
        } else {
            showToast(getApplicationContext(), this.toastText
                    .getText().toString(), true);
        }
        gameLogic.soundEnabled = soundEnabled;
        gameLogic.vibrationEnabled = vibrationEnabled;
        // The difficulty always comes from the current star total, including after a restore.
        gameLogic.difficultyLevel = rankForStars(settings.getInt("com.valtalio.SmartDots.stars", 0));
    }

    // used to restore saved instance
    protected void restoreBoard() {
        // Redraws the lines and claimed boxes from gameLogic's restored data, then recomputes the
        // scores. The final entry in clickedLines is drawn at level 2 to mark the last move.
        if (gameLogic.clickedLines != null) {
            for (int i = 0; i < gameLogic.clickedLines.size(); i++) {
                if (gameLogic.hasLine(gameLogic.clickedLines.get(i).x, gameLogic.clickedLines.get(i).y,
                        gameLogic.clickedLines.get(i).type)) {
                    ImageView img = (ImageView) gameLogic.boardTable.
                            findViewWithTag(gameLogic.clickedLines.get(i).type
                                    + gameLogic.clickedLines.get(i).x + gameLogic.clickedLines.get(i).y);
                    img.setImageLevel(1);
                    // check if last move
                    if (i == gameLogic.clickedLines.size() - 1) {
                        img.setImageLevel(2);
                    }
                }
            }
        }
        if (gameLogic.boxes != null) {
            for (int i = 0; i < gameLogic.boxes.size(); i++) {
                // Only boxes whose four lines are all drawn are colored, using the image level
                // stored for the owning player.
                if (gameLogic.getBox(gameLogic.boxes.get(i).x, gameLogic.boxes.get(i).y).countLines(gameLogic) == 4) {
                    ImageView img = (ImageView) gameLogic.boardTable.
                            findViewWithTag("sq" + gameLogic.boxes.get(i).x + gameLogic.boxes.get(i).y);
                    img.setImageLevel(gameLogic.playerImageLevels[gameLogic.boxes.get(i).player]);
                }
            }
        }
        gameLogic.updateScores();
    }

    /**
     * For example, a portrait screen 720 pixels wide at a density other than 1.0 keeps margin
     * 0.16. That gives size 720 - 115 = 605, and with 3 boxes, 201 per box with its line, lineSize
     * 33, and boxSize (605 - 4 × 33) / 3 = 157. The board is then 603 pixels wide.
     */
    private void computeSizes(int boxCount) {
        int size = screenWidth;
        double margin = 0.16;
        if (screenWidth > screenHeight) {
            size = screenHeight;
            margin = 0.3;
        }
        // Density 1.0 and screens 240 pixels wide or less override the landscape margin with their
        // own values.
        if (displayDensity() == 1.0) {
            margin = 0.20;
        }
        if (screenWidth <= 240) {
            margin = 0.32;
        }
        size = size - (int) Math.floor((size * margin));
        int boxSizeWithLine = (int) Math.floor(size / boxCount);
        lineSize = (int) Math.floor(boxSizeWithLine / 6);
        boxSize = (int) Math.floor((size - (boxCount + 1) * lineSize) / boxCount);
    }

    // opponent's chat
    protected void loadOpponentChat(String opponentChatJson, String opponentName) {
        // Every message in the batch is credited to the opponent, named from the
        // opponentName argument for the inviter and from lastProfilePlayer for the invitee.
        // newMessagesCount grows by one per parsed message. Invalid JSON stops parsing but keeps what
        // was read.
        ArrayList<UpdateMessage> arrayNewMessages = new ArrayList<UpdateMessage>();

        // An invalid JSON string stops the loop at the bad element. Messages read before it are
        // still added below.
        try {
            JSONArray jsonArrayChat = new JSONArray(opponentChatJson);
            for (int i = 0; i < jsonArrayChat.length(); i++) {
                String username;
                if (multiplayerInviter) {
                    username = opponentName;
                } else {
                    username = lastProfilePlayer.username;
                }
                JSONObject jo = (JSONObject) jsonArrayChat.get(i);
                long timestamp = Long.parseLong(jo.getString("TIMESTAMP"));
                String message = jo.getString("MESSAGE");

                UpdateMessage chatMessage = new UpdateMessage(username, message);
                chatMessage.timestamp = timestamp;
                arrayNewMessages.add(chatMessage);
                newMessagesCount++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each message is copied into a new UpdateMessage with the same sender and text.
        // lastUpdateTime ends at the server timestamp of the batch's last message, and the next
        // poll sends it as last_opponent_message_timestamp.
        if (arrayNewMessages.size() > 0) {
            // add the new messages to the chat
            for (int i = 0; i < arrayNewMessages.size(); i++) {
                UpdateMessage newMessage = arrayNewMessages.get(i);
                UpdateMessage chatMessage = new UpdateMessage(newMessage.senderName, newMessage.text);
                // keeps the timestamps of this batch distinct
                chatMessage.timestamp += i;
                chatMessages.add(chatMessage);
                lastUpdateTime = newMessage.timestamp;
            }

            // The sound plays once per batch, not once per message.
            playSound(7);

            Collections.sort(chatMessages, new UpdateComparator());
            // With the chat closed, the button turns green, shows the unread count and animates.
            // With the chat open, the list refreshes and the count returns to zero.
            if (!chatOpen) {
                chatButton.setBackgroundResource(R.drawable.button_green);
                chatButton.setTextColor(getResources().getColor(R.color.text_color));
                chatButton.setText(getString(R.string.chat) + ": " + String.valueOf(newMessagesCount));
                Animation damageAnim = AnimationUtils.loadAnimation(this, R.anim.damage);
                chatButton.startAnimation(damageAnim);
            } else if (newMessagesCount > 0) {
                try {
                    Collections.sort(chatMessages, new UpdateComparator());
                } catch (Exception e) {
                }
                chatAdapter.notifyDataSetChanged();
                newMessagesCount = 0;
            }
        }
    }

    // serialize chat to json
    private String serializeChat() {
        // Produces the same TIMESTAMP, USERNAME and MESSAGE fields that loadChat reads. An empty
        // list gives "" rather than "[]".
        String json = "";
        int count = 0;
        JSONArray jsonArray = new JSONArray();

        // onSaveInstanceState can run before any chat exists, so a null list is replaced with an
        // empty one.
        if (chatMessages == null) {
            chatMessages = new ArrayList<UpdateMessage>();
        }

        for (int i = 0; i < chatMessages.size(); i++) {
            UpdateMessage chatMessage = chatMessages.get(i);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("TIMESTAMP", String.valueOf(chatMessage.timestamp));
                jsonObject.put("USERNAME", chatMessage.senderName);
                jsonObject.put("MESSAGE", chatMessage.text);
                jsonArray.put(count, jsonObject);
                count++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonArray.length() > 0) {
            json = jsonArray.toString();
        }

        return (json);
    }

    // prepare chat for sending
    private String serializeMyMessages() {
        // Collects only this player's messages newer than the server's last acknowledged
        // timestamp. Once the server reports a newer LAST_PLAYER_MESSAGE_TIMESTAMP, those messages
        // stop being sent. Returns "" when there is nothing new, and the poll then omits the chat
        // field.
        String json = "";
        int count = 0;

        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < chatMessages.size(); i++) {
            UpdateMessage chatMessage = chatMessages.get(i);

            try {
                if (chatMessage.timestamp > lastPlayerMessageTime) {
                    if (chatMessage.senderName.equals(username)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("TIMESTAMP", String.valueOf(chatMessage.timestamp));
                        if (chatMessage.senderName != null) {
                            jsonObject.put("USERNAME", chatMessage.senderName);
                        }
                        jsonObject.put("MESSAGE", chatMessage.text);
                        jsonArray.put(count, jsonObject);
                        count++;
                    }
                }
            } catch (Exception e) {
                logDebug("ActivityGame getMyMessages() e: " + e);
            }
        }

        if (jsonArray.length() > 0) {
            json = jsonArray.toString();
        }

        return(json);
    }

    /**
     * Returns false if either line is null. Otherwise it compares position and type only, ignoring
     * the player, so a line parsed from the server (player -1) can match a board line.
     */
    private boolean isSameLine(LINE line1, LINE line2) {
        return (line1 != null) && (line2 != null) && (line1.x == line2.x) && (line1.y == line2.y) &&
                line1.type.equals(line2.type);
    }

    // finds the player's first move after the last one the server has received
    private LINE findNewPlayerMove() {
        // First it finds the last own line equal to the acknowledged lastPlayerMove, then it
        // returns the next own line after it. With the lines [P0 a, P1 b, P0 c, P0 d], player 0,
        // and the server holding a, it returns c, and returns d once c is acknowledged. So moves
        // chained after a completed box go out one per poll. When nothing newer exists, the
        // acknowledged move itself is returned again.
        LINE returnLine = lastPlayerMove;

        int receivedLastPlayerMoveIndex = -1;
        int total = gameLogic.clickedLines.size();

        if (lastPlayerMove != null) {
            for (int k = 0; k < total; k++) {
                LINE line = gameLogic.clickedLines.get(k);
                if (line.player == playerIndex) {
                    if (line.x == lastPlayerMove.x && line.y == lastPlayerMove.y && line.type.equals(lastPlayerMove.type)) {
                        receivedLastPlayerMoveIndex = k;
                    }
                }
            }
        }

        for (int k = receivedLastPlayerMoveIndex + 1; k < total; k++) {
            LINE line = gameLogic.clickedLines.get(k);
            if (line.player == playerIndex) {
                returnLine = line;
                break;
            }
        }
        return (returnLine);
    }

    /**
     * Returns the newest line by player, or null if that player has none.
     */
    private LINE findLastMove(int player) {
        LINE returnLine = null;

        int total = gameLogic.clickedLines.size();
        for (int k = total - 1; k >= 0; k--) {
            LINE line = gameLogic.clickedLines.get(k);

            if (line.player == player) {
                returnLine = line;
                break;
            }
        }

        return (returnLine);
    }

    /**
     * A null line gives "". requestGameState skips an empty move but still sends an empty
     * last_opponent_move. The coordinates are written as strings, which is the form jsonToLine
     * expects.
     */
    private String lineToJson(LINE givenLine) {
        String json;
        if (givenLine == null) {
            json = "";
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("x", String.valueOf(givenLine.x));
                jsonObject.put("y", String.valueOf(givenLine.y));
                jsonObject.put("type", givenLine.type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            json = jsonObject.toString();
        }
        return (json);
    }

    /**
     * Any failure returns null: an empty or invalid string, a missing key, or coordinates stored
     * as JSON numbers, which fail the String cast. The player is set to -1.
     */
    private LINE jsonToLine(String givenString) {
        LINE returnLine = null;
        JSONObject jo = new JSONObject();
        try {
            jo = new JSONObject(givenString);
            returnLine = new LINE(Integer.parseInt((String) jo.get("x")), Integer.parseInt((String) jo.get("y")),
                    (String) jo.get("type"), -1);
        } catch (Exception e) {
        }
        return (returnLine);
    }

    // Timer For multiplayer, resets every time based on seconds
    private void setTimer(boolean show, int seconds) {
        // Removing the pending tick first keeps only one countdown running, however often the
        // timer is reset.
        handler.removeCallbacks(timerRunnable);
        largeTimer.setText("");

        // With show false, the count stays stopped and the player's timer text is cleared.
        if (show) {
            this.seconds = seconds;

            if (multiplayerStarted && !multiplayerInviter) {
                rightTimer.setText(String.valueOf(this.seconds));
            } else {
                leftTimer.setText(String.valueOf(this.seconds));
            }

            handler.post(timerRunnable);
        } else {
            // clear the timer text
            if (multiplayerStarted && !multiplayerInviter) {
                rightTimer.setText("");
            } else {
                leftTimer.setText("");
            }
        }
    }

    // checks if game has ended
    protected void checkGameOver(Boolean playSound) {
        // The game is over when the claimed boxes fill the board. For example, on a 4 by 4 board
        // that is 16 boxes between both scores.
        if (gameLogic.playerScores[0] + gameLogic.playerScores[1] == gameLogic.columnCount *
                gameLogic.rowCount) {
            endGame(playSound);
        }
    }

    /**
     * Can be called more than once, from a poll, a countdown or the board check. Because gameOver
     * is set only after showGameOver, only the first call counts the result, and later calls just
     * redraw it.
     */
    public void endGame(Boolean playSound) {
        if (multiplayerStarted) {
            setTimer(false, 0);
            chatButton.setVisibility(View.GONE);
            handler.removeCallbacks(timerRunnable);
            handler.removeCallbacks(noConnectionRunnable);
        }
        showGameOver(playSound);
        gameOver = true;
    }

    // shows the game over panel
    protected void showGameOver(Boolean playSound) {
        // Shows the result panel. Ads, the slide animation and the invites reset run on every
        // call, except where guarded by gameOver.
        GameLayout gameLayout = (GameLayout) findViewById(R.id.gameLayout);

        LinearLayout gameOverLayout = (LinearLayout) gameLayout.findViewById(R.id.gameOverLayout);

        // on a low density screen, fix width for "Game Over" lightbox
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
            // On low-density screens the panel gets a fixed width of 260 pixels.
            gameOverLayout.getLayoutParams().width = 260;
        }

        chatButton.setVisibility(View.GONE);
        receivedInvitesCount = 0;
        if (multiplayerRunning) {
            invitesNotificationButton.setBackgroundResource(R.drawable.button_black);
            invitesNotificationButton.setTextColor(getResources().getColor(R.color.gray));
            invitesNotificationButton.setText(getString(R.string.invites) + ": 0");
            invitesNotificationButton.setVisibility(View.GONE);
        }

        // show interstitial only on the first game over
        if (showAds && !gameOver) {
            adsManager.showInterstitial();
        }

        newGameButton = (Button) findViewById(R.id.ButtonNewGame);
        // All three panel buttons go to this activity's onClick.
        newGameButton.setOnClickListener(this);

        Button ButtonExitToMenu = (Button) findViewById(R.id.ButtonExitToMenu);
        ButtonExitToMenu.setOnClickListener(this);

        Button ButtonHighScore = (Button) findViewById(R.id.ButtonHighScore);
        ButtonHighScore.setOnClickListener(this);

        gameOverImage = (ImageView) gameLayout.findViewById(R.id.game_over_image);
        gameOverText = (TextView) gameLayout.findViewById(R.id.game_over_text);

        setGameOverText(playSound);

        if (!gameOver) {
            // Do slide animation only for first new game over
            Animation slideFromBottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
            gameOverLayout.startAnimation(slideFromBottomAnim);
        }

        gameOverLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Every panel button finishes this screen first. New game then opens the lobby after an online
     * game, or the setup screen otherwise. The high-score button opens the scores. Exit to menu
     * has no case, so it only finishes.
     */
    @Override
    public void onClick(View v) {
        if (preferences.getBoolean("com.valtalio.SmartDots.sound", true)) {
            playSound(1);
        }
        finish();
        switch (v.getId()) {
            case R.id.ButtonNewGame:
                // go to ActivityMultiplayer
                if (multiplayerStarted) {
                    startActivity(new Intent(getApplicationContext(), ActivityMultiplayer.class));
                } else {
                    Intent activityPrepareIntent = new Intent(getApplicationContext(),
                            ActivityPrepare.class);
                    activityPrepareIntent.putExtra("MULTIPLAYER_SINGLEPLAYER_ONLINE", multiplayerRunning);
                    activityPrepareIntent.putExtra("MULTIPLAYER_MULTIPLAYER", false);
                    startActivity(activityPrepareIntent);
                }
                break;

            case R.id.ButtonHighScore:
                startActivity(new Intent(getApplicationContext(), ActivityScores.class));
                break;

            default:
                break;
        }
    }

    /**
     * Works out the stake, decides between a promotion and a normal result, and updates stats and
     * stars only on the first display. Single player stakes 5 stars. An online win with the
     * network up doubles the stake, so a 10-star stake pays 20. An exited opponent also doubles
     * it. Every other case uses the stake as given.
     */
    private void setGameOverText(Boolean playSound) {
        int betGameStars = multiplayerGameStars;
        String resultText = "";

        if (gameMode.equals("single")) {
            betGameStars = 5;
        } else if (gameMode.equals("multiplayer") && isNetworkAvailable() &&
                !opponentExited) {
            if ((playerIndex == 0 && gameLogic.playerScores[0] > gameLogic.playerScores[1]) ||
                    (playerIndex == 1 && gameLogic.playerScores[1] > gameLogic.playerScores[0])) {
                betGameStars = multiplayerGameStars * 2;
            }
        } else if ((gameMode.equals("multiplayer") && isNetworkAvailable() && playerIndex == 0 &&
                opponentExited) || (playerIndex == 1 && opponentExited)) {
            betGameStars = multiplayerGameStars * 2;
        }
        int stars = settings.getInt("com.valtalio.SmartDots.stars", 0);
        // Once the game is over (a redraw, or the phone turned) the stored stars already hold the
        // award, so the stars before it are judged again.
        if (gameOver) {
            // On a redraw the stored total already includes the award, so the stake is subtracted
            // to recover the earlier total. Without this, a redraw would compare ranks one stake
            // too high.
            stars -= betGameStars;
        }
        // For example, 98 stars and a stake of 5 compare the rank for 98 with the rank for 103. A
        // higher rank on a win awards the stars and shows the promotion instead of the normal
        // result text.
        int old_rank = rankForStars(stars);
        // The promotion check uses the total after adding the stake. A win that raises the rank
        // awards the stars once and shows the promotion instead of the normal result text.
        int new_rank = rankForStars(stars + betGameStars);

        // The chat is closed so the result panel is not hidden behind it.
        if (chatOpen) closeChat();
        // Did the player win? Award stars if yes.
        if ((new_rank > old_rank) &&
                ((gameMode.equals("single") && gameLogic.playerScores[0] > gameLogic.playerScores[1]) ||
                        (gameMode.equals("multiplayer") && playerIndex == 0 &&
                                gameLogic.playerScores[0] > gameLogic.playerScores[1]) ||
                        (playerIndex == 1 && gameLogic.playerScores[1] > gameLogic.playerScores[0]) ||
                        opponentExited == true)) {
            if (!gameOver) {
                // add it to won list
                settings.setInt("com.valtalio.SmartDots.won",
                        settings.getInt("com.valtalio.SmartDots.won", 0) + 1);
                awardStars(betGameStars, true);
            }
            showPromotion(new_rank);
        } else {
            // Single player
            if (gameMode.equals("single")) {
                // In single player the local player is always index 0 and the computer is index 1.
                if (gameLogic.playerScores[0] > gameLogic.playerScores[1]) {
                    gameOverImage.setImageResource(R.drawable.youwin);

                    if (!gameOver) {
                        if (soundEnabled && playSound) {
                            playSound(5);
                        }
                        // add it to won list
                        settings.setInt("com.valtalio.SmartDots.won",
                                settings.getInt("com.valtalio.SmartDots.won", 0) + 1);
                        awardStars(betGameStars, true);
                    }
                    resultText = getString(R.string.singleplayer_won).replace("%s", String.valueOf(betGameStars));
                } else if (gameLogic.playerScores[0] == gameLogic.playerScores[1]) {
                    gameOverImage.setImageResource(R.drawable.tie);
                    if (!gameOver) {
                        if (soundEnabled && playSound) {
                            playSound(5);
                        }
                    }
                    resultText = getString(R.string.its_a_tie);
                } else {
                    gameOverImage.setImageResource(R.drawable.youlose);
                    if (!gameOver) {
                        if (soundEnabled && playSound) {
                            playSound(4);
                        }
                        // add it to lost list
                        settings.setInt("com.valtalio.SmartDots.lost",
                                settings.getInt("com.valtalio.SmartDots.lost", 0) + 1);

                        // deduct stars
                        deductStars(betGameStars);
                        setupStarsView();
                    }
                    resultText = getString(R.string.singleplayer_lost).replace("%s", String.valueOf(betGameStars));
                }
                // passplay player
            } else if (gameMode.equals("passplay")) {
                // In pass-and-play no stars change. Only the winner's label is chosen, from the
                // higher score.
                if (gameLogic.playerScores[0] == gameLogic.playerScores[1]) {
                    gameOverImage.setImageResource(R.drawable.tie);

                    if (!gameOver) {
                        if (soundEnabled && playSound) {
                            playSound(5);
                        }
                    }
                    resultText = getString(R.string.its_a_tie);
                } else {
                    gameOverImage.setImageResource(R.drawable.youwin);

                    if (!gameOver) {
                        if (soundEnabled && playSound) {
                            playSound(5);
                        }
                    }

                    String playerName = getString(R.string.player1);
                    if (gameLogic.playerScores[1] > gameLogic.playerScores[0]) {
                        playerName = getString(R.string.player2);
                    }
                    resultText = getString(R.string.passplay_won).replace("%p", playerName);
                }
                // multiplayer player
            } else if (gameMode.equals("multiplayer")) {
                // Running out of time always sends this player to the losing branch. Otherwise a
                // higher own score, or an exited opponent, counts as a win.
                if (!timeIsUp && ((playerIndex == 0 && gameLogic.playerScores[0] > gameLogic.playerScores[1]) || (playerIndex == 1 &&
                        gameLogic.playerScores[1] > gameLogic.playerScores[0]) || opponentExited)) {
                    gameOverImage.setImageResource(R.drawable.youwin);

                    if (!gameOver) {
                        if (soundEnabled && playSound) {
                            playSound(5);
                        }
                        // add it to won list
                        settings.setInt("com.valtalio.SmartDots.won",
                                settings.getInt("com.valtalio.SmartDots.won", 0) + 1);

                        awardStars(betGameStars, true);
                    }
                    if (betGameStars > 0) {
                        resultText = getString(R.string.multiplayer_won).replace("%s", String.valueOf(betGameStars));
                    } else {
                        resultText = getString(R.string.multiplayer_won_nostars);
                    }
                } else if (!timeIsUp && gameLogic.playerScores[0] == gameLogic.playerScores[1]) {
                    gameOverImage.setImageResource(R.drawable.tie);

                    if (!gameOver) {
                        if (soundEnabled && playSound) {
                            playSound(5);
                        }
                        // A tie awards the stake to this player and shows the opponent's total
                        // with the stake added back.
                        awardStars(betGameStars, true);

                        int tieOpponentStars = opponentStars + betGameStars;
                        if (playerIndex == 0) {
                            rightStars.setText(String.valueOf(tieOpponentStars));
                        } else {
                            leftStars.setText(String.valueOf(tieOpponentStars));
                        }
                    }
                    resultText = getString(R.string.its_a_tie);
                } else {
                    gameOverImage.setImageResource(R.drawable.youlose);

                    if (!gameOver) {
                        if (soundEnabled && playSound) {
                            playSound(4);
                        }
                        // add it to lost list
                        settings.setInt("com.valtalio.SmartDots.lost",
                                settings.getInt("com.valtalio.SmartDots.lost", 0) + 1);
                    }

                    int stringID = R.string.multiplayer_lost;
                    if (timeIsUp) {
                        stringID = R.string.multiplayer_timeisup;
                    }
                    if (betGameStars > 0) {
                        resultText = getString(stringID).replace("%s", String.valueOf(betGameStars));

                        // On a loss the opponent's shown total gains twice the stake, which
                        // matches the doubled payout for a win.
                        int gameOverOpponentStars = opponentStars + (betGameStars * 2);
                        if (playerIndex == 0) {
                            rightStars.setText(String.valueOf(gameOverOpponentStars));
                        } else {
                            leftStars.setText(String.valueOf(gameOverOpponentStars));
                        }
                    } else {
                        resultText = getString(R.string.multiplayer_lost_nostars);
                    }
                }
            }
            gameOverText.setText(resultText);
        }
    }

    /**
     * Adds to the stored star total. It submits the score to the server only when a username is
     * set, and refreshes the star view only when asked.
     */
    protected void awardStars(int stars, boolean showStars) {
        int currentStars = settings.getInt("com.valtalio.SmartDots.stars", 0);

        // Add awarded stars
        int newTotalStars = currentStars + stars;
        settings.setInt("com.valtalio.SmartDots.stars", newTotalStars);

        // Also try submitting new score to server
        if (!username.equals("")) {
            submitScore();
        }
        // Show updated stars
        if (showStars) {
            setupStarsView();
        }
    }

    /**
     * The icon and name arrays are indexed differently: rank 3 uses icon index 2 but name index 3.
     */
    protected void showPromotion(int rank) {
        gameOverImage.setImageResource(rankIcons[rank - 1]);

        String rankName = rankNames[rank];
        gameOverText.setText(getString(R.string.promotion_text).replace("%r", rankName));

        // The promotion sound plays only on the first display.
        if (soundEnabled && !gameOver) {
            playSound(6);
        }

        setupBuyButton(false);

        String facebook_uid = settings.getString(
                "com.valtalio.SmartDots.facebook_uid", null);
        if (facebook_uid != null) {
            Intent data = setupFacebookIntent();
            if (facebookManager.isLoggedIn()) {
                //- Check if already posted promotion for this rank to Facebook.
                if (rank > settings.getInt("com.valtalio.SmartDots.facebook_posted_rank", 0)) {
                    // The posted rank is stored first, so each rank is published at most once, and
                    // only when it is higher than any rank already posted.
                    settings.setInt("com.valtalio.SmartDots.facebook_posted_rank", rank);
                    promotedRank = rank;
                    //- Post promotion to Facebook.
                    facebookManager.publish(data);
                }
            }
        }
    }

    /**
     * A successful result for request 11 stops sync, takes the inviting player's profile, rules
     * and stake from the result, and starts the multiplayer game. Any other result clears the
     * inviter and open-invites flags.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        launchingActivity = false;

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 11:
                    stopSync();

                    if (data != null) {
                        if (data.getExtras() != null) {
                            if (data.getExtras().containsKey("MULTIPLAYER_FROM_PLAYER_PROFILE")) {
                                inviteFromPlayer = data.getExtras().getString("MULTIPLAYER_FROM_PLAYER_PROFILE");
                            }
                        }

                        try {
                            if (inviteFromPlayer != null) {
                                lastProfilePlayer = new PlayerInfo(new JSONObject(inviteFromPlayer));
                            }
                        } catch (JSONException e) {
                        }
                        multiplayerGameRules = data.getExtras().getInt("MULTIPLAYER_GAME_RULES");
                        multiplayerGameStars = data.getExtras().getInt("MULTIPLAYER_GAME_STARS");
                    }
                    startMultiplayerGame();
                    break;
            }
        } else {
            // cleaning up from the launch
            multiplayerInviter = false;
            invitesOpen = false;
        }
    }

    // Do the game logic for horizontal line plays
    public void playHorizontalLine(int rowIndex, int colIndex) {
        // A move is allowed only when it is this side's turn: player 0 in single player, either
        // player in pass-and-play, and playerIndex online. The line must also not be drawn yet. A
        // tap on a free line out of turn shows the opponent's-move toast, and a tap on a drawn
        // line does nothing.
        if (!gameOver) {
            if (((gameMode.equals("single") && gameLogic.currentPlayer == 0) || gameMode.equals("passplay") ||
                    (gameMode.equals("multiplayer") && (gameLogic.currentPlayer == playerIndex)))
                    && !gameLogic.hasLine(rowIndex, colIndex, "he")) {
                gameLogic.playHorizontalLine(rowIndex, colIndex);

                // Online games skip this check here. The poll checks for the end once the server
                // reports this move, or after it applies the opponent's move.
                if (!gameMode.equals("multiplayer"))
                    checkGameOver(true);

                // Multiplayer timer
                if (gameMode.equals("multiplayer")) {
                    // Reset the timer if move is made
                    if (gameLogic.currentPlayer == this.playerIndex) {
                        // If the move completed a box, the turn stays with this player and the
                        // countdown restarts at the full duration. Otherwise the timer is hidden
                        // until the opponent's move arrives.
                        setTimer(true, Integer.parseInt(getString(R.string.multiplayer_shoot_duration)));
                    } else {
                        setTimer(false, Integer.parseInt(getString(R.string.multiplayer_shoot_duration)));
                    }
                    // A full board also hides the timer, even when the turn would stay with this
                    // player.
                    if (gameLogic.playerScores[0] + gameLogic.playerScores[1] == gameLogic.columnCount
                            * gameLogic.rowCount) {
                        setTimer(false, Integer.parseInt(getString(R.string.multiplayer_shoot_duration)));
                    }
                }

                // computer's turn in single player
                if (gameMode.equals("single") && gameLogic.currentPlayer == 1) {
                    // The computer is scheduled only after the human's move leaves the turn with
                    // player 1.
                    gameLogic.scheduleComputerMove(true);
                }
            } else if (!gameLogic.hasLine(rowIndex, colIndex, "he")) {
                toastText.setText(getString(R.string.itsOpponentsMove));
                showToast(getApplicationContext(), toastText.getText().toString(), true);
            }
        }
    }

    // Do the game logic for vertical line plays
    public void playVerticalLine(int rowIndex, int colIndex) {
        // Same turn check, timer handling and computer scheduling as playHorizontalLine, for
        // vertical lines.
        if (!gameOver) {
            if (((gameMode.equals("single") && gameLogic.currentPlayer == 0) || gameMode.equals("passplay") ||
                    (gameMode.equals("multiplayer") && (gameLogic.currentPlayer == playerIndex)))
                    && !gameLogic.hasLine(rowIndex, colIndex, "ve")) {
                gameLogic.playVerticalLine(rowIndex, colIndex);

                if (!gameMode.equals("multiplayer"))
                    checkGameOver(true);

                // Reset the turn timer for multiplayer if move is made
                if (gameMode.equals("multiplayer")) {
                    if (gameLogic.currentPlayer == this.playerIndex) {
                        setTimer(true, Integer.parseInt(getString(R.string.multiplayer_shoot_duration)));
                    } else {
                        setTimer(false, Integer.parseInt(getString(R.string.multiplayer_shoot_duration)));
                    }
                    if (gameLogic.playerScores[0] + gameLogic.playerScores[1] == gameLogic.columnCount
                            * gameLogic.rowCount) {
                        setTimer(false, Integer.parseInt(getString(R.string.multiplayer_shoot_duration)));
                    }
                }

                // computer's turn in single player
                if (gameMode.equals("single") && gameLogic.currentPlayer == 1) {
                    gameLogic.scheduleComputerMove(true);
                }
            } else if (!gameLogic.hasLine(rowIndex, colIndex, "ve")) {
                toastText.setText(getString(R.string.itsOpponentsMove));
                showToast(getApplicationContext(), toastText.getText().toString(), true);
            }
        }
    }

    /**
     * Shares the activity's chatMessages list, so changes made elsewhere appear after
     * notifyDataSetChanged.
     */
    public class ChatAdapter extends ArrayAdapter<UpdateMessage> {
        public boolean finished = false;
        public ArrayList<UpdateMessage> items;
        private LayoutInflater inflater = null;

        public ChatAdapter(Context context, int textViewResourceId, ArrayList<UpdateMessage> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            inflater = (LayoutInflater) ActivityGame.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * When finished is set, asking for the count also finishes the activity. If reading the
         * size fails, the count is 0.
         */
        @Override
        public int getCount() {
            if (finished) {
                ActivityGame.this.finish();
            }
            int count = 0;
            try {
                count = items.size();
            } catch (Exception e) {
            }
            return count;
        }

        /**
         * Reuses row views through ChatViewHolder. Names matching this player's username get the
         * player color, and all others get the opponent color.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ChatViewHolder holder;

            if (v == null) {
                v = inflater.inflate(R.layout.multiplayer_ingame_chat_row, null);
                holder = new ChatViewHolder();
                holder.username = (TextView) v.findViewById(R.id.username);
                holder.message = (TextView) v.findViewById(R.id.message);
                v.setTag(holder);
            } else {
                holder = (ChatViewHolder) v.getTag();
            }
            UpdateMessage item = items.get(position);
            if (item != null) {
                holder.username.setText(item.senderName + ": ");
                if (item.senderName.equals(ActivityGame.this.username)) {
                    holder.username.setTextColor(ActivityGame.this.getResources().getColor(R.color.messagePlayer));
                } else {
                    holder.username.setTextColor(ActivityGame.this.getResources().getColor(R.color.messageOpponent));
                }
                holder.message.setText(item.text);
            }
            return v;
        }
    }

    /**
     * One poll of the game server. The network call runs off the UI thread, and the result is
     * applied on the UI thread. response and errorMessage are written in the background and read
     * in handleResult.
     */
    private class GameStateTask extends AsyncTask {
        protected String response = "";
        protected String errorMessage = "";

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestGameState(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The Boolean returned by requestGameState is passed on here. handleResult decides
            // from response and errorMessage.
            handleResult((Boolean) o);
        }

        protected void handleResult(Boolean succeeded) {
            // remove the noConnection callback
            if (!refreshing || exitRequested) {
                // Once polling is stopped or an exit is requested, the no-connection countdown is
                // removed and nothing is reposted.
                handler.removeCallbacks(noConnectionRunnable);
            }

            // A null response is turned into the connection-problem message and handled as an
            // error.
            if ((response != null || !errorMessage.equals("")) && refreshing &&
                    !exitRequested) {
                if (response == null) {
                    errorMessage = getString(R.string.errorConnectionProblem);
                }
                // An empty errorMessage means the poll succeeded. The no-connection countdown
                // stops and is reset to 25 seconds for the next outage.
                if (errorMessage.equals("")) {
                    handler.removeCallbacks(noConnectionRunnable);
                    retrying = false;
                    noConnectionSeconds = 25;
                    // "not_found" means the opponent has left. refreshing is cleared, so the poll
                    // already posted below runs once more and then the loop stops. That last poll
                    // carries this player's finished flag.
                    if (response.equals("not_found")) {
                        if (!gameOver) {
                            refreshing = false;
                            showToast(getApplicationContext(),
                                    getText(R.string.opponentHasLeft).toString(), false);
                            opponentExited = true;
                            // user has left, this will reward star for a win
                            endGame(true);
                        }
                    } else {
                        // Each field is read separately. A missing field leaves the previous
                        // value, and an unparseable move becomes null.
                        JSONObject reply = new JSONObject();
                        try {
                            reply = new JSONObject(response);
                        } catch (Exception e) {
                        }
                        try {
                            lastOpponentMove = jsonToLine(reply.getString("LAST_OPPONENT_MOVE"));
                        } catch (Exception e) {
                        }
                        try {
                            lastPlayerMove = jsonToLine(reply.getString("LAST_PLAYER_MOVE"));
                        } catch (Exception e) {
                        }
                        try {
                            lastPlayerMessageTime = Long.parseLong(reply.getString("LAST_PLAYER_MESSAGE_TIMESTAMP"));
                        } catch (Exception e) {
                        }
                        try {
                            if (reply.getString("OPPONENT_CHAT") != null) {
                                loadOpponentChat(reply.getString("OPPONENT_CHAT"), opponentUsername);
                            }
                        } catch (Exception e) {
                        }

                        // In online games the end check waits until the server reports this
                        // player's newest line, so both sides reach the end with the same board.
                        if (lastPlayerMove != null) {
                            if (isSameLine(lastPlayerMove, findLastMove(playerIndex))) {
                                checkGameOver(true);
                            }
                        }

                        // load opponent move
                        if (gameLogic.currentPlayer == opponentIndex) {
                            // The opponent's move is applied only on the opponent's turn, and only
                            // if it differs from the opponent's newest local line. This keeps the
                            // same reported move from being played again on every poll.
                            if ((lastOpponentMove != null)) {
                                if (!isSameLine(lastOpponentMove, findLastMove(opponentIndex))) {
                                    int x = lastOpponentMove.x;
                                    int y = lastOpponentMove.y;
                                    String type = lastOpponentMove.type;
                                    if (type.equals("he")) {
                                        gameLogic.playHorizontalLine(x, y);
                                    } else if (type.equals("ve")) {
                                        gameLogic.playVerticalLine(x, y);
                                    }
                                    if (gameLogic.currentPlayer == playerIndex) {
                                        setTimer(true, Integer.parseInt(getString(R.string.multiplayer_shoot_duration)));
                                    } else {
                                        setTimer(false, Integer.parseInt(getString(R.string.multiplayer_shoot_duration)));
                                    }
                                    checkGameOver(true);
                                }
                            }
                        }
                    }
                } else {
                    // After onStop, failed polls continue without toasts.
                    if (!stopped) {
                        showToast(getApplicationContext(), errorMessage, false);
                    }

                    // The countdown starts on the first failure only. A later successful poll
                    // stops it.
                    if (retrying == false) {
                        handler.post(noConnectionRunnable);
                        retrying = true;
                    }
                }

                // Successes and failures both reschedule the next poll after retryDelay, as long
                // as polling is still active.
                handler.postDelayed(gameStateRunnable, retryDelay);
            }
        }

        /**
         * Builds the POST from the game state and runs it. Non-2xx replies make
         * BasicResponseHandler throw an IOException subclass, which sets the retrying message.
         * Other exceptions are only logged, which leaves response and errorMessage as they were.
         */
        protected Boolean requestGameState(Object... params) {
            Boolean succeeded = false;

            try {
                // POST parameters
                Vector<NameValuePair> vars = new Vector<NameValuePair>();
                String jsonChat = serializeMyMessages();

                // The from field always holds the inviter's name and the to field the invitee's,
                // so both sides name the same game.
                if (multiplayerInviter) {
                    vars.add(new BasicNameValuePair("inviter", "1"));
                    vars.add(new BasicNameValuePair("from", username));
                    vars.add(new BasicNameValuePair("to", opponentUsername));
                } else {
                    // invitee
                    vars.add(new BasicNameValuePair("from", lastProfilePlayer.username));
                    vars.add(new BasicNameValuePair("to", username));
                }

                vars.add(new BasicNameValuePair("hash", encryptText(username)));
                // Sends at most one move per poll, chosen by findNewPlayerMove.
                String moveJSON = lineToJson(findNewPlayerMove());
                if (!moveJSON.equals("")) {
                    vars.add(new BasicNameValuePair("move", moveJSON));
                }

                if (!jsonChat.equals("") && jsonChat != null) {
                    vars.add(new BasicNameValuePair("chat", jsonChat));
                }
                // Sending the opponent's newest local line and the last chat timestamp tells the
                // server what this side already has.
                vars.add(new BasicNameValuePair("last_opponent_move", lineToJson(findLastMove(opponentIndex))));
                vars.add(new BasicNameValuePair("last_opponent_message_timestamp", String.valueOf(lastUpdateTime)));

                if (gameOver) {
                    // set that I am finished
                    if (multiplayerInviter) {
                        // After the game ends, each side flags its own finish as inviter or
                        // invitee.
                        vars.add(new BasicNameValuePair("from_finished", "1"));
                    } else {
                        // invitee
                        vars.add(new BasicNameValuePair("to_finished", "1"));
                    }
                }
                String url = getResources().getString(R.string.server_url) + "gameplay";
                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(vars, "UTF-8"));
                String authorizationString = "Basic " + Base64.encodeToString(
                        ("API_USER:API_PASSWORD").getBytes(), Base64.NO_WRAP);
                request.setHeader("Authorization", authorizationString);

                HttpParams httpParameters = new BasicHttpParams();
                // The connection and read timeouts come from string resources.
                HttpConnectionParams.setConnectionTimeout(httpParameters,
                        Integer.parseInt(getString(R.string.connectionTimeout)));
                HttpConnectionParams.setSoTimeout(httpParameters,
                        Integer.parseInt(getString(R.string.waitForDataTimeout)));

                DefaultHttpClient client = new DefaultHttpClient(httpParameters);

                HttpRequestHelper.configureClient(client, request);

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                response = client.execute(request, responseHandler);
                // The client is built for each poll and shut down after its reply.
                client.getConnectionManager().shutdown();

                if (response != null) {
                    succeeded = true;
                } else {
                    errorMessage = ActivityGame.this.getResources().getString(R.string.errorConnectionProblem);
                }
            } catch (IOException e) { // Connection Error
                errorMessage = ActivityGame.this.getResources().getString(R.string.errorUnableToConnectRetrying);
            } catch (Exception e) {
                logDebug("Exception e: " + e);
            }

            return succeeded;
        }
    }

    /**
     * Holds the two text views of a chat row so getView does not look them up again.
     */
    public static class ChatViewHolder {
        public TextView username;
        public TextView message;
    }

}

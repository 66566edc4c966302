/*
 * Runs the online multiplayer screen: a lobby tab listing players and a chat tab, both fed by one
 * polling loop. lobbyRefreshRunnable runs CheckVersionTask until the server answers "ok", then
 * runs RefreshPlayersTask over and over, and each result reposts the runnable after retryDelay.
 * Chat lines typed here are shown at once and kept in unsentChatMessages, and each poll uploads
 * the ones the server has not echoed back. Tapping a player fetches the profile and opens an
 * invite screen. Any child screen that returns RESULT_OK leads into ActivityGame, and cancelTasks
 * stops the loop on tab switches, stops and exits.
 */
package com.valtalio.SmartDots.multiplayer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalio.SmartDots.ActivityGame;
import com.valtalio.SmartDots.ActivityPrepare;
import com.valtalio.SmartDots.BaseActivity;
import com.valtalio.SmartDots.MyApp;
import com.valtalio.SmartDots.R;
import android.util.Base64;
import com.valtalio.SmartDots.libraries.HttpRequestHelper;
import com.valtalio.SmartDots.libraries.LoadingDialog;
import com.squareup.picasso.Picasso;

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

/**
 * Relies on members not declared in this file, such as username, handler, settings, preferences,
 * progressDialog and the invite and launch flags, which come from the BaseActivity ancestry.
 */
public class ActivityMultiplayer extends BaseActivity {

    // Tab buttons
    private Button chatTabButton;
    /**
     * Besides switching tabs, its label carries the online player count as " (n)". Both
     * updatePlayers and the chat branch of RefreshPlayersTask rewrite it, and a refresh error
     * resets it to the bare label.
     */
    private Button lobbyTabButton;

    // Bet button
    private Button betButton;

    // Other buttons
    private Button updateButton;
    /**
     * Disabled for 3000 ms after every accepted chat message, so a user cannot send a burst of
     * messages.
     */
    private Button sendButton;
    /**
     * Set only when a chat poll returns BLOCK_CHAT "1". Nothing in this class clears it again, so
     * sending stays refused until the activity is recreated.
     */
    private boolean chatBlocked;
    /**
     * Enabled again by every successful chat poll, unless the same poll reports the chat as
     * blocked.
     */
    private TextView messageField;

    // Chat adapter
    public ChatAdapter chatAdapter;

    // Lists
    private ListView chatList;
    /**
     * Reassigned each time the lobby tab is shown, because showTab rebuilds the tab's listeners
     * and adapter.
     */
    private ListView playersList;

    // Error field of the active tab
    private TextView errorField;

    // Adapters
    private ArrayList<PlayerInfo> players;
    /**
     * Backs ChatAdapter directly. It holds local messages added on send and messages received from
     * the server, and is re-sorted with UpdateComparator after each change.
     */
    private ArrayList<UpdateMessage> chatMessages;
    /**
     * Touched by the UI thread (send click) and by the background thread (buildUnsentChatJson
     * inside fetchPlayers), so every access locks on the list itself. Entries are never removed
     * when acknowledged; lastOwnChatTimestamp filters them instead. The list is only cleared on a
     * refresh error or replaced on a tab switch.
     */
    private ArrayList<UpdateMessage> unsentChatMessages;
    private PlayersAdapter playersAdapter;

    // Tasks
    CheckPlayerTask checkPlayerTask;
    /**
     * Each task reference is replaced with a new instance when the previous one is finished or
     * cancelled, because an AsyncTask can only be executed once.
     */
    private CheckVersionTask checkVersionTask;
    private RefreshPlayersTask refreshPlayersTask;
    private PlayerInfoTask playerInfoTask;

    /**
     * ANDROID_TIMESTAMP of the newest own message the server has echoed back. buildUnsentChatJson
     * only uploads messages with a larger timestamp.
     */
    private long lastOwnChatTimestamp;
    /**
     * SERVER_TIMESTAMP of the last chat entry processed, sent back as last_chat_message. 0 means
     * no parameter is sent, and the server is then asked without that parameter.
     */
    private long lastChatMessageTimestamp;
    /**
     * Stays false until the first successful chat poll after the chat tab opens. Until then, own
     * messages from the server are shown like anyone else's and nothing local is uploaded.
     */
    private boolean chatTimestampSet;
    /**
     * Set by the scroll listeners of both lists. While true, RefreshPlayersTask drops its result
     * and only reschedules, so the list does not change under the user's finger.
     */
    private boolean listScrolling;
    /**
     * Not assigned in this class. When true, fetchPlayers skips the request and handleResult only
     * reschedules the loop.
     */
    protected boolean refreshStopped;

    /**
     * Decides which task lobbyRefreshRunnable starts. It is saved across recreation, so a rotated
     * screen does not repeat the version check.
     */
    private boolean versionOk = false;
    /**
     * Either "lobby" or "chat". It is also sent as the "tab" parameter, so the server knows which
     * data to return.
     */
    private String activeTab = "lobby";
    private String selectedPlayerName = null;
    /**
     * Number of stars deductStars takes for each chat message sent.
     */
    private int chatMessageStars = 1;

    /**
     * Renders chatMessages. The messages field is the same list object handed to the super
     * constructor, so adding to chatMessages and calling notifyDataSetChanged is enough to update
     * the view.
     */
    public class ChatAdapter extends ArrayAdapter<UpdateMessage> {
        private LayoutInflater inflater = null;
        public ArrayList<UpdateMessage> messages;

        public ChatAdapter(Context context, int textViewResourceId, ArrayList<UpdateMessage> items) {
            super(context, textViewResourceId, items);
            this.messages = items;
            this.inflater = (LayoutInflater) ActivityMultiplayer.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final ChatRowHolder holder;
            // Inflates a row only when there is no recycled view, and caches its two TextViews in
            // a ChatRowHolder stored as the view tag. A recycled row reuses that holder.
            if (v == null) {
                // Row
                v = inflater.inflate(R.layout.multiplayer_chat_row, null);
                holder = new ChatRowHolder();
                holder.username = (TextView) v.findViewById(R.id.username);
                holder.message = (TextView) v.findViewById(R.id.message);
                v.setTag(holder);
            } else {
                holder = (ChatRowHolder) v.getTag();
            }
            final UpdateMessage chatMessage = this.messages.get(position);
            if (chatMessage != null) {
                holder.username.setText(chatMessage.senderName + ": ");
                // Own messages and other players' messages get different name colours. The colour
                // is set in both branches because a recycled row may still carry the other colour.
                if (chatMessage.senderName.equals(username)) {
                    holder.username.setTextColor(getResources().getColor(R.color.messagePlayer));
                } else {
                    holder.username.setTextColor(getResources().getColor(R.color.messageOpponent));
                }
                holder.message.setText(chatMessage.text);
            }
            return v;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen's layout is inflated into the "inside" container of the base layout, so every
        // findViewById below depends on that happening first.
        super.onCreate(savedInstanceState);

        LinearLayout inside = (LinearLayout) findViewById(R.id.inside);
        layoutInflater.inflate(R.layout.multiplayer, inside);

        toggleAds(this);

        // An empty username means no logged-in player, so the screen closes without wiring
        // anything.
        if (username.equals("")) {
            finish();
        } else {
            betButton = (Button) findViewById(R.id.buttonBet);
            invitesNotificationButton = (Button) findViewById(R.id.buttonInvitesNotification);
            lobbyTabButton = (Button) findViewById(R.id.tabLobby);
            chatTabButton = (Button) findViewById(R.id.tabChat);

            // Restores the flags written by onSaveInstanceState using the same keys. The stored
            // JSON strings are turned back into PlayerInfo objects, and a JSON error simply leaves
            // the previous value.
            if (savedInstanceState != null) {
                launchingActivity = savedInstanceState.getBoolean("MULTIPLAYER_POPUP_ACTIVITY");
                multiplayerRunning = savedInstanceState.getBoolean("MULTIPLAYER_SINGLEPLAYER_ONLINE");
                invitesOpen = savedInstanceState.getBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN");
                activeTab = savedInstanceState.getString("MULTIPLAYER_ACTIVE_TAB");
                if (savedInstanceState.containsKey("MULTIPLAYER_FROM_PLAYER_PROFILE")) {
                    inviteFromPlayer = savedInstanceState.getString("MULTIPLAYER_FROM_PLAYER_PROFILE");
                }
                try {
                    if (inviteFromPlayer != null) {
                        lastProfilePlayer = new PlayerInfo(new JSONObject(inviteFromPlayer));
                    }
                } catch (JSONException e) {
                }
                // This key holds the invited user's JSON, not a bare username; onSaveInstanceState
                // writes it under the same key.
                if (savedInstanceState.containsKey("MULTIPLAYER_TO_PLAYER_USERNAME")) {
                    inviteUserJson = savedInstanceState.getString("MULTIPLAYER_TO_PLAYER_USERNAME");
                }
                try {
                    if (inviteUserJson != null) {
                        profilePlayer = new PlayerInfo(new JSONObject(inviteUserJson));
                    }
                } catch (JSONException e) {
                }
                versionOk = savedInstanceState.getBoolean("MULTIPLAYER_VERSION_OK");
                // Tab buttons are only re-enabled here if the version was already accepted.
                // Otherwise they wait for CheckVersionTask to answer "ok".
                if (versionOk) {
                    setTabButtonsEnabled(true);
                }
                previousInvitesCount = savedInstanceState.getInt("MULTIPLAYER_ALL_INVITES");
            }

            // Opens the change-bet screen with request code 12. Buttons are disabled and
            // launchingActivity is set first, so the lifecycle callbacks do not treat leaving for
            // that screen as quitting multiplayer.
            betButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setTabButtonsEnabled(false);
                    launchingActivity = true;
                    Intent changeBetIntent = new Intent(getApplicationContext(), ActivityMultiplayerChangeBet.class);
                    startActivityForResult(changeBetIntent, 12);
                }
            });

            invitesNotificationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no invites only a toast is shown. invitesOpen stops a second tap from
                    // opening the list twice before onActivityResult (request code 11) clears it.
                    if (previousInvitesCount == 0) {
                        showToast(getApplicationContext(), getString(R.string.youHaventReceivedInvites), false);
                    } else if (!invitesOpen) {
                        setTabButtonsEnabled(false);
                        launchingActivity = true;
                        invitesOpen = true;
                        Intent receivedInvitesIntent = new Intent(getApplicationContext(), ActivityMultiplayerReceivedInvites.class);
                        receivedInvitesIntent.putExtra("MULTIPLAYER_RECEIVED_INVITES_JSON_INVITES", receivedInvitesJson);
                        startActivityForResult(receivedInvitesIntent, 11);
                    }
                }
            });

            // Tapping the tab that is already shown does nothing, because showTab would cancel the
            // running tasks and rebuild the lists.
            lobbyTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!activeTab.equals("lobby")) {
                        showTab("lobby", savedInstanceState);
                    }
                }
            });

            chatTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!activeTab.equals("chat")) {
                        showTab("chat", savedInstanceState);
                    }
                }
            });

            // On first start activeTab is "lobby". After recreation it is the saved tab, which
            // also starts the polling loop.
            showTab(activeTab, savedInstanceState);
        }
    }

    /**
     * One step of the polling loop. It starts CheckVersionTask until versionOk, then
     * RefreshPlayersTask. The tasks' handleResult methods post this runnable again, either at once
     * or after a delay, so the loop continues only through them.
     */
    Runnable lobbyRefreshRunnable = new Runnable() {
        public void run() {
            if (versionOk) {
                startSync();
            } else {
                startCheckVersion();
            }

            // When the network is down the tasks are cancelled and the failure dialog is shown
            // once per connectionDialogShown cycle. Cancelling the dialog restarts the loop.
            if (!isNetworkAvailable() && !connectionDialogShown) {
                connectionDialogShown = true;
                cancelTasks();
                try {
                    AlertDialog.Builder dialogBuilder = showConnectionFailedDialog();
                    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Cancelling the dialog is the way to retry: it posts this runnable again.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Try getting data again
                            handler.post(lobbyRefreshRunnable);
                        }
                    });
                } catch (Exception ex) {
                }
            }
        }
    };

    private boolean chatTabVisited = false;

    /**
     * Switches tabs by rebuilding the whole tab: button styles, views, listeners, adapters and
     * lists. It ends by restarting the polling loop.
     */
    private void showTab(String tabName, Bundle savedInstanceState) {
        Button activeTabButton = null;
        Button inactiveTabButton = null;
        activeTab = tabName;
        // Cancelling first stops a request built for the old tab from being applied to the new
        // tab's views.
        cancelTasks();
        if (activeTab.equals("chat")) {
            activeTabButton = chatTabButton;
            inactiveTabButton = lobbyTabButton;
        } else if (activeTab.equals("lobby")) {
            activeTabButton = lobbyTabButton;
            inactiveTabButton = chatTabButton;
        }
        // Only "chat" and "lobby" are handled. Any other name leaves both buttons null.
        activeTabButton.setBackgroundResource(R.drawable.tab_bg_active);
        activeTabButton.setTextColor(getResources().getColor(R.color.dark));
        inactiveTabButton.setBackgroundResource(R.drawable.tab_bg);
        inactiveTabButton.setTextColor(getResources().getColor(R.color.gray));

        // The new list has not been scrolled yet, so a stale flag from the old tab must not block
        // the next refresh.
        listScrolling = false;

        if (activeTab.equals("lobby")) {
            ((LinearLayout) findViewById(R.id.allChatTab)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.allLobbyTab)).setVisibility(View.VISIBLE);
            // errorField points at the error view of the active tab, so every task writes its
            // message where it is visible.
            errorField = (TextView) findViewById(R.id.lobbyErrorField);
            playersList = (ListView) findViewById(R.id.OnlinePlayersList);
            // Tracks whether the user is dragging or flinging the list. Any state other than idle
            // blocks refresh results.
            playersList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        listScrolling = false;
                    } else {
                        listScrolling = true;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                }
            });

            // The button is only shown after an update_required answer. It opens one of two store
            // links, chosen by whether the forAmazon string resource is "1".
            updateButton = (Button) findViewById(R.id.ButtonUpdateNow);
            updateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.forAmazon).equals("1") ? getString(R.string
                            .amazonURL) : getString(R.string.marketURL)));
                    startActivity(intent);
                }
            });
            // A fresh list on every visit, so switching tabs discards the previous player rows
            // until the next poll refills them.
            players = new ArrayList<PlayerInfo>();
            playersAdapter = new PlayersAdapter(ActivityMultiplayer.this,
                    R.layout.multiplayer_row, players);
            playersList.setAdapter(playersAdapter);
            // Row 0 named "Android" is the synthetic entry added by updatePlayers. Tapping it
            // starts a single-player game through ActivityPrepare with the current rules.
            // multiplayerRunning is set so onDestroy skips the exit call. Any other row fetches
            // that player's profile.
            playersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                    selectedPlayerName = players.get(position).username;
                    if (selectedPlayerName.equals("Android") && position == 0) {
                        multiplayerRunning = true;
                        cancelTasks();
                        finish();
                        Intent activityPrepareIntent = new Intent(getApplicationContext(), ActivityPrepare.class);
                        activityPrepareIntent.putExtra("MULTIPLAYER_SINGLEPLAYER_ONLINE", multiplayerRunning);
                        activityPrepareIntent.putExtra("MULTIPLAYER_MULTIPLAYER", false);
                        activityPrepareIntent.putExtra("MULTIPLAYER_GAME_RULES", multiplayerGameRules);
                        startActivity(activityPrepareIntent);
                    } else {
                        handler.post(playerInfoRunnable);
                    }
                }
            });

            if (!chatTabVisited && isNetworkAvailable()) {
                chatTabVisited = true;
            }
        } else {
            ((LinearLayout) findViewById(R.id.allLobbyTab)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.allChatTab)).setVisibility(View.VISIBLE);
            // Chat branch: wires the input, send logic and list, then resets the chat sync state.
            errorField = (TextView) findViewById(R.id.chatErrorField);
            sendButton = (Button) findViewById(R.id.ButtonSend);
            messageField = (EditText) findViewById(R.id.messageField);

            // Appends the current length to the send button label. A 12-character message shows
            // the send label followed by " (12)".
            TextWatcher messageLengthWatcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    sendButton.setText(getString(R.string.buttonSend) + " (" + String.valueOf(s.length()) + ")");
                }

                public void afterTextChanged(Editable s) {
                }
            };
            messageField.addTextChangedListener(messageLengthWatcher);
            // The keyboard's send action is routed through the send button, so the same checks
            // apply. Returning true also consumes every other editor action.
            messageField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        sendButton.performClick();
                    }
                    return true;
                }
            });

            // Sending is refused while the chat is blocked or the text is empty. Otherwise one
            // star balance check decides between sending and offering to buy stars.
            sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (chatBlocked) {
                        showToast(getApplicationContext(), getString(R.string.errorChatIsBlocked), false);
                    } else {
                        String message = messageField.getText().toString();
                        if (!message.equals("")) {
                            // At least one star is required, and chatMessageStars is then deducted
                            // before the message is queued.
                            int currentStars = settings.getInt("com.valtalio.SmartDots.stars", 0);
                            if (currentStars >= 1) {
                                deductStars(chatMessageStars);
                                messageField.setText("");
                                // The message is shown locally at once and also queued in
                                // unsentChatMessages, where the next poll picks it up through
                                // buildUnsentChatJson.
                                UpdateMessage m = new UpdateMessage(username, message);
                                chatMessages.add(m);
                                Collections.sort(chatMessages, new UpdateComparator());
                                // Locked because fetchPlayers reads this list on the background
                                // thread.
                                synchronized (unsentChatMessages) {
                                    unsentChatMessages.add(m);
                                    Collections.sort(unsentChatMessages, new UpdateComparator());
                                }
                                chatAdapter.notifyDataSetChanged();
                                final Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        sendButton.setEnabled(true);
                                        sendButton.setTextColor(getResources().getColor(R.color.text_color));
                                    }
                                };
                                // The button is greyed out and re-enabled by r after 3000 ms,
                                // which limits sending to one message per three seconds.
                                sendButton.setEnabled(false);
                                sendButton.setTextColor(getResources().getColor(R.color.disabled));
                                handler.postDelayed(r, 3000);
                                // Called with true after a star was spent, so the buy button
                                // reflects the new balance.
                                setupBuyButton(true);
                            } else {
                                showBuyStarsDialog(getString(R.string.paymentDialogMessage));
                            }
                        } else {
                            showToast(getApplicationContext(), getString(R.string.chatErrorBlankMessage), false);
                        }
                    }
                }
            });
            // Every visit to the chat tab starts sync from scratch. The first poll omits
            // last_chat_message and my_chat, and the next successful poll sets chatTimestampSet.
            lastOwnChatTimestamp = 0;
            lastChatMessageTimestamp = 0;
            chatTimestampSet = false;
            chatMessages = new ArrayList<UpdateMessage>();
            unsentChatMessages = new ArrayList<UpdateMessage>();
            chatList = (ListView) findViewById(R.id.chatList);
            chatAdapter = new ChatAdapter(ActivityMultiplayer.this,
                    R.layout.multiplayer_chat_row, chatMessages);
            chatList.setAdapter(chatAdapter);
            // Tapping someone else's message fetches that sender's profile for an invite. Tapping
            // an own message opens the user's own profile.
            chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                    selectedPlayerName = chatMessages.get(position).senderName;
                    if (!selectedPlayerName.equals(username)) {
                        multiplayerInviter = true;
                        handler.post(playerInfoRunnable);
                    } else {
                        openUserProfile(false);
                    }
                }
            });
            chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        listScrolling = false;
                    } else {
                        listScrolling = true;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                }
            });
            // The message entry row gets the app typeface through applyTypeface.
            LinearLayout enterMessage = (LinearLayout) findViewById(R.id.enterMessage);
            applyTypeface(enterMessage);
        }

        // Restarts polling for the tab that was just built.
        handler.post(lobbyRefreshRunnable);
    }

    /**
     * Starts a profile fetch unless one is already running. Posting it twice in a row, for example
     * from two quick taps, still leads to a single request.
     */
    Runnable playerInfoRunnable = new Runnable() {
        public void run() {
            if (playerInfoTask == null || playerInfoTask.getStatus() == AsyncTask.Status.FINISHED ||
                    playerInfoTask.isCancelled()) {
                playerInfoTask = new PlayerInfoTask();
                playerInfoTask.execute();
            }
        }
    };

    /**
     * Set by onResume when the bet was reset. The next player poll then sends game_stars, and a
     * successful poll refreshes the bet button text.
     */
    private boolean gameStarsChanged = false;
    /**
     * Set once a child screen returns OK and a game is about to start. From then on fetchPlayers
     * sends nothing, and leaving the screen does not post the exit runnable.
     */
    private boolean returningFromGame = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from a child screen re-enables the buttons and clears launchingActivity,
        // whatever the result.
        super.onActivityResult(requestCode, resultCode, data);
        setTabButtonsEnabled(true);
        launchingActivity = false;
        if (resultCode == RESULT_OK) {
            Intent gameIntent = new Intent(getApplicationContext(), ActivityGame.class);
            switch (requestCode) {
                // Return from the invite screen (started by PlayerInfoTask): the player is the
                // inviter and the chosen user's JSON is passed to the game.
                case 10:
                    multiplayerInviter = true;
                    if (data != null) {
                        selectedPlayerName = data.getExtras().getString("MULTIPLAYER_TO_PLAYER_USERNAME");
                        inviteUserJson = data.getExtras().getString("MULTIPLAYER_INVITE_USER_JSON");
                        multiplayerGameRules = data.getExtras().getInt("MULTIPLAYER_GAME_RULES");
                        multiplayerGameStars = data.getExtras().getInt("MULTIPLAYER_GAME_STARS");
                    }
                    if (inviteUserJson != null) {
                        gameIntent.putExtra("MULTIPLAYER_INVITE_USER_JSON", inviteUserJson);
                        try {
                            profilePlayer = new PlayerInfo(new JSONObject(inviteUserJson));
                        } catch (JSONException e1) {
                        }
                    }
                    returningFromGame = true;
                    break;
                // Return from the received-invites screen: the player joins the inviting player's
                // game, so inviteFromPlayer is passed on.
                case 11:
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
                        } catch (JSONException e1) {
                        }
                        multiplayerGameRules = data.getExtras().getInt("MULTIPLAYER_GAME_RULES");
                        multiplayerGameStars = data.getExtras().getInt("MULTIPLAYER_GAME_STARS");
                    }
                    if (inviteFromPlayer != null) {
                        gameIntent.putExtra("MULTIPLAYER_FROM_PLAYER_PROFILE", inviteFromPlayer);
                    }
                    returningFromGame = true;
                    break;
                // Return from the change-bet screen. It can carry either a user to invite or an
                // invite to join.
                case 12:
                    multiplayerInviter = true;
                    if (data != null) {
                        selectedPlayerName = data.getExtras().getString("MULTIPLAYER_TO_PLAYER_USERNAME");
                        inviteUserJson = data.getExtras().getString("MULTIPLAYER_INVITE_USER_JSON");
                        inviteFromPlayer = data.getExtras().getString("MULTIPLAYER_FROM_PLAYER_PROFILE");
                        multiplayerGameRules = data.getExtras().getInt("MULTIPLAYER_GAME_RULES");
                        multiplayerGameStars = data.getExtras().getInt("MULTIPLAYER_GAME_STARS");
                    }
                    if (inviteUserJson != null) {
                        gameIntent.putExtra("MULTIPLAYER_INVITE_USER_JSON", inviteUserJson);
                        try {
                            profilePlayer = new PlayerInfo(new JSONObject(inviteUserJson));
                        } catch (JSONException e1) {
                        }
                    }
                    // The search found an invite to this player: it joins that game as the invitee.
                    if (inviteFromPlayer != null) {
                        multiplayerInviter = false;
                        gameIntent.putExtra("MULTIPLAYER_FROM_PLAYER_PROFILE", inviteFromPlayer);
                    }
                    returningFromGame = true;
                    break;
                default:
                    break;
            }
            // Every OK result ends here. Polling stops, the game screen starts with the collected
            // target, rules, stars and inviter flag, and this activity finishes.
            cancelTasks();
            invitesOpen = false;
            gameIntent.putExtra("MULTIPLAYER_TO_PLAYER_USERNAME", selectedPlayerName);
            gameIntent.putExtra("MULTIPLAYER_GAME_MODE", "multiplayer");
            gameIntent.putExtra("MULTIPLAYER_GAME_RULES", multiplayerGameRules);
            gameIntent.putExtra("MULTIPLAYER_GAME_STARS", multiplayerGameStars);
            gameIntent.putExtra("MULTIPLAYER_MULTIPLAYER", true);
            gameIntent.putExtra("MULTIPLAYER_INVITER", multiplayerInviter);
            startActivity(gameIntent);
            finish();
        } else {
            // A cancelled child screen leaves the player in the lobby, no longer marked as
            // inviter.
            multiplayerInviter = false;
            invitesOpen = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is swallowed. Back stops polling and posts exitMultiplayerRunnable before
        // finishing, so the exit runs even though the screen closes.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_BACK:
                cancelTasks();
                handler.post(exitMultiplayerRunnable);
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The lobby tab button is not touched, so the lobby stays reachable while the other controls
     * are locked.
     */
    private void setTabButtonsEnabled(boolean enabled) {
        chatTabButton.setEnabled(enabled);
        betButton.setEnabled(enabled);
        invitesNotificationButton.setEnabled(enabled);
    }

    public static class ChatRowHolder {
        public TextView username;
        public TextView message;
    }

    public static class PlayerRowHolder {
        public ImageView picture;
        public ImageView favorite;
        public TextView username;
        public TextView country;
        public TextView gameStars;
        public TextView gameRules;
    }

    /**
     * Builds "myBet: stars, rules" from the saved bet. When nothing is saved, -1 stars and rules
     * value 4 are passed to the formatters.
     */
    private String buildBetText() {
        return getString(R.string.myBet) + ": " +
                formatGameStars(String.valueOf(preferences.getInt("com.valtalio.SmartDots" +
                        ".multiplayer_game_stars", -1)), true) + ", " +
                formatGameRules(String.valueOf(
                        preferences.getInt("com.valtalio.SmartDots.multiplayer_game_rules", 4)));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreate. The two JSON strings are only written when
        // present, so onCreate checks containsKey before reading them.
        outState.putBoolean("MULTIPLAYER_POPUP_ACTIVITY", launchingActivity);
        outState.putBoolean("MULTIPLAYER_SINGLEPLAYER_ONLINE", multiplayerRunning);
        outState.putBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN", invitesOpen);
        outState.putBoolean("MULTIPLAYER_VERSION_OK", versionOk);
        outState.putInt("MULTIPLAYER_ALL_INVITES", previousInvitesCount);
        outState.putString("MULTIPLAYER_ACTIVE_TAB", activeTab);
        if (inviteUserJson != null) {
            outState.putString("MULTIPLAYER_TO_PLAYER_USERNAME", inviteUserJson);
        }
        if (inviteFromPlayer != null) {
            outState.putString("MULTIPLAYER_FROM_PLAYER_PROFILE", inviteFromPlayer);
        }
    }

    // ////////////////// SUSPEND RESUME /////////////////

    @Override
    protected void onResume() {
        // An empty username closes the screen. forceRefresh runs a player check first, and that
        // check restarts the loop itself. Otherwise the loop restarts directly.
        super.onResume();
        if (username.equals("")) {
            finish();
        } else {
            if (forceRefresh) {
                startCheckPlayer();
                forceRefresh = false;
            } else {
                // Try getting data again
                handler.post(lobbyRefreshRunnable);
            }
            // Resets a bet the player can no longer cover. Below betStarsOptions[2] stars, the bet
            // becomes 0. With enough stars but a bet larger than the balance, it becomes -1. The
            // change is sent with the next poll.
            int chosenGameStars = preferences.getInt("com.valtalio.SmartDots.multiplayer_game_stars", -1);
            int userStars = settings.getInt("com.valtalio.SmartDots.stars", 0);
            if (userStars < betStarsOptions[2] || chosenGameStars > userStars) {
                int newGameStars = -1;
                try {
                    if (userStars < betStarsOptions[2]) {
                        newGameStars = 0;
                    }
                } catch (Exception e) {
                }
                preferences.edit().putInt("com.valtalio.SmartDots.multiplayer_game_stars", newGameStars).apply();
                gameStarsChanged = true;
            }
            // Runs on every resume, so the bet text follows changes made on other screens.
            betButton.setText(buildBetText());
            setupBuyButton(false);
        }
    }

    @Override
    protected void onStart() {
        // On coming back from a child screen (launchingActivity still set), polling is restarted
        // here as well.
        super.onStart();
        // Become visible
        if (launchingActivity && !username.equals("")) {
            // Try getting data again
            handler.post(lobbyRefreshRunnable);
        }

        // Register the receivers
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(cancelReceiver,
                new IntentFilter("BROADCAST_MULTIPLAYER_RECEIVER"));
        // Registered here and unregistered in onStop, so broadcasts are only handled while the
        // screen is visible.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(commandReceiver,
                new IntentFilter("BROADCAST_SMARTDOTS"));
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app by other means than opening a child screen or starting a game stops
        // polling and tells the server through exitMultiplayerRunnable.
        super.onUserLeaveHint();
        if (!launchingActivity && !returningFromGame) {
            cancelTasks();
            handler.post(exitMultiplayerRunnable);
        }
    }

    @Override
    protected void onStop() {
        // Receivers are unregistered and all tasks cancelled. The loop only restarts through
        // onStart or onResume.
        super.onStop();
        // Become hidden
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(cancelReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commandReceiver);
        cancelTasks();
    }

    @Override
    protected void onDestroy() {
        // Runs only on a real finish, not on a configuration change, and not when leaving for the
        // single-player game. The exit is posted only if no child screen or game launch is under
        // way.
        super.onDestroy();
        // Destroyed
        if (this.isFinishing()) {
            if (!multiplayerRunning) {
                cancelTasks();
                if (playersList != null) {
                    playersList.setAdapter(null);
                }
                if (!launchingActivity && !returningFromGame) {
                    handler.post(exitMultiplayerRunnable);
                }
            }
        }
    }

    /**
     * Removes pending loop and profile runnables, then cancels the version, refresh and profile
     * tasks. A cancelled AsyncTask skips onPostExecute, so no handleResult reschedules the loop.
     * checkPlayerTask is not among those cancelled here.
     */
    private void cancelTasks() {
        handler.removeCallbacks(lobbyRefreshRunnable);
        handler.removeCallbacks(playerInfoRunnable);
        if (checkVersionTask != null) {
            checkVersionTask.cancel(true);
        }
        if (refreshPlayersTask != null) {
            refreshPlayersTask.cancel(true);
        }
        if (playerInfoTask != null) {
            playerInfoTask.cancel(true);
        }
    }

    /**
     * Rebuilds the lobby list with the synthetic "Android" row first, followed by the server's
     * players.
     */
    protected void updatePlayers(String playersJson) {
        players.clear();

        // Special Android player...
        JSONObject androidPlayerJson = new JSONObject();
        try {
            // The synthetic row carries the user's own star count, the favourite flag and
            // FACEBOOK_UID "-1". PlayersAdapter and the row click handler recognise it by the
            // "Android" name.
            androidPlayerJson.put("USERNAME", "Android");
            androidPlayerJson.put("STARS_COUNT", String.valueOf(settings.getInt("com.valtalio.SmartDots.stars", 0)));
            androidPlayerJson.put("FAVORITE", "1");
            androidPlayerJson.put("GAME_STARS", "5");
            androidPlayerJson.put("FACEBOOK_UID", "-1");
        } catch (JSONException e1) {
        }
        players.add(new PlayerInfo(androidPlayerJson));

        // The server sends the literal string "null" when nobody is online. A malformed array
        // keeps whatever rows were added before the error.
        if (playersJson.equals("null")) {
            errorField.setText(getString(R.string.errorNoPlayersOnline));
            errorField.setVisibility(View.VISIBLE);
        } else {
            errorField.setVisibility(View.GONE);
            try {
                JSONArray playersArray = new JSONArray(playersJson);
                for (int i = 0; i < playersArray.length(); i++) {
                    players.add(new PlayerInfo((JSONObject) playersArray.get(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The synthetic row is left out of the count: three server players give a list of 4 and a
        // label ending " (3)".
        int playersCount = players.size() - 1;
        lobbyTabButton.setText(getString(R.string.tabLobby) + " (" + playersCount + ")");

        playersAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean startSync() {
        // Starts a refresh only when none is in flight, so repeated posts of the loop runnable
        // never run two requests at once. It always returns true.
        if (refreshPlayersTask == null || refreshPlayersTask.getStatus() == AsyncTask
                .Status.FINISHED || refreshPlayersTask.isCancelled()) {
            try {
                refreshPlayersTask = new RefreshPlayersTask();
                refreshPlayersTask.execute();
            } catch (Exception e) {
            }
        }
        return true;
    }

    protected void startCheckPlayer() {
        // Same single-instance rule as startSync. Used when forceRefresh asks for the player check
        // before polling.
        if (checkPlayerTask == null || checkPlayerTask.getStatus() == AsyncTask
                .Status.FINISHED || checkPlayerTask.isCancelled()) {
            checkPlayerTask = new CheckPlayerTask();
            checkPlayerTask.execute();
        }
    }

    protected void startCheckVersion() {
        // Same single-instance rule. CheckVersionTask's "ok" answer sets versionOk, and the loop
        // then switches to startSync.
        if (checkVersionTask == null || checkVersionTask.getStatus() == AsyncTask
                .Status.FINISHED || checkVersionTask.isCancelled()) {
            checkVersionTask = new CheckVersionTask();
            checkVersionTask.execute();
        }
    }

    protected void updateChat(String chatJson) {
        // Merges a chat batch into chatMessages. The literal "null" means nothing new.
        errorField.setVisibility(View.GONE);

        if (!chatJson.equals("null")) {
            try {
                JSONArray jsonArrayChat = new JSONArray(chatJson);
                int addedCount = 0;
                // Walks the array from its last element to the first, so index 0 is processed
                // last.
                for (int i = jsonArrayChat.length() - 1; i >= 0; i--) {
                    JSONObject jo = (JSONObject) jsonArrayChat.get(i);
                    String senderName = jo.getString("USERNAME");
                    // Once sync is established, own messages already sit in chatMessages from the
                    // send click. They are skipped, and only their ANDROID_TIMESTAMP is recorded
                    // so buildUnsentChatJson stops uploading them.
                    if (senderName.equals(username) && chatTimestampSet) {
                        // Already in unsentChatMessages
                        if (senderName.equals(username)) {
                            lastOwnChatTimestamp =
                                    Long.parseLong(jo.getString("ANDROID_TIMESTAMP"));
                        }
                    } else {
                        final String message = jo.getString("MESSAGE");
                        UpdateMessage m = new UpdateMessage(senderName, message);
                        // Keep same order
                        m.timestamp += addedCount;
                        m.lastSeenTime = Long.parseLong(jo.getString("SERVER_TIMESTAMP"));
                        chatMessages.add(m);
                        addedCount++;
                    }
                    // The element at index 0 supplies the timestamp sent as last_chat_message on
                    // the next poll.
                    if (i == 0) {
                        lastChatMessageTimestamp = Long.parseLong(jo.getString
                                ("SERVER_TIMESTAMP"));
                    }
                }
                // Sorting and redrawing only happen when something was added, so a batch of own
                // echoes leaves the list untouched.
                if (addedCount > 0) {
                    Collections.sort(chatMessages, new UpdateComparator());
                    chatAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One poll of get_online_players. The result feeds invites and then, depending on activeTab,
     * either the lobby list or the chat.
     */
    protected class RefreshPlayersTask extends AsyncTask<Object, Object, Object> {
        /**
         * Starts as "", not null. A request that never ran because of a non-IO exception, or was
         * skipped by fetchPlayers, still reaches the normal path in handleResult.
         */
        protected String response = "";
        protected String errorMessage = "";

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPlayers(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((Boolean) o);
        }

        @Override
        protected void onPreExecute() {
            // The progress indicator is only shown when showProgress is set, and handleResult
            // hides it under the same condition.
            if (showProgress) {
                findViewById(R.id.refreshPlayersProgress).setVisibility(View.VISIBLE);
            }
        }

        protected void handleResult(Boolean succeeded) {
            if (showProgress) {
                findViewById(R.id.refreshPlayersProgress).setVisibility(View.INVISIBLE);
            }
            // Results are dropped when the polling is stopped, when fromPlayersFetch is not set,
            // or when the user is scrolling. In those cases the loop is rescheduled after
            // retryDelay. A null response with no error message drops the result without
            // rescheduling.
            if ((response == null && errorMessage.equals("")) || refreshStopped || !fromPlayersFetch || listScrolling) {
                // Cancelled or old response or list is being scrolled by user, ignore the results
                if (refreshStopped || !fromPlayersFetch || listScrolling) {
                    handler.postDelayed(lobbyRefreshRunnable, retryDelay);
                }
            } else {
                if (errorMessage.equals("")) {
                    // These three answers end the session: local user data is cleared and the
                    // screen closes with a toast.
                    if (response.equals("player_not_found")) {
                        clearUserData();
                        finish();
                        showToast(getApplicationContext(), getString(R.string
                                .errorYouHaveBeenLoggedOutAccountNotFound), false);
                    } else if (response.equals("force_logout")) {
                        clearUserData();
                        finish();
                        showToast(getApplicationContext(), getString(R.string
                                .errorYouHaveBeenLoggedOutDataError), false);
                    } else if (response.equals("cheating")) {
                        clearUserData();
                        finish();
                        showToast(getApplicationContext(), getString(R.string
                                .errorYouHaveBeenLoggedOutDataError), false);
                    } else {
                        // A successful poll has delivered the changed bet to the server, so the
                        // flag is cleared and the bet text refreshed.
                        if (gameStarsChanged) {
                            gameStarsChanged = false;
                            betButton.setText(buildBetText());
                        }
                        try {
                            // Any missing key or malformed field aborts the rest of this update
                            // and is only logged. The loop is still rescheduled below.
                            JSONObject jo = new JSONObject(response);
                            receivedInvitesJson = jo.getString("INVITES");
                            updateInvites(receivedInvitesJson);
                            if (activeTab.equals("lobby")) {
                                updatePlayers(jo.getString("PLAYERS"));
                            } else if (activeTab.equals("chat")) {
                                lobbyTabButton.setText(getString(R.string.tabLobby) + " (" +
                                        jo.getString("PLAYERS_COUNT") + ")");
                                updateChat(jo.getString("CHAT"));
                                messageField.setEnabled(true);
                                chatTimestampSet = true;
                                if (jo.getString("BLOCK_CHAT").equals("1")) {
                                    chatBlocked = true;
                                    messageField.setEnabled(false);
                                }
                            }
                        } catch (Exception e) {
                            logDebug("e: " + e);
                        }
                    }
                } else {
                    // On a connection error, the active tab's data and the chat sync state are
                    // reset. The next successful chat poll then starts over as if the tab had just
                    // opened.
                    lobbyTabButton.setText(getString(R.string.tabLobby));
                    if (activeTab.equals("lobby")) {
                        players.clear();
                        playersAdapter.notifyDataSetChanged();
                    } else if (activeTab.equals("chat")) {
                        chatMessages.clear();
                        chatAdapter.notifyDataSetChanged();
                        synchronized (unsentChatMessages) {
                            unsentChatMessages.clear();
                        }
                        lastOwnChatTimestamp = 0;
                        lastChatMessageTimestamp = 0;
                        chatTimestampSet = false;
                    }
                    errorField.setText(errorMessage);
                    errorField.setVisibility(View.VISIBLE);
                }
                // Every handled result, success or error, schedules the next poll after
                // retryDelay. This keeps the loop alive.
                handler.postDelayed(lobbyRefreshRunnable, retryDelay);
            }
        }

        /**
         * Runs on the background thread. Returns true only when a response body arrived. Failures
         * are reported through errorMessage or only logged.
         */
        protected Boolean fetchPlayers(Object... params) {
            boolean succeeded = false;
            // Nothing is requested once a game is starting, so the server is not told to delete
            // the invite it depends on.
            if (!refreshStopped && !returningFromGame) {
                // handleResult only accepts a result when this flag is set.
                fromPlayersFetch = true;

                try {
                    // Add your data
                    Vector<NameValuePair> vars = new Vector<NameValuePair>();
                    vars.add(new BasicNameValuePair("tab", activeTab));
                    vars.add(new BasicNameValuePair("username", username));
                    vars.add(new BasicNameValuePair("hash", encryptText(username)));
                    vars.add(new BasicNameValuePair("lost", String.valueOf(settings.getInt("com.valtalio.SmartDots.lost", 0))));
                    if (gameStarsChanged) {
                        vars.add(new BasicNameValuePair("game_stars", String.valueOf(preferences.getInt("com.valtalio.SmartDots" +
                                ".multiplayer_game_stars", 0))));
                    }

                    // Sent on ordinary polls, but not while a child screen is open or a game is
                    // starting.
                    if (!launchingActivity && !returningFromGame) {
                        // Delete invite as well
                        vars.add(new BasicNameValuePair("deleteInvite", "1"));
                    }

                    // Chat polls also send the device id, the not-yet-echoed own messages (only
                    // after the first sync) and, once known, the last chat timestamp.
                    if (activeTab.equals("chat")) {
                        // IMEI
                        TelephonyManager telManager = (TelephonyManager) getSystemService
                                (Context.TELEPHONY_SERVICE);
                        String imei = telManager.getDeviceId();
                        vars.add(new BasicNameValuePair("imei", imei));

                        // Unsent chat messages
                        String jsonChat = "";
                        if (chatTimestampSet) {
                            jsonChat = buildUnsentChatJson();
                        }
                        if (!jsonChat.equals("")) {
                            vars.add(new BasicNameValuePair("my_chat", jsonChat));
                        }
                        if (lastChatMessageTimestamp > 0) {
                            vars.add(new BasicNameValuePair("last_chat_message", String
                                    .valueOf(lastChatMessageTimestamp)));
                        }
                    }

                    // POSTs the form as UTF-8 with Basic authorization. Connect and read timeouts
                    // come from integer string resources.
                    String url = getResources().getString(R.string.server_url) + "get_online_players";
                    HttpPost request = new HttpPost(url);
                    request.setEntity(new UrlEncodedFormEntity(vars, "UTF-8"));

                    String authorizationString = "Basic " + Base64.encodeToString("YOUR_API_USER:YOUR_API_PASSWORD".getBytes(), Base64.NO_WRAP);
                    request.setHeader("Authorization", authorizationString);

                    HttpParams httpParameters = new BasicHttpParams();
                    // A non-numeric timeout resource throws NumberFormatException, which ends up
                    // in the generic catch, so the poll returns false without an error message.
                    HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt
                            (getString(R.string.connectionTimeout)));
                    HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R
                            .string.waitForDataTimeout)));
                    DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                    HttpRequestHelper.configureClient(client, request);

                    // Execute HTTP Post Request
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    // BasicResponseHandler throws an HttpResponseException, an IOException, for
                    // status codes of 300 and above. Such answers are therefore reported as
                    // connection errors.
                    response = client.execute(request, responseHandler);
                    if (response != null) {
                        succeeded = true;
                    } else {
                        errorMessage = getResources().getString(R.string.errorUnableToConnectRetrying);
                    }
                } catch (IOException e) {
                    errorMessage = getResources().getString(R.string.errorUnableToConnectRetrying);
                } catch (Exception e) {
                    logDebug("ActivityMultiplayer RefreshListTask doInBackground() Exception e: " + e);
                }
            }
            return succeeded;
        }
    }

    /**
     * Fetches the selected player's profile from get_player_info and, on a match, opens the invite
     * screen with request code 10.
     */
    private class PlayerInfoTask extends AsyncTask<Object, Object, Object> {
        protected String response = "";
        protected String errorMessage = "";

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPlayerInfo(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((Boolean) o);
        }

        @Override
        protected void onPreExecute() {
            // Shows a cancellable "connecting" dialog. Cancelling it removes a pending profile
            // runnable and cancels the running task.
            progressDialog = LoadingDialog.showProgress(ActivityMultiplayer.this, null,
                    getResources().getString(R.string.connecting), true, true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handler.removeCallbacks(playerInfoRunnable);
                    if (playerInfoTask != null) {
                        playerInfoTask.cancel(true);
                    }
                }
            });
        }

        protected void handleResult(Boolean succeeded) {
            // The result is only acted on while versionOk holds. A server error is shown as a
            // toast.
            if ((response != null || !errorMessage.equals(""))) {
                progressDialog.dismiss();
                if (ActivityMultiplayer.this.versionOk) {
                    if (errorMessage.equals("")) {
                        try {
                            JSONArray jsonArrayProfile = new JSONArray(response);
                            // The invite screen only opens if the returned profile belongs to the
                            // currently selected player. A response for an earlier tap is ignored
                            // when the selection has changed since.
                            if (selectedPlayerName.equals(((JSONObject) jsonArrayProfile.get(0))
                                    .getString("USERNAME"))) {
                                // launchingActivity and the saved user JSON stop the lifecycle
                                // callbacks from treating the jump to the invite screen as leaving
                                // multiplayer. They also let onActivityResult pass the profile on
                                // to the game.
                                launchingActivity = true;
                                multiplayerInviter = true;
                                profilePlayer = new PlayerInfo((JSONObject) jsonArrayProfile.get(0));
                                inviteUserJson = jsonArrayProfile.get(0).toString();
                                Intent multiplayerInviteIntent = new Intent(getApplicationContext(), ActivityMultiplayerInvite.class);
                                multiplayerInviteIntent.putExtra("MULTIPLAYER_INVITE_USER_JSON", jsonArrayProfile.get(0).toString());
                                multiplayerInviteIntent.putExtra("MULTIPLAYER_TO_PLAYER_USERNAME", selectedPlayerName);
                                startActivityForResult(multiplayerInviteIntent, 10);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showToast(getApplicationContext(), errorMessage, false);
                    }
                }
            }
        }

        /**
         * Same request pattern as the player poll. Sends the user credentials and the target name.
         * IOException maps to errorUnableToConnect and a null body to errorConnectionProblem.
         */
        protected Boolean fetchPlayerInfo(Object... params) {
            boolean succeeded = false;

            try {
                // Add your data
                Vector<NameValuePair> vars = new Vector<NameValuePair>();
                vars.add(new BasicNameValuePair("username", username));
                vars.add(new BasicNameValuePair("hash", encryptText(username)));
                vars.add(new BasicNameValuePair("to_username", selectedPlayerName));

                String url = getResources().getString(R.string.server_url) + "get_player_info";
                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(vars));

                String authorizationString = "Basic " + Base64.encodeToString("YOUR_API_USER:YOUR_API_PASSWORD".getBytes(), Base64.NO_WRAP);
                request.setHeader("Authorization", authorizationString);

                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R
                        .string.connectionTimeout)));
                HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R
                        .string.waitForDataTimeout)));
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                HttpRequestHelper.configureClient(client, request);

                // Execute HTTP Post Request
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                response = client.execute(request, responseHandler);
                if (response != null) {
                    succeeded = true;
                } else {
                    errorMessage = getResources().getString(R.string.errorConnectionProblem);
                }
            } catch (IOException e) {
                errorMessage = getResources().getString(R.string.errorUnableToConnect);
            } catch (Exception e) {
            }
            return succeeded;
        }
    }

    /**
     * Renders lobby rows and also handles clicks on the favourite heart of every row.
     */
    protected class PlayersAdapter extends ArrayAdapter<PlayerInfo> implements View.OnClickListener {
        private ArrayList<PlayerInfo> playerItems;
        private LayoutInflater inflater = null;

        public PlayersAdapter(Context context, int textViewResourceId, ArrayList<PlayerInfo>
                items) {
            super(context, textViewResourceId, items);
            this.playerItems = items;
            this.inflater = (LayoutInflater) ActivityMultiplayer.this.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final PlayerRowHolder holder;
            // Uses the same holder pattern as ChatAdapter: inflate once and cache the six views in
            // a PlayerRowHolder tag.
            if (v == null) {
                v = inflater.inflate(R.layout.multiplayer_row, null);
                holder = new PlayerRowHolder();
                holder.picture = (ImageView) v.findViewById(R.id.playerPicture);
                holder.favorite = (ImageView) v.findViewById(R.id.favorite);
                holder.username = (TextView) v.findViewById(R.id.playerUsername);
                holder.country = (TextView) v.findViewById(R.id.playerCountry);
                holder.gameStars = (TextView) v.findViewById(R.id.playerGameStars);
                holder.gameRules = (TextView) v.findViewById(R.id.playerGameRules);
                v.setTag(holder);
            } else {
                holder = (PlayerRowHolder) v.getTag();
            }
            final PlayerInfo o = playerItems.get(position);
            if (o != null) {
                try {
                    // The synthetic Android row gets a built-in picture and hides favourite,
                    // country and rules. Real rows set those views visible again, because recycled
                    // rows may have been hidden.
                    if (o.username.equals("Android") && o.facebookUid.equals("-1")) {
                        holder.picture.setTag("");
                        holder.picture.setImageResource(R.drawable.android_sm);
                        holder.favorite.setVisibility(View.INVISIBLE);
                        holder.country.setVisibility(View.GONE);
                        holder.gameRules.setVisibility(View.GONE);
                    } else {
                        holder.favorite.setVisibility(View.VISIBLE);
                        holder.country.setVisibility(View.VISIBLE);
                        holder.gameRules.setVisibility(View.VISIBLE);
                        // A non-empty facebookUid loads a remote profile picture through Picasso,
                        // with no_picture as placeholder. The ImageView tag holds that URL, or ""
                        // when a local drawable is used.
                        if (!o.facebookUid.equals("")) {
                            final String picture_url = "https://graph.facebook.com/" +
                                    o.facebookUid + "/picture";
                            holder.picture.setTag(picture_url);
                            Picasso.with(getContext()).load(picture_url).placeholder(R
                                    .drawable.no_picture).into(holder.picture);
                        } else {
                            holder.picture.setTag("");
                            holder.picture.setImageResource(R.drawable.no_picture);
                        }
                    }

                    // The adapter itself is the click listener, and the row is found from the
                    // clicked view in onClick.
                    holder.favorite.setOnClickListener(this);

                    if (o.favorite.equals("1")) {
                        holder.favorite.setTag("on");
                        holder.favorite.setImageResource(R.drawable.heart_on);
                    } else {
                        holder.favorite.setTag("off");
                        holder.favorite.setImageResource(R.drawable.heart_off);
                    }
                    holder.username.setText(o.username);
                    // The literal "null" star count is normalised to "0" before parsing, so
                    // rankForStars gets 0 instead of the row failing.
                    if (o.starsCount.equals("null")) {
                        o.starsCount = "0";
                    }
                    // The rank icon is picked by indexing rankSmallIcons with the rank computed
                    // from the star count.
                    holder.username.setCompoundDrawablesWithIntrinsicBounds(getResources()
                            .getDrawable(rankSmallIcons[rankForStars(Integer.parseInt(o
                                    .starsCount))]), null, null, null);
                    String country = "";
                    if (!o.countryIso.equals("null")) {
                        country = o.countryIso;
                    }
                    holder.country.setText(country);
                    holder.gameStars.setText(formatGameStars(o.gameStars, false));
                    holder.gameRules.setText(formatGameRules(o.gameRules));

                    // Rows whose accepted field is "1" are drawn with a block background and grey
                    // text. All others get the normal colours back, which matters for recycled
                    // rows.
                    if (players.get(position).accepted.equals("1")) {
                        v.setBackgroundColor(getResources().getColor(R.color.block_bg));
                        holder.username.setTextColor(getResources().getColor(R.color.gray));
                        holder.gameStars.setTextColor(getResources().getColor(R.color.gray));
                        holder.gameRules.setTextColor(getResources().getColor(R.color.gray));
                        holder.country.setTextColor(getResources().getColor(R.color.gray));
                    } else {
                        v.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        holder.username.setTextColor(getResources().getColor(R.color.red));
                        holder.gameStars.setTextColor(getResources().getColor(R.color.brown));
                        holder.gameRules.setTextColor(getResources().getColor(R.color.brown));
                        holder.country.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                } catch (Exception e) {
                }
            }
            return v;
        }

        /**
         * The heart sits two levels below the row view, so its grandparent carries the
         * PlayerRowHolder. The username shown in that row names the favourite to toggle.
         */
        @Override
        public void onClick(View v) {
            // The row holder is stored on the favorite icon's grandparent
            PlayerRowHolder holder = (PlayerRowHolder) ((View) ((View) v.getParent()).getParent()).getTag();
            toggleFavorite(v, holder.username.getText().toString());
        }
    }

    /**
     * Version and account check sent before any polling. Only an "ok" answer lets
     * lobbyRefreshRunnable move on to RefreshPlayersTask.
     */
    protected class CheckVersionTask extends AsyncTask<Object, Object, Object> {
        protected String response = "";
        protected String errorMessage = "";

        @Override
        protected Object doInBackground(Object[] params) {
            return checkVersion(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((Boolean) o);
        }

        @Override
        protected void onPreExecute() {
            if (showProgress) {
                findViewById(R.id.refreshPlayersProgress).setVisibility(View.VISIBLE);
            }
        }

        protected void handleResult(Boolean succeeded) {
            if (showProgress) {
                findViewById(R.id.refreshPlayersProgress).setVisibility(View.INVISIBLE);
            }
            // A connection error clears the lobby list, shows the message and retries after 250
            // ms. Unlisted answers neither retry nor enable anything.
            if ((response != null || !errorMessage.equals(""))) {
                if (!errorMessage.equals("")) {
                    if (activeTab.equals("lobby")) {
                        players.clear();
                        playersAdapter.notifyDataSetChanged();
                    }
                    errorField.setText(errorMessage);
                    errorField.setVisibility(View.VISIBLE);
                    handler.postDelayed(lobbyRefreshRunnable, 250);
                } else {
                    if (response.equals("player_not_found")) {
                        clearUserData();
                        finish();
                        showToast(getApplicationContext(), getString(R.string
                                .errorYouHaveBeenLoggedOutAccountNotFound), false);
                    } else if (response.equals("force_logout")) {
                        clearUserData();
                        finish();
                        showToast(getApplicationContext(), getString(R.string
                                .errorYouHaveBeenLoggedOutDataError), false);
                    } else if (response.equals("cheating")) {
                        clearUserData();
                        finish();
                        showToast(getApplicationContext(), getString(R.string
                                .errorYouHaveBeenLoggedOutDataError), false);
                    } else if (response.equals("update_required")) {
                        errorField.setText(R.string.updateRequired);
                        errorField.setVisibility(View.VISIBLE);
                        updateButton.setVisibility(View.VISIBLE);
                    } else if (response.equals("ok")) {
                        setTabButtonsEnabled(true);
                        versionOk = true;
                        // Try getting data again
                        handler.post(lobbyRefreshRunnable);
                    }
                }
            }
        }

        /**
         * Sends the player's stored counters, rank, app version code and current bet and rules to
         * check_version.
         */
        protected Boolean checkVersion(Object... params) {
            boolean succeeded = false;
            try {
                // Add your data
                Vector<NameValuePair> vars = new Vector<NameValuePair>();
                vars.add(new BasicNameValuePair("username", username));
                vars.add(new BasicNameValuePair("hash", encryptText(username)));
                vars.add(new BasicNameValuePair("stars_count", String.valueOf(settings.getInt("com.valtalio.SmartDots.stars", 0))));
                vars.add(new BasicNameValuePair("won", String.valueOf(settings.getInt("com.valtalio.SmartDots.won", 0))));
                vars.add(new BasicNameValuePair("lost", String.valueOf(settings.getInt("com.valtalio.SmartDots.lost", 0))));
                vars.add(new BasicNameValuePair("facebook_posted_rank", String.valueOf(settings.getInt
                        ("com.valtalio.SmartDots.facebook_posted_rank", 0))));
                vars.add(new BasicNameValuePair("version_code", String.valueOf(MyApp.getVersionCode())));
                vars.add(new BasicNameValuePair("game_stars", String.valueOf(preferences.getInt("com" +
                        ".valtalio.SmartDots.multiplayer_game_stars", 0))));
                vars.add(new BasicNameValuePair("game_rules", String.valueOf(preferences.getInt("com" +
                        ".valtalio.SmartDots.multiplayer_game_rules", 0))));

                String url = getResources().getString(R.string.server_url) + "check_version";
                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(vars));

                String authorizationString = "Basic " + Base64.encodeToString("YOUR_API_USER:YOUR_API_PASSWORD".getBytes(), Base64.NO_WRAP);
                request.setHeader("Authorization", authorizationString);

                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt
                        (getString(R.string.connectionTimeout)));
                HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R
                        .string.waitForDataTimeout)));
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                HttpRequestHelper.configureClient(client, request);

                // Execute HTTP Post Request
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                response = client.execute(request, responseHandler);
                if (response != null) {
                    succeeded = true;
                } else {
                    errorMessage = getResources().getString(R.string.errorUnableToConnectRetrying);
                }
            } catch (IOException e) {
                errorMessage = getResources().getString(R.string.errorUnableToConnectRetrying);
            } catch (Exception e) {
            }
            return succeeded;
        }
    }

    /**
     * Checks the player against check_player when onResume sees forceRefresh. It restarts polling
     * only on "ok" or on a connection error.
     */
    protected class CheckPlayerTask extends AsyncTask<Object, Object, Object> {
        protected String response = "";
        protected String errorMessage = "";

        @Override
        protected Object doInBackground(Object[] params) {
            return checkPlayer(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((Boolean) o);
        }

        @Override
        protected void onPreExecute() {
            if (showProgress) {
                findViewById(R.id.refreshPlayersProgress).setVisibility(View.VISIBLE);
            }
        }

        protected void handleResult(Boolean succeeded) {
            if (showProgress) {
                findViewById(R.id.refreshPlayersProgress).setVisibility(View.INVISIBLE);
            }
            if (response != null) {
                // A failed check is no answer: the refresh goes on and shows the connection error.
                if (response.equals("ok") || !errorMessage.equals("")) {
                    handler.post(lobbyRefreshRunnable);
                } else {
                    // Any other answer closes the screen with the player-online error, but only
                    // when the network is up. Without a network nothing happens and no polling is
                    // restarted.
                    if (isNetworkAvailable()) {
                        finish();
                        showToast(getApplicationContext(), getString(R.string.errorPlayerOnline)
                                , false);
                        cancelTasks();
                    }
                }
            }
        }

        /**
         * Sends the same fields as checkVersion, but to check_player.
         */
        protected Boolean checkPlayer(Object... params) {
            boolean succeeded = false;
            try {
                // Add your data
                Vector<NameValuePair> vars = new Vector<NameValuePair>();
                vars.add(new BasicNameValuePair("username", username));
                vars.add(new BasicNameValuePair("hash", encryptText(username)));
                vars.add(new BasicNameValuePair("stars_count", String.valueOf(settings.getInt
                        ("com.valtalio.SmartDots.stars", 0))));
                vars.add(new BasicNameValuePair("won", String.valueOf(settings.getInt(
                        "com.valtalio.SmartDots.won", 0))));
                vars.add(new BasicNameValuePair("lost", String.valueOf(settings.getInt(
                        "com.valtalio.SmartDots.lost", 0))));
                vars.add(new BasicNameValuePair("facebook_posted_rank", String.valueOf(settings.getInt
                        ("com.valtalio.SmartDots.facebook_posted_rank", 0))));
                vars.add(new BasicNameValuePair("version_code", String.valueOf(MyApp
                        .getVersionCode())));
                vars.add(new BasicNameValuePair("game_stars", String.valueOf(preferences.getInt("com" +
                        ".valtalio.SmartDots.multiplayer_game_stars", 0))));
                vars.add(new BasicNameValuePair("game_rules", String.valueOf(preferences.getInt("com" +
                        ".valtalio.SmartDots.multiplayer_game_rules", 0))));

                String url = getResources().getString(R.string.server_url) + "check_player";
                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(vars));

                String authorizationString = "Basic " + Base64.encodeToString("YOUR_API_USER:YOUR_API_PASSWORD".getBytes(), Base64.NO_WRAP);
                request.setHeader("Authorization", authorizationString);

                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt
                        (getString(R.string.connectionTimeout)));
                HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R
                        .string.waitForDataTimeout)));
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                HttpRequestHelper.configureClient(client, request);

                // Execute HTTP Post Request
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                response = client.execute(request, responseHandler);
                if (response != null) {
                    succeeded = true;
                } else {
                    errorMessage = getResources().getString(R.string.errorUnableToConnectRetrying);
                }
            } catch (IOException e) {
                errorMessage = getResources().getString(R.string.errorUnableToConnectRetrying);
            } catch (Exception e) {
            }
            return succeeded;
        }
    }

    /**
     * Builds the my_chat parameter from own messages the server has not echoed back. It returns ""
     * when there are none, and the caller then omits the parameter.
     */
    private String buildUnsentChatJson() {
        String return_string = "";
        int count = 0;
        JSONArray jsonArray = new JSONArray();
        // Held for the whole loop because the send click can add to this list from the UI thread
        // while this runs on the background thread.
        synchronized (unsentChatMessages) {
            for (int i = 0; i < unsentChatMessages.size(); i++) {
                try {
                    UpdateMessage m = unsentChatMessages.get(i);
                    // Messages whose timestamp is at or below the last echoed one are skipped.
                    // With lastOwnChatTimestamp 1000 and queued timestamps 900 and 1100, only the
                    // 1100 message is sent.
                    if (m.timestamp > lastOwnChatTimestamp) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ANDROID_TIMESTAMP", String.valueOf(m.timestamp));
                        jsonObject.put("MESSAGE", m.text);
                        jsonArray.put(count, jsonObject);
                        count++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (jsonArray.length() > 0) {
            return_string = jsonArray.toString();
        }
        return return_string;
    }

    /**
     * Lets other components stop this screen's requests through a local broadcast whose
     * BROADCAST_DO extra is "1". It is registered in onStart and removed in onStop.
     */
    private class CancelTasksReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("BROADCAST_DO").equals("1")) {
                cancelTasks();
            }
        }
    }

    /**
     * One instance is kept so the same object can be both registered and unregistered.
     */
    private BroadcastReceiver cancelReceiver = new CancelTasksReceiver();

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}

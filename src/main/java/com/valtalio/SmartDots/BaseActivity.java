/*
 * The base screen every activity extends. onCreate builds the shared layout, opens the
 * preferences, and points the encrypted store at the logged-in player's key; subclasses then
 * inflate into insideLayout and call the setup methods for the top bar. Server work runs in
 * ServerTask subclasses: postToServer runs on a background thread, and onPostExecute updates
 * fields and views on the main thread. SyncTask reposts itself through syncRunnable every
 * retryDelay until stopSync. Whenever username changes, the store's secret key must follow before
 * the stars, won or lost counts are read or written.
 */
package com.valtalio.SmartDots;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalio.SmartDots.libraries.EncryptedPrefs;
import com.valtalio.SmartDots.libraries.HttpRequestHelper;
import com.valtalio.SmartDots.libraries.LoadingDialog;
import com.valtalio.SmartDots.multiplayer.ActivityMultiplayer;
import com.valtalio.SmartDots.multiplayer.ActivityMultiplayerReceivedInvites;
import com.valtalio.SmartDots.network.MultiplayerExitTask;
import com.valtalio.SmartDots.payments.ActivityPayments;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Comparator;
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
import org.json.JSONObject;

/**
 * Every full screen shows R.layout.main (a top bar, its own content in R.id.inside, the ad
 * banner); the pop-ups replace it with their own layout. Holds what the screens share: the plain
 * preferences and the per-user encrypted ones (stars, won, lost...), the ranks and stakes, the
 * server calls behind scores and the lobby, and the social-network sign-in.
 */
public class BaseActivity extends Activity implements com.a.a.a.d.d {

	/**
	 * Created on the main thread in onCreate. It shows dialogs after the caller returns and
	 * carries the delayed sync polls, which stopSync removes.
	 */
	public Handler handler;
	public SharedPreferences preferences;
	/** Encrypted under the logged-in username; the username itself under a fixed key. */
	public EncryptedPrefs settings;
	/**
	 * Set to "" when logged out. setupStarsView, setupBuyButton and exitMultiplayerRunnable all
	 * test for that value before acting as a logged-in player.
	 */
	public String username;
	public LayoutInflater layoutInflater;
	public LinearLayout insideLayout;
	/**
	 * Taken in pixels from the display metrics once, in onCreate.
	 */
	public int screenWidth, screenHeight;
	public boolean soundEnabled, vibrationEnabled;
	/**
	 * Static, so every screen shares it; each onCreate assigns it again.
	 */
	public static Vibrator vibrator;
	public LoadingDialog progressDialog;
	public Toast toast;
	/** The game's own toast layout; showToast with true shows it. */
	public View toastView;
	public Button chatButton;
	public Button invitesNotificationButton;
	public AdManager adsManager;
	/**
	 * Recomputed on each toggleAds call from the ads_removed flag.
	 */
	public boolean showAds;

	// Ranks: rankStars, rankNames and rankSmallIcons are indexed by rank, rankIcons (the promotion
	// pictures) by rank - 1, as no one is promoted to rank 0.
	public int[] rankStars = {0, 20, 50, 100, 200, 500};
	public String[] rankNames;
	public int[] rankIcons = {R.drawable.rank_1, R.drawable.rank_2, R.drawable.rank_3, R.drawable.rank_4, R.drawable.rank_5};
	public int[] rankSmallIcons = {R.drawable.rank_0_sm, R.drawable.rank_1_sm, R.drawable.rank_2_sm, R.drawable.rank_3_sm, R.drawable.rank_4_sm, R.drawable.rank_5_sm};
	/** Ascending stakes: -1 no stake chosen yet, 0 a game for no stars; below betStarsOptions[2] stars a player plays for 0. */
	public int[] betStarsOptions = {-1, 0, 5, 10, 20, 50, 100};

	/**
	 * Milliseconds between two invite polls. SyncTask waits this long after every poll, whether
	 * the poll succeeded or failed.
	 */
	public int retryDelay = 2000;
	public long lastUpdateTime;

	// multiplayer state
	public boolean multiplayerRunning, multiplayerStarted, multiplayerInviter;
	/**
	 * Passed by startMultiplayerGame as extras of the game screen.
	 */
	public int multiplayerGameRules, multiplayerGameStars;
	/** The INVITES JSON of the last poll. */
	public String receivedInvitesJson;
	public boolean invitesOpen, launchingActivity;
	public PlayerInfo profilePlayer, lastProfilePlayer;
	public String inviteFromPlayer, inviteUserJson;
	public int playerIndex, opponentIndex;
	/**
	 * updateInvites compares a new count with previousInvitesCount, so the button animates only
	 * when invites were added.
	 */
	public int previousInvitesCount, receivedInvitesCount, newMessagesCount;
	public boolean forceRefresh, fromPlayersFetch, exitRequested;
	public ActivityMultiplayerReceivedInvites.InviteListAdapter receivedInvites;

	// Set by one screen and read by ActivityUser after a login, so they outlive a screen:
	// multiplayerFlag opens the lobby, paymentsPending the payments.
	public static boolean multiplayerFlag, paymentsPending, suppressDialog;

	// each guards one showing of a dialog or progress
	public boolean connectionDialogShown, showProgress;

	// the scores screen
	public TextView statusText;
	public int playerPosition, selectedPosition;
	public boolean updateScores, submittingScore;

	// social-network sign-in
	public com.a.a.a.d.b facebookManager;
	/** Holds the signed-in uid. */
	public String facebookUid;
	/** Holds the signed-in first name. */
	public String facebookName;
	public boolean facebookLoggedIn, facebookLogout, facebookError;
	/** A rank whose promotion waits to be posted. */
	public int promotedRank;
	private String facebookStatus;

	/**
	 * Kept so that submitScore never starts a second upload while one is still running.
	 */
	private SubmitScoreTask submitScoreTask;
	private SyncTask syncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come first: insideLayout and the top-bar views looked up later exist only once
		// R.layout.main is set.
		setContentView(R.layout.main);
		insideLayout = (LinearLayout) findViewById(R.id.inside);
		layoutInflater = getLayoutInflater();
		handler = new Handler();

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		settings = new EncryptedPrefs(preferences, "com.valtalio.SmartDots.username");
		// The username is read while the store still uses the fixed key given to its constructor.
		username = settings.getString("com.valtalio.SmartDots.username", "");
		// From here on, values are read and written under the player's key. Reading the username
		// after this line would use the wrong key.
		settings.setSecretKey(username);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		soundEnabled = preferences.getBoolean("com.valtalio.SmartDots.sound", true);
		vibrationEnabled = preferences.getBoolean("com.valtalio.SmartDots.vibration", true);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Loads the sounds only on the first screen that calls it; later calls do nothing.
		SoundManager.init(this);

		// Built here because getString needs a created activity. Indexed like rankStars and
		// rankSmallIcons.
		rankNames = new String[] {getString(R.string.rank0), getString(R.string.rank1), getString(R.string.rank2), getString(R.string.rank3), getString(R.string.rank4), getString(R.string.rank5)};

		facebookManager = new com.a.a.a.d.b(this, this);
	}

	public static void playSound(int index) {
		SoundManager.play(index);
	}

	public static void logDebug(String message) {
		DebugLog.log(message);
	}

	/** true shows the game's own toast view, false a plain toast. */
	public void showToast(Context context, String message, boolean gameToast) {
		// toastView is never assigned in this class, so a screen must set it before calling with
		// true. The game toast is short; the plain toast is long.
		if (gameToast) {
			((TextView) toastView.findViewById(R.id.toastText)).setText(message);
			toast = new Toast(context);
			toast.setView(toastView);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		else {
			toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		}
		// Each call replaces the field, so only the latest toast is held.
		toast.show();
	}

	/** Shown once the callers have set their listeners on the builder. */
	public AlertDialog.Builder showConnectionFailedDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.errorConnectionProblem)).setPositiveButton(android.R.string.ok, null);
		// Posting defers show() until after the caller has returned, so listeners the caller adds
		// to the returned builder are already in place. The isFinishing check skips the dialog
		// when the screen is closing.
		handler.post(new Runnable() { public void run() {
			if (!isFinishing()) {
				builder.show();
			}
		}});
		return builder;
	}

	/** Leaving a multiplayer game counts a loss and takes the player out of multiplayer. */
	public void showExitDialog() {
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.alertTitle))
				.setNegativeButton(getString(R.string.alertBackToGame), null)
				.setPositiveButton(getString(R.string.alertExitToMenu), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The loss is counted locally first. The server is then told by
						// exitMultiplayerRunnable, which the handler runs after this screen has
						// started finishing.
						exitRequested = true;
						settings.setInt("com.valtalio.SmartDots.lost", settings.getInt("com.valtalio.SmartDots.lost", 0) + 1);
						handler.post(exitMultiplayerRunnable);
						finish();
					}
				})
				.show();
	}

	public void showBuyStarsDialog(String message) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(getString(R.string.buyStars), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(getApplicationContext(), ActivityPayments.class));
					}
				})
				.show();
	}

	public boolean isNetworkAvailable() {
		NetworkInfo netInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, hence the null test.
		return netInfo != null && netInfo.isConnected();
	}

	public boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** The hash sent with a username: the hex MD5 of the text, "" for none. */
	public String encryptText(String text) {
		String hash = "";
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			for (int i = 0; i < digest.length; i++) {
				// Each byte becomes two lowercase hex digits, so the 16-byte digest gives 32
				// characters. Any failure returns "".
				hash += String.format("%02x", digest[i]);
			}
		}
		catch (Exception e) {
			hash = "";
		}
		return hash;
	}

	public void applyTypeface(ViewGroup viewGroup) {
		// Walks the view tree depth first. Buttons are TextViews, so they get the typeface too.
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				applyTypeface((ViewGroup) child);
			}
			else if (child instanceof TextView) {
				((TextView) child).setTypeface(SoundManager.typeface);
			}
		}
	}

	/** Fills R.layout.player_profile, already inflated into the screen. */
	public void showPlayerInfo(PlayerInfo player) {
		// starsCount must parse as an integer. A player without STARS_COUNT arrives as "", and
		// parseInt throws on it.
		int stars = Integer.parseInt(player.starsCount);
		((TextView) findViewById(R.id.playerUsername)).setText(player.username);
		((ImageView) findViewById(R.id.playerRank)).setImageResource(rankSmallIcons[rankForStars(stars)]);
		((TextView) findViewById(R.id.playerCountry)).setText(player.countryIso.toUpperCase());
		((TextView) findViewById(R.id.playerStars)).setText(getString(R.string.columnGameStars) + ": " + stars);
		// PlayerInfo turns a missing key into "", so an empty value means the field is absent and
		// its view is left as inflated.
		if (!player.position.equals("")) {
			((TextView) findViewById(R.id.playerInfo)).setText(getString(R.string.position) + ": " + player.position);
		}
		if (!player.facebookUid.equals("")) {
			loadPicture("https://graph.facebook.com/" + player.facebookUid + "/picture", (ImageView) findViewById(R.id.playerPicture));
		}
	}

	public void loadPicture(String pictureUrl, ImageView picture) {
		picture.setTag(pictureUrl);
		// The placeholder shows while the picture loads.
		Picasso.with(this).load(pictureUrl).placeholder(R.drawable.no_picture).into(picture);
	}

	public void openUserProfile(boolean clickable) {
		Intent intent = new Intent(getApplicationContext(), ActivityUser.class);
		intent.putExtra("clickable", clickable);
		startActivity(intent);
	}

	/** The player's stars with the small icon of the rank, in the top bar; a click opens the player's own profile, editable, or the ranks when logged out. */
	public void setupStarsView() {
		TextView starsView = (TextView) findViewById(R.id.playerStars);
		int stars = settings.getInt("com.valtalio.SmartDots.stars", 0);
		starsView.setText(String.valueOf(stars));
		// The small rank icon sits to the left of the count. For example, 120 stars shows
		// rankSmallIcons[3].
		starsView.setCompoundDrawablesWithIntrinsicBounds(rankSmallIcons[rankForStars(stars)], 0, 0, 0);
		starsView.setVisibility(View.VISIBLE);
		starsView.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			if (!username.equals("")) {
				openUserProfile(true);
			}
			else {
				startActivity(new Intent(getApplicationContext(), ActivityRanksList.class));
			}
		}});
	}

	/** Shows or hides the buy button of the top bar; buying needs a logged-in player. */
	public void setupBuyButton(boolean visible) {
		ImageButton buyButton = (ImageButton) findViewById(R.id.ButtonPayments);
		buyButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		buyButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			if (!username.equals("")) {
				startActivity(new Intent(getApplicationContext(), ActivityPayments.class));
			}
			else {
				paymentsPending = true;
				openUserProfile(true);
			}
		}});
	}

	/** The invites button of a screen that stays online; it opens the received invites (request 11). */
	public void setupInvitesButton() {
		invitesNotificationButton = (Button) findViewById(R.id.buttonInvitesNotification);
		// Shows the count from the last poll straight away, before the next poll runs.
		invitesNotificationButton.setText(getString(R.string.invites) + ": " + previousInvitesCount);
		invitesNotificationButton.setVisibility(View.VISIBLE);
		invitesNotificationButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			if (previousInvitesCount == 0) {
				showToast(getApplicationContext(), getString(R.string.youHaventReceivedInvites), false);
			}
			else if (!invitesOpen) {
				launchingActivity = true;
				invitesOpen = true;
				Intent intent = new Intent(getApplicationContext(), ActivityMultiplayerReceivedInvites.class);
				intent.putExtra("MULTIPLAYER_RECEIVED_INVITES_JSON_INVITES", receivedInvitesJson);
				startActivityForResult(intent, 11);
			}
		}});
	}

	/** Shows the count of the received invites (the text "null" is none) and hands them to an open invites screen. */
	public void updateInvites(String invites) {
		int invitesCount = 0;
		try {
			// The text "null" or any other non-array throws and leaves the count at 0. For
			// example, a two-element array gives 2.
			invitesCount = new JSONArray(invites).length();
		}
		catch (Exception e) { }
		if (invitesCount > 0) {
			invitesNotificationButton.setBackgroundResource(R.drawable.button_green);
			invitesNotificationButton.setTextColor(getResources().getColor(R.color.text_color));
			// Going from 1 to 2 invites animates the button; staying at 2 does not.
			if (invitesCount > previousInvitesCount) {
				invitesNotificationButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.damage));
			}
		}
		else {
			invitesNotificationButton.setBackgroundResource(R.drawable.button_black);
			invitesNotificationButton.setTextColor(getResources().getColor(R.color.gray));
		}
		invitesNotificationButton.setText(getString(R.string.invites) + ": " + invitesCount);
		invitesNotificationButton.setVisibility(View.VISIBLE);
		previousInvitesCount = invitesCount;
		receivedInvitesCount = invitesCount;
		if (invitesOpen) {
			// The command is empty; the receiver of that action gets the invites JSON as the
			// value.
			sendBroadcast(getApplicationContext(), "BROADCAST_MULTIPLAYER_RECEIVED_INVITES", "", invites);
		}
	}

	/** The banner shows unless the player bought the removal of ads. */
	public void toggleAds(Activity activity) {
		if (adsManager == null) {
			// Created only on the first call, bound to the activity passed then.
			adsManager = new AdManager(activity);
		}
		showAds = !settings.getBoolean("com.valtalio.SmartDots.ads_removed", false);
		View adView = activity.findViewById(R.id.adview);
		// Screens whose layout has no ad view are left untouched.
		if (adView != null) {
			if (showAds) {
				if (adsManager.isBannerMissing()) {
					adsManager.loadBanner();
				}
				adsManager.showBanner();
			}
			else {
				adView.setVisibility(View.GONE);
			}
		}
	}

	public void stopAds() {
		// Hides the banner only when one exists; before toggleAds has run, nothing happens.
		if (adsManager != null && !adsManager.isBannerMissing()) {
			adsManager.hideBanner();
		}
	}

	public int rankForStars(int stars) {
		int rank = 0;
		// rankStars ascends, so the last threshold reached wins. For example, 120 stars passes 20,
		// 50 and 100 but not 200, giving rank 3. Any count of 500 or more gives 5, and a negative
		// count gives 0.
		for (int i = 1; i < rankStars.length; i++) {
			if (stars >= rankStars[i]) {
				rank = i;
			}
		}
		return rank;
	}

	public String formatBetStars(int gameStars) {
		return formatGameStars(String.valueOf(gameStars), true);
	}

	/** -1 is any stake; the long form names 0 and the stars, the short one (list rows) is the number. */
	public String formatGameStars(String gameStars, boolean longForm) {
		// Worked cases: "-1" always gives anyStars; the short form of "20" gives "20"; the long
		// form of "0" gives noStars, and "20" gives "20 " followed by the stars word.
		if (gameStars.equals("-1")) {
			return getString(R.string.anyStars);
		}
		else if (!longForm) {
			return gameStars;
		}
		else if (gameStars.equals("0")) {
			return getString(R.string.noStars);
		}
		return gameStars + " " + getString(R.string.stars);
	}

	/** Rules 0..3 are the board sizes, 4 (or anything else) not chosen. */
	public String formatGameRules(String gameRules) {
		String[] rules = getResources().getStringArray(R.array.game_rules);
		try {
			// A non-number, or a number outside the array, falls to rules[4]. For example, "2"
			// gives rules[2] and "" gives rules[4]. The array needs at least five entries.
			return rules[Integer.parseInt(gameRules)];
		}
		catch (Exception e) {
			return rules[4];
		}
	}

	public void deductStars(int stars) {
		// Never goes below zero: with 15 stars, deducting 20 stores 0.
		settings.setInt("com.valtalio.SmartDots.stars", Math.max(0, settings.getInt("com.valtalio.SmartDots.stars", 0) - stars));
	}

	/** Sends the player's stars and games; the reply, the scores table, is kept for the scores screen. */
	public void submitScore() {
		// An AsyncTask runs only once, so a new one is made when none exists or the last one has
		// finished or been cancelled. A call while one is running is dropped.
		if (submitScoreTask == null || submitScoreTask.getStatus() == AsyncTask.Status.FINISHED || submitScoreTask.isCancelled()) {
			submitScoreTask = new SubmitScoreTask();
			submitScoreTask.execute();
		}
	}

	/** A new account keeps the stars and games played before it: they move under its key. */
	public void syncStats() {
		// The counts are read under the current key before the switch. Swapping these steps would
		// read them under the new key. username must already hold the new account when this runs.
		int stars = settings.getInt("com.valtalio.SmartDots.stars", 0);
		int won = settings.getInt("com.valtalio.SmartDots.won", 0);
		int lost = settings.getInt("com.valtalio.SmartDots.lost", 0);
		settings.setSecretKey(username);
		settings.setInt("com.valtalio.SmartDots.stars", stars);
		settings.setInt("com.valtalio.SmartDots.won", won);
		settings.setInt("com.valtalio.SmartDots.lost", lost);
	}

	/** Logs the player out on this phone. */
	public void clearUserData() {
		username = "";
		// The cleared username is saved under the store's fixed key, and the key is switched,
		// before the counts are zeroed. The zeros therefore land under the switched key.
		settings.setString("com.valtalio.SmartDots.username", username);
		settings.setSecretKey(username);
		settings.setInt("com.valtalio.SmartDots.stars", 0);
		settings.setInt("com.valtalio.SmartDots.won", 0);
		settings.setInt("com.valtalio.SmartDots.lost", 0);
		settings.setInt("com.valtalio.SmartDots.facebook_posted_rank", 0);
		// Removed from the plain preferences directly, not through the encrypted store.
		preferences.edit().remove("com.valtalio.SmartDots.facebook_uid").apply();
	}

	/** Turns the heart of a lobby row at once and tells the server. */
	public void toggleFavorite(View favoriteView, String favoriteUsername) {
		ImageView favorite = (ImageView) favoriteView;
		// The row must have tagged the view "on" or "off"; an untagged view throws here. The heart
		// flips before the server answers, and a failed call only shows a toast, leaving the heart
		// as set.
		if (favorite.getTag().equals("on")) {
			favorite.setTag("off");
			favorite.setImageResource(R.drawable.heart_off);
		}
		else {
			favorite.setTag("on");
			favorite.setImageResource(R.drawable.heart_on);
		}
		new FavoriteTask().execute(favoriteUsername);
	}

	/** Keeps the received invites coming while the player stays online outside the lobby. */
	protected boolean startSync() {
		// The same one-task guard as submitScore. The method always returns true.
		if (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED || syncTask.isCancelled()) {
			syncTask = new SyncTask();
			syncTask.execute();
		}
		return true;
	}

	public void stopSync() {
		// Removing the pending restart first keeps the loop from starting again. A task cancelled
		// by AsyncTask.cancel does not reach onPostExecute, so it posts no new delay either.
		handler.removeCallbacks(syncRunnable);
		if (syncTask != null) {
			syncTask.cancel(true);
		}
	}

	/** Starts the game of the invite that was accepted (inviteFromPlayer, multiplayerGameRules and Stars). */
	public void startMultiplayerGame() {
		Intent gameIntent = new Intent(getApplicationContext(), ActivityGame.class);
		// The profile extra is added only when an inviter is known; the other extras are always
		// sent.
		if (inviteFromPlayer != null) {
			gameIntent.putExtra("MULTIPLAYER_FROM_PLAYER_PROFILE", inviteFromPlayer);
		}
		gameIntent.putExtra("MULTIPLAYER_GAME_MODE", "multiplayer");
		gameIntent.putExtra("MULTIPLAYER_GAME_RULES", multiplayerGameRules);
		gameIntent.putExtra("MULTIPLAYER_GAME_STARS", multiplayerGameStars);
		gameIntent.putExtra("MULTIPLAYER_MULTIPLAYER", true);
		gameIntent.putExtra("MULTIPLAYER_INVITER", multiplayerInviter);
		startActivity(gameIntent);
		// Finishing removes this screen, so Back from the game does not return to it.
		finish();
	}

	/** Receivers read the extras BROADCAST_DO (the command) and BROADCAST_VAR (its value). */
	public void sendBroadcast(Context context, String action, String command, String value) {
		Intent intent = new Intent(action);
		intent.putExtra("BROADCAST_DO", command);
		intent.putExtra("BROADCAST_VAR", value);
		// Only receivers registered with LocalBroadcastManager in this process get it, such as
		// commandReceiver in the screens that register it.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/** The request for the sign-in manager; it closes the session after clearFacebookSession. */
	public Intent setupFacebookIntent() {
		Intent data = new Intent();
		data.putExtra("logout", facebookLogout);
		// The flag is consumed, so only the next request asks for a logout.
		facebookLogout = false;
		return data;
	}

	/** Reads the signed-in identity and posts what waits to be posted. */
	public void handleFacebookSession(com.a.a.a.d.c session) {
		// Counts as an error when there is no session, or its uid is null or empty; in that case
		// nothing is read or posted.
		facebookError = session == null || session.getUid() == null || session.getUid().equals("");
		if (!facebookError) {
			facebookUid = session.getUid();
			facebookName = session.getName();
			// Each pending item is posted once and then cleared. The "%r" in the promotion text
			// becomes the rank's name, which is why promotedRank must be a valid rankNames index.
			if (promotedRank > 0) {
				session.post(getString(R.string.promotion_text).replace("%r", rankNames[promotedRank]));
				promotedRank = 0;
			}
			if (facebookStatus != null) {
				session.post(facebookStatus);
				facebookStatus = null;
			}
		}
	}

	/** Posts a status with the player's session. */
	public void onFacebookStatusPosted(String status) {
		facebookStatus = status;
		// When not logged in, the status stays in facebookStatus until handleFacebookSession
		// receives a session and posts it.
		if (facebookManager.isLoggedIn()) {
			facebookManager.publish(setupFacebookIntent());
		}
	}

	// sign-in callbacks; ActivityUser handles them its own way
	public void a(com.a.a.a.d.c session) {
		handleFacebookSession(session);
	}

	public void a() {
		logDebug("logoutSuccess");
	}

	public void b() {
		logDebug("loginFail");
	}

	public BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Other commands are ignored. The username is reread under the fixed key and the
			// store's key is switched before setupStarsView reads the stars.
			if ("DO_SHOW_STARS_COUNT".equals(intent.getStringExtra("BROADCAST_DO"))) {
				// sent after a login, a logout or a new username in another screen
				username = settings.getString("com.valtalio.SmartDots.username", "");
				settings.setSecretKey(username);
				setupStarsView();
			}
		}
	};

	/** The player leaves multiplayer: the server is told, and the lobby checks the player again when it comes back. */
	public Runnable exitMultiplayerRunnable = new Runnable() {
		public void run() {
			// Set even when logged out; only a logged-in player's exit reaches the server.
			forceRefresh = true;
			if (!username.equals("")) {
				MultiplayerExitTask exitTask = new MultiplayerExitTask();
				exitTask.resources = getResources();
				exitTask.username = username;
				exitTask.userHash = encryptText(username);
				exitTask.execute();
			}
		}
	};

	/** After the connection-failed dialog: the lobby opens once the network is back. */
	public Runnable checkNetworkRunnable = new Runnable() {
		public void run() {
			// When the network is still down, nothing happens and nothing is retried here.
			if (isNetworkAvailable()) {
				startActivity(new Intent(getApplicationContext(), ActivityMultiplayer.class));
			}
		}
	};

	/**
	 * Private, so only SyncTask posts it and stopSync removes it.
	 */
	private Runnable syncRunnable = new Runnable() {
		public void run() {
			startSync();
		}
	};

	/** Posts to the server's endpoint and gives its reply; failures throw. */
	private String postToServer(String endpoint, Vector<NameValuePair> vars) throws IOException {
		// For example, the endpoint "submit_score" is appended to the server_url resource.
		String url = getResources().getString(R.string.server_url) + endpoint;
		HttpPost request = new HttpPost(url);
		request.setEntity(new UrlEncodedFormEntity(vars));
		String authorizationString = "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP);
		request.setHeader("Authorization", authorizationString);
		HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts come from string resources parsed as milliseconds; a non-numeric resource
		// throws NumberFormatException.
		HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
		HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		// Adds the User-Agent header; it must run before execute.
		HttpRequestHelper.configureClient(client, request);
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		// BasicResponseHandler returns the body for a 2xx status and throws an IOException
		// subclass for a status of 300 or above, so post reports an error status as unreachable.
		return client.execute(request, responseHandler);
	}

	/** The logged-in player's form: username and hash. */
	private Vector<NameValuePair> userForm() {
		Vector<NameValuePair> vars = new Vector<NameValuePair>();
		vars.add(new BasicNameValuePair("username", username));
		vars.add(new BasicNameValuePair("hash", encryptText(username)));
		return vars;
	}

	/** A post in the background: the reply in response, or why it failed in errorMessage. */
	private abstract class ServerTask<P> extends AsyncTask<P, Void, Boolean> {
		protected String response = "";
		protected String errorMessage = "";

		/**
		 * Returns true only with a non-null reply. An IOException, including timeouts and error
		 * statuses, sets unreachableMessage. Any other exception returns false with errorMessage
		 * left as "".
		 */
		protected Boolean post(String endpoint, Vector<NameValuePair> vars, int noReplyMessage, int unreachableMessage) {
			try {
				response = postToServer(endpoint, vars);
				if (response != null) {
					return true;
				}
				errorMessage = getResources().getString(noReplyMessage);
			}
			catch (IOException e) {
				errorMessage = getResources().getString(unreachableMessage);
			}
			catch (Exception e) {
			}
			return false;
		}
	}

	private class SubmitScoreTask extends ServerTask<Object> {
		private LoadingDialog submitDialog;

		@Override
		protected void onPreExecute() {
			// submittingScore stays true from here until onPostExecute.
			submittingScore = true;
			// The progress dialog appears only when the screen has set showProgress.
			if (showProgress) {
				submitDialog = LoadingDialog.showProgress(BaseActivity.this, null, getString(R.string.connecting), true, true);
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			Vector<NameValuePair> vars = userForm();
			vars.add(new BasicNameValuePair("stars", String.valueOf(settings.getInt("com.valtalio.SmartDots.stars", 0))));
			vars.add(new BasicNameValuePair("won", String.valueOf(settings.getInt("com.valtalio.SmartDots.won", 0))));
			vars.add(new BasicNameValuePair("lost", String.valueOf(settings.getInt("com.valtalio.SmartDots.lost", 0))));
			return post("submit_score", vars, R.string.errorConnectionProblem, R.string.errorUnableToConnect);
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			submittingScore = false;
			// submitDialog is null when no progress was shown; the try swallows that case and any
			// failure to dismiss.
			try { submitDialog.dismiss(); } catch (Exception e) {}
			try {
				// only a table replaces the kept one
				new JSONArray(response);
				preferences.edit().putString("com.valtalio.SmartDots.high_scores", response).apply();
				// Flipped rather than set to true, so the stored value changes on every accepted
				// table.
				preferences.edit().putBoolean("com.valtalio.SmartDots.update_scores", !preferences.getBoolean("com.valtalio.SmartDots.update_scores", false)).apply();
			}
			catch (Exception e) {
				// Failures are only logged; errorMessage may be "" when the failure was not an
				// IOException.
				logDebug("submitScore: " + errorMessage);
			}
		}
	}

	private class FavoriteTask extends ServerTask<String> {
		@Override
		protected Boolean doInBackground(String... params) {
			Vector<NameValuePair> vars = userForm();
			// params[0] is the username toggleFavorite passed to execute.
			vars.add(new BasicNameValuePair("favorite_username", params[0]));
			return post("toggle_favorite", vars, R.string.errorConnectionProblem, R.string.errorUnableToConnect);
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			// A toast appears only when post set a message. Success, and failures other than
			// IOException, stay silent.
			if (!errorMessage.equals("")) {
				showToast(getApplicationContext(), errorMessage, false);
			}
		}
	}

	private class SyncTask extends ServerTask<Object> {

		@Override
		protected Boolean doInBackground(Object... params) {
			// Both failure kinds give the same retrying message.
			return post("get_online_players", userForm(), R.string.errorUnableToConnectRetrying, R.string.errorUnableToConnectRetrying);
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			try {
				// Expects a JSON object with an INVITES key. A failed post leaves response as "",
				// which makes JSONObject throw, so the invites are left as they were.
				receivedInvitesJson = new JSONObject(response).getString("INVITES");
				updateInvites(receivedInvitesJson);
			}
			catch (Exception e) {
				logDebug("sync: " + errorMessage);
			}
			// Rescheduled on success and failure alike, so polling continues every retryDelay
			// until stopSync.
			handler.postDelayed(syncRunnable, retryDelay);
		}
	}

	/** A player as the server sends one; a missing key reads as "". */
	public static class PlayerInfo {
		public String username, starsCount, countryIso, facebookUid, favorite, gameStars, gameRules, accepted, position, total;

		public PlayerInfo(JSONObject jo) {
			// optString with "" as the default, so a missing key never throws.
			username = jo.optString("USERNAME", "");
			starsCount = jo.optString("STARS_COUNT", "");
			countryIso = jo.optString("COUNTRY_ISO", "");
			facebookUid = jo.optString("FACEBOOK_UID", "");
			favorite = jo.optString("FAVORITE", "");
			gameStars = jo.optString("GAME_STARS", "");
			gameRules = jo.optString("GAME_RULES", "");
			accepted = jo.optString("ACCEPTED", "");
			position = jo.optString("POSITION", "");
			total = jo.optString("TOTAL", "");
		}
	}

	/** A chat message; timestamp is the time it was made here, lastSeenTime the server's. */
	public static class UpdateMessage {
		public String senderName, text;
		public long timestamp, lastSeenTime;

		public UpdateMessage(String senderName, String text) {
			this.senderName = senderName;
			this.text = text;
			// Taken at construction, so UpdateComparator orders messages by when they were made on
			// this phone.
			timestamp = System.currentTimeMillis();
		}
	}

	public static class UpdateComparator implements Comparator<UpdateMessage> {
		public int compare(UpdateMessage first, UpdateMessage second) {
			// Ascending, oldest first. Long.compare also avoids the overflow a subtraction cast to
			// int could cause.
			return Long.compare(first.timestamp, second.timestamp);
		}
	}
}

/*
 * Exercises the account screens (registration, login, password reminder, the profile and the
 * linked-account sign-in) against a game server started in setUp and stopped in tearDown. Accounts
 * are first prepared by posting forms straight to the server with Phone.postForm. Then the screens
 * are clicked, and clickAndWait holds the test until a reply shows, because the server's answer
 * arrives after the click returns. Outcomes are read from toasts, from the intents the screens
 * start, and from the encrypted preferences through stored(). Static state that outlives a test is
 * reset before each one.
 */
package com.valtalio.SmartDots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalio.SmartDots.libraries.EncryptedPrefs;
import com.valtalio.SmartDots.multiplayer.ActivityMultiplayer;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

/** J13-J17: the accounts against the server stand-in, from the screens a user starts from. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Serves as the preference key of the logged-in name and as the second argument every
	 * EncryptedPrefs here is built with.
	 */
	private static final String USER = "com.valtalio.SmartDots.username";
	/**
	 * Set to null in connectionMessages so that tearDown skips stop().
	 */
	private GameServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// These statics of BaseActivity persist between tests in one run. Clearing multiplayerFlag
		// lets openProfileFromMenu's assertTrue show that the click itself set it.
		BaseActivity.multiplayerFlag = false;
		BaseActivity.paymentsPending = false;
		// signInAs is given nulls before every test; the tests that sign in pass their own uid and
		// name afterwards.
		com.a.a.a.d.b.signInAs(null, null);
		// Emptied so that get(0), size(), lastElement() and isEmpty() later in a test count only
		// that test's posts.
		com.a.a.a.d.c.posted.clear();
		// Written before any screen is built, so every screen of the test reads it as already
		// true.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.valtalio.SmartDots.help_popup_shown", true).apply();
		server = Phone.startServer();
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	// J14, from the menu's multiplayer button: a new account is logged in, keeps the stars earned
	// while logged out, and goes on to the lobby; the server's refusals show theirs.
	@Test
	public void registerFromTheMenu() throws Exception {
		Phone.postForm("user_register", "username=taken&password=x&email=taken@x.org");
		ActivityMenu menu = Robolectric.buildActivity(ActivityMenu.class).setup().get();
		// Stars earned while logged out; after registering, they must reappear under the new
		// account's key and in the menu still on screen.
		menu.settings.setInt("com.valtalio.SmartDots.stars", 30);
		ActivityUser user = openProfileFromMenu(menu);
		user.findViewById(R.id.ButtonNewPlayer).performClick();
		Intent next = shadowOf(user).getNextStartedActivity();
		ActivityUserRegistration reg = start(next, ActivityUserRegistration.class);
		register(reg, "taken", "new@x.org");
		assertEquals(app.getString(R.string.errorUsernameTaken), ShadowToast.getTextOfLatestToast());
		register(reg, "ann", "taken@x.org");
		assertEquals(app.getString(R.string.errorEmailTaken), ShadowToast.getTextOfLatestToast());
		register(reg, "ann", "ann@x.org");
		assertEquals(app.getString(R.string.registrationSuccessful), ShadowToast.getTextOfLatestToast());
		assertTrue(reg.isFinishing());
		// The name is read with the null key and the stars with the new name as key.
		assertEquals("ann", stored(null, USER));
		assertEquals("30", stored("ann", "com.valtalio.SmartDots.stars"));
		assertEquals("30", ((TextView) menu.findViewById(R.id.playerStars)).getText().toString());
		// Hands the profile the registration's result code as the system would on return; the
		// profile then finishes and opens the multiplayer lobby.
		shadowOf(user).receiveResult(next, shadowOf(reg).getResultCode(), null);
		assertTrue(user.isFinishing());
		assertEquals(ActivityMultiplayer.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
	}

	// J15, from the menu's multiplayer button: wrong name and password show theirs, a good login
	// stores the server's stars, games, bet and position, the stars view follows and opens the
	// player's own profile, editable (J13), the lobby opens.
	@Test
	public void logInFromTheMenu() throws Exception {
		// Accounts that later log in through the screen get their password through enc(), so that
		// typing the plain "secret" into the login screen matches what the server holds.
		Phone.postForm("user_register", "username=bob&password=" + enc("secret") + "&email=bob@x.org");
		Phone.postForm("submit_score", "username=bob&stars=120&won=7&lost=3");
		Phone.postForm("confirm_bet", "username=bob&game_stars=10&game_rules=2");
		ActivityMenu menu = Robolectric.buildActivity(ActivityMenu.class).setup().get();
		ActivityUser user = openProfileFromMenu(menu);
		user.findViewById(R.id.ButtonExistingPlayer).performClick();
		Intent next = shadowOf(user).getNextStartedActivity();
		ActivityUserLogin login = start(next, ActivityUserLogin.class);
		login.findViewById(R.id.forgotPassword).performClick();
		// The forgot-password link must open the password screen; taking its intent here also
		// keeps it from being read as the lobby intent later.
		assertEquals(ActivityUserPassword.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		logIn(login, "bobby", "secret");
		assertEquals(app.getString(R.string.errorWrongUsername), ShadowToast.getTextOfLatestToast());
		logIn(login, "bob", "wrong");
		assertEquals(app.getString(R.string.errorWrongPassword), ShadowToast.getTextOfLatestToast());
		logIn(login, "bob", "secret");
		assertEquals(app.getString(R.string.loginSuccessful), ShadowToast.getTextOfLatestToast());
		assertEquals("bob", stored(null, USER));
		assertEquals("120", stored("bob", "com.valtalio.SmartDots.stars"));
		assertEquals("7/3", stored("bob", "com.valtalio.SmartDots.won") + "/" + stored("bob", "com.valtalio.SmartDots.lost"));
		// The bet and the position are read as plain ints from the menu's preferences, unlike the
		// values read through stored().
		assertEquals(10, menu.preferences.getInt("com.valtalio.SmartDots.multiplayer_game_stars", 0));
		assertEquals(2, menu.preferences.getInt("com.valtalio.SmartDots.multiplayer_game_rules", 0));
		assertEquals(1, menu.preferences.getInt("com.valtalio.SmartDots.position", 0));
		assertEquals("120", ((TextView) menu.findViewById(R.id.playerStars)).getText().toString());
		menu.findViewById(R.id.playerStars).performClick();
		Intent own = shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivityUser.class.getName(), own.getComponent().getClassName());
		// The own-profile intent carries clickable set to true; with false, fieldChecks shows the
		// profile refusing edits.
		assertTrue(own.getBooleanExtra("clickable", false));
		// The login's result code returned to the profile, as with registration, sends it on to
		// the lobby.
		shadowOf(user).receiveResult(next, shadowOf(login).getResultCode(), null);
		assertEquals(ActivityMultiplayer.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
	}

	// J13: the logged-in profile, a username change (taken, then kept with the stars, the posted
	// rank and the removed ads), log out.
	@Test
	public void profileChangesUsernameAndLogsOut() throws Exception {
		Phone.postForm("user_register", "username=dave&password=x&email=dave@x.org");
		// Registers carl on the server with 60 stars, 4 won and 2 lost, and logs in through the
		// screen.
		logInAs("carl", 60, 4, 2);
		ActivityUser user = profile();
		// The drawable is identified by the resource it was created from; 60 stars show the rank-2
		// small icon.
		assertEquals(R.drawable.rank_2_sm, shadowOf(((ImageView) user.findViewById(R.id.playerRank)).getDrawable()).getCreatedFromResId());
		assertEquals("60", ((TextView) user.findViewById(R.id.playerStars)).getText().toString());
		assertEquals("Position: 1\nWon/lost: 4/2", ((TextView) user.findViewById(R.id.playerInfo)).getText().toString());
		// Both values are set before the rename so the checks below can show that they move to the
		// new name's key.
		user.settings.setInt("com.valtalio.SmartDots.facebook_posted_rank", 2);
		user.settings.setBoolean("com.valtalio.SmartDots.ads_removed", true);
		((EditText) user.findViewById(R.id.playerUsername)).setText("dave");
		clickAndWait(user, R.id.ButtonSave);
		assertEquals(app.getString(R.string.errorUsernameTaken), ShadowToast.getTextOfLatestToast());
		((EditText) user.findViewById(R.id.playerUsername)).setText("carl_2");
		clickAndWait(user, R.id.ButtonSave);
		assertEquals(app.getString(R.string.changeUsernameSuccessful), ShadowToast.getTextOfLatestToast());
		assertEquals("carl_2", stored(null, USER));
		assertEquals("60", stored("carl_2", "com.valtalio.SmartDots.stars"));
		assertEquals("4", stored("carl_2", "com.valtalio.SmartDots.won"));
		// Two values joined with a slash so one assertion covers both.
		assertEquals("2/true", stored("carl_2", "com.valtalio.SmartDots.facebook_posted_rank") + "/" + stored("carl_2", "com.valtalio.SmartDots.ads_removed"));
		clickAndWait(user, R.id.ButtonLogout);
		assertEquals(app.getString(R.string.logoutSuccessful), ShadowToast.getTextOfLatestToast());
		assertTrue(user.isFinishing());
		assertEquals("", stored(null, USER));
		assertEquals("0", stored("", "com.valtalio.SmartDots.stars"));
		// The server no longer knows the old name, so the rename reached the server as well as the
		// phone.
		assertEquals("player_not_found", Phone.postForm("check_player", "username=carl"));
		ActivityUser again = profile();
		// Logged out again, the profile offers registration and login once more.
		assertTrue(again.findViewById(R.id.ButtonNewPlayer).isShown());
		assertTrue(again.findViewById(R.id.ButtonExistingPlayer).isShown());
	}

	// J16: the server's answers to the password reminder.
	@Test
	public void passwordReminder() throws Exception {
		Phone.postForm("user_register", "username=eve&password=x&email=eve@x.org");
		// Built directly rather than reached from the menu, so only the reminder itself is under
		// test.
		ActivityUserPassword screen = Robolectric.buildActivity(ActivityUserPassword.class).setup().get();
		((EditText) screen.findViewById(R.id.email)).setText("nobody@x.org");
		clickAndWait(screen, R.id.ButtonPasswordOK);
		assertEquals(app.getString(R.string.errorEmailNotFound), ShadowToast.getTextOfLatestToast());
		// An unknown address leaves the screen open for another try; the known one below closes
		// it.
		assertFalse(screen.isFinishing());
		((EditText) screen.findViewById(R.id.email)).setText("eve@x.org");
		clickAndWait(screen, R.id.ButtonPasswordOK);
		assertEquals(app.getString(R.string.passwordSent), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	// J17: the sign-in button of the logged-out profile makes and logs in a linked account; its
	// picture is shown and zoomed; a promotion is posted once per rank.
	@Test
	public void signInWithTheSocialNetwork() throws Exception {
		// The uid and name the sign-in will yield when the button is clicked.
		com.a.a.a.d.b.signInAs("77", "Fay");
		ActivityUser user = profile();
		user.findViewById(R.id.FacebookButton).performClick();
		// Waits until the screen has finished and something has been posted, so the checks below
		// see both the stored login and the first post.
		Phone.waitFor(() -> user.isFinishing() && com.a.a.a.d.c.posted.size() > 0);
		assertEquals(app.getString(R.string.loginSuccessful), ShadowToast.getTextOfLatestToast());
		assertEquals("Fay", stored(null, USER));
		// The uid is stored under the new account's key, the account being named after the
		// signed-in name.
		assertEquals("77", stored("Fay", "com.valtalio.SmartDots.facebook_uid"));
		assertEquals(app.getString(R.string.facebookStatusNew), com.a.a.a.d.c.posted.get(0));
		ActivityUser linked = profile();
		assertEquals(View.GONE, linked.findViewById(R.id.FacebookButton).getVisibility());
		// The picture view's tag holds the address it loads from: the normal size in the profile,
		// the large size in the zoom screen.
		assertEquals("https://graph.facebook.com/77/picture?type=normal", linked.findViewById(R.id.playerPicture).getTag());
		linked.findViewById(R.id.playerPicture).performClick();
		ActivityZoomPicture zoom = start(shadowOf(linked).getNextStartedActivity(), ActivityZoomPicture.class);
		assertEquals("Fay", ((TextView) zoom.findViewById(R.id.title)).getText().toString());
		assertEquals("https://graph.facebook.com/77/picture?type=large", zoom.findViewById(R.id.picture).getTag());
		linked.findViewById(R.id.ButtonClose).performClick();
		assertTrue(linked.isFinishing());
		// Built after the login, so the game reads this account's settings.
		ActivityGame game = Robolectric.buildActivity(ActivityGame.class).setup().get();
		game.settings.setInt("com.valtalio.SmartDots.stars", 45);
		game.gameLogic.playerScores[0] = 1;
		// With 45 stars and a score of 1 for the player, endGame(false) lands the account in rank
		// 2, whose name replaces %r in the promotion text.
		game.endGame(false);
		String promotion = app.getString(R.string.promotion_text).replace("%r", game.rankNames[2]);
		assertEquals(promotion, com.a.a.a.d.c.posted.lastElement());
		// Asking again for rank 2 posts nothing: the count stays at the sign-in status plus one
		// promotion.
		game.showPromotion(2);
		assertEquals(2, com.a.a.a.d.c.posted.size());
	}

	// The server out of reach: the sign-in (J17) says so; with the network missing too, the
	// dialog once on a screen, then toasts.
	@Test
	public void connectionMessages() throws Exception {
		// The ServerSocket returned here is closed in finally. server is nulled so tearDown does
		// not call stop() on it.
		ServerSocket dropping = Online.dropping(server);
		server = null;
		try {
			com.a.a.a.d.b.signInAs("77", "Fay");
			// With the network still present, the failed sign-in shows only a toast.
			clickAndWait(profile(), R.id.FacebookButton);
			assertEquals(app.getString(R.string.errorUnableToConnect), ShadowToast.getTextOfLatestToast());
			// Cleared so that the assertNull below proves that no toast came along with the
			// dialog.
			ShadowToast.reset();
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// No active network from here on.
			shadowOf(cm).setActiveNetworkInfo(null);
			ActivityUserPassword screen = Robolectric.buildActivity(ActivityUserPassword.class).setup().get();
			((EditText) screen.findViewById(R.id.email)).setText("eve@x.org");
			// A plain click, because this time a dialog answers, and clickAndWait only watches
			// toasts and finishing.
			screen.findViewById(R.id.ButtonPasswordOK).performClick();
			Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.errorConnectionProblem), shadowOf(dialog).getMessage().toString());
			assertNull(ShadowToast.getTextOfLatestToast());
			clickAndWait(screen, R.id.ButtonPasswordOK);
			assertEquals(app.getString(R.string.errorUnableToConnect), ShadowToast.getTextOfLatestToast());
			// The same dialog is still the latest, so the second failure on this screen shows a
			// toast instead of a new dialog.
			assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			dropping.close();
		}
	}

	// The login reply: "null" links no uid, a linked account brings its uid; in the sign-in path
	// another account's uid is refused, the session closed and the sign-in offered again.
	@Test
	public void loginReplies() throws Exception {
		Phone.postForm("user_register", "username=gus&password=" + enc("pw") + "&email=gus@x.org");
		// Links uid 88 to gus on the server, so gus's later login reply carries it.
		Phone.postForm("user_login", "username=gus&facebook_uid=88");
		logInAs("hal", 0, 0, 0);
		// hal's reply links no uid, and nothing is stored for it: null, not a string.
		assertNull(stored("hal", "com.valtalio.SmartDots.facebook_uid"));
		com.a.a.a.d.b.signInAs("88", "Gus");
		ActivityUser user = profile();
		clickAndWait(user, R.id.FacebookButton);
		assertEquals(app.getString(R.string.errorAnotherAccountFacebookConnected), ShadowToast.getTextOfLatestToast());
		// The sign-in's stored uid is blank again, so the session was closed after the refusal.
		assertEquals("", app.getSharedPreferences("FACEBOOK_APP_ID", 0).getString("uid", ""));
		assertEquals(View.VISIBLE, user.findViewById(R.id.FacebookButton).getVisibility());
		// The refusal leaves the logged-in account unchanged.
		assertEquals("hal", stored(null, USER));
		logIn(Robolectric.buildActivity(ActivityUserLogin.class).setup().get(), "gus", "pw");
		assertEquals("88", stored("gus", "com.valtalio.SmartDots.facebook_uid"));
		// Neither the refused sign-in nor the plain logins posted anything.
		assertTrue(com.a.a.a.d.c.posted.isEmpty());
	}

	// A login reply with an empty number (here the last stake) logs in as the others do, on the
	// login screen and on the sign-in that links an account.
	@Test
	public void loginReplyWithAnEmptyNumber() throws Exception {
		Phone.postForm("user_register", "username=ivy&password=" + enc("pw") + "&email=ivy@x.org");
		Phone.postForm("submit_score", "username=ivy&stars=50&won=2&lost=1");
		// game_stars is sent empty, so the login reply carries an empty number.
		Phone.postForm("confirm_bet", "username=ivy&game_stars=&game_rules=2");
		logIn(Robolectric.buildActivity(ActivityUserLogin.class).setup().get(), "ivy", "pw");
		assertEquals(app.getString(R.string.loginSuccessful), ShadowToast.getTextOfLatestToast());
		// The rest of the reply is still stored despite the empty field.
		assertEquals("50", stored("ivy", "com.valtalio.SmartDots.stars"));
		ShadowToast.reset();
		com.a.a.a.d.b.signInAs("91", "Ivy");
		clickAndWait(profile(), R.id.FacebookButton);
		assertEquals(app.getString(R.string.loginSuccessful), ShadowToast.getTextOfLatestToast());
		assertEquals("91", stored("ivy", "com.valtalio.SmartDots.facebook_uid"));
	}

	// A sign-in that fails before it reaches the server (the phone state may not be read) says so.
	@Test
	public void signInWithoutPhoneStatePermission() throws Exception {
		// The phone state can no longer be read, so the sign-in fails on the phone before any
		// request is made.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		com.a.a.a.d.b.signInAs("77", "Fay");
		clickAndWait(profile(), R.id.FacebookButton);
		assertEquals(app.getString(R.string.errorUnableToConnect), ShadowToast.getTextOfLatestToast());
		// null rather than an empty name: no username was ever stored.
		assertNull(stored(null, USER));
	}

	// The field checks of the four account screens show their messages and ask the server nothing.
	@Test
	public void fieldChecks() throws Exception {
		ActivityUserRegistration reg = Robolectric.buildActivity(ActivityUserRegistration.class).setup().get();
		// Each row gives username, password, repeat, email and the expected message. Only one
		// field is wrong per row, and every earlier check passes, so each row triggers exactly one
		// check. Names of 16 letters are refused as too long.
		Object[][] regCases = {{"", "pw", "pw", "a@x.org", R.string.errorUsernameEmpty}, {"an n", "pw", "pw", "a@x.org", R.string.errorIncorrectUsername},
				{"abcdefghijklmnop", "pw", "pw", "a@x.org", R.string.errorUsernameTooLong}, {"ann", "", "", "a@x.org", R.string.errorPasswordEmpty},
				{"ann", "pw", "px", "a@x.org", R.string.errorPasswordDontMatch}, {"ann", "pw", "pw", "", R.string.errorEmailEmpty},
				{"ann", "pw", "pw", "a@x", R.string.errorIncorrectEmail}};
		for (Object[] c : regCases) {
			int[] fields = {R.id.username, R.id.password, R.id.repeatPassword, R.id.email};
			// All four fields are rewritten on every pass, so nothing from the previous row is
			// left behind.
			for (int i = 0; i < 4; i++)
				((EditText) reg.findViewById(fields[i])).setText((String) c[i]);
			// A plain click is enough, since these checks answer during the click itself.
			reg.findViewById(R.id.ButtonRegisterOK).performClick();
			assertEquals(app.getString((Integer) c[4]), ShadowToast.getTextOfLatestToast());
		}
		ActivityUserLogin login = Robolectric.buildActivity(ActivityUserLogin.class).setup().get();
		String[][] loginCases = {{"", "pw"}, {"ann", ""}};
		for (int i = 0; i < 2; i++) {
			((EditText) login.findViewById(R.id.username)).setText(loginCases[i][0]);
			((EditText) login.findViewById(R.id.password)).setText(loginCases[i][1]);
			login.findViewById(R.id.ButtonLoginOK).performClick();
			// The first login row lacks the name and the second lacks the password.
			assertEquals(app.getString(i == 0 ? R.string.errorUsernameEmpty : R.string.errorPasswordEmpty), ShadowToast.getTextOfLatestToast());
		}
		ActivityUserPassword password = Robolectric.buildActivity(ActivityUserPassword.class).setup().get();
		for (String email : new String[] {"", "eve.x.org"}) {
			((EditText) password.findViewById(R.id.email)).setText(email);
			password.findViewById(R.id.ButtonPasswordOK).performClick();
			assertEquals(app.getString(email.equals("") ? R.string.errorEmailEmpty : R.string.errorIncorrectEmail), ShadowToast.getTextOfLatestToast());
		}
		// Stores "ann" as the logged-in name directly under the null key, so profile() opens as
		// logged in without a server login, and the save button runs its name checks.
		EncryptedPrefs prefs = new EncryptedPrefs(PreferenceManager.getDefaultSharedPreferences(app), USER);
		prefs.setString(USER, "ann");
		ActivityUser user = profile();
		Object[][] nameCases = {{"", R.string.errorUsernameEmpty}, {"an-n", R.string.errorIncorrectUsername}, {"abcdefghijklmnop", R.string.errorUsernameTooLong}};
		for (Object[] c : nameCases) {
			((EditText) user.findViewById(R.id.playerUsername)).setText((String) c[0]);
			user.findViewById(R.id.ButtonSave).performClick();
			assertEquals(app.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
		}
		// clickable false: saving, logging out and tapping the picture each answer with a refusal
		// toast.
		ActivityUser shown = Robolectric.buildActivity(ActivityUser.class, new Intent(app, ActivityUser.class).putExtra("clickable", false)).setup().get();
		int[][] refusals = {{R.id.ButtonSave, R.string.errorCantChangeUsernameHere}, {R.id.ButtonLogout, R.string.errorCantLogoutHere}, {R.id.playerPicture, R.string.errorCantLoginHere}};
		for (int[] r : refusals) {
			shown.findViewById(r[0]).performClick();
			assertEquals(app.getString(r[1]), ShadowToast.getTextOfLatestToast());
		}
		// No dialog was opened by any of the checks above.
		assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
	}

	// ---- helpers ----

	private ActivityUser openProfileFromMenu(ActivityMenu menu) {
		// Logged out, the multiplayer button must set multiplayerFlag and open an editable profile
		// that offers a new account.
		menu.findViewById(R.id.ButtonMultiplayer).performClick();
		assertTrue(BaseActivity.multiplayerFlag);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("clickable", false));
		ActivityUser user = start(intent, ActivityUser.class);
		assertTrue(user.findViewById(R.id.ButtonNewPlayer).isShown());
		return user;
	}

	private ActivityUser profile() {
		// clickable true opens the editable own profile.
		Intent intent = new Intent(app, ActivityUser.class).putExtra("clickable", true);
		return Robolectric.buildActivity(ActivityUser.class, intent).setup().get();
	}

	/**
	 * Both password fields get "pw", so only the name and the email vary between calls.
	 */
	private void register(ActivityUserRegistration reg, String name, String email) throws Exception {
		((EditText) reg.findViewById(R.id.username)).setText(name);
		((EditText) reg.findViewById(R.id.password)).setText("pw");
		((EditText) reg.findViewById(R.id.repeatPassword)).setText("pw");
		((EditText) reg.findViewById(R.id.email)).setText(email);
		clickAndWait(reg, R.id.ButtonRegisterOK);
	}

	private void logIn(ActivityUserLogin login, String name, String password) throws Exception {
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		clickAndWait(login, R.id.ButtonLoginOK);
	}

	/** An account on the server with these stats, logged in through the app's login screen. */
	private void logInAs(String name, int stars, int won, int lost) throws Exception {
		// The email is built from the name, so each account here gets its own address.
		Phone.postForm("user_register", "username=" + name + "&password=" + enc("pw") + "&email=" + name + "@x.org");
		Phone.postForm("submit_score", "username=" + name + "&stars=" + stars + "&won=" + won + "&lost=" + lost);
		logIn(Robolectric.buildActivity(ActivityUserLogin.class).setup().get(), name, "pw");
		assertEquals(name, stored(null, USER));
	}

	/** Clicks and waits for the server's answer to show (a toast, or a finished screen). */
	private static void clickAndWait(Activity activity, int button) throws Exception {
		// Counted before the click so that a toast already on screen cannot end the wait. A screen
		// that finishes also ends it.
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(button).performClick();
		Phone.waitFor(() -> ShadowToast.shownToastCount() > toasts || activity.isFinishing());
	}

	private static <T extends Activity> T start(Intent intent, Class<T> cls) {
		// Also asserts that the intent targets the expected screen before building it.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** What the app stored under a key: encrypted under the user's key (null: the fixed key). */
	private String stored(String user, String key) {
		EncryptedPrefs prefs = new EncryptedPrefs(PreferenceManager.getDefaultSharedPreferences(app), USER);
		// Chooses which key decrypts the value, so the same key name gives a different value per
		// user.
		prefs.setSecretKey(user);
		return prefs.getString(key, null);
	}

	private static String enc(String s) throws Exception {
		// Base64 of the bytes plus a newline, URL-encoded for the form: "pw" gives "cHc=" plus a
		// newline, posted as cHc%3D%0A.
		return java.net.URLEncoder.encode(java.util.Base64.getEncoder().encodeToString(s.getBytes()) + "\n", "UTF-8");
	}
}

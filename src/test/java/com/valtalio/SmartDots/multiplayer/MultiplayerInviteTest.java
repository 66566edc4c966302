package com.valtalio.SmartDots.multiplayer;

import static com.valtalio.SmartDots.Online.idle;
import static com.valtalio.SmartDots.Online.idleFor;
import static com.valtalio.SmartDots.Phone.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtalio.SmartDots.ActivityGame;
import com.valtalio.SmartDots.ActivityPrepare;
import com.valtalio.SmartDots.Online;
import com.valtalio.SmartDots.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

/** J21 (invite a player) and J22 (received invites): alice on the app, bob through plain posts. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerInviteTest {

	private GameServer server;
	private ActivityMultiplayer lobby;
	private Intent opened;

	@Before
	public void setUp() throws Exception {
		server = Online.start();
		Online.player("bob", 50);
		Online.player("alice", 30);
		Online.login("alice");
		lobby = Robolectric.buildActivity(ActivityMultiplayer.class).setup().get();
		idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A tap on bob in the lobby: his profile is fetched and the invite opens. */
	private ActivityMultiplayerInvite inviteBob() {
		ListView list = lobby.findViewById(R.id.OnlinePlayersList);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		opened = shadowOf(lobby).getNextStartedActivity();
		return Robolectric.buildActivity(ActivityMultiplayerInvite.class, opened).setup().get();
	}

	@Test
	public void inviteNeedsStakeAndRulesIsDeniedThenAcceptedStartsTheGame() throws Exception {
		ActivityMultiplayerInvite invite = inviteBob();
		assertEquals("Any", ((TextView) invite.findViewById(R.id.gameStars)).getText().toString());
		invite.findViewById(R.id.ButtonInvite).performClick();
		assertEquals(invite.getString(R.string.errorChooseGameStars), ShadowToast.getTextOfLatestToast());
		invite.findViewById(R.id.increaseBet).performClick();
		invite.findViewById(R.id.increaseBet).performClick();
		assertEquals("5 stars", ((TextView) invite.findViewById(R.id.gameStars)).getText().toString());
		invite.findViewById(R.id.ButtonInvite).performClick();
		assertEquals(invite.getString(R.string.errorChooseGameRules), ShadowToast.getTextOfLatestToast());
		((Spinner) invite.findViewById(R.id.gameRules)).setSelection(0);
		idle();
		invite.findViewById(R.id.ButtonInvite).performClick();
		idle();
		assertTrue(post("get_online_players", "username", "bob").contains("\"INVITES\":[{\"USERNAME\":\"alice\""));
		post("accept_deny_invite", "to_username", "bob", "reject_all", "1");
		idleFor(500);
		assertTrue(invite.isFinishing());
		assertEquals(invite.getString(R.string.inviteDenied), ShadowToast.getTextOfLatestToast());
		shadowOf(lobby).receiveResult(opened, Activity.RESULT_CANCELED, null);

		invite = inviteBob();
		invite.findViewById(R.id.increaseBet).performClick();
		invite.findViewById(R.id.increaseBet).performClick();
		((Spinner) invite.findViewById(R.id.gameRules)).setSelection(2);
		idle();
		invite.findViewById(R.id.ButtonInvite).performClick();
		idle();
		idleFor(500);
		assertFalse(invite.isFinishing());
		assertEquals("ok", post("accept_deny_invite", "to_username", "bob", "from_username", "alice"));
		idleFor(500);
		assertTrue(invite.isFinishing());
		assertEquals(25, invite.settings.getInt("com.valtalio.SmartDots.stars", 0));

		shadowOf(lobby).receiveResult(opened, Activity.RESULT_OK, shadowOf(invite).getResultIntent());
		Intent game = shadowOf(lobby).getNextStartedActivity();
		assertEquals(ActivityGame.class.getName(), game.getComponent().getClassName());
		assertTrue(game.getBooleanExtra("MULTIPLAYER_INVITER", false));
		assertEquals("bob", game.getStringExtra("MULTIPLAYER_TO_PLAYER_USERNAME"));
		assertEquals(5, game.getIntExtra("MULTIPLAYER_GAME_STARS", 0));
		assertEquals(2, game.getIntExtra("MULTIPLAYER_GAME_RULES", 0));
	}

	private static String invitesText(Activity screen) {
		return ((Button) screen.findViewById(R.id.buttonInvitesNotification)).getText().toString();
	}

	/** The invites button of an online screen opens the received invites. */
	private ActivityMultiplayerReceivedInvites openInvites(Activity screen) {
		screen.findViewById(R.id.buttonInvitesNotification).performClick();
		opened = shadowOf(screen).getNextStartedActivity();
		return Robolectric.buildActivity(ActivityMultiplayerReceivedInvites.class, opened).setup().get();
	}

	@Test
	public void receivedInvitesAreCountedRejectedAndAcceptedOnline() throws Exception {
		assertEquals("ok", post("invite_to_play", "from_username", "bob", "to_username", "alice", "game_stars", "5", "game_rules", "0"));
		idleFor(2000);
		assertEquals("Invites: 1", invitesText(lobby));

		ListView list = lobby.findViewById(R.id.OnlinePlayersList);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent android = shadowOf(lobby).getNextStartedActivity();
		assertTrue(android.getBooleanExtra("MULTIPLAYER_SINGLEPLAYER_ONLINE", false));
		ActivityPrepare prepare = Robolectric.buildActivity(ActivityPrepare.class, android).setup().get();
		idle();
		assertEquals("Invites: 1", invitesText(prepare));
		ActivityMultiplayerReceivedInvites received = openInvites(prepare);
		assertEquals(1, ((ListView) received.findViewById(R.id.InvitesList)).getCount());
		received.findViewById(R.id.ButtonRejectAll).performClick();
		idle();
		assertTrue(received.isFinishing());
		assertEquals("denied", post("invite_to_play", "from_username", "bob", "to_username", "alice", "invite_sent", "1"));
		shadowOf(prepare).receiveResult(opened, Activity.RESULT_CANCELED, null);

		prepare.findViewById(R.id.ButtonPlay).performClick();
		ActivityGame game = Robolectric.buildActivity(ActivityGame.class, shadowOf(prepare).getNextStartedActivity()).setup().get();
		assertEquals("ok", post("invite_to_play", "from_username", "bob", "to_username", "alice", "game_stars", "5", "game_rules", "0"));
		idleFor(2000);
		assertEquals("Invites: 1", invitesText(game));
		received = openInvites(game);
		ListView invites = received.findViewById(R.id.InvitesList);
		invites.getAdapter().getView(0, null, invites).findViewById(R.id.ButtonAcceptInvite).performClick();
		idle();
		assertTrue(received.isFinishing());
		assertEquals(25, received.settings.getInt("com.valtalio.SmartDots.stars", 0));
		assertEquals("accepted", post("invite_to_play", "from_username", "bob", "to_username", "alice", "invite_sent", "1"));

		shadowOf(game).receiveResult(opened, Activity.RESULT_OK, shadowOf(received).getResultIntent());
		Intent online = shadowOf(game).getNextStartedActivity();
		assertEquals(ActivityGame.class.getName(), online.getComponent().getClassName());
		assertFalse(online.getBooleanExtra("MULTIPLAYER_INVITER", true));
		assertTrue(online.getStringExtra("MULTIPLAYER_FROM_PLAYER_PROFILE").contains("\"USERNAME\":\"bob\""));
		assertEquals(5, online.getIntExtra("MULTIPLAYER_GAME_STARS", 0));
	}

	/** The invite screen stops while waiting for bob and starts again: it polls again and sees his accept. */
	@Test
	public void waitingGoesOnWhenTheScreenComesBack() throws Exception {
		ListView list = lobby.findViewById(R.id.OnlinePlayersList);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		ActivityController<ActivityMultiplayerInvite> controller = Robolectric.buildActivity(ActivityMultiplayerInvite.class, shadowOf(lobby).getNextStartedActivity()).setup();
		ActivityMultiplayerInvite invite = controller.get();
		invite.findViewById(R.id.increaseBet).performClick();
		invite.findViewById(R.id.increaseBet).performClick();
		((Spinner) invite.findViewById(R.id.gameRules)).setSelection(0);
		idle();
		invite.findViewById(R.id.ButtonInvite).performClick();
		idle();
		controller.pause().stop();
		assertEquals("ok", post("accept_deny_invite", "to_username", "bob", "from_username", "alice"));
		controller.restart().resume();
		idleFor(500);
		assertTrue(invite.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(invite).getResultCode());
	}
}

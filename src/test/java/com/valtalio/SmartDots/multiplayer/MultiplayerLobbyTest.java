package com.valtalio.SmartDots.multiplayer;

import static com.valtalio.SmartDots.Online.idle;
import static com.valtalio.SmartDots.Phone.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalio.SmartDots.Online;
import com.valtalio.SmartDots.R;
import com.valtalio.SmartDots.payments.ActivityPayments;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import gameserver.GameServer;

/** J18 (the lobby) and J19 (the lobby chat): alice on the app, bob through plain posts. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerLobbyTest {

	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = Online.start();
		Online.player("bob", 50);
		post("confirm_bet", "username", "bob", "game_stars", "5", "game_rules", "1");
		Online.player("alice", 1);
		Online.login("alice");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	@Test
	public void lobbyListsPlayersOpensInviteAndBackLeaves() throws Exception {
		ActivityMultiplayer lobby = Robolectric.buildActivity(ActivityMultiplayer.class).setup().get();
		idle();
		ListView list = lobby.findViewById(R.id.OnlinePlayersList);
		assertEquals(2, list.getCount());
		assertEquals("Android", ((TextView) row(list, 0).findViewById(R.id.playerUsername)).getText().toString());
		View bob = row(list, 1);
		assertEquals("bob", ((TextView) bob.findViewById(R.id.playerUsername)).getText().toString());
		assertEquals("5", ((TextView) bob.findViewById(R.id.playerGameStars)).getText().toString());
		assertEquals("4x4", ((TextView) bob.findViewById(R.id.playerGameRules)).getText().toString());

		bob.findViewById(R.id.favorite).performClick();
		idle();
		assertEquals("on", bob.findViewById(R.id.favorite).getTag());
		assertTrue(post("get_player_info", "username", "alice", "to_username", "bob").contains("\"FAVORITE\":\"1\""));

		list.performItemClick(bob, 1, 1);
		idle();
		Intent invite = shadowOf(lobby).getNextStartedActivity();
		assertEquals(ActivityMultiplayerInvite.class.getName(), invite.getComponent().getClassName());
		assertEquals("bob", invite.getStringExtra("MULTIPLAYER_TO_PLAYER_USERNAME"));
		assertTrue(invite.getStringExtra("MULTIPLAYER_INVITE_USER_JSON").contains("\"USERNAME\":\"bob\""));
		shadowOf(lobby).receiveResult(invite, android.app.Activity.RESULT_CANCELED, null);

		assertTrue(post("get_online_players", "username", "bob").contains("\"USERNAME\":\"alice\""));
		lobby.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(lobby.isFinishing());
		assertFalse(post("get_online_players", "username", "bob").contains("\"USERNAME\":\"alice\""));
	}

	@Test
	public void chatShowsMessagesInOrderAndSendingCostsAStar() throws Exception {
		post("get_online_players", "username", "bob", "my_chat", "[{\"ANDROID_TIMESTAMP\":\"1\",\"MESSAGE\":\"first\"}]");
		post("get_online_players", "username", "bob", "my_chat", "[{\"ANDROID_TIMESTAMP\":\"2\",\"MESSAGE\":\"second\"}]");
		ActivityMultiplayer lobby = Robolectric.buildActivity(ActivityMultiplayer.class).setup().get();
		idle();
		lobby.findViewById(R.id.tabChat).performClick();
		idle();
		assertEquals(2, lobby.chatAdapter.getCount());
		assertEquals("first", lobby.chatAdapter.getItem(0).text);
		assertEquals("second", lobby.chatAdapter.getItem(1).text);

		View send = lobby.findViewById(R.id.ButtonSend);
		EditText field = lobby.findViewById(R.id.messageField);
		send.performClick();
		assertEquals(lobby.getString(R.string.chatErrorBlankMessage), ShadowToast.getTextOfLatestToast());

		field.setText("Živjo, bob");
		send.performClick();
		assertEquals(0, lobby.settings.getInt("com.valtalio.SmartDots.stars", -1));
		assertEquals("Živjo, bob", lobby.chatAdapter.getItem(2).text);
		Online.idleFor(3000);
		assertTrue(post("get_online_players", "username", "bob").contains("{\"USERNAME\":\"alice\",\"MESSAGE\":\"Živjo, bob\""));
		assertEquals(3, lobby.chatAdapter.getCount());

		field.setText("again");
		send.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(ActivityPayments.class.getName(), shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
	}

	private static String text(ActivityMultiplayer lobby, int id) {
		return ((TextView) lobby.findViewById(id)).getText().toString();
	}

	/** A failed player check is no "already online": the lobby stays and shows the connection error. */
	@Test
	public void failedPlayerCheckKeepsTheLobby() throws Exception {
		ActivityController<ActivityMultiplayer> controller = Robolectric.buildActivity(ActivityMultiplayer.class).setup();
		ActivityMultiplayer lobby = controller.get();
		idle();
		ServerSocket dropping = Online.dropping(server);
		try {
			lobby.forceRefresh = true;
			controller.pause().resume();
			idle();
			assertFalse(lobby.isFinishing());
			assertEquals(lobby.getString(R.string.errorUnableToConnectRetrying), text(lobby, R.id.lobbyErrorField));
		} finally {
			dropping.close();
		}
	}

	/** A failed refresh empties the players list and tells the list so, which lays out only what it was told. */
	@Test
	public void failedRefreshEmptiesTheListedPlayers() throws Exception {
		ActivityMultiplayer lobby = Robolectric.buildActivity(ActivityMultiplayer.class).setup().get();
		idle();
		ListView list = lobby.findViewById(R.id.OnlinePlayersList);
		int[] told = {0};
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told[0]++;
			}
		});
		ServerSocket dropping = Online.dropping(server);
		try {
			Online.idleFor(lobby.retryDelay);
			assertEquals(lobby.getString(R.string.errorUnableToConnectRetrying), text(lobby, R.id.lobbyErrorField));
			assertEquals(0, list.getAdapter().getCount());
			assertEquals(1, told[0]);
		} finally {
			dropping.close();
		}
	}

	/** Restored on the chat tab, where the lobby's list was never made: a failed version check shows its error. */
	@Test
	public void failedVersionCheckOnTheRestoredChatTab() throws Exception {
		ServerSocket dropping = Online.dropping(server);
		try {
			Bundle saved = new Bundle();
			saved.putString("MULTIPLAYER_ACTIVE_TAB", "chat");
			ActivityMultiplayer lobby = Robolectric.buildActivity(ActivityMultiplayer.class).setup(saved).get();
			idle();
			assertFalse(lobby.isFinishing());
			assertEquals(lobby.getString(R.string.errorUnableToConnectRetrying), text(lobby, R.id.chatErrorField));
		} finally {
			dropping.close();
		}
	}
}

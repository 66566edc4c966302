// A plain stand-in for the sign-in manager (com.a.a.a.d.b) of the obfuscated social-network
// sign-in SDK, which can't be had here. It reaches no network and shows no screen: it signs in only
// the identity that a test or a try gives it through signInAs(uid, name), and otherwise fails (the
// callbacks' b()). The signed-in uid and name are kept in the shared preferences "FACEBOOK_APP_ID",
// as the SDK kept its token there.
package com.a.a.a.d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class b {

	private static String identityUid;
	private static String identityName;

	private SharedPreferences session;
	private d callbacks;

	public b(Activity activity, d callbacks) {
		session = activity.getSharedPreferences("FACEBOOK_APP_ID", Context.MODE_PRIVATE);
		this.callbacks = callbacks;
	}

	/** The identity that the next sign-in accepts; a null uid makes sign-ins fail again. */
	public static void signInAs(String uid, String name) {
		identityUid = uid;
		identityName = name;
	}

	public boolean isLoggedIn() {
		return !session.getString("uid", "").equals("");
	}

	/** Signs in the given identity and hands its session to the callbacks, or fails without one. */
	public void a() {
		if (identityUid == null) {
			callbacks.b();
		}
		else {
			session.edit().putString("accessToken", "stand-in").putString("uid", identityUid).putString("name", identityName).apply();
			callbacks.a(new c(identityUid, identityName));
		}
	}

	/** Carries out the app's request: the extra "logout" closes the session, anything else hands the open session to the callbacks. */
	public void publish(Intent data) {
		if (data != null && data.getBooleanExtra("logout", false)) {
			session.edit().putString("accessToken", "").putString("expireTime", "").putString("uid", "").apply();
			callbacks.a();
		}
		else if (isLoggedIn()) {
			callbacks.a(new c(session.getString("uid", ""), session.getString("name", "")));
		}
		else {
			callbacks.b();
		}
	}
}

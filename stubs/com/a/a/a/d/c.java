// A plain stand-in for the session (com.a.a.a.d.c) of the obfuscated social-network sign-in SDK,
// which can't be had here. It holds the signed-in uid and first name, and keeps what is posted with
// it instead of sending it anywhere.
package com.a.a.a.d;

import java.util.Vector;

public class c {

	/** Every status posted through a session, oldest first. */
	public static final Vector<String> posted = new Vector<String>();

	private String uid;
	private String name;

	public c(String uid, String name) {
		this.uid = uid;
		this.name = name;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public void post(String message) {
		posted.add(message);
	}
}

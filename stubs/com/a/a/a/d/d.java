// A plain stand-in for the sign-in callbacks (com.a.a.a.d.d) of the obfuscated social-network
// sign-in SDK, which can't be had here.
package com.a.a.a.d;

public interface d {

	/** A session is open. */
	void a(c session);

	/** The session was closed (signed out). */
	void a();

	/** Signing in failed. */
	void b();
}

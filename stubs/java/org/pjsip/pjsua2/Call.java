/*
 * Stand-in for a call of the pjsua2 SIP stack (the native library that CBootService loads), which
 * is not to be had here: it carries no voice. It connects at once and ends when told.
 */
package org.pjsip.pjsua2;

public class Call {
	private String remoteUri;

	public void makeCall(String uri) {
		remoteUri = uri;
	}

	public boolean isActive() {
		return remoteUri != null;
	}

	public void hangup() {
		remoteUri = null;
	}
}

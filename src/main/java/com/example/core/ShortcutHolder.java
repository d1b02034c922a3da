/*
 * Owns the one pjsua2 Call that network talks place and hang up.
 */
package com.example.core;

import org.pjsip.pjsua2.Call;

/** Holds the voice line of the group talk. */
public class ShortcutHolder {
	public final Call line = new Call();
}

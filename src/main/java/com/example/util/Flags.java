/*
 * Names which of the two countdown kinds owns the dialog, if either does.
 */
package com.example.util;

/** Which countdown holds the dialog: none, a navigation request or a dial request. */
public enum Flags {
	IDLE, NAV_ACTIVE, DIAL_ACTIVE
}

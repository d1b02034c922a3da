/*
 * Two states: no navigation, or a navigation in progress.
 */
package com.example.util;

/** Whether a navigation is running. */
public enum NaviState {
	IDLE, NAVIGATING
}
